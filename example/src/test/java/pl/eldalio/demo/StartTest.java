package pl.eldalio.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.management.ManagementFactory;

import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.ObjectName;

import org.junit.Test;

import pl.eldalio.jtc.common.connection.Request;
import pl.eldalio.demo.DemoServer.Answer;

/** Jobs 1 (start, listCache), 4 (application info) and 18 (launch pages) on the booted example. */
public class StartTest {

	@Test
	public void startLoadsTheApplication() throws Exception {
		DemoServer.port();
		MBeanServer lvServer = MBeanServerFactory.findMBeanServer(null).stream()
				.filter(s -> "jboss".equals(s.getDefaultDomain())).findFirst().get();
		ObjectName lvName = lvServer.queryNames(new ObjectName("jtc:service=JtcLoader,*"), null).iterator().next();
		String lvCache = (String) lvServer.invoke(lvName, "listCache", null, null);
		assertTrue(lvCache, lvCache.contains("produkty") && lvCache.contains("demo_id") && lvCache.contains("cennik"));
	}

	@Test
	public void applicationInfo() throws Exception {
		String lvSessionId = DemoServer.createSession();
		assertEquals("ProduktyForm", DemoServer.send(DemoServer.request(Request.Type.MAINFORM, null, lvSessionId)).text);
		assertEquals("Ocean", DemoServer.send(DemoServer.request(Request.Type.THEME, null, lvSessionId)).text);
		Answer lvWindow = DemoServer.send(DemoServer.request(Request.Type.WINDOW_PARAMS, null, lvSessionId));
		assertEquals(1024, lvWindow.params.get("CLIENT_WINDOW_WIDTH"));
		assertEquals("1.0", DemoServer.send(DemoServer.request(Request.Type.VERSION, null, lvSessionId)).data);
		Answer lvDate = DemoServer.send(DemoServer.request(Request.Type.DATE, Request.Operation.CURRENT_DATE, lvSessionId));
		assertTrue(Math.abs((Long) lvDate.params.get("CURRENT_DATE") - System.currentTimeMillis()) < 60000);
		Answer lvNoSession = DemoServer.send(DemoServer.request(Request.Type.THEME, null, "no-such-session"));
		assertTrue(lvNoSession.isError());
	}

	@Test
	public void launchPages() throws Exception {
		String lvJnlp = DemoServer.get("/jtc/javawebstart?app=demo&system=demo");
		assertTrue(lvJnlp, lvJnlp.contains("<jnlp") && lvJnlp.contains("<title>demo</title>"));
		assertFalse(DemoServer.get("/jtc/application?app=demo&system=demo").isEmpty());
		assertFalse(DemoServer.get("/jtc/j2re").isEmpty());
	}
}
