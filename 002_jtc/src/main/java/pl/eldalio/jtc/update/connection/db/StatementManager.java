/*
 * Opens one JDBC connection in the constructor from a DBComponent's driver class, URL and
 * credentials, and hands out a new Statement on it for each getStatement call.
 */
package pl.eldalio.jtc.update.connection.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

import pl.eldalio.jtc.system.installation.DBComponent;

/**
 * Połączenie (auto-commit) z bazą wskazaną przez komponent bazy z pliku metrics.xml.
 */
public class StatementManager {
	private Connection mConnection = null;

	public StatementManager(DBComponent pmDBComponent) throws SQLException {
		try {
			// Loading the class registers drivers that register themselves with DriverManager. A
			// missing class becomes an SQLException that names the driver.
			Class.forName(pmDBComponent.getDriverClass());
		} catch (ClassNotFoundException e) {
			throw new SQLException("Brak sterownika bazy danych " + pmDBComponent.getDriverClass(), e);
		}
		mConnection = DriverManager.getConnection(pmDBComponent.getConnectionUrl(), pmDBComponent.getUserName(), pmDBComponent.getPassword());
	}

	public Statement getStatement() throws SQLException {
		return mConnection.createStatement();
	}
}
