/*
 * Writes each traced data change, form action, custom message, login and logout as a row (login,
 * operation, description) of demo_slad. Each row goes through DemoDb.update, so every insert
 * commits on its own. SQL failures are logged and not rethrown, so a tracing error does not reach
 * the traced operation.
 */
package pl.eldalio.demo;

import java.sql.SQLException;
import java.util.Arrays;

import pl.eldalio.jtc.common.changelog.OperationType;
import pl.eldalio.jtc.common.dataset.Record;
import pl.eldalio.jtc.server.Log;
import pl.eldalio.jtc.server.ejb.TraceBean;

/**
 * Komponent śladu aplikacji demo: zapisuje zmiany danych oraz logowania
 * użytkowników w tabeli demo_slad.
 */
public class DemoTraceBean extends TraceBean {

	private static final long serialVersionUID = -1727931585630474622L;

	@Override
	// Tracer podaje: login, rolę, parametry sesji, tabele, operację, rekord po zmianie, rekord przed zmianą
	public void trace(String pmLogin, String pmRoleName, String pmParams, String[] pmTableNames,
			OperationType pmOperationType, Record pmRecordAfter, Record pmRecordBefore) {
		// Arrays.toString renders the tables as [a, b], and a null record prints as null.
		write(pmLogin, pmOperationType.name(), Arrays.toString(pmTableNames) + " " + pmRecordBefore + " -> " + pmRecordAfter);
	}

	@Override
	public void loadConfig() {
		// ślad aplikacji demo nie ma konfiguracji
	}

	@Override
	public void logAction(String pmIncludePrefix, String pmApplicationName, String pmFormName, String pmControlName, String pmCustomText) {
		// The login comes from the current session rather than from a parameter; pmIncludePrefix
		// and pmApplicationName are not recorded.
		write(getSession().getLogin(), "AKCJA", pmFormName + "." + pmControlName + " " + pmCustomText);
	}

	@Override
	public void logCustomInfo(String pmApplicationName, String pmFormName, String pmText) {
		write(getSession().getLogin(), "INFO", pmFormName + ": " + pmText);
	}

	@Override
	public void logUserLogin(String pmUserLogin, boolean pmSuccess) {
		// Failed logins are stored as LOGIN_BLAD, and login and logout rows carry a null
		// description.
		write(pmUserLogin, pmSuccess ? "LOGIN" : "LOGIN_BLAD", null);
	}

	@Override
	public void logUserLogout(String pmUserLogin) {
		write(pmUserLogin, "LOGOUT", null);
	}

	private void write(String pmLogin, String pmOperation, String pmDescription) {
		try {
			DemoDb.update(this, "INSERT INTO demo_slad (login, operacja, opis) VALUES (?, ?, ?)", pmLogin, pmOperation, pmDescription);
		} catch (SQLException e) {
			Log.error(e);
		}
	}
}
