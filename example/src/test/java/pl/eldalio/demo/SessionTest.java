/*
 * Drives the SESSION request type end to end through DemoServer's send helpers, with every test
 * opening its own sessions via DemoServer.createSession and checking the answer's data, attributes
 * or errorMessage text. A session can act on itself or on another session named by SESSION_ID, and
 * the tests compare the different error texts to tell which check refused a call. The idle-removal
 * test also calls the server's Cache, Session and ActionBeanController classes directly and reads
 * their state, so it needs the server in the same JVM as the test.
 */
package pl.eldalio.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.management.ManagementFactory;
import java.lang.reflect.Field;
import java.util.Date;

import org.junit.Test;

import pl.eldalio.jtc.common.Session;
import pl.eldalio.jtc.common.SessionSet;
import pl.eldalio.jtc.common.ejb.ActionBeanUUID;
import pl.eldalio.jtc.common.connection.Request;
import pl.eldalio.jtc.common.connection.Request.Operation;
import pl.eldalio.jtc.common.connection.Request.Param;
import pl.eldalio.jtc.common.connection.Request.Type;
import pl.eldalio.jtc.common.templist.TempListItems;
import pl.eldalio.jtc.server.Cache;
import pl.eldalio.jtc.server.ejb.stateful.ActionBeanController;
import pl.eldalio.demo.DemoServer.Answer;

/** Job 2: sessions (create, ping, list, system time, container, interrupt, delete/kill, idle removal). */
public class SessionTest {

	@Test
	public void sessionLifecycle() throws Exception {
		String lvId = DemoServer.createSession();
		assertEquals("PONG!", DemoServer.send(Type.SESSION, Operation.PING_ACTION, lvId, Param.SESSION_ID, lvId).data);

		assertFalse(DemoServer.send(Type.SESSION, Operation.SET_SYSTEM_TIME, lvId, Param.SESSION_ID, lvId,
				Param.SYSTEM_TIME, 1700000000000L).isError());
		Session lvListed = null;
		for (Session lvSession : (SessionSet) DemoServer.send(Type.SESSION, Operation.LOAD_SESSIONS, lvId).data) {
			lvListed = lvSession.getId().equals(lvId) ? lvSession : lvListed;
		}
		assertEquals(1700000000000L, lvListed.getSystemTime().getTime());
		assertEquals(DemoServer.APP, lvListed.getApplicationName());

		// The container value travels as request data, so this request is built and filled step by
		// step, not through the parameter-pair form of send.
		Request lvAdd = DemoServer.request(Type.SESSION, Operation.ADD_TO_SESSION_CONTAINER, lvId);
		lvAdd.setParameter(Param.SESSION_ID, lvId);
		lvAdd.setParameter(Param.KEY, "filtr");
		lvAdd.setData("cena > 2");
		assertFalse(DemoServer.send(lvAdd).isError());
		assertEquals("cena > 2",
				DemoServer.send(Type.SESSION, Operation.GET_FROM_SESSION_CONTAINER, lvId, Param.SESSION_ID, lvId, Param.KEY, "filtr").data);
		assertFalse(DemoServer.send(Type.SESSION, Operation.REMOVE_FROM_SESSION_CONTAINER, lvId, Param.SESSION_ID, lvId,
				Param.KEY, "filtr").isError());
		// The session exists but the key is gone, so the container's own message comes back, not
		// the missing-session message checked next.
		assertEquals("Brak obiektu w kontenerze sesji.",
				DemoServer.send(Type.SESSION, Operation.GET_FROM_SESSION_CONTAINER, lvId, Param.SESSION_ID, lvId, Param.KEY, "filtr").errorMessage());
		// An unknown SESSION_ID target gives the missing-session error for both get and remove,
		// even though the calling session lvId is valid.
		assertEquals("Brak obiektu sesji.", DemoServer.send(Type.SESSION, Operation.GET_FROM_SESSION_CONTAINER, lvId,
				Param.SESSION_ID, "no-such-session", Param.KEY, "filtr").errorMessage());
		assertEquals("Brak obiektu sesji.", DemoServer.send(Type.SESSION, Operation.REMOVE_FROM_SESSION_CONTAINER, lvId,
				Param.SESSION_ID, "no-such-session", Param.KEY, "filtr").errorMessage());

		String lvOther = DemoServer.createSession();
		// KILL_SESSION ends the session named by SESSION_ID, not the caller; lvId keeps working
		// for the DELETE_SESSION below.
		assertFalse(DemoServer.send(Type.SESSION, Operation.KILL_SESSION, lvId, Param.SESSION_ID, lvOther).isError());
		assertEquals("Brak aktywnej sesji dla użytkownika.",
				DemoServer.send(Type.SESSION, Operation.PING_ACTION, lvOther, Param.SESSION_ID, lvOther).errorMessage());
		// DELETE_SESSION on itself; afterwards the same id gets the no-active-session error, the
		// same text a killed session gets.
		assertFalse(DemoServer.send(Type.SESSION, Operation.DELETE_SESSION, lvId, Param.SESSION_ID, lvId).isError());
		assertEquals("Brak aktywnej sesji dla użytkownika.",
				DemoServer.send(Type.SESSION, Operation.PING_ACTION, lvId, Param.SESSION_ID, lvId).errorMessage());
		// With a null caller id the answer is the missing-session error instead, so the error text
		// depends on whether the request carries a caller id at all.
		assertEquals("Brak obiektu sesji.", DemoServer.send(Type.SESSION, Operation.PING_ACTION, null, Param.SESSION_ID, lvId).errorMessage());
	}

