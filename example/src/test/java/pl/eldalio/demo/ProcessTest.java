/*
 * Exercises the example process through the process manager and the trigger manager. Answers are
 * checked against the database through DemoSql and against the default Quartz scheduler in this
 * JVM. One test starts a slow process, waits for progress, stops it and reads its log. Another
 * walks a trigger through add, update, manual fire, job-data update and delete, and then lets
 * Quartz fire a one-shot trigger on its own. A third checks that a monthly trigger on the 31st
 * lands in twelve distinct months, and the last renames the process table so the state bean's
 * queries fail. trigger and jobDataMap build the TRIGGER_MANAGER requests.
 */
package pl.eldalio.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.junit.Test;
import org.quartz.Scheduler;
import org.quartz.SimpleTrigger;
import org.quartz.Trigger;
import org.quartz.impl.StdSchedulerFactory;

import pl.eldalio.jtc.common.HashList;
import pl.eldalio.jtc.common.Utils;
import pl.eldalio.jtc.common.connection.Request;
import pl.eldalio.jtc.common.process.ProcessInfo;
import pl.eldalio.jtc.common.process.ProcessStatus;

/** Job 9: the example process through PROCESS_MANAGER (JMS, BeanInvoker, DemoProcessBean) and TRIGGER_MANAGER (Quartz). */
public class ProcessTest {

	/**
	 * Counts processes started by triggers with ids above a given one; callers pass the highest id
	 * seen before firing, so only rows created afterwards count.
	 */
	private static final String STARTED_BY_TRIGGERS = "SELECT count(*) FROM demo_proces WHERE id > ? AND login = 'ANONYMOUS_TRIGGER_INVOKER'";

	@Test
	public void processStateLogProgressAndStop() throws Exception {
		String lvSessionId = DemoServer.createSession();
		// A fresh log id for each run, so the log gathered by awaitProcess belongs to this
		// process.
		String lvLogId = Utils.getProcessLogId(UUID.randomUUID().toString());
		// The total product count is the upper bound that the stopped process's progress must stay
		// below.
		long lvProducts = (Long) DemoSql.value("SELECT count(*) FROM demo_produkt");
		HashList<String, Object> lvInput = new HashList<String, Object>();
		// a step long enough for the stop to arrive while products remain, even on a loaded machine
		lvInput.add("ODSTEP_MS", 2000);
		// Input values travel hex-encoded, and the answer's data is the new process id.
		Integer lvProcessId = (Integer) DemoServer.send(Request.Type.PROCESS_MANAGER, Request.Operation.START_PROCESS, lvSessionId,
				Request.Param.PROCESS_NAME, "DemoProcess", Request.Param.PROCESS_LOG_ID, lvLogId,
				Request.Param.PROCESS_INPUT_VALUES, Utils.objectToHex(lvInput)).data;

		StringBuilder lvLog = new StringBuilder();
		// Waits for at least two processed products so the stop arrives mid-run; lvLog gathers the
		// log across both waits.
		ProcessInfo lvInfo = DemoServer.awaitProcess(lvSessionId, lvProcessId, lvLogId, lvLog, i -> i.getProgress() >= 2);
		assertEquals(ProcessStatus.AKTUALNIE_PRZETWARZANY, lvInfo.getStatus());
		DemoServer.send(Request.Type.PROCESS_MANAGER, Request.Operation.STOP_PROCESS, lvSessionId, Request.Param.PROCESS_ID, lvProcessId);
		lvInfo = DemoServer.awaitProcess(lvSessionId, lvProcessId, lvLogId, lvLog, i -> i.getStatus() == ProcessStatus.ZATRZYMANY_PRZEZ_UZYTKOWNIKA);
		// stopped early: not every product was processed
		assertTrue(lvInfo.getProgress() + " of " + lvProducts, lvInfo.getProgress() < lvProducts);
		assertTrue(lvLog.toString(), lvLog.indexOf("Przeliczanie cennika.") >= 0 && lvLog.indexOf("Proces zatrzymany przez użytkownika.") >= 0);
	}

