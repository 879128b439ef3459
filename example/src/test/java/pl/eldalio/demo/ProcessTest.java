package pl.eldalio.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Date;
import java.util.UUID;

import org.junit.Test;
import org.quartz.Scheduler;
import org.quartz.SimpleTrigger;
import org.quartz.impl.StdSchedulerFactory;

import pl.eldalio.jtc.common.HashList;
import pl.eldalio.jtc.common.Utils;
import pl.eldalio.jtc.common.connection.Request;
import pl.eldalio.jtc.common.process.ProcessInfo;
import pl.eldalio.jtc.common.process.ProcessStatus;

/** Job 9: the example process through PROCESS_MANAGER (JMS, BeanInvoker, DemoProcessBean) and TRIGGER_MANAGER (Quartz). */
public class ProcessTest {

	private static final String STARTED_BY_TRIGGERS = "SELECT count(*) FROM demo_proces WHERE id > ? AND login = 'ANONYMOUS_TRIGGER_INVOKER'";

	@Test
	public void processStateLogProgressAndStop() throws Exception {
		String lvSessionId = DemoServer.createSession();
		String lvLogId = Utils.getProcessLogId(UUID.randomUUID().toString());
		long lvProducts = (Long) DemoSql.value("SELECT count(*) FROM demo_produkt");
		HashList<String, Object> lvInput = new HashList<String, Object>();
		// a step long enough for the stop to arrive while products remain, even on a loaded machine
		lvInput.add("ODSTEP_MS", 2000);
		Integer lvProcessId = (Integer) DemoServer.send(Request.Type.PROCESS_MANAGER, Request.Operation.START_PROCESS, lvSessionId,
				Request.Param.PROCESS_NAME, "DemoProcess", Request.Param.PROCESS_LOG_ID, lvLogId,
				Request.Param.PROCESS_INPUT_VALUES, Utils.objectToHex(lvInput)).data;

		StringBuilder lvLog = new StringBuilder();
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
		Date lvTomorrow = new Date(System.currentTimeMillis() + 24 * 3600 * 1000L);
		String lvName = (String) DemoServer.send(trigger(lvSessionId, "addTrigger", null, "EVERY_DAY", null, lvTomorrow)).data;
		assertNotNull(lvScheduler.getTrigger(lvName, DemoServer.SYSTEM));
		String lvUpdated = (String) DemoServer.send(trigger(lvSessionId, "updateTrigger", lvName, "UNRESTRICTED_DAYS", 3, lvTomorrow)).data;
		assertNull(lvScheduler.getTrigger(lvName, DemoServer.SYSTEM));
		assertEquals(3 * 24 * 3600 * 1000L, ((SimpleTrigger) lvScheduler.getTrigger(lvUpdated, DemoServer.SYSTEM)).getRepeatInterval());

		Object lvLastId = DemoSql.value("SELECT coalesce(max(id), 0) FROM demo_proces");
		DemoServer.send(trigger(lvSessionId, "fireTrigger", lvUpdated, null, null, null));
		assertEquals(1L, DemoSql.value(STARTED_BY_TRIGGERS, lvLastId));
		assertEquals(true, DemoServer.send(trigger(lvSessionId, "deleteTrigger", lvUpdated, null, null, null)).data);
		assertNull(lvScheduler.getTrigger(lvUpdated, DemoServer.SYSTEM));
		assertEquals(false, DemoServer.send(trigger(lvSessionId, "deleteTrigger", lvUpdated, null, null, null)).data);

		// Quartz itself fires a one-shot trigger that starts now, and then drops it
		lvName = (String) DemoServer.send(trigger(lvSessionId, "addTrigger", null, "UNRESTRICTED_DAYS_ONE_SHOT", null, new Date())).data;
		long lvEnd = System.currentTimeMillis() + 10000;
		while ((lvScheduler.getTrigger(lvName, DemoServer.SYSTEM) != null || DemoSql.value(STARTED_BY_TRIGGERS, lvLastId).equals(1L))
				&& System.currentTimeMillis() < lvEnd) {
			Thread.sleep(100);
		}
		assertNull(lvScheduler.getTrigger(lvName, DemoServer.SYSTEM));
		assertEquals(2L, DemoSql.value(STARTED_BY_TRIGGERS, lvLastId));
	}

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
