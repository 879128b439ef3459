package pl.eldalio.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import org.junit.Test;

import pl.eldalio.jtc.update.connection.servlet.Request;
import pl.eldalio.jtc.update.connection.servlet.Response;

/** Job 17: UpdateServlet answers IS_USER_LOGED_IN and PROCESS_ACTIVITY (serialized requests). */
public class UpdateServletTest {

	@Test
	public void answers() throws Exception {
		DemoServer.createSession();
		Response lvResponse = post(new Request(Request.Type.IS_USER_LOGED_IN));
		assertFalse(lvResponse.isError());
		assertEquals(Boolean.TRUE, lvResponse.getParameter(Response.Param.IS_USER_LOGED_IN));

		Request lvRequest = new Request(Request.Type.PROCESS_ACTIVITY);
		lvRequest.setParameter(Request.Param.SYSTEM_NAME, DemoServer.SYSTEM);
		try (Connection lvConnection = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/jtc", "postgres", null);
				Statement lvStatement = lvConnection.createStatement()) {
			// a running process of the application (DemoProcessStateBean counts them in demo_proces)
			lvStatement.executeUpdate("INSERT INTO demo_proces (id, nazwa, status) VALUES (demo_nastepny_id(), 'UpdateServletTest', 'AKTUALNIE_PRZETWARZANY')");
			try {
				lvResponse = post(lvRequest);
			} finally {
				lvStatement.executeUpdate("DELETE FROM demo_proces WHERE nazwa = 'UpdateServletTest'");
			}
		}
		assertFalse(lvResponse.isError());
		assertEquals(Boolean.TRUE, lvResponse.getParameter(Response.Param.PROCESS_ACTIVITY));
		assertTrue(post(new Request(Request.Type.PROCESS_ACTIVITY)).isError());
	}

	private static Response post(Request pmRequest) throws Exception {
		HttpURLConnection lvConnection = (HttpURLConnection) new URL("http://127.0.0.1:" + DemoServer.port() + "/jtc/update").openConnection();
		lvConnection.setDoOutput(true);
		lvConnection.setRequestMethod("POST");
		try (ObjectOutputStream lvOut = new ObjectOutputStream(lvConnection.getOutputStream())) {
			lvOut.writeObject(pmRequest);
		}
		try (ObjectInputStream lvIn = new ObjectInputStream(lvConnection.getInputStream())) {
			return (Response) lvIn.readObject();
		}
	}
}
