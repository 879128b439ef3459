/*
 * Checks Session's interrupt modes and its user and role setters. A timed interrupt keeps the
 * session active and counting down, an untimed one closes it at once, and null resets both the
 * user id and the roles.
 */
package pl.eldalio.jtc.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SessionTest {

	@Test
	public void interruptWithIntervalWarnsUntilTimeElapses() {
		Session lvSession = new Session();
		// An interval of 2 is reported as "02:00" left, and the session still asks for a message
		// to be sent.
		lvSession.interrupt(2);
		assertTrue(lvSession.isInterrupting());
		assertTrue(lvSession.isActive());
		assertTrue(lvSession.shouldSendMessage());
		assertEquals("02:00", lvSession.getLeftInterruptTime());
	}

	@Test
	public void interruptWithoutIntervalClosesAtOnce() {
		Session lvSession = new Session();
		// Without an interval there is nothing left to count, so the time left is "00:00" and no
		// message is due.
		lvSession.interrupt();
		assertFalse(lvSession.isInterrupting());
		assertFalse(lvSession.isActive());
		assertFalse(lvSession.shouldSendMessage());
		assertEquals("00:00", lvSession.getLeftInterruptTime());
	}

	@Test
	public void anonymousUserAndClearedRoles() {
		Session lvSession = new Session();
		lvSession.setUserId(7);
		// A null user id falls back to -1 and replaces the 7 set just before.
		lvSession.setUserId(null);
		assertEquals(-1, lvSession.getUserId());
		lvSession.setRoleNames(new String[] { "admin", "user" });
		assertEquals("admin,user", lvSession.getRoleNames().getCommaList());
		// Null roles give an empty role list, not a null one: contains and getCommaList still work
		// on it.
		lvSession.setRoleNames(null);
		assertFalse(lvSession.getRoleNames().contains("admin"));
		assertEquals("", lvSession.getRoleNames().getCommaList());
	}
}
