/*
 * Keeps one JDBC connection per data source name so that several data sources can be used in one
 * unit of work and then committed or rolled back together.
 */
package pl.eldalio.jtc.server.dao;

import java.sql.Connection;
import java.sql.SQLException;

import pl.eldalio.jtc.common.HashList;
import pl.eldalio.jtc.server.db.Database;

public class Connections extends HashList<String, Connection> {
	private static final long serialVersionUID = 4325394756686017001L;

	/**
	 * Opens the connection for a name on first use only, with autocommit off; later calls with the
	 * same name return the stored connection.
	 */
	public Connection connect(String pmDataSourceName) throws SQLException {
		if (!containsKey(pmDataSourceName)) {
			add(pmDataSourceName, Database.connect(pmDataSourceName));
		}
		return get(pmDataSourceName);
	}

	public void commit() throws SQLException {
		// Each connection is committed and then closed; an SQLException stops the loop, so
		// connections after the failing one are left untouched.
		for (Connection lvConnection : values()) {
			Database.commit(lvConnection, null, null);
		}
	}

	public void rollback() {
		// Rolls back and closes each connection; failures are logged, so the loop always reaches
		// every connection.
		for (Connection lvConnection : values()) {
			Database.rollback(lvConnection, null, null);
		}
	}
}
