package ralnozo.jdbc;

import unity.engine.IServerConnection;
import unity.generic.jdbc.DatabaseMetaDataImpl;

/**
 * DatabaseMetaData of the Ralnozo connector: the dataset codes are the tables.
 */
public class RalnozoDatabaseMetaData extends DatabaseMetaDataImpl {

	public RalnozoDatabaseMetaData(RalnozoConnection c, IServerConnection sc) {
		super(c, sc, new RalnozoDriver());
		// Catalog name reported for all the dataset tables.
		CATALOG = "ralnozo";
	}
}
