/*
 * Checks the update servlet at /jtc/update over serialized Request/Response objects. It first asks
 * whether the user is logged in. It then asks for PROCESS_ACTIVITY of DemoServer.SYSTEM twice:
 * once with no running demo_proces rows, where it expects FALSE, and once with a running row
 * inserted, where it expects TRUE. Last, it checks that a PROCESS_ACTIVITY request with no
 * SYSTEM_NAME comes back as an error response.
 */
package pl.eldalio.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import pl.eldalio.jtc.update.connection.servlet.Request;
import pl.eldalio.jtc.update.connection.servlet.Response;

/** Job 17: UpdateServlet answers IS_USER_LOGED_IN and PROCESS_ACTIVITY (serialized requests). */
public class UpdateServletTest {

	/** The processes DemoProcessStateBean counts as running. */
	private static final String RUNNING = "SELECT count(*) FROM demo_proces WHERE status IN ('OCZEKUJE_W_KOLEJCE', 'AKTUALNIE_PRZETWARZANY')";

	@Test
	public void answers() throws Exception {
		DemoServer.createSession();
		Request lvLoggedIn = new Request(Request.Type.IS_USER_LOGED_IN);
		Response lvResponse = (Response) DemoServer.postObjects("/jtc/update", o -> o.writeObject(lvLoggedIn)).readObject();
		assertFalse(lvResponse.isError());
		assertEquals(Boolean.TRUE, lvResponse.getParameter(Response.Param.IS_USER_LOGED_IN));

		// no running process to begin with: not the row a failed run may have left, nor processes of other tests still finishing
		DemoSql.update("DELETE FROM demo_proces WHERE nazwa = 'UpdateServletTest'");
		// Polls every 100 ms for up to 30 seconds until no process counts as running. At the
		// deadline the loop gives up rather than failing, so a lingering process shows up as the
		// FALSE assertion failing below.
		long lvEnd = System.currentTimeMillis() + 30000;
		while (!DemoSql.value(RUNNING).equals(0L) && System.currentTimeMillis() < lvEnd) {
			Thread.sleep(100);
		}
		Request lvActivity = new Request(Request.Type.PROCESS_ACTIVITY);
		lvActivity.setParameter(Request.Param.SYSTEM_NAME, DemoServer.SYSTEM);
		lvResponse = (Response) DemoServer.postObjects("/jtc/update", o -> o.writeObject(lvActivity)).readObject();
		assertEquals(Boolean.FALSE, lvResponse.getParameter(Response.Param.PROCESS_ACTIVITY));

		// a running process of the application
		DemoSql.update("INSERT INTO demo_proces (id, nazwa, status) VALUES (demo_nastepny_id(), 'UpdateServletTest', 'AKTUALNIE_PRZETWARZANY')");
		// The finally block removes the inserted row even when the post throws. The assertions run
		// only after that cleanup, so a failed assertion leaves no running process behind for
		// later tests.
		try {
			lvResponse = (Response) DemoServer.postObjects("/jtc/update", o -> o.writeObject(lvActivity)).readObject();
		} finally {
			DemoSql.update("DELETE FROM demo_proces WHERE nazwa = 'UpdateServletTest'");
		}
		assertFalse(lvResponse.isError());
		assertEquals(Boolean.TRUE, lvResponse.getParameter(Response.Param.PROCESS_ACTIVITY));

		// No SYSTEM_NAME is set, so the servlet has to answer with an error Response, not an
		// exception or a broken stream.
		Request lvNoSystem = new Request(Request.Type.PROCESS_ACTIVITY);
		assertTrue(((Response) DemoServer.postObjects("/jtc/update", o -> o.writeObject(lvNoSystem)).readObject()).isError());
	}
}
