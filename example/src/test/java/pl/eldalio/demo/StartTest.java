/*
 * Checks the booted example: the loader MBean has cached the demo definitions, session requests
 * for application settings answer as configured, and the launch pages come back over plain HTTP. A
 * CONFIG write in applicationInfo changes the service file on disk, so the class hooks snapshot
 * that file's bytes into static state before any test and write them back after all of them.
 */
package pl.eldalio.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.ObjectName;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import pl.eldalio.jtc.common.connection.Request;
import pl.eldalio.jtc.common.settings.ConfigParams;
import pl.eldalio.demo.DemoServer.Answer;

/** Jobs 1 (start, listCache), 4 (application info, config, server config) and 18 (launch pages) on the booted example. */
public class StartTest {
	/**
	 * A relative path, resolved against the working directory of the test process.
	 */
	private static final Path CONFIG_FILE = Paths.get("target/jboss-home/server/default/deploy/demo-config-service.xml");
	/**
	 * Raw bytes, so the restore writes back exactly what was read, whatever the file's encoding.
	 */
	private static byte[] sConfigText;

	@BeforeClass
	public static void keepConfigFile() throws Exception {
		sConfigText = Files.readAllBytes(CONFIG_FILE);
	}

	/** CONFIG set writes back the service file: put it back as the run found it. */
	@AfterClass
	public static void restoreConfigFile() throws Exception {
		Files.write(CONFIG_FILE, sConfigText);
	}

	@Test
	public void startLoadsTheApplication() throws Exception {
		// Only the call matters here; the port it returns is dropped.
		DemoServer.port();
		// findMBeanServer(null) lists every MBean server registered in this JVM; the filter keeps
		// the one with the named default domain, and get() throws NoSuchElementException if there
		// is none.
		MBeanServer lvServer = MBeanServerFactory.findMBeanServer(null).stream()
				.filter(s -> "jboss".equals(s.getDefaultDomain())).findFirst().get();
		// The wildcard pattern matches any JtcLoader service name; next() takes the first one and
		// throws if none is registered.
		ObjectName lvName = lvServer.queryNames(new ObjectName("jtc:service=JtcLoader,*"), null).iterator().next();
		// Null params and signature invoke listCache as a no-argument operation; the text it
		// returns must mention the produkty and cennik entries and demo_id.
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
		// CURRENT_DATE may differ from the test's clock by less than 60000 ms, one minute, which
		// leaves room for the round trip.
		assertTrue(Math.abs((Long) lvDate.params.get("CURRENT_DATE") - System.currentTimeMillis()) < 60000);
		Request lvServerName = DemoServer.request(Request.Type.SERVER_CONFIG, Request.Operation.SERVER_CONFIG_SERVER_NAME, lvSessionId);
		assertEquals("default", DemoServer.send(lvServerName).data);
		Request lvLibraryUrl = DemoServer.request(Request.Type.SERVER_CONFIG, Request.Operation.SERVER_CONFIG_SERVER_LIBRARY_URL, lvSessionId);
		// The expected URL is built from the canonical directory, so both sides are absolute paths
		// with links and dots resolved.
		assertEquals(new File("target/jboss-home/server/default/lib").getCanonicalFile().toURI().toURL(),
				DemoServer.send(lvLibraryUrl).data);

		// A CONFIG request with CONFIG_PARAM and CONFIG_PARAM_VALUE sets one value; the same
		// request type with only CONFIG_NAME reads the whole configuration back.
		Request lvSetConfig = DemoServer.request(Request.Type.CONFIG, null, lvSessionId);
		lvSetConfig.setParameter(Request.Param.CONFIG_NAME, "StdConfig");
		lvSetConfig.setParameter(Request.Param.CONFIG_PARAM, "StartTest");
		lvSetConfig.setParameter(Request.Param.CONFIG_PARAM_VALUE, "tak");
		assertFalse(DemoServer.send(lvSetConfig).isError());
		Request lvGetConfig = DemoServer.request(Request.Type.CONFIG, null, lvSessionId);
		lvGetConfig.setParameter(Request.Param.CONFIG_NAME, "StdConfig");
		ConfigParams<?, ?> lvConfig = (ConfigParams<?, ?>) DemoServer.send(lvGetConfig).data;
		assertEquals("tak", lvConfig.get("StartTest"));
		// Only the "/procesy" ending of the log directory is fixed; the base before it can vary.
		assertTrue(lvConfig.get("KartotekaSTDProcesyLog").toString().endsWith("/procesy"));
		// The set value is also written into the service file, which restoreConfigFile undoes.
		assertTrue(new String(Files.readAllBytes(CONFIG_FILE), StandardCharsets.UTF_8).contains("StartTest=tak"));
		// The read request is reused with only the configuration name changed.
		lvGetConfig.setParameter(Request.Param.CONFIG_NAME, "NoSuchConfig");
		assertEquals("Nie odnaleziono konfiguracji o nazwie 'NoSuchConfig'.", DemoServer.send(lvGetConfig).errorMessage());

		Answer lvNoSession = DemoServer.send(DemoServer.request(Request.Type.THEME, null, "no-such-session"));
		assertTrue(lvNoSession.isError());
	}

	@Test
	public void launchPages() throws Exception {
		String lvJnlp = DemoServer.get("/jtc/javawebstart?app=demo&system=demo");
		assertTrue(lvJnlp, lvJnlp.contains("<jnlp") && lvJnlp.contains("<title>demo</title>"));
		assertFalse(DemoServer.get("/jtc/application?app=demo&system=demo").isEmpty());
		assertFalse(DemoServer.get("/jtc/j2re").isEmpty());

		// on the scheme's default port the request names no port, and neither do the pages' addresses
		for (String lvPath : new String[] { "/jtc/javawebstart?app=demo&system=demo", "/jtc/application?app=demo&system=demo", "/jtc/j2re" }) {
			// A raw HTTP/1.0 request whose Host header has no port; -1 is the value an unset port
			// reads as, so ":-1" in a page would mean that value was written into an address.
			try (Socket lvSocket = new Socket("127.0.0.1", DemoServer.port())) {
				lvSocket.getOutputStream().write(("GET " + lvPath + " HTTP/1.0\r\nHost: 127.0.0.1\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
				// Under HTTP/1.0 the server closes the connection after its reply, so readAllBytes
				// returns at end of stream.
				String lvPage = new String(lvSocket.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
				assertTrue(lvPage, lvPage.contains("http://127.0.0.1/") && !lvPage.contains(":-1"));
			}
		}
	}
}
