package pl.eldalio.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.UUID;

import javax.naming.InitialContext;
import javax.sql.DataSource;

import org.junit.Test;

import pl.eldalio.jtc.common.connection.Request;
import pl.eldalio.demo.DemoServer.Answer;

/** Job 3: login, role, logout, password, computer and permission requests through DemoSecurityBean and DemoTraceBean. */
public class SecurityTest {

	private static Answer send(Request.Type pmType, String pmSessionId, Object... pmParams) throws Exception {
		Request lvRequest = DemoServer.request(pmType, null, pmSessionId);
		for (int i = 0; i < pmParams.length; i += 2) {
			lvRequest.setParameter((Request.Param) pmParams[i], pmParams[i + 1]);
		}
		return DemoServer.send(lvRequest);
	}

	private static Object sql(String pmSql, Object... pmArgs) throws Exception {
		try (Connection lvConnection = ((DataSource) new InitialContext().lookup("java:/JtcDS")).getConnection();
				PreparedStatement lvStatement = lvConnection.prepareStatement(pmSql)) {
			for (int i = 0; i < pmArgs.length; i++) {
				lvStatement.setObject(i + 1, pmArgs[i]);
			}
			if (!lvStatement.execute()) {
				return null;
			}
			ResultSet lvRows = lvStatement.getResultSet();
			return lvRows.next() ? lvRows.getObject(1) : null;
		}
	}

	private static long traces(String pmLogin, String pmOperation) throws Exception {
		return (Long) sql("SELECT count(*) FROM demo_slad WHERE login = ? AND operacja = ?", pmLogin, pmOperation);
	}

	@Test
	public void loginRoleLogout() throws Exception {
		String lvSessionId = DemoServer.createSession();
		long lvFailed = traces("jan", "LOGIN_BLAD");
		Answer lvWrong = send(Request.Type.LOGIN, lvSessionId, Request.Param.USER_LOGIN, "jan", Request.Param.USER_PASSWORD, "zle");
		assertEquals("Nieprawidłowy login lub hasło.", lvWrong.errorMessage());
		assertTrue(traces("jan", "LOGIN_BLAD") > lvFailed);

		long lvLogins = traces("jan", "LOGIN");
		Answer lvLogin = send(Request.Type.LOGIN, lvSessionId, Request.Param.USER_LOGIN, "jan", Request.Param.USER_PASSWORD, "jan123");
		assertFalse(lvLogin.errorMessage(), lvLogin.isError());
		assertEquals("UZYTKOWNIK", lvLogin.params.get("ROLE_NAMES"));
		assertEquals(2, lvLogin.params.get("USER_ID"));
		assertTrue(traces("jan", "LOGIN") > lvLogins);

		assertEquals("User can not have role 'ADMINISTRATOR'.",
				send(Request.Type.ROLE, lvSessionId, Request.Param.USER_ROLE, "ADMINISTRATOR").errorMessage());
		assertFalse(send(Request.Type.ROLE, lvSessionId, Request.Param.USER_ROLE, "UZYTKOWNIK").isError());

		long lvLogouts = traces("jan", "LOGOUT");
		assertFalse(send(Request.Type.LOGOUT, lvSessionId, Request.Param.USER_LOGIN, "jan").isError());
		assertTrue(traces("jan", "LOGOUT") > lvLogouts);

		assertEquals("Nie można obsłużyć tego żądania.",
				send(Request.Type.LOGIN, null, Request.Param.USER_LOGIN, "jan", Request.Param.USER_PASSWORD, "jan123").errorMessage());
		assertEquals("Brak aktywnej sesji dla użytkownika.",
				send(Request.Type.ROLE, "no-such-session", Request.Param.USER_ROLE, "UZYTKOWNIK").errorMessage());
	}

	@Test
	public void changeAndValidatePassword() throws Exception {
		String lvLogin = "test-" + UUID.randomUUID().toString().substring(0, 8);
		int lvId = (Integer) sql("SELECT CAST(nextval('demo_seq') AS integer)");
		sql("INSERT INTO demo_uzytkownik VALUES (?, ?, encode(sha256(CAST('stare1' AS bytea)), 'hex'), 'Test', 'Hasła')", lvId, lvLogin);
		try {
			String lvSessionId = DemoServer.createSession();
			assertFalse(send(Request.Type.LOGIN, lvSessionId, Request.Param.USER_LOGIN, lvLogin, Request.Param.USER_PASSWORD, "stare1").isError());

			// the old password travels in USER_LOGIN, the new one in USER_PASSWORD; the user is the session's
			assertEquals("Nieprawidłowy login lub hasło.",
					send(Request.Type.PASSWORD, lvSessionId, Request.Param.USER_LOGIN, "zle", Request.Param.USER_PASSWORD, "nowe123").errorMessage());
			assertEquals("Hasło musi mieć co najmniej 6 znaków.",
					send(Request.Type.PASSWORD, lvSessionId, Request.Param.USER_LOGIN, "stare1", Request.Param.USER_PASSWORD, "abc").errorMessage());
			assertFalse(send(Request.Type.PASSWORD, lvSessionId, Request.Param.USER_LOGIN, "stare1", Request.Param.USER_PASSWORD, "nowe123").isError());
			assertFalse(send(Request.Type.LOGIN, lvSessionId, Request.Param.USER_LOGIN, lvLogin, Request.Param.USER_PASSWORD, "nowe123").isError());

			assertEquals("Hasło musi mieć co najmniej 6 znaków.",
					send(Request.Type.VALIDATEPASSWORD, lvSessionId, Request.Param.USER_PASSWORD, "abc").errorMessage());
			assertFalse(send(Request.Type.VALIDATEPASSWORD, lvSessionId, Request.Param.USER_PASSWORD, "abcdef").isError());
		} finally {
			sql("DELETE FROM demo_uzytkownik WHERE login = ?", lvLogin);
		}
	}

	@Test
	public void computerAndPermissions() throws Exception {
		String lvSessionId = DemoServer.createSession();
		assertEquals(1, send(Request.Type.GET_COMPUTER_ID, lvSessionId, Request.Param.PARAMS, "localhost").params.get("COMPUTER_ID"));
		assertEquals("Komputer demonstracyjny",
				send(Request.Type.GET_COMPUTER_DESC, lvSessionId, Request.Param.PARAMS, 1).params.get("COMPUTER_ID"));
		assertEquals("Invalid computer id.", send(Request.Type.GET_COMPUTER_DESC, lvSessionId, Request.Param.PARAMS, -5).errorMessage());
		Answer lvPermissions = send(Request.Type.GET_PERMISSION, lvSessionId, Request.Param.USER_LOGIN, "jan", Request.Param.USER_ROLE,
				"UZYTKOWNIK");
		assertEquals(true, lvPermissions.params.get("DEFAULT_PERMISSION"));
	}
}
