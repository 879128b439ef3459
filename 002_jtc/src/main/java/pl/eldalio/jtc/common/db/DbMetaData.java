/*
 * Reads foreign keys from JDBC metadata, either for one table or for every table of the
 * connection's current schema. Both public methods open a connection through connect and delegate
 * row reading to the private static getForeignKeys. They wrap any SQLException in
 * DaoConnectionException and close the connection in finally.
 */
package pl.eldalio.jtc.common.db;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;

import pl.eldalio.jtc.common.exceptions.server.DaoConnectionException;
import pl.eldalio.jtc.server.db.Database;

/**
 * Klucze obce tabel ze słownika (metadanych JDBC) źródła danych; tabele bieżącego schematu.
 */
public class DbMetaData {
	private String mDataSourceName = null;

	public DbMetaData(String pmDataSourceName) {
		mDataSourceName = pmDataSourceName;
	}

	public ForeignKeys getForeignKeys(String pmTableName) throws DaoConnectionException {
		Connection lvConnection = connect();
		try {
			return getForeignKeys(lvConnection, pmTableName);
		} catch (SQLException e) {
			throw new DaoConnectionException(e.getMessage(), e);
		} finally {
			Database.close(lvConnection, null, null);
		}
	}

	public HashMap<String, ForeignKeys> getAllForeignKeys() throws DaoConnectionException {
		HashMap<String, ForeignKeys> lvMap = new HashMap<String, ForeignKeys>();
		Connection lvConnection = connect();
		try {
			// A null catalog is not used to narrow the search, "%" matches every table name, and
			// the TABLE type filter leaves out views.
			ResultSet lvTables = lvConnection.getMetaData().getTables(null, lvConnection.getSchema(), "%", new String[] { "TABLE" });
			while (lvTables.next()) {
				String lvTableName = lvTables.getString("TABLE_NAME");
				// One connection serves every table, and the map is keyed by table name as the
				// driver reports it.
				lvMap.put(lvTableName, getForeignKeys(lvConnection, lvTableName));
			}
			lvTables.close();
			return lvMap;
		} catch (SQLException e) {
			throw new DaoConnectionException(e.getMessage(), e);
		} finally {
			Database.close(lvConnection, null, null);
		}
	}

	private static ForeignKeys getForeignKeys(Connection pmConnection, String pmTableName) throws SQLException {
		ForeignKeys lvKeys = new ForeignKeys();
		// Each imported-key row describes one column of a foreign key, so a two-column key adds
		// two entries that share one FK_NAME.
		ResultSet lvResultSet = pmConnection.getMetaData().getImportedKeys(null, pmConnection.getSchema(), pmTableName);
		while (lvResultSet.next()) {
			lvKeys.add(new ForeignKeys.ForeignKey(lvResultSet.getString("FK_NAME"), lvResultSet.getString("FKCOLUMN_NAME"),
					lvResultSet.getString("PKTABLE_NAME"), lvResultSet.getString("PKCOLUMN_NAME")));
		}
		lvResultSet.close();
		return lvKeys;
	}

	private Connection connect() throws DaoConnectionException {
		try {
			return Database.connect(mDataSourceName, false);
		} catch (SQLException e) {
			throw new DaoConnectionException(e.getMessage(), e);
		}
	}
}
