/*
 * Gets JDBC connections from a DataSource registered in JNDI and ends them by closing the result
 * set, the statement and the connection in that order, optionally committing or rolling back
 * first. commit passes SQLExceptions on to the caller, while rollback and both close overloads
 * only log them. The execute overloads prepare, run and close a single statement on a connection
 * the caller owns.
 */
package pl.eldalio.jtc.server.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.sql.DataSource;

import pl.eldalio.jtc.server.JndiUtils;
import pl.eldalio.jtc.server.Log;

public class Database {
	/**
	 * Autocommit is turned off by default, so callers must finish the connection with commit or
	 * rollback for changes to persist.
	 */
	public static Connection connect(String pmDataSourceName) throws SQLException {
		return connect(pmDataSourceName, true);
	}

	public static Connection connect(String pmDataSourceName, boolean pmDisableAutocommit) throws SQLException {
        DataSource lvDataSource = null;
        Connection lvConnection = null;
        try
        {
            // The name is prefixed with "java:/", so "AppDS" is looked up as "java:/AppDS".
            lvDataSource = (DataSource)JndiUtils.get("java:/" + pmDataSourceName);
            if(lvDataSource != null) {
				lvConnection = lvDataSource.getConnection();
				if(pmDisableAutocommit) {
					lvConnection.setAutoCommit(false);
				}
            }
        } catch (SQLException e) { 
        	// An SQLException from getConnection or setAutoCommit is logged and then rethrown as a
        	// new exception with a generic message.
        	Log.error(e);
        	throw new SQLException("Connection is NULL.");
		}

        // A failed lookup leaves the data source null, and the error names the data source that
        // was not found.
        if(lvDataSource == null) {
        	throw new SQLException(String.format("Connection is NULL.JDBC datasource '%s' not found.", pmDataSourceName));
        }
        if(lvConnection == null) {
        	throw new SQLException("Connection is NULL.");
        }

		return lvConnection;
	}

	public static void commit(Connection pmConnection,	PreparedStatement pmStatement, ResultSet pmResultSet) throws SQLException {
		closeConnection(pmConnection, pmStatement, pmResultSet, true);
	}

	public static void rollback(Connection pmConnection,	PreparedStatement pmStatement, ResultSet pmResultSet) {
		close(pmConnection, pmStatement, pmResultSet, false);
	}

	public static void close(Connection pmConnection,	PreparedStatement pmStatement, ResultSet pmResultSet) {
		try {
			closeConnection(pmConnection, pmStatement, pmResultSet, null);
		} catch (Exception e) {
			Log.error(e);
		}
	}

	public static void close(Connection pmConnection,	PreparedStatement pmStatement, ResultSet pmResultSet,	boolean pmCommit) {
		try {
			closeConnection(pmConnection, pmStatement, pmResultSet, pmCommit);
		} catch (Exception e) {
			Log.error(e);
		}
	}

	/**
	 * A null pmCommit closes without commit or rollback, true commits and false rolls back. The
	 * finally block closes the connection even when commit or rollback throws, and that exception
	 * is still passed on.
	 */
	public static void closeConnection(Connection pmConnection, PreparedStatement pmStatement, ResultSet pmResultSet, Boolean pmCommit) throws SQLException {
		if(pmResultSet != null) {
			pmResultSet.close();
		}
		if(pmStatement != null) {
			pmStatement.close();
		}
		if(pmConnection != null) {
			try {
				if(pmCommit != null) {
					if(pmCommit) 	{
						pmConnection.commit();
					} else {
						pmConnection.rollback();
					}
				}
			} finally {
				pmConnection.close();
			}
		}
	}

	/**
	 * Runs a statement that takes no parameters; the caller keeps ownership of the connection and
	 * must commit and close it.
	 */
	public static void execute(Connection pmConnection, String pmStatement) throws SQLException {
		if(pmConnection == null) {
			throw new SQLException("Connection is NULL.");
		}

		PreparedStatement lvPreparedStatement = pmConnection.prepareStatement(pmStatement);
		lvPreparedStatement.execute();
		lvPreparedStatement.close();
	}

	/**
	 * Metoda wykonuje instrukcje SQL z podanymi parametrami
	 * 
	 * @param pmConnection
	 * @param pmStatement
	 * @param pmParams
	 * @throws SQLException
	 */
	public static void execute(Connection pmConnection, String pmStatement, String... pmParams) throws SQLException {
		if(pmConnection == null) {
			throw new SQLException("Connection is NULL.");
		}

		PreparedStatement lvPreparedStatement = pmConnection.prepareStatement(pmStatement);
		// Parameters are bound as strings at positions 1..n in array order; for example "a=? AND
		// b=?" with "x", "y" binds x to 1 and y to 2. A null array skips binding.
		if(pmParams != null) {
			int i = 1;
			for(String lvParam : pmParams) {
				lvPreparedStatement.setString(i++, lvParam);
			}
		}
		lvPreparedStatement.execute();
		lvPreparedStatement.close();
	}
}