	/** The client learns when the applications (deploy/JTCApps) were deployed: the start's deployment time. */
	@Test
	public void sessionAnswersLastDeployedTime() throws Exception {
		// CREATE_SESSION goes out with no caller id; only SYSTEM_NAME picks the system.
		Request lvCreate = DemoServer.request(Type.SESSION, Operation.CREATE_SESSION, null);
		lvCreate.setParameter(Param.SYSTEM_NAME, DemoServer.SYSTEM);
		// The attribute is a decimal string of epoch milliseconds; parseLong throws if it is
		// absent.
		String lvDeployed = DemoServer.send(lvCreate).attributes.get("lastDeployedTime");
		long lvTime = Long.parseLong(lvDeployed);
		// The time must fall between this JVM's start and now, which shows it was taken during the
		// current run.
		assertTrue(lvDeployed, lvTime >= ManagementFactory.getRuntimeMXBean().getStartTime() && lvTime <= System.currentTimeMillis());
		// Even a failing ping for an unknown session carries the same attribute with the same
		// value.
		assertEquals(lvDeployed, DemoServer.send(Type.SESSION, Operation.PING_ACTION, "no-such-session").attributes.get("lastDeployedTime"));
	}

	@Test
	public void interruptSessions() throws Exception {
		String lvAdmin = DemoServer.createSession();
		String lvUser = DemoServer.createSession();
		// With INTERVAL 5 the session is only marked as closing: THEME is refused, but PING_ACTION
		// still answers and reports the remaining time.
		assertFalse(DemoServer.send(Type.SESSION, Operation.INTERRUPT_SESSION, lvAdmin, Param.SESSION_ID, lvUser, Param.INTERVAL, 5).isError());
		Answer lvTheme = DemoServer.send(DemoServer.request(Type.THEME, null, lvUser));
		assertEquals("Sesja dla użytkownika jest zamykana.", lvTheme.errorMessage());
		Answer lvPing = DemoServer.send(Type.SESSION, Operation.PING_ACTION, lvUser, Param.SESSION_ID, lvUser);
		// The interval of 5 appears as "05:00" in the remaining-time text of the sessionInfo
		// attribute.
		assertTrue(lvPing.attributes.get("sessionInfo"), lvPing.attributes.get("sessionInfo").contains("pozostało: 05:00"));

		// Without INTERVAL the interruption takes effect at once, and even a ping is refused with
		// the inactive message.
		assertFalse(DemoServer.send(Type.SESSION, Operation.INTERRUPT_SESSION, lvAdmin, Param.SESSION_ID, lvUser).isError());
		assertEquals("Sesja dla użytkownika jest nieaktywna.",
				DemoServer.send(Type.SESSION, Operation.PING_ACTION, lvUser, Param.SESSION_ID, lvUser).errorMessage());

		String lvOther = DemoServer.createSession();
		assertFalse(DemoServer.send(Type.SESSION, Operation.INTERRUPT_ALL_SESSIONS, lvAdmin).isError());
		assertEquals("Sesja dla użytkownika jest nieaktywna.",
				DemoServer.send(Type.SESSION, Operation.PING_ACTION, lvOther, Param.SESSION_ID, lvOther).errorMessage());
		assertEquals("PONG!", DemoServer.send(Type.SESSION, Operation.PING_ACTION, lvAdmin, Param.SESSION_ID, lvAdmin).data);
	}

	@Test
	public void monitorRemovesIdleSession() throws Exception {
		String lvId = DemoServer.createSession();
		// The session gets a temp list row and a stateful action bean so the test can check that
		// idle removal frees both.
		Request lvItems = DemoServer.request(Type.TEMPLIST, Operation.ADD_ITEMS, lvId);
		lvItems.setParameter(Param.LIST_NAME_ID, lvId + "_produkty");
		lvItems.setParameter(Param.LIST_TABLE_ID, "demo_produkt");
		TempListItems lvKeys = new TempListItems();
		lvKeys.add("1");
		lvItems.setData(lvKeys);
		assertFalse(DemoServer.send(lvItems).isError());
		Request lvBean = DemoServer.request(Type.ACTION, Operation.CREATE_BEAN, lvId);
		lvBean.setParameter(Param.EJB_NAME, "DemoCounter");
		ActionBeanUUID lvBeanId = (ActionBeanUUID) DemoServer.send(lvBean).data;
		// Looks the bean up in the server's own registry, outside the request path.
		assertTrue(ActionBeanController.get(DemoServer.SYSTEM, lvId, lvBeanId) != null);

		// The monitor thread is found by name and must be alive, yet the test calls the removal
		// itself so it need not wait for the monitor's schedule.
		assertTrue(Thread.getAllStackTraces().keySet().stream()
				.anyMatch(t -> t.getName().equals("pl.eldalio.jtc.server.monitoring.SessionMonitor") && t.isAlive()));
		// mLastAccessTime is private, so reflection backdates it by 3600000 ms (one hour), which
		// the test expects to exceed the idle limit.
		Field lvLastAccess = Session.class.getDeclaredField("mLastAccessTime");
		lvLastAccess.setAccessible(true);
		lvLastAccess.set(Cache.getSession(lvId), new Date(System.currentTimeMillis() - 3600000L));
		Cache.removeIdleSession();

		assertNull(Cache.getSession(lvId));
		assertEquals("Brak aktywnej sesji dla użytkownika.",
				DemoServer.send(Type.SESSION, Operation.PING_ACTION, lvId, Param.SESSION_ID, lvId).errorMessage());
		// Removing the session must also drop its action bean from the registry.
		assertNull(ActionBeanController.get(DemoServer.SYSTEM, lvId, lvBeanId));
		// The list id is the session id plus "_produkty", and no ad_templist row may remain for
		// it; the count comes back as a Long, hence 0L.
		assertEquals(0L, DemoSql.value("SELECT count(*) FROM ad_templist WHERE id_listy = ?", lvId + "_produkty"));
	}
}
