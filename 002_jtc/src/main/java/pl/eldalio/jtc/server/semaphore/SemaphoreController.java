/*
 * Keeps named locks for table records and for actions in a JBoss TreeCache reached through an
 * MBean proxy, grouped per system name under /JTC_SEMAPHORES/TABLES/<system> and
 * /JTC_SEMAPHORES/ACTIONS/<system>. Each lock is an ExtSemaphore stored as a key in such a node
 * and records its owner: a session id, or a process id with its system, application and user.
 * Acquiring a lock checks the stored entry inside a class-wide monitor. A missing entry, or one
 * whose owner is no longer active, is replaced, and an entry held by the same session counts as
 * success. Release calls remove an entry only when its owner matches, and most cache calls end by
 * releasing the cache's own locks.
 */
package pl.eldalio.jtc.server.semaphore;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Iterator;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.management.MalformedObjectNameException;

import org.jboss.cache.CacheException;
import org.jboss.cache.TreeCacheMBean;
import org.jboss.mx.util.MBeanProxyExt;
import org.jboss.mx.util.MBeanServerLocator;

import pl.eldalio.jtc.common.Session;
import pl.eldalio.jtc.common.StringList;
import pl.eldalio.jtc.common.exceptions.server.ProcessException;
import pl.eldalio.jtc.common.process.ProcessInfo;
import pl.eldalio.jtc.common.process.ProcessStatus;
import pl.eldalio.jtc.common.semaphore.LockInfo;
import pl.eldalio.jtc.common.semaphore.LocksInfo;
import pl.eldalio.jtc.server.Cache;
import pl.eldalio.jtc.server.ejb.process.ProcessService;

public class SemaphoreController {

	/**
	 * Builds cache node paths, for example TABLES.getEntryPath("SYS") gives
	 * "/JTC_SEMAPHORES/TABLES/SYS", and the no-argument form gives the parent of all systems.
	 */
	private enum Entry {

		TABLES("JTC_SEMAPHORES", "TABLES"), ACTIONS("JTC_SEMAPHORES", "ACTIONS");

		private String mRootEntry = null;
		private String mEntry = null;

		Entry(String pmRootEntry, String pmEntry) {
			mRootEntry = pmRootEntry;
			mEntry = pmEntry;
		}

		public String getEntryPath() {
			return String.format("/%s/%s", mRootEntry, mEntry);
		}

		public String getEntryPath(String pmSystemName) {
			return String.format("/%s/%s/%s", mRootEntry, mEntry, pmSystemName);
		}
	}

	/**
	 * Created once when the class loads. It is null if init fails, and every later cache call then
	 * goes through this null reference.
	 */
	private static TreeCacheMBean mTreeCache = init();
	private static long mTimeOut = 100; // czas oczekiwania na zwolnienie
										// SEMAFORa w ms
	private static int mRepeatCount = 3; // domyślna liczba prób

	// ####################################################################