	@Test
	public void triggerAddUpdateFireDelete() throws Exception {
		String lvSessionId = DemoServer.createSession();
		Scheduler lvScheduler = StdSchedulerFactory.getDefaultScheduler();
		// The start lies a day ahead so Quartz does not fire the trigger while the test runs.
		Date lvTomorrow = new Date(System.currentTimeMillis() + 24 * 3600 * 1000L);
		String lvName = (String) DemoServer.send(trigger(lvSessionId, "addTrigger", null, "EVERY_DAY", null, lvTomorrow)).data;
		assertNotNull(lvScheduler.getTrigger(lvName, DemoServer.SYSTEM));
		// The update replaces the trigger under a new name: the old name is gone, and the new one
		// repeats every 3 days, that is 3*24*3600*1000 = 259200000 ms.
		String lvUpdated = (String) DemoServer.send(trigger(lvSessionId, "updateTrigger", lvName, "UNRESTRICTED_DAYS", 3, lvTomorrow)).data;
		assertNull(lvScheduler.getTrigger(lvName, DemoServer.SYSTEM));
		assertEquals(3 * 24 * 3600 * 1000L, ((SimpleTrigger) lvScheduler.getTrigger(lvUpdated, DemoServer.SYSTEM)).getRepeatInterval());

		// coalesce gives 0 when the table is empty, so the comparison in STARTED_BY_TRIGGERS still
		// works.
		Object lvLastId = DemoSql.value("SELECT coalesce(max(id), 0) FROM demo_proces");
		// A manual fire must start exactly one process under the trigger login.
		DemoServer.send(trigger(lvSessionId, "fireTrigger", lvUpdated, null, null, null));
		assertEquals(1L, DemoSql.value(STARTED_BY_TRIGGERS, lvLastId));
		HashList<String, Object> lvInput = new HashList<String, Object>();
		lvInput.add("ODSTEP_MS", 1);
		assertFalse(DemoServer.send(jobDataMap(lvSessionId, lvUpdated, lvInput)).isError());
		// The job is stored as JOB_FOR_ plus the trigger name, and the new input sits in its
		// IN_PARAMETERS entry.
		assertEquals(1, ((HashList<?, ?>) lvScheduler.getJobDetail("JOB_FOR_" + lvUpdated, DemoServer.SYSTEM).getJobDataMap().get("IN_PARAMETERS")).get("ODSTEP_MS"));
		// deleteTrigger answers true the first time and false once the trigger is gone.
		assertEquals(true, DemoServer.send(trigger(lvSessionId, "deleteTrigger", lvUpdated, null, null, null)).data);
		assertNull(lvScheduler.getTrigger(lvUpdated, DemoServer.SYSTEM));
		assertEquals(false, DemoServer.send(trigger(lvSessionId, "deleteTrigger", lvUpdated, null, null, null)).data);
		// the parameters of a trigger that is gone are not saved, and the answer says so
		assertTrue(DemoServer.send(jobDataMap(lvSessionId, lvUpdated, lvInput)).isError());

		// Quartz itself fires a one-shot trigger that starts now, and then drops it
		lvName = (String) DemoServer.send(trigger(lvSessionId, "addTrigger", null, "UNRESTRICTED_DAYS_ONE_SHOT", null, new Date())).data;
		// Waits at most 10 seconds for Quartz to drop the trigger and for the trigger-started
		// count to move from 1 to 2.
		long lvEnd = System.currentTimeMillis() + 10000;
		while ((lvScheduler.getTrigger(lvName, DemoServer.SYSTEM) != null || DemoSql.value(STARTED_BY_TRIGGERS, lvLastId).equals(1L))
				&& System.currentTimeMillis() < lvEnd) {
			Thread.sleep(100);
		}
		assertNull(lvScheduler.getTrigger(lvName, DemoServer.SYSTEM));
		assertEquals(2L, DemoSql.value(STARTED_BY_TRIGGERS, lvLastId));
	}

