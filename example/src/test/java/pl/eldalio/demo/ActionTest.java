/*
 * Drives the demo beans through the server as a client would. A stateless call adds a product in a
 * committed transaction, and the same request aimed at the stateful counter is refused. The
 * counter keeps its value across calls only until DESTROY_BEAN. A long browse is stopped with
 * STOP_ACTION through its process log id.
 */
package pl.eldalio.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.junit.AfterClass;
import org.junit.Test;

import pl.eldalio.demo.DemoServer.Answer;
import pl.eldalio.jtc.common.Utils;
import pl.eldalio.jtc.common.connection.Request;
import pl.eldalio.jtc.common.ejb.ActionBeanUUID;
import pl.eldalio.jtc.common.process.LogInfo;

/** Job 8: stateless and stateful action beans, STOP_ACTION; datasets and transactions of AbstractSessionBean. */
public class ActionTest {
	/**
	 * A random suffix keeps the added row apart from all others, so the cleanup deletes only it.
	 */
	private static final String NAME = "Produkt " + UUID.randomUUID();

	/** Removes the product that the action adds, whatever the test's outcome. */
	@AfterClass
	public static void removeProduct() throws Exception {
		DemoSql.update("DELETE FROM demo_produkt WHERE nazwa = ?", NAME);
	}

	@Test
	public void statelessActionCommitsATransaction() throws Exception {
		String lvSessionId = DemoServer.createSession();
		Request lvRequest = DemoServer.action(Request.Operation.EXECUTE_ACTION, lvSessionId, "DemoAction", "dodajProdukt",
				new Class<?>[] { String.class, Double.class }, NAME, 7.5);
		Answer lvAnswer = DemoServer.send(lvRequest);
		assertFalse(lvAnswer.errorMessage(), lvAnswer.isError());
		// The example's four rows plus the new one make at least 5.
		assertTrue((Integer) lvAnswer.data >= 5);
		// BigDecimal.equals compares scale too, so the price must come back with two decimals,
		// 7.50 and not 7.5.
		assertEquals(new BigDecimal("7.50"), DemoSql.value("SELECT cena FROM demo_produkt WHERE nazwa = ?", NAME));

		lvRequest.setParameter(Request.Param.EJB_NAME, "DemoCounter");
		// The same EXECUTE_ACTION request, now naming the stateful counter, is refused with this
		// message.
		assertEquals("Próba wykonania akcji stanowego komponentu sesyjnego.", DemoServer.send(lvRequest).errorMessage());
	}

	@Test
	public void statefulBeanKeepsItsStateUntilDestroyed() throws Exception {
		String lvSessionId = DemoServer.createSession();
		Request lvCreate = DemoServer.request(Request.Type.ACTION, Request.Operation.CREATE_BEAN, lvSessionId);
		lvCreate.setParameter(Request.Param.EJB_NAME, "DemoCounter");
		// The returned id names this bean instance and goes as data with each stateful call and
		// with DESTROY_BEAN.
		ActionBeanUUID lvBeanId = (ActionBeanUUID) DemoServer.send(lvCreate).data;
		Request lvNext = DemoServer.action(Request.Operation.EXECUTE_STATEFUL_ACTION, lvSessionId, "DemoCounter", "nastepny", new Class<?>[0]);
		lvNext.setData(lvBeanId);
		assertEquals(1, DemoServer.send(lvNext).data);
		// 1 then 2 shows both calls reach the same instance and its counter.
		assertEquals(2, DemoServer.send(lvNext).data);

		Request lvDestroy = DemoServer.request(Request.Type.ACTION, Request.Operation.DESTROY_BEAN, lvSessionId);
		lvDestroy.setData(lvBeanId);
		assertFalse(DemoServer.send(lvDestroy).isError());
		assertEquals("Komponent o podanym identyfikatorze nie istnieje", DemoServer.send(lvNext).errorMessage());
	}

	@Test
	public void stopAction() throws Exception {
		String lvSessionId = DemoServer.createSession();
		// The log id is how the test reads the action's log and how STOP_ACTION finds the running
		// action.
		String lvLogId = Utils.getProcessLogId(UUID.randomUUID().toString());
		long lvProducts = (Long) DemoSql.value("SELECT count(*) FROM demo_produkt");
		Request lvRequest = DemoServer.action(Request.Operation.EXECUTE_ACTION, lvSessionId, "DemoAction", "przegladajProdukty",
				new Class<?>[] { Integer.class }, 1500);
		lvRequest.setParameter(Request.Param.PROCESS_LOG_ID, lvLogId);
		// send blocks until the action returns, so it runs in the background while this thread
		// polls the log and stops it.
		CompletableFuture<Object> lvResult = CompletableFuture.supplyAsync(() -> {
			try {
				return DemoServer.send(lvRequest).data;
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
		Request lvLog = DemoServer.request(Request.Type.PROCESS_MANAGER, Request.Operation.GET_LOG_PROCESS, lvSessionId);
		lvLog.setParameter(Request.Param.PROCESS_LOG_ID, lvLogId);
		String lvLines = "[]";
		// Polls every 50 ms for up to 10 s until the log text is no longer "[]", that is until the
		// first product has been logged.
		for (long lvEnd = System.currentTimeMillis() + 10000; lvLines.equals("[]") && System.currentTimeMillis() < lvEnd; Thread.sleep(50)) {
			lvLines = ((LogInfo) DemoServer.send(lvLog).data).getLogItems().toString();
		}
		assertTrue(lvLines, lvLines.contains("Produkt: "));

		assertFalse(DemoServer.send(Request.Type.ACTION, Request.Operation.STOP_ACTION, lvSessionId, Request.Param.PROCESS_LOG_ID, lvLogId).isError());
		// stopped early: at least the logged product, but not all of them
		int lvBrowsed = (Integer) lvResult.get();
		// The loop logs, counts and sleeps before checking for a stop, so a stop during the first
		// 1500 ms pause ends it with 1; the upper bound needs more than one product.
		assertTrue(lvBrowsed + " of " + lvProducts, lvBrowsed >= 1 && lvBrowsed < lvProducts);
	}
}
