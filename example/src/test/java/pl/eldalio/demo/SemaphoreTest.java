/*
 * Drives the semaphore requests through semaphor, which builds a SEMAPHOR request carrying the
 * system, the session, one table or action name and, optionally, record ids. A record list is
 * written as bracketed ids such as [r1-x][r2-x], and names carry a session id so tests do not
 * share locks. The tests check lock info and release within one session, and refusal and rollback
 * for a second session. They also check that only the owner can release, that deleting a session
 * drops its locks, and that SemaphoreController's bulk release touches one owner's locks only.
 */
package pl.eldalio.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import pl.eldalio.jtc.common.connection.Request;
import pl.eldalio.jtc.common.semaphore.LockInfo;
import pl.eldalio.jtc.common.semaphore.LocksInfo;
import pl.eldalio.jtc.server.semaphore.ExtSemaphore;
import pl.eldalio.jtc.server.semaphore.SemaphoreController;
import pl.eldalio.demo.DemoServer.Answer;

/** Job 11: SEMAPHOR locks of table records and actions, and the rule that another session is refused while a lock holds. */
public class SemaphoreTest {

	/**
	 * The session id is both the request's session and the SESSION_ID parameter; the record id is
	 * set only when one is given, as it is not for action locks.
	 */
	private static Answer semaphor(Request.Operation pmOperation, String pmSessionId, Request.Param pmParam, String pmValue,
			String pmRecordId) throws Exception {
		Request lvRequest = DemoServer.request(Request.Type.SEMAPHOR, pmOperation, pmSessionId);
		lvRequest.setParameter(Request.Param.SYSTEM_NAME, DemoServer.SYSTEM);
		lvRequest.setParameter(Request.Param.SESSION_ID, pmSessionId);
		lvRequest.setParameter(pmParam, pmValue);
		if (pmRecordId != null) {
			lvRequest.setParameter(Request.Param.RECORD_ID, pmRecordId);
		}
		return DemoServer.send(lvRequest);
	}

	@Test
	public void lockInfoAndReleaseOfRecordsAndActions() throws Exception {
		String lvSessionId = DemoServer.createSession();
		String lvTable = "demo_produkt", lvAction = "akcja-" + lvSessionId;
		String lvRecord1 = "r1-" + lvSessionId, lvRecord2 = "r2-" + lvSessionId;

		// Two records are locked in one call through the bracketed list form.
		assertFalse(semaphor(Request.Operation.LOCK_TABLE, lvSessionId, Request.Param.TABLE_NAME, lvTable, "[" + lvRecord1 + "][" + lvRecord2 + "]").isError());
		assertNotNull(((LockInfo) semaphor(Request.Operation.LOCK_INFO, lvSessionId, Request.Param.TABLE_NAME, lvTable, lvRecord2).data).getLockTime());
		// At least two, since other tests may hold locks on the same table.
		assertTrue(((LocksInfo) semaphor(Request.Operation.LOCKS_INFO, lvSessionId, Request.Param.TABLE_NAME, lvTable, null).data).size() >= 2);
		// Released with the same list; afterwards LOCK_INFO answers null data for the free record.
		semaphor(Request.Operation.RELEASE_TABLE, lvSessionId, Request.Param.TABLE_NAME, lvTable, "[" + lvRecord1 + "][" + lvRecord2 + "]");
		assertNull(semaphor(Request.Operation.LOCK_INFO, lvSessionId, Request.Param.TABLE_NAME, lvTable, lvRecord1).data);

		assertFalse(semaphor(Request.Operation.LOCK_ACTION, lvSessionId, Request.Param.ACTION_NAME, lvAction, null).isError());
		// Action locks follow the same pattern: info is present while the lock is held and null
		// after release.
		assertNotNull(semaphor(Request.Operation.LOCK_ACTION_INFO, lvSessionId, Request.Param.ACTION_NAME, lvAction, null).data);
		semaphor(Request.Operation.RELEASE_ACTION, lvSessionId, Request.Param.ACTION_NAME, lvAction, null);
		assertNull(semaphor(Request.Operation.LOCK_ACTION_INFO, lvSessionId, Request.Param.ACTION_NAME, lvAction, null).data);
	}

