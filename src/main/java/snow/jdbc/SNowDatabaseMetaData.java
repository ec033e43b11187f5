/*
 * Exposes ServiceNow connection metadata via the generic implementation, passing a new SNowDriver
 * and naming the catalog servicenow.
 */
package snow.jdbc;

import unity.engine.IServerConnection;
import unity.generic.jdbc.DatabaseMetaDataImpl;

/**
 * DatabaseMetaData of the ServiceNow connector.
 */
public class SNowDatabaseMetaData extends DatabaseMetaDataImpl {

	public SNowDatabaseMetaData(SNowConnection c, IServerConnection sc) {
		super(c, sc, new SNowDriver());
		CATALOG = "servicenow";
	}
}