	/**
	 * Pobiera TreeCache
	 */
	public static TreeCacheMBean init() {
		try {
			// Looks up the JtcSemaphoreCache MBean in the local JBoss MBean server and returns a
			// typed proxy to it.
			return (TreeCacheMBean) MBeanProxyExt.create(TreeCacheMBean.class, "jboss.cache:service=JtcSemaphoreCache",
					MBeanServerLocator.locateJBoss());
		} catch (MalformedObjectNameException e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * 
	 * @param pmTime
	 *            czas oczekiwania w ms
	 */
	private static void sleep(long pmTime) {
		try {
			// An interrupt is printed and swallowed, so the wait can end early without the caller
			// knowing.
			Thread.sleep(pmTime);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Tries to take the lock at pmPath/pmKey for pmSemaphore's owner. On failure it appends the
	 * holder's login and lock time to pmLockInfo. A null or negative timeout falls back to 100 ms,
	 * and 0 is kept, so there is no wait between tries. A null or non-positive repeat count falls
	 * back to 3.
	 */
	private static boolean lock(String pmPath, String pmKey, ExtSemaphore pmSemaphore, StringBuilder pmLockInfo,
			Long pmTimeOut, Integer pmRepeatCount) {
		long lvTimeOut = (pmTimeOut != null && pmTimeOut > -1) ? pmTimeOut : mTimeOut;
		int lvRepeatCount = (pmRepeatCount != null && pmRepeatCount > 0) ? pmRepeatCount : mRepeatCount;
		try {
			ExtSemaphore lvSemaphore = null;
			for (int i = 1; i <= lvRepeatCount; i++) {
				// The class-wide monitor makes the read-check-put on the cache one step for
				// threads in this JVM. Two callers therefore cannot both see an empty key and both
				// store their own semaphore.
				synchronized (SemaphoreController.class) {
					lvSemaphore = (ExtSemaphore) mTreeCache.get(pmPath, pmKey);

					if (lvSemaphore == null) {
						lvSemaphore = pmSemaphore;
						mTreeCache.put(pmPath, pmKey, lvSemaphore);
					} else if (!isSemaphoreActive(lvSemaphore)) {
						mTreeCache.remove(pmPath, pmKey);
						lvSemaphore = pmSemaphore;
						mTreeCache.put(pmPath, pmKey, lvSemaphore);
					} else if (lvSemaphore.getSessionId() != null && lvSemaphore.getSessionId().equals(pmSemaphore.getSessionId()))
						return true;

					// Reached only when the stored semaphore is new, or belongs to another active
					// owner. The result then depends on whether the stored semaphore still grants
					// a permit.
					if (lvSemaphore.tryAcquire())
						return true;
				}

				// The sleep is outside the synchronized block, so other threads can try the same
				// or other keys while this one waits.
				sleep(lvTimeOut);
			}
			if (pmLockInfo != null) {
				// lvSemaphore is the entry seen on the last attempt, which is the one that blocked
				// the caller.
				LockInfo lvLockInfo = getLockInfo(lvSemaphore);
				pmLockInfo.append(String.format("Użytkownik: %s Data blokady: %s", lvLockInfo.getLogin(),
						new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(lvLockInfo.getLockTime())));
			}
			return false;
		} catch (CacheException e) {
			e.printStackTrace();
			return false;
		} finally {
			// Runs on success, on failure and on cache errors, so the cache's own locks are freed
			// on every exit from this method.
			releaseAllLocks();
		}
	}

	private static void release(String pmPath, String pmKey, String pmSessionId) {
		try {
			ExtSemaphore lvSemaphore = (ExtSemaphore) mTreeCache.get(pmPath, pmKey);
			// Only the owning session can remove the entry. A semaphore held by someone else stays
			// in place.
			if (lvSemaphore != null && lvSemaphore.hasSameOwner(pmSessionId))
				mTreeCache.remove(pmPath, pmKey);
		} catch (CacheException e) {
			e.printStackTrace();
		} finally {
			releaseAllLocks();
		}
	}

	private static void release(String pmPath, String pmKey, String pmProcessId, String pmProcessSysName, String pmProcessAppName,
			int pmUserId) {
		try {
			ExtSemaphore lvSemaphore = (ExtSemaphore) mTreeCache.get(pmPath, pmKey);
			// Ownership here is matched on the process identity and the user id, for locks taken
			// without a session.
			if (lvSemaphore != null && lvSemaphore.hasSameOwner(pmProcessId, pmProcessSysName, pmProcessAppName, pmUserId))
				mTreeCache.remove(pmPath, pmKey);
		} catch (CacheException e) {
			e.printStackTrace();
		} finally {
			releaseAllLocks();
		}
	}

	/**
	 * Walks the tree depth-first from pmPath. At each node it removes the keys owned by the
	 * session, then recurses into each child as "<path>/<child>".
	 */
	private static void releaseAll(String pmPath, String pmSessionId) {
		Set<?> lvSet = null;

		try {
			lvSet = mTreeCache.getKeys(pmPath);
			if (lvSet != null) {
				Iterator<?> lvIterator = lvSet.iterator();
				while (lvIterator.hasNext()) {
					Object lvKey = lvIterator.next();
					ExtSemaphore lvSemaphore = (ExtSemaphore) mTreeCache.get(pmPath, lvKey);
					if (lvSemaphore != null && lvSemaphore.hasSameOwner(pmSessionId))
						mTreeCache.remove(pmPath, lvKey);
				}
			}

			lvSet = mTreeCache.getChildrenNames(pmPath);
			if (lvSet != null) {
				Iterator<?> lvIterator = lvSet.iterator();
				while (lvIterator.hasNext())
					releaseAll(String.format("%s/%s", pmPath, lvIterator.next()), pmSessionId);
			}
		} catch (CacheException e) {
			e.printStackTrace();
		} finally {
			releaseAllLocks();
		}
	}

	private static void releaseAll(String pmPath, String pmProcessId, int pmUserId) {
		Set<?> lvSet = null;

		try {
			lvSet = mTreeCache.getKeys(pmPath);
			if (lvSet != null) {
				for (Iterator<?> lvIterator = lvSet.iterator(); lvIterator.hasNext();) {
					Object lvKey = lvIterator.next();
					ExtSemaphore lvSemaphore = (ExtSemaphore) mTreeCache.get(pmPath, lvKey);
					// Matches on the process id and user id only, unlike the four-field match used
					// by the single-key release.
					if (lvSemaphore != null && pmProcessId.equals(lvSemaphore.getProcessId()) && lvSemaphore.getUserId() == pmUserId)
						mTreeCache.remove(pmPath, lvKey);
				}
			}

			lvSet = mTreeCache.getChildrenNames(pmPath);
			if (lvSet != null) {
				Iterator<?> lvIterator = lvSet.iterator();
				while (lvIterator.hasNext())
					releaseAll(String.format("%s/%s", pmPath, lvIterator.next()), pmProcessId, pmUserId);
			}
		} catch (CacheException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns null when the key is not locked or the cache fails.
	 */
	private static LockInfo getLockInfo(String pmPath, String pmKey) {
		try {
			ExtSemaphore lvSemaphore = (ExtSemaphore) mTreeCache.get(pmPath, pmKey);

			if (lvSemaphore == null)
				return null;

			return getLockInfo(lvSemaphore);
		} catch (CacheException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Lists the locks stored directly in pmPath and drops inactive ones from the cache while
	 * listing. Child nodes are not visited.
	 */
	private static LocksInfo getLocksInfo(String pmPath) {
		LocksInfo lvLocksInfo = new LocksInfo();
		Set<?> lvSet = null;
		try {
			lvSet = mTreeCache.getKeys(pmPath);
			if (lvSet != null) {
				Iterator<?> lvIterator = lvSet.iterator();
				while (lvIterator.hasNext()) {
					String lvKey = (String) lvIterator.next();
					ExtSemaphore lvSemaphore = (ExtSemaphore) mTreeCache.get(pmPath, lvKey);

					if (!isSemaphoreActive(lvSemaphore)) {
						mTreeCache.remove(pmPath, lvKey);
						lvSemaphore = null;
					}

					if (lvSemaphore != null) {
						LockInfo lvLockInfo = getLockInfo(lvSemaphore);
						lvLocksInfo.add(lvLockInfo);
					}
				}
			}
		} catch (CacheException e) {
			e.printStackTrace();
		}
		return lvLocksInfo;
	}

	// ###############################################
	// NARZUTECZNIA BLOKOWANIA TABEL
	// ##############################################

	public static boolean lockTable(String pmSystemName, String pmSessionId, String pmProcessSysName, String pmProcessAppName,
			String pmProcessId, int pmUserId, String pmTableName, String pmRecordId, StringBuilder pmLockInfo, Long pmTimeOut,
			Integer pmRepeatCount) {
		// Here a timeout of 0 also falls back to 100 ms, because only positive values are kept.
		long lvTimeOut = (pmTimeOut != null && pmTimeOut > 0) ? pmTimeOut : mTimeOut;
		int lvRepeatCount = (pmRepeatCount != null && pmRepeatCount > 0) ? pmRepeatCount : mRepeatCount;
		StringBuilder lvLockInfoBuffer = null;
		// For example, "[12],[34]" gives record ids 12 and 34, with keys "ORDERS/12" and
		// "ORDERS/34" for table ORDERS. An input with no valid ids yields an empty list, and the
		// method then returns false.
		StringList lvRecordIds = parseKeys(pmRecordId);

		if (lvRecordIds.size() > 0) {
			StringList lvKeys = new StringList();
			for (String lvRecordId : lvRecordIds)
				lvKeys.add(String.format("%s/%s", pmTableName, lvRecordId));

			// Each pass tries every key once, with lock(..., 0L, 1), so retries and waits happen
			// here, per pass, rather than per key. A pass succeeds only if every key is locked, so
			// the records are locked all-or-nothing.
			for (int i = 0; i < lvRepeatCount; i++) {
				int lvCounter = 0;
				StringList lvTakenKeys = new StringList();
				// A fresh buffer per pass means only the last pass's blocking details reach the
				// caller.
				lvLockInfoBuffer = new StringBuilder();
				for (String lvKey : lvKeys) {
					ExtSemaphore lvSemaphore = new ExtSemaphore();
					lvSemaphore.setSessionId(pmSessionId);
					lvSemaphore.setProcessId(pmProcessId);
					lvSemaphore.setProcessSysName(pmProcessSysName);
					lvSemaphore.setProcessAppName(pmProcessAppName);
					lvSemaphore.setUserId(pmUserId);
					lvSemaphore.setTableName(pmTableName);
					// indexOf maps the key back to its record id. Equal keys come from equal ids,
					// so a repeated id still maps correctly.
					lvSemaphore.setRecordId(lvRecordIds.get(lvKeys.indexOf(lvKey)));
					lvSemaphore.setLockTime(Calendar.getInstance().getTime());

					int lvBufferSize = lvLockInfoBuffer.length();
					if (lock(Entry.TABLES.getEntryPath(pmSystemName), lvKey, lvSemaphore, lvLockInfoBuffer, 0L, 1)) {
						lvCounter++;
						// semafor zajęty w tym wywołaniu (nie blokada, którą sesja już miała)
						if (lvSemaphore.availablePermits() == 0)
							lvTakenKeys.add(lvKey);
					}
					// A line break is added only when this key's failed lock appended holder
					// details. Each blocked record therefore gets its own line.
					if (lvBufferSize != lvLockInfoBuffer.length())
						lvLockInfoBuffer.append("\n");
				}
				// usuń ostatnie "\n" jesli istnieje
				if (lvLockInfoBuffer.length() > 0)
					lvLockInfoBuffer.deleteCharAt(lvLockInfoBuffer.length() - 1);

				if (lvCounter == lvKeys.size())
					return true;
				// Undoes only the locks gained in this pass, so keys the session already held
				// before the call stay locked.
				for (String lvKey : lvTakenKeys) {
					// The owner test used for release follows the lock's owner: the session when
					// there is one, otherwise the process identity.
					if (pmSessionId != null)
						release(Entry.TABLES.getEntryPath(pmSystemName), lvKey, pmSessionId);
					else
						release(Entry.TABLES.getEntryPath(pmSystemName), lvKey, pmProcessId, pmProcessSysName, pmProcessAppName, pmUserId);
				}

				sleep(lvTimeOut);
			}

			if (pmLockInfo != null)
				pmLockInfo.append(lvLockInfoBuffer);
		}
		return false;
	}

	public static void releaseTable(String pmSystemName, String pmTableName, String pmRecordId, String pmSessionId, String pmProcessId,
			String pmProcessSysName, String pmProcessAppName, int pmUserId) {
		// Accepts the same bracketed list format as lockTable, so records locked together can be
		// released together.
		StringList lvRecordIds = parseKeys(pmRecordId);

		for (String lvRecordId : lvRecordIds) {
			String lvKey = String.format("%s/%s", pmTableName, lvRecordId);
			if (pmSessionId != null)
				release(Entry.TABLES.getEntryPath(pmSystemName), lvKey, pmSessionId);
			else
				release(Entry.TABLES.getEntryPath(pmSystemName), lvKey, pmProcessId, pmProcessSysName, pmProcessAppName, pmUserId);
		}
	}

	/**
	 * Clears every table lock of the session across all systems, by starting the recursive walk at
	 * the TABLES parent node.
	 */
	public static void releaseAllTables(String pmSessionId) {
		releaseAll(Entry.TABLES.getEntryPath(), pmSessionId);
	}

	public static void releaseAllTables(String pmProccesId, int pmUserId) {
		releaseAll(Entry.TABLES.getEntryPath(), pmProccesId, pmUserId);
	}

	/**
	 * Pobiera informacje o blokadzie w tabeli
	 * 
	 */
	public static LockInfo getLockTableInfo(String pmSystemName, String pmTableName, String pmRecordId) {
		String lvKey = String.format("%s/%s", pmTableName, pmRecordId);
		return getLockInfo(Entry.TABLES.getEntryPath(pmSystemName), lvKey);
	}

	public static LocksInfo getLocksTableInfo(String pmSystemName, String pmTableName) {
		return getLocksInfo(Entry.TABLES.getEntryPath(pmSystemName));
	}

	// ###############################################
	// NARZUTECZNIA OBSŁUGI AKCI
	// ##############################################

	public static boolean lockAction(String pmSystemName, String pmSessionId, String pmActionName, StringBuilder pmLockInfo,
			Long pmTimeOut, Integer pmRepeatCount) {
		// Action locks carry only a session, an action name and a time. Ownership checks and
		// activity checks therefore always go through the session path.
		ExtSemaphore lvSemaphore = new ExtSemaphore();
		lvSemaphore.setSessionId(pmSessionId);
		lvSemaphore.setActionName(pmActionName);
		lvSemaphore.setLockTime(Calendar.getInstance().getTime());
		// The action name is both the cache key and the semaphore's action name, and the caller's
		// timeout and repeat count go to lock unchanged.
		return lock(Entry.ACTIONS.getEntryPath(pmSystemName), pmActionName, lvSemaphore, pmLockInfo, pmTimeOut, pmRepeatCount);
	}

	public static void releaseAction(String pmSystemName, String pmActionName, String pmSessionId) {
		release(Entry.ACTIONS.getEntryPath(pmSystemName), pmActionName, pmSessionId);
	}

	public static void releaseAllActions(String pmSessionId) {
		releaseAll(Entry.ACTIONS.getEntryPath(), pmSessionId);
	}

	public static LockInfo getLockActionInfo(String pmSystemName, String pmActionName) {
		return getLockInfo(Entry.ACTIONS.getEntryPath(pmSystemName), pmActionName);
	}

	// ###############################################
	// OGÓLNE FUNKCJE POMOCNICZE
	// ##############################################

	private static LockInfo getLockInfo(ExtSemaphore pmSemaphore) {
		LockInfo lvLockInfo = new LockInfo();
		lvLockInfo.setLockTime(pmSemaphore.getlockTime());
		lvLockInfo.setProcessId(pmSemaphore.getProcessId());
		lvLockInfo.setRecordId(pmSemaphore.getRecordId());
		lvLockInfo.setSessionId(pmSemaphore.getSessionId());
		lvLockInfo.setTableName(pmSemaphore.getTableName());
		lvLockInfo.setUserId(pmSemaphore.getUserId());
		if (pmSemaphore.getSessionId() != null) {
			Session lvSession = Cache.getSession(pmSemaphore.getSessionId());
			if (lvSession != null) {
				lvLockInfo.setLogin(lvSession.getLogin());
				lvLockInfo.setFirstName(lvSession.getFirstName());
				lvLockInfo.setLastName(lvSession.getLastName());
			}
		} else if (pmSemaphore.getProcessId() != null) {
			ProcessService lvProcessService = new ProcessService();
			try {
				ProcessInfo lvProcessInfo = lvProcessService.getInfoProcess(pmSemaphore.getProcessSysName(),
						pmSemaphore.getProcessAppName(), Integer.parseInt(pmSemaphore.getProcessId()));
				lvLockInfo.setLogin(lvProcessInfo.getLogin());
			} catch (ProcessException pe) {
				// nie odnalazł to nie udostepnimy danych uzytkownika
				pe.printStackTrace();
			}
		}

		return lvLockInfo;
	}

	/**
	 * A session lock is inactive when its session is missing or inactive. A process lock is
	 * inactive when the process has finished correctly, finished with an error, or been stopped by
	 * the user. An entry with neither id is always active.
	 */
	private static boolean isSemaphoreActive(ExtSemaphore pmSemaphore) {
		if (pmSemaphore.getSessionId() != null) {
			Session lvSession = Cache.getSession(pmSemaphore.getSessionId());
			if (lvSession == null || !lvSession.isActive()) // zablokowal ale
															// stracil sesje
				return false;
		} else if (pmSemaphore.getProcessId() != null) {
			ProcessService lvProcessService = new ProcessService();
			try {
				ProcessInfo lvProcessInfo = lvProcessService.getInfoProcess(pmSemaphore.getProcessSysName(),
						pmSemaphore.getProcessAppName(), Integer.parseInt(pmSemaphore.getProcessId()));
				if (lvProcessInfo.getStatus() == ProcessStatus.ZAKONCZONY_POPRAWNIE
						|| lvProcessInfo.getStatus() == ProcessStatus.ZAKONCZONY_Z_BLEDEM
						|| lvProcessInfo.getStatus() == ProcessStatus.ZATRZYMANY_PRZEZ_UZYTKOWNIKA)
					return false;
			} catch (ProcessException pe) {
				// nie odnalazł to na pewno niecos jest nie tak
				return true;
			}
		}

		return true;
	}

	/**
	 * Dumps the subtree under pmRoot as text: one line per node path, plus a "path:key" line for
	 * each key. It is for inspection only and changes nothing.
	 */
	public static String debugString(String pmRoot) {
		StringBuilder lvBuffer = new StringBuilder();
		visitNode(pmRoot, lvBuffer);
		return lvBuffer.toString();
	}

	private static void visitNode(String pmNodeName, StringBuilder pmBuffer) {
		Set<?> lvSet = null;
		String lvKey = null;
		try {
			pmBuffer.append(pmNodeName).append("\n");
			lvSet = mTreeCache.getKeys(pmNodeName);
			if (lvSet != null) {
				Iterator<?> lvIterator = lvSet.iterator();
				while (lvIterator.hasNext()) {
					lvKey = (String) lvIterator.next();
					pmBuffer.append(pmNodeName).append(":").append(lvKey).append("\n");
				}
			}
			lvSet = mTreeCache.getChildrenNames(pmNodeName);
			if (lvSet != null) {
				Iterator<?> lvIterator = lvSet.iterator();
				while (lvIterator.hasNext()) {
					lvKey = (String) lvIterator.next();

					visitNode(pmNodeName + "/" + lvKey, pmBuffer);
				}
			}

		} catch (CacheException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Konwertuje pmKeys w wieloelementową gdy pmKeys ma postać
	 * [record1][record2]...[recordN]
	 */
	private static StringList parseKeys(String pmKeys) {
		StringList lvKeyList = new StringList();

		// Each match is one bracketed item, optionally followed by a comma. The lazy ".*?" makes
		// "[a][b]" split into "a" and "b" rather than one item.
		Pattern lvPattern = Pattern.compile("\\[.*?\\],?");
		Matcher lvMatcher = lvPattern.matcher(pmKeys);
		if (lvMatcher.find()) {
			do {
				String lvItem = lvMatcher.group();
				String lvStringItem = null;
				if (lvItem.endsWith(",")) {
					// A trailing comma means two characters, "]" and ",", are cut from the end.
					// Otherwise only "]" is cut.
					lvStringItem = lvItem.substring(1, lvItem.length() - 2);
				} else {
					lvStringItem = lvItem.substring(1, lvItem.length() - 1);
				}
				// Empty brackets such as "[]" are skipped.
				if (lvStringItem != null && lvStringItem.length() > 0) {
					lvKeyList.add(lvStringItem);
				}
			} while (lvMatcher.find());
		} else
			lvKeyList.add(pmKeys);

		return lvKeyList;
	}

	/**
	 * Zwolnij wszystkie locki
	 */
	private static void releaseAllLocks() {
		try {
			// Frees the cache locks held by the current caller after each operation. Any exception
			// is printed and dropped, so it never replaces the caller's own result.
			mTreeCache.releaseAllLocks("");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
