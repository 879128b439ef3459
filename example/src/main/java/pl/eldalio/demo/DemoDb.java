/*
 * Static JDBC helpers for the demo beans. Each call takes a connection from the given bean's
 * dbConnect and binds the varargs arguments to ? placeholders in order through prepare. The
 * connection is then handed back through AbstractSessionBean's dbClose, dbCommit or dbRollback.
 * query reads every row into Object arrays, value takes the first cell, update commits or rolls
 * back, and nextId draws from the demo_id sequence.
 */
package pl.eldalio.demo;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import pl.eldalio.jtc.server.ejb.AbstractSessionBean;

/**
 * Zapytania komponentów aplikacji demo do bazy danych aplikacji, przez
 * pomocnicze metody AbstractSessionBean (dbConnect, dbCommit, ...).
 */
final class DemoDb {

	private DemoDb() {
	}

	/** Wykonuje zapytanie i zwraca wszystkie wiersze wyniku. */
	static ArrayList<Object[]> query(AbstractSessionBean pmBean, String pmSql, Object... pmArgs) throws SQLException {
		Connection lvConnection = pmBean.dbConnect();
		PreparedStatement lvStatement = null;
		ResultSet lvResultSet = null;
		try {
			lvStatement = prepare(lvConnection, pmSql, pmArgs);
			lvResultSet = lvStatement.executeQuery();
			ArrayList<Object[]> lvRows = new ArrayList<Object[]>();
			int lvCount = lvResultSet.getMetaData().getColumnCount();
			while (lvResultSet.next()) {
				Object[] lvRow = new Object[lvCount];
				for (int i = 0; i < lvCount; i++) {
					// JDBC columns are 1-based, so array slot i holds column i+1.
					lvRow[i] = lvResultSet.getObject(i + 1);
				}
				lvRows.add(lvRow);
			}
			return lvRows;
		} finally {
			AbstractSessionBean.dbClose(lvConnection, lvStatement, lvResultSet);
		}
	}

	/** Zwraca pierwszą kolumnę pierwszego wiersza wyniku lub null. */
	static Object value(AbstractSessionBean pmBean, String pmSql, Object... pmArgs) throws SQLException {
		ArrayList<Object[]> lvRows = query(pmBean, pmSql, pmArgs);
		// An empty result gives null, so null cannot be told apart from a first cell that is SQL
		// NULL.
		return lvRows.isEmpty() ? null : lvRows.get(0)[0];
	}

	/** Wykonuje polecenie w osobnej transakcji i zwraca liczbę zmienionych wierszy. */
	static int update(AbstractSessionBean pmBean, String pmSql, Object... pmArgs) throws SQLException {
		Connection lvConnection = pmBean.dbConnect();
		PreparedStatement lvStatement = null;
		try {
			lvStatement = prepare(lvConnection, pmSql, pmArgs);
			// executeUpdate returns the affected row count, for example 1 for a single-row INSERT.
			int lvCount = lvStatement.executeUpdate();
			AbstractSessionBean.dbCommit(lvConnection, lvStatement, null);
			return lvCount;
		} catch (SQLException e) {
			// On failure the rollback runs before the original exception is rethrown to the
			// caller.
			AbstractSessionBean.dbRollback(lvConnection, lvStatement, null);
			throw e;
		}
	}

	/** Pobiera kolejny identyfikator z sekwencji demo_id (jtc/demo.sqx). */
	static Integer nextId(AbstractSessionBean pmBean) throws SQLException {
		Connection lvConnection = pmBean.dbConnect();
		try {
			// The cast assumes the sequence value comes back as an Integer; any other Number type
			// raises ClassCastException.
			return (Integer) pmBean.dbNextSequenceValue(lvConnection, "demo_id");
		} finally {
			AbstractSessionBean.dbCommit(lvConnection, null, null);
		}
	}

	private static PreparedStatement prepare(Connection pmConnection, String pmSql, Object[] pmArgs) throws SQLException {
		PreparedStatement lvStatement = AbstractSessionBean.dbPrepareStatement(pmConnection, pmSql);
		for (int i = 0; i < pmArgs.length; i++) {
			// Argument i goes to placeholder i+1; setObject leaves the SQL type to the driver,
			// based on the Java type.
			lvStatement.setObject(i + 1, pmArgs[i]);
		}
		return lvStatement;
	}
}
