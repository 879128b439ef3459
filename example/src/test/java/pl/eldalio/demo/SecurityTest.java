/*
 * Sends security requests through DemoServer and checks both the answers and the rows traced into
 * demo_slad. Trace counts are read before and after each step, so the tests compare growth rather
 * than absolute numbers. Coverage is login with a wrong and a right password, role checks, logout,
 * requests with no session or an unknown one, password change and validation for a user created
 * just for the test, and computer and permission lookups.
 */
package pl.eldalio.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.UUID;

import org.junit.Test;

import pl.eldalio.jtc.common.connection.Request;
import pl.eldalio.jtc.common.connection.Request.Param;
import pl.eldalio.jtc.server.Cache;
import pl.eldalio.demo.DemoServer.Answer;

/** Job 3: login, role, logout, password, computer and permission requests through DemoSecurityBean and DemoTraceBean. */
public class SecurityTest {

	/**
	 * Counts trace rows for one login and operation; callers only compare the count before and
	 * after a request.
	 */
	private static long traces(String pmLogin, String pmOperation) throws Exception {
		return (Long) DemoSql.value("SELECT count(*) FROM demo_slad WHERE login = ? AND operacja = ?", pmLogin, pmOperation);
	}

	@Test
	public void loginRoleLogout() throws Exception {
		String lvSessionId = DemoServer.createSession();
		long lvFailed = traces("jan", "LOGIN_BLAD");
		// A wrong password gets the generic login error and adds a LOGIN_BLAD trace.
		Answer lvWrong = DemoServer.send(Request.Type.LOGIN, null, lvSessionId, Param.USER_LOGIN, "jan", Param.USER_PASSWORD, "zle");
		assertEquals("Nieprawidłowy login lub hasło.", lvWrong.errorMessage());
		assertTrue(traces("jan", "LOGIN_BLAD") > lvFailed);

		long lvLogins = traces("jan", "LOGIN");
		Answer lvLogin = DemoServer.send(Request.Type.LOGIN, null, lvSessionId, Param.USER_LOGIN, "jan", Param.USER_PASSWORD, "jan123");
		assertFalse(lvLogin.errorMessage(), lvLogin.isError());
		assertEquals("UZYTKOWNIK", lvLogin.params.get("ROLE_NAMES"));
		// The demo user's id is 2, and its role list is UZYTKOWNIK.
		assertEquals(2, lvLogin.params.get("USER_ID"));
		assertTrue(traces("jan", "LOGIN") > lvLogins);
		// the user id is jan's own, whatever id the client sends
		assertEquals(2, DemoServer.send(Request.Type.LOGIN, null, lvSessionId, Param.USER_LOGIN, "jan", Param.USER_PASSWORD, "jan123",
				Param.USER_ID, 1).params.get("USER_ID"));
		// The server-side session holds the same id as the answer.
		assertEquals(2, Cache.getSession(lvSessionId).getUserId());

		// A role the user lacks is refused, while its own role is accepted.
		assertEquals("User can not have role 'ADMINISTRATOR'.",
				DemoServer.send(Request.Type.ROLE, null, lvSessionId, Param.USER_ROLE, "ADMINISTRATOR").errorMessage());
		assertFalse(DemoServer.send(Request.Type.ROLE, null, lvSessionId, Param.USER_ROLE, "UZYTKOWNIK").isError());

		long lvLogouts = traces("jan", "LOGOUT");
		assertFalse(DemoServer.send(Request.Type.LOGOUT, null, lvSessionId, Param.USER_LOGIN, "jan").isError());
		assertTrue(traces("jan", "LOGOUT") > lvLogouts);

		// With no session id at all the request is refused outright; an unknown id gets the
		// no-active-session error instead.
		assertEquals("Nie można obsłużyć tego żądania.",
				DemoServer.send(Request.Type.LOGIN, null, null, Param.USER_LOGIN, "jan", Param.USER_PASSWORD, "jan123").errorMessage());
		assertEquals("Brak aktywnej sesji dla użytkownika.",
				DemoServer.send(Request.Type.ROLE, null, "no-such-session", Param.USER_ROLE, "UZYTKOWNIK").errorMessage());
	}

