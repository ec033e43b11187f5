package mongodb.jdbc;

import unity.engine.IServerConnection;
import unity.generic.jdbc.DatabaseMetaDataImpl;

/**
 * Metadata of a MongoDB connection: the collections are the tables. The product name ("MongoDB")
 * comes from the schema's database and the driver name is the driver's class name.
 */
public class MongoDatabaseMetaData extends DatabaseMetaDataImpl {

    public MongoDatabaseMetaData(MongoConnection c, IServerConnection sc) {
        super(c, sc, new MongoDriver());
        // The catalog is the name of the server connection's database.
        CATALOG = sc.getDatabase().getDatabaseName();
    }
}
