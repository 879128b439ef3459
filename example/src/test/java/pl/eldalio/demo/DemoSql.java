package pl.eldalio.demo;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

/** Test helper: reads what the example's beans wrote to the shared database. */
final class DemoSql {

	private DemoSql() {
	}

	/** The first column of the first row of the query, or null. */
	static Object value(String pmSql, Object... pmArgs) throws Exception {
		try (Connection lvConnection = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/jtc", "postgres", "");
				PreparedStatement lvStatement = lvConnection.prepareStatement(pmSql)) {
			for (int i = 0; i < pmArgs.length; i++) {
				lvStatement.setObject(i + 1, pmArgs[i]);
			}
			try (ResultSet lvResultSet = lvStatement.executeQuery()) {
				return lvResultSet.next() ? lvResultSet.getObject(1) : null;
			}
		}
	}
}
