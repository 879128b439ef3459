package pl.eldalio.jtc.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Date;

import org.junit.Test;

public class SessionTest {

	@Test
	public void newSessionIsActiveAndNotInterrupting() {
		Session lvSession = new Session();
		assertTrue(lvSession.isActive());
		assertFalse(lvSession.isInterrupting());
		assertFalse(lvSession.shouldSendMessage());
		assertFalse(lvSession.getId().equals(new Session().getId()));
	}

	@Test
	public void interruptWithIntervalWarnsUntilTimeElapses() {
		Session lvSession = new Session();
		lvSession.interrupt(2);
		assertTrue(lvSession.isInterrupting());
		assertTrue(lvSession.isActive());
		assertTrue(lvSession.shouldSendMessage());
		assertEquals("02:00", lvSession.getLeftInterruptTime());
	}

	@Test
	public void interruptWithoutIntervalClosesAtOnce() {
		Session lvSession = new Session();
		lvSession.interrupt();
		assertTrue(lvSession.isInterrupting());
		assertFalse(lvSession.isActive());
		assertFalse(lvSession.shouldSendMessage());
		assertEquals("00:00", lvSession.getLeftInterruptTime());
	}

	@Test
	public void touchMovesLastAccessTime() throws InterruptedException {
		Session lvSession = new Session();
		Date lvCreated = lvSession.getLastAccessTime();
		Thread.sleep(20);
		lvSession.touch();
		assertTrue(lvSession.getLastAccessTime().after(lvCreated));
	}

	@Test
	public void anonymousUserAndClearedRoles() {
		Session lvSession = new Session();
		lvSession.setUserId(7);
		lvSession.setUserId(null);
		assertEquals(-1, lvSession.getUserId());
		lvSession.setRoleNames(new String[] { "admin", "user" });
		assertEquals("admin,user", lvSession.getRoleNames().getCommaList());
		lvSession.setRoleNames(null);
		assertFalse(lvSession.getRoleNames().contains("admin"));
		assertEquals("", lvSession.getRoleNames().getCommaList());
	}
}
