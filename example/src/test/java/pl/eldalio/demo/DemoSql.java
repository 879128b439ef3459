package pl.eldalio.demo;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import javax.naming.InitialContext;
import javax.sql.DataSource;

/** Test helper: the example's database through java:/JtcDS, as the booted stand-in binds it; sets up rows and reads what the beans wrote. */
final class DemoSql {

	private DemoSql() {
	}

	/** The first column of the first row of the query, or null. */
	static Object value(String pmSql, Object... pmArgs) throws Exception {
		// Each call opens and closes its own connection.
		try (Connection lvConnection = connect(); PreparedStatement lvStatement = prepare(lvConnection, pmSql, pmArgs);
				ResultSet lvResultSet = lvStatement.executeQuery()) {
			// An empty result and an SQL NULL both come back as null.
			return lvResultSet.next() ? lvResultSet.getObject(1) : null;
		}
	}

	/** Runs an INSERT, UPDATE or DELETE; returns the number of rows it changed. */
	static int update(String pmSql, Object... pmArgs) throws Exception {
		try (Connection lvConnection = connect(); PreparedStatement lvStatement = prepare(lvConnection, pmSql, pmArgs)) {
			return lvStatement.executeUpdate();
		}
	}

	private static Connection connect() throws Exception {
		// Boots the server first, which also sets the naming URL that InitialContext needs.
		DemoServer.port();
		return ((DataSource) new InitialContext().lookup("java:/JtcDS")).getConnection();
	}

	private static PreparedStatement prepare(Connection pmConnection, String pmSql, Object[] pmArgs) throws Exception {
		PreparedStatement lvStatement = pmConnection.prepareStatement(pmSql);
		for (int i = 0; i < pmArgs.length; i++) {
			// JDBC parameters are numbered from 1.
			lvStatement.setObject(i + 1, pmArgs[i]);
		}
		return lvStatement;
	}
}
