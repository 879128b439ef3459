/*
 * Sends TRACE and LOG requests and reads back what the example's trace bean stored in demo_slad,
 * then sends a CLIENT_LOG and captures what reaches the server's log4j logger. A random UUID
 * marker in every text lets each stored row be found with LIKE even when earlier runs left rows in
 * the table. Each DemoSql.value call returns the operacja and opis columns of the matching row,
 * joined by one space.
 */
package pl.eldalio.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.Test;

import pl.eldalio.jtc.common.changelog.Operation;
import pl.eldalio.jtc.common.changelog.OperationType;
import pl.eldalio.jtc.common.changelog.Transaction;
import pl.eldalio.jtc.common.connection.Request;
import pl.eldalio.jtc.common.dataset.Record;
import pl.eldalio.jtc.common.log.ClientLogPackage;

/** Job 10: TRACE and LOG through the example's trace bean (table demo_slad), CLIENT_LOG into the server's log. */
public class TraceTest {

	private static final String SLAD = "SELECT operacja || ' ' || opis FROM demo_slad WHERE opis LIKE ?";

	@Test
	public void traceLogAndClientLog() throws Exception {
		String lvSessionId = DemoServer.createSession();
		String lvMarker = UUID.randomUUID().toString();
		Record lvRecord = new Record();
		lvRecord.setValue("nazwa", lvMarker);
		Transaction lvTransaction = new Transaction("odczyt");
		// A READ with no before-record and an after-record holding only nazwa; the stored row
		// shows the produkty dataset as its table demo_produkt, the missing before-record as
		// "null" and the after-record as a map.
		lvTransaction.add(new Operation(OperationType.READ, DemoServer.APP, "produkty", null, lvRecord));
		Request lvTrace = DemoServer.request(Request.Type.TRACE, null, lvSessionId);
		lvTrace.setData(lvTransaction);
		assertFalse(DemoServer.send(lvTrace).isError());
		assertEquals("READ [demo_produkt] null -> {nazwa=" + lvMarker + "}", DemoSql.value(SLAD, "%" + lvMarker + "%"));

		// CUSTOM_INFO stores the text after the form name; the request is then reused as ACTION,
		// and the added control name makes the row read form.control.
		Request lvLog = DemoServer.request(Request.Type.LOG, Request.Operation.CUSTOM_INFO, lvSessionId);
		lvLog.setParameter(Request.Param.APPLICATION_NAME, DemoServer.APP);
		lvLog.setParameter(Request.Param.FORM_NAME, "ProduktyForm");
		lvLog.setParameter(Request.Param.TEXT, "info " + lvMarker);
		assertFalse(DemoServer.send(lvLog).isError());
		assertEquals("INFO ProduktyForm: info " + lvMarker, DemoSql.value(SLAD, "%info " + lvMarker));
		// Parameters set earlier stay on the reused request, so only the operation, control name
		// and text change.
		lvLog.setOperation(Request.Operation.ACTION);
		lvLog.setParameter(Request.Param.CONTROL_NAME, "drukujButton");
		lvLog.setParameter(Request.Param.TEXT, "akcja " + lvMarker);
		assertFalse(DemoServer.send(lvLog).isError());
		assertEquals("AKCJA ProduktyForm.drukujButton akcja " + lvMarker, DemoSql.value(SLAD, "%akcja " + lvMarker));

		List<LoggingEvent> lvEvents = new ArrayList<LoggingEvent>();
		// Collects every event the logger hands it, with no layout, so the level and the rendered
		// message can be checked directly.
		AppenderSkeleton lvAppender = new AppenderSkeleton() {
			@Override
			protected void append(LoggingEvent pmEvent) {
				lvEvents.add(pmEvent);
			}

			@Override
			public void close() {
			}

			@Override
			public boolean requiresLayout() {
				return false;
			}
		};
		// Attached only around the CLIENT_LOG send and removed in finally, so a failure does not
		// leave it on the shared logger.
		Logger.getLogger("pl.eldalio.jtc.client").addAppender(lvAppender);
		try {
			Request lvClientLog = DemoServer.request(Request.Type.CLIENT_LOG, null, lvSessionId);
			lvClientLog.setData(new ClientLogPackage(ClientLogPackage.LogType.WARN, "klient " + lvMarker, "java.lang.Exception: stos"));
			assertFalse(DemoServer.send(lvClientLog).isError());
		} finally {
			Logger.getLogger("pl.eldalio.jtc.client").removeAppender(lvAppender);
		}
		// Exactly one event is expected: a WARN whose message starts with the client text and ends
		// with the stack text.
		assertEquals(1, lvEvents.size());
		assertEquals(Level.WARN, lvEvents.get(0).getLevel());
		String lvMessage = lvEvents.get(0).getRenderedMessage();
		assertTrue(lvMessage, lvMessage.startsWith("klient " + lvMarker) && lvMessage.endsWith("java.lang.Exception: stos"));
	}
}