	@Test
	public void monthlyTriggerOnThe31stFiresEveryMonth() throws Exception {
		String lvSessionId = DemoServer.createSession();
		Calendar lvStart = Calendar.getInstance();
		// Noon on January 31 of next year, so the first run is in the future and the series meets
		// months shorter than 31 days.
		lvStart.set(lvStart.get(Calendar.YEAR) + 1, Calendar.JANUARY, 31, 12, 0, 0);
		String lvName = (String) DemoServer.send(trigger(lvSessionId, "addTrigger", null, "EVERY_MONTH", null, lvStart.getTime())).result();
		Trigger lvTrigger = StdSchedulerFactory.getDefaultScheduler().getTrigger(lvName, DemoServer.SYSTEM);
		Set<Integer> lvMonths = new HashSet<Integer>();
		Calendar lvFire = Calendar.getInstance();
		Date lvDate = lvTrigger.getNextFireTime();
		// Follows twelve fire times in a row, each taken after the previous one, and keeps only
		// the month of each.
		for (int i = 0; i < 12; i++, lvDate = lvTrigger.getFireTimeAfter(lvDate)) {
			lvFire.setTime(lvDate);
			lvMonths.add(lvFire.get(Calendar.MONTH));
		}
		assertEquals(true, DemoServer.send(trigger(lvSessionId, "deleteTrigger", lvName, null, null, null)).data);
		// twelve runs in a row fall in twelve months: one without a 31st gets its run on its last day
		assertEquals(12, lvMonths.size());
	}

	/** A database error in the process state bean answers START_PROCESS and STOP_PROCESS with an error, not with a process id or a stop. */
	@Test
	public void processStateErrorsReachTheClient() throws Exception {
		String lvSessionId = DemoServer.createSession();
		// Renaming the table makes the state bean's queries fail; finally renames it back so later
		// tests find it.
		DemoSql.update("ALTER TABLE demo_proces RENAME TO demo_proces_niedostepna");
		try {
			assertTrue(DemoServer.send(Request.Type.PROCESS_MANAGER, Request.Operation.START_PROCESS, lvSessionId,
					Request.Param.PROCESS_NAME, "DemoProcess", Request.Param.PROCESS_LOG_ID, Utils.getProcessLogId(UUID.randomUUID().toString()),
					Request.Param.PROCESS_INPUT_VALUES, Utils.objectToHex(new HashList<String, Object>())).isError());
			// Stopping an id, here 1, must also fail while the table is missing.
			assertTrue(DemoServer.send(Request.Type.PROCESS_MANAGER, Request.Operation.STOP_PROCESS, lvSessionId, Request.Param.PROCESS_ID, 1).isError());
		} finally {
			DemoSql.update("ALTER TABLE demo_proces_niedostepna RENAME TO demo_proces");
		}
	}

	/**
	 * Reuses the trigger request for updateJobDataMap and adds the input values hex-encoded.
	 */
	private static Request jobDataMap(String pmSessionId, String pmTriggerName, HashList<String, Object> pmInput) {
		Request lvRequest = trigger(pmSessionId, "updateJobDataMap", pmTriggerName, null, null, null);
		lvRequest.setParameter(Request.Param.PROCESS_INPUT_VALUES, Utils.objectToHex(pmInput));
		return lvRequest;
	}

	/**
	 * The trigger name fills both the current and previous name fields; the mode value is boxed so
	 * it can be null, and the start date is hex-encoded like the input values.
	 */
	private static Request trigger(String pmSessionId, String pmMethodName, String pmTriggerName, String pmMode, Integer pmModeValue, Date pmStart) {
		Request lvRequest = DemoServer.request(Request.Type.TRIGGER_MANAGER, null, pmSessionId);
		lvRequest.setParameter(Request.Param.METHOD_NAME, pmMethodName);
		lvRequest.setParameter(Request.Param.PROCESS_NAME, "DemoProcess");
		lvRequest.setParameter(Request.Param.TRIGGER_NAME, pmTriggerName);
		lvRequest.setParameter(Request.Param.TRIGGER_PREV_NAME, pmTriggerName);
		lvRequest.setParameter(Request.Param.TRIGGER_MODE, pmMode);
		lvRequest.setParameter(Request.Param.TRIGGER_MODE_VALUE, pmModeValue);
		lvRequest.setParameter(Request.Param.TRIGGER_START_DATE, Utils.objectToHex(pmStart));
		return lvRequest;
	}
}