	@Test
	public void anotherSessionIsRefusedWhileTheLockHolds() throws Exception {
		String lvOwner = DemoServer.createSession();
		// The owner logs in, so its locks carry a login that another session can read through
		// LOCK_INFO.
		Request lvLogin = DemoServer.request(Request.Type.LOGIN, null, lvOwner);
		lvLogin.setParameter(Request.Param.USER_LOGIN, "jan");
		lvLogin.setParameter(Request.Param.USER_PASSWORD, "jan123");
		assertFalse(DemoServer.send(lvLogin).isError());
		String lvOther = DemoServer.createSession();
		String lvTable = "demo_kategoria", lvAction = "akcja-" + lvOwner;
		String lvRecord1 = "r1-" + lvOwner, lvRecord2 = "r2-" + lvOwner;

		semaphor(Request.Operation.LOCK_TABLE, lvOwner, Request.Param.TABLE_NAME, lvTable, lvRecord1);
		semaphor(Request.Operation.LOCK_ACTION, lvOwner, Request.Param.ACTION_NAME, lvAction, null);
		assertEquals("jan", ((LockInfo) semaphor(Request.Operation.LOCK_INFO, lvOther, Request.Param.TABLE_NAME, lvTable, lvRecord1).data).getLogin());
		// The second session asks for a free record first and the held one second; the call fails
		// with a message naming the holder and the lock date.
		Answer lvRefused = semaphor(Request.Operation.LOCK_TABLE, lvOther, Request.Param.TABLE_NAME, lvTable, "[" + lvRecord2 + "][" + lvRecord1 + "]");
		assertTrue(lvRefused.isError());
		assertTrue(lvRefused.errorMessage(), lvRefused.errorMessage().startsWith("Użytkownik: jan Data blokady: "));
		// odmowa zwalnia rekordy zablokowane po drodze
		assertNull(semaphor(Request.Operation.LOCK_INFO, lvOther, Request.Param.TABLE_NAME, lvTable, lvRecord2).data);
		// The owner holds the action, so the other session is refused.
		assertTrue(semaphor(Request.Operation.LOCK_ACTION, lvOther, Request.Param.ACTION_NAME, lvAction, null).isError());
		// zwolnić może tylko właściciel
		semaphor(Request.Operation.RELEASE_ACTION, lvOther, Request.Param.ACTION_NAME, lvAction, null);
		// Still refused after the other session's release attempt, so that release left the
		// owner's lock in place.
		assertTrue(semaphor(Request.Operation.LOCK_ACTION, lvOther, Request.Param.ACTION_NAME, lvAction, null).isError());
		semaphor(Request.Operation.RELEASE_ACTION, lvOwner, Request.Param.ACTION_NAME, lvAction, null);
		// Once the owner releases the action, the other session gets it.
		assertFalse(semaphor(Request.Operation.LOCK_ACTION, lvOther, Request.Param.ACTION_NAME, lvAction, null).isError());

		// blokady usuniętej sesji przestają obowiązywać
		Request lvDelete = DemoServer.request(Request.Type.SESSION, Request.Operation.DELETE_SESSION, lvOwner);
		// The session to delete is both the sender and the SESSION_ID parameter.
		lvDelete.setParameter(Request.Param.SESSION_ID, lvOwner);
		DemoServer.send(lvDelete);
		// After the owner's session is deleted, its held record can be taken by the other session.
		assertFalse(semaphor(Request.Operation.LOCK_TABLE, lvOther, Request.Param.TABLE_NAME, lvTable, lvRecord1).isError());
		// The new holder's session never logged in, so the lock's login is null.
		assertNull(((LockInfo) semaphor(Request.Operation.LOCK_INFO, lvOther, Request.Param.TABLE_NAME, lvTable, lvRecord1).data).getLogin());
	}

	@Test
	public void releaseKeepsOtherOwnersLocks() throws Exception {
		String lvFirst = DemoServer.createSession(), lvSecond = DemoServer.createSession();
		String lvTable = "demo_produkt", lvAction = "akcja-" + lvSecond;
		String lvRecord1 = "r1-" + lvFirst, lvRecord2 = "r2-" + lvFirst, lvRecord3 = "r3-" + lvFirst;
		// Each session holds one record, and the second session also holds an action.
		assertFalse(semaphor(Request.Operation.LOCK_TABLE, lvFirst, Request.Param.TABLE_NAME, lvTable, lvRecord1).isError());
		assertFalse(semaphor(Request.Operation.LOCK_TABLE, lvSecond, Request.Param.TABLE_NAME, lvTable, lvRecord2).isError());
		assertFalse(semaphor(Request.Operation.LOCK_ACTION, lvSecond, Request.Param.ACTION_NAME, lvAction, null).isError());
		// a busy record gives back only what this call took: the record held before stays locked
		assertTrue(semaphor(Request.Operation.LOCK_TABLE, lvFirst, Request.Param.TABLE_NAME, lvTable, "[" + lvRecord1 + "][" + lvRecord2 + "]").isError());
		// The second session is still refused record 1, so the failed call above kept the first
		// session's earlier lock.
		assertTrue(semaphor(Request.Operation.LOCK_TABLE, lvSecond, Request.Param.TABLE_NAME, lvTable, lvRecord1).isError());

		// releasing all locks of one session leaves the other session's locks
		SemaphoreController.releaseAllTables(lvFirst);
		SemaphoreController.releaseAllActions(lvFirst);
		// The first session's record is now free, while the second session's record and action
		// remain.
		assertNull(semaphor(Request.Operation.LOCK_INFO, lvFirst, Request.Param.TABLE_NAME, lvTable, lvRecord1).data);
		assertNotNull(semaphor(Request.Operation.LOCK_INFO, lvFirst, Request.Param.TABLE_NAME, lvTable, lvRecord2).data);
		assertNotNull(semaphor(Request.Operation.LOCK_ACTION_INFO, lvFirst, Request.Param.ACTION_NAME, lvAction, null).data);

		// a finished process releases its locks in the system's node
		assertTrue(SemaphoreController.lockTable(DemoServer.SYSTEM, null, DemoServer.SYSTEM, DemoServer.APP, "1", 7, lvTable, lvRecord3, null, null, null));
		// debugString from the root lists the current locks, so the record shows up while it is
		// held.
		assertTrue(SemaphoreController.debugString("/").contains(lvRecord3));
		// Released by the same "1" and 7 that were passed to lockTable above, after which the
		// record no longer appears.
		SemaphoreController.releaseAllTables("1", 7);
		assertFalse(SemaphoreController.debugString("/").contains(lvRecord3));
		assertFalse(new ExtSemaphore().hasSameOwner("1", DemoServer.SYSTEM, DemoServer.APP, 7));
	}
}