	@Test
	public void changeAndValidatePassword() throws Exception {
		// A random login per run, deleted in finally.
		String lvLogin = "test-" + UUID.randomUUID().toString().substring(0, 8);
		// The new user's id is drawn from demo_seq.
		int lvId = (Integer) DemoSql.value("SELECT CAST(nextval('demo_seq') AS integer)");
		// The user is inserted straight into the database with a ready hashed password, so the
		// first login needs no password request.
		DemoSql.update("INSERT INTO demo_uzytkownik VALUES (?, ?, ?, 'Test', 'Hasła')", lvId, lvLogin,
				"600000:16625ea1096687ee63abc343a9e225ce:a5d7485f8590dd036f690fa0ce3500f9c39d357eb2ae639729b70881b48b1c24"); // stare1
		try {
			String lvSessionId = DemoServer.createSession();
			assertFalse(DemoServer.send(Request.Type.LOGIN, null, lvSessionId, Param.USER_LOGIN, lvLogin, Param.USER_PASSWORD, "stare1").isError());

			// the old password travels in USER_LOGIN, the new one in USER_PASSWORD; the user is the session's
			assertEquals("Nieprawidłowy login lub hasło.",
					DemoServer.send(Request.Type.PASSWORD, null, lvSessionId, Param.USER_LOGIN, "zle", Param.USER_PASSWORD, "nowe123").errorMessage());
			// A three-character new password fails the six-character minimum.
			assertEquals("Hasło musi mieć co najmniej 6 znaków.",
					DemoServer.send(Request.Type.PASSWORD, null, lvSessionId, Param.USER_LOGIN, "stare1", Param.USER_PASSWORD, "abc").errorMessage());
			assertFalse(DemoServer.send(Request.Type.PASSWORD, null, lvSessionId, Param.USER_LOGIN, "stare1", Param.USER_PASSWORD, "nowe123").isError());
			assertFalse(DemoServer.send(Request.Type.LOGIN, null, lvSessionId, Param.USER_LOGIN, lvLogin, Param.USER_PASSWORD, "nowe123").isError());
			// salted: the same password stored again gives another value
			Object lvStored = DemoSql.value("SELECT haslo FROM demo_uzytkownik WHERE login = ?", lvLogin);
			// Storing the same password again must succeed and change the stored value.
			assertFalse(DemoServer.send(Request.Type.PASSWORD, null, lvSessionId, Param.USER_LOGIN, "nowe123", Param.USER_PASSWORD, "nowe123").isError());
			assertNotEquals(lvStored, DemoSql.value("SELECT haslo FROM demo_uzytkownik WHERE login = ?", lvLogin));
			assertFalse(DemoServer.send(Request.Type.LOGIN, null, lvSessionId, Param.USER_LOGIN, lvLogin, Param.USER_PASSWORD, "nowe123").isError());

			// VALIDATEPASSWORD applies only the length rule: three characters fail, six pass.
			assertEquals("Hasło musi mieć co najmniej 6 znaków.",
					DemoServer.send(Request.Type.VALIDATEPASSWORD, null, lvSessionId, Param.USER_PASSWORD, "abc").errorMessage());
			assertFalse(DemoServer.send(Request.Type.VALIDATEPASSWORD, null, lvSessionId, Param.USER_PASSWORD, "abcdef").isError());
		} finally {
			DemoSql.update("DELETE FROM demo_uzytkownik WHERE login = ?", lvLogin);
		}
	}

	@Test
	public void computerAndPermissions() throws Exception {
		String lvSessionId = DemoServer.createSession();
		// localhost maps to computer 1, and its description also comes back under the COMPUTER_ID
		// key.
		assertEquals(1, DemoServer.send(Request.Type.GET_COMPUTER_ID, null, lvSessionId, Param.PARAMS, "localhost").params.get("COMPUTER_ID"));
		assertEquals("Komputer demonstracyjny",
				DemoServer.send(Request.Type.GET_COMPUTER_DESC, null, lvSessionId, Param.PARAMS, 1).params.get("COMPUTER_ID"));
		// A negative computer id is refused with an error.
		assertEquals("Invalid computer id.", DemoServer.send(Request.Type.GET_COMPUTER_DESC, null, lvSessionId, Param.PARAMS, -5).errorMessage());
		Answer lvPermissions = DemoServer.send(Request.Type.GET_PERMISSION, null, lvSessionId, Param.USER_LOGIN, "jan", Param.USER_ROLE,
				"UZYTKOWNIK");
		// The permission answer carries a DEFAULT_PERMISSION flag, true for this user and role.
		assertEquals(true, lvPermissions.params.get("DEFAULT_PERMISSION"));
	}
}
