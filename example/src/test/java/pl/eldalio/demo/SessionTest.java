package pl.eldalio.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Date;

import javax.naming.InitialContext;
import javax.sql.DataSource;

import org.junit.Test;

import pl.eldalio.jtc.common.Session;
import pl.eldalio.jtc.common.SessionSet;
import pl.eldalio.jtc.common.ejb.ActionBeanUUID;
import pl.eldalio.jtc.common.connection.Request;
import pl.eldalio.jtc.common.templist.TempListItems;
import pl.eldalio.jtc.server.Cache;
import pl.eldalio.jtc.server.ejb.stateful.ActionBeanController;
import pl.eldalio.demo.DemoServer.Answer;

/** Job 2: sessions (create, ping, list, system time, container, interrupt, delete/kill, idle removal). */
public class SessionTest {

	static Answer session(Request.Operation pmOperation, String pmSessionId, String pmTargetId, Object... pmParams) throws Exception {
		Request lvRequest = DemoServer.request(Request.Type.SESSION, pmOperation, pmSessionId);
		lvRequest.setParameter(Request.Param.SESSION_ID, pmTargetId);
		for (int i = 0; i < pmParams.length; i += 2) {
			lvRequest.setParameter((Request.Param) pmParams[i], pmParams[i + 1]);
		}
		return DemoServer.send(lvRequest);
	}

	@Test
	public void sessionLifecycle() throws Exception {
		String lvId = DemoServer.createSession();
		assertEquals("PONG!", session(Request.Operation.PING_ACTION, lvId, lvId).data);

		assertFalse(session(Request.Operation.SET_SYSTEM_TIME, lvId, lvId, Request.Param.SYSTEM_TIME, 1700000000000L).isError());
		Session lvListed = null;
		for (Session lvSession : (SessionSet) session(Request.Operation.LOAD_SESSIONS, lvId, null).data) {
			lvListed = lvSession.getId().equals(lvId) ? lvSession : lvListed;
		}
		assertEquals(1700000000000L, lvListed.getSystemTime().getTime());
		assertEquals(DemoServer.APP, lvListed.getApplicationName());

		Request lvAdd = DemoServer.request(Request.Type.SESSION, Request.Operation.ADD_TO_SESSION_CONTAINER, lvId);
		lvAdd.setParameter(Request.Param.SESSION_ID, lvId);
		lvAdd.setParameter(Request.Param.KEY, "filtr");
		lvAdd.setData("cena > 2");
		assertFalse(DemoServer.send(lvAdd).isError());
		assertEquals("cena > 2", session(Request.Operation.GET_FROM_SESSION_CONTAINER, lvId, lvId, Request.Param.KEY, "filtr").data);
		assertFalse(session(Request.Operation.REMOVE_FROM_SESSION_CONTAINER, lvId, lvId, Request.Param.KEY, "filtr").isError());
		assertEquals("Brak obiektu w kontenerze sesji.",
				session(Request.Operation.GET_FROM_SESSION_CONTAINER, lvId, lvId, Request.Param.KEY, "filtr").errorMessage());

		String lvOther = DemoServer.createSession();
		assertFalse(session(Request.Operation.KILL_SESSION, lvId, lvOther).isError());
		assertEquals("Brak aktywnej sesji dla użytkownika.", session(Request.Operation.PING_ACTION, lvOther, lvOther).errorMessage());
		assertFalse(session(Request.Operation.DELETE_SESSION, lvId, lvId).isError());
		assertEquals("Brak aktywnej sesji dla użytkownika.", session(Request.Operation.PING_ACTION, lvId, lvId).errorMessage());
		assertEquals("Brak obiektu sesji.", session(Request.Operation.PING_ACTION, null, lvId).errorMessage());
	}

	@Test
	public void interruptSessions() throws Exception {
		String lvAdmin = DemoServer.createSession();
		String lvUser = DemoServer.createSession();
		assertFalse(session(Request.Operation.INTERRUPT_SESSION, lvAdmin, lvUser, Request.Param.INTERVAL, 5).isError());
		Answer lvTheme = DemoServer.send(DemoServer.request(Request.Type.THEME, null, lvUser));
		assertEquals("Sesja dla użytkownika jest zamykana.", lvTheme.errorMessage());
		Answer lvPing = session(Request.Operation.PING_ACTION, lvUser, lvUser);
		assertTrue(lvPing.attributes.get("sessionInfo"), lvPing.attributes.get("sessionInfo").contains("pozostało: 05:00"));

		assertFalse(session(Request.Operation.INTERRUPT_SESSION, lvAdmin, lvUser).isError());
		assertEquals("Sesja dla użytkownika jest nieaktywna.", session(Request.Operation.PING_ACTION, lvUser, lvUser).errorMessage());

		String lvOther = DemoServer.createSession();
		assertFalse(session(Request.Operation.INTERRUPT_ALL_SESSIONS, lvAdmin, null).isError());
		assertEquals("Sesja dla użytkownika jest nieaktywna.", session(Request.Operation.PING_ACTION, lvOther, lvOther).errorMessage());
		assertEquals("PONG!", session(Request.Operation.PING_ACTION, lvAdmin, lvAdmin).data);
	}

	@Test
	public void monitorRemovesIdleSession() throws Exception {
		String lvId = DemoServer.createSession();
		Request lvItems = DemoServer.request(Request.Type.TEMPLIST, Request.Operation.ADD_ITEMS, lvId);
		lvItems.setParameter(Request.Param.LIST_NAME_ID, lvId + "_produkty");
		lvItems.setParameter(Request.Param.LIST_TABLE_ID, "demo_produkt");
		TempListItems lvKeys = new TempListItems();
		lvKeys.add("1");
		lvItems.setData(lvKeys);
		assertFalse(DemoServer.send(lvItems).isError());
		Request lvBean = DemoServer.request(Request.Type.ACTION, Request.Operation.CREATE_BEAN, lvId);
		lvBean.setParameter(Request.Param.EJB_NAME, "DemoCounter");
		ActionBeanUUID lvBeanId = (ActionBeanUUID) DemoServer.send(lvBean).data;
		assertTrue(ActionBeanController.get(DemoServer.SYSTEM, lvId, lvBeanId) != null);

		assertTrue(Thread.getAllStackTraces().keySet().stream()
				.anyMatch(t -> t.getName().equals("pl.eldalio.jtc.server.monitoring.SessionMonitor") && t.isAlive()));
		Field lvLastAccess = Session.class.getDeclaredField("mLastAccessTime");
		lvLastAccess.setAccessible(true);
		lvLastAccess.set(Cache.getSession(lvId), new Date(System.currentTimeMillis() - 3600000L));
		Cache.removeIdleSession();

		assertNull(Cache.getSession(lvId));
		assertEquals("Brak aktywnej sesji dla użytkownika.", session(Request.Operation.PING_ACTION, lvId, lvId).errorMessage());
		assertNull(ActionBeanController.get(DemoServer.SYSTEM, lvId, lvBeanId));
		try (Connection lvConnection = ((DataSource) new InitialContext().lookup("java:/JtcDS")).getConnection();
				ResultSet lvRows = lvConnection.createStatement()
						.executeQuery("SELECT count(*) FROM ad_templist WHERE id_listy = '" + lvId + "_produkty'")) {
			lvRows.next();
			assertEquals(0, lvRows.getInt(1));
		}
	}
}
