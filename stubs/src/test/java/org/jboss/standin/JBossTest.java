// Tests the stand-in for JBoss AS 4: boot on a temporary JBOSS_HOME, deployments, JNDI, TreeCache, shutdown.
package org.jboss.standin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.ejb.CreateException;
import javax.ejb.EJBLocalHome;
import javax.ejb.EJBLocalObject;
import javax.ejb.SessionContext;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.QueueSession;
import javax.jms.TextMessage;
import javax.management.ObjectName;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.sql.DataSource;

import org.jboss.Shutdown;
import org.jboss.cache.TreeCacheMBean;
import org.jboss.mx.util.MBeanProxyExt;
import org.jboss.mx.util.MBeanServerLocator;
import org.jboss.system.server.ServerConfigLocator;
import org.junit.Test;

public class JBossTest {

	static final BlockingQueue<String> mReceived = new LinkedBlockingQueue<String>();

	public interface GreeterMBean {
		void setGreeting(String pmGreeting);

		void setTimes(int pmTimes);

		void setName(String pmName);

		String getText();
	}

	public static class Greeter implements GreeterMBean {
		private String mGreeting;
		private int mTimes;
		private String mNames = "";
		private boolean mStarted = false;

		public void setGreeting(String pmGreeting) {
			mGreeting = pmGreeting;
		}

		public void setTimes(int pmTimes) {
			mTimes = pmTimes;
		}

		public void setName(String pmName) {
			mNames += " " + pmName;
		}

		public String getText() {
			return mStarted ? mGreeting.repeat(mTimes) + mNames : null;
		}

		public void start() {
			mStarted = true;
		}
	}

	public static class HelloServlet extends HttpServlet {
		protected void doGet(HttpServletRequest pmRequest, HttpServletResponse pmResponse) throws IOException {
			pmResponse.getWriter().print(getInitParameter("Who") + "/" + getServletContext().getInitParameter("Where"));
		}
	}

	public interface EchoHome extends EJBLocalHome {
		Echo create() throws CreateException;
	}

	public interface Echo extends EJBLocalObject {
		String appName();
	}

	public static class EchoBean {
		private String mCreatedFor;

		public void setSessionContext(SessionContext pmContext) {
			mCreatedFor = (String) pmContext.lookup("java:comp/env/jtc/AppName");
		}

		public void ejbCreate() {
		}

		public String appName() throws NamingException {
			return mCreatedFor + "/" + new InitialContext().lookup("java:comp/env/jtc/AppName");
		}

		public void ejbRemove() {
			mReceived.add("removed");
		}
	}

	public static class RecorderBean implements MessageListener {
		public void onMessage(Message pmMessage) {
			try {
				mReceived.add(((TextMessage) pmMessage).getText() + "/" + new InitialContext().lookup("java:comp/env/jtc/AppName"));
			} catch (Exception e) {
				mReceived.add(e.toString());
			}
		}
	}

	@Test
	public void bootDeployAndShutdown() throws Exception {
		File lvHome = Files.createTempDirectory("jboss-home").toFile();
		File lvDeploy = new File(lvHome, "server/default/deploy");
		String lvPrefix = JBossTest.class.getName() + "$";
		write(new File(lvDeploy, "test-ds.xml"), "<datasources><local-tx-datasource><jndi-name>TestDS</jndi-name>"
				+ "<connection-url>jdbc:postgresql://127.0.0.1:5432/jtc</connection-url>"
				+ "<driver-class>org.postgresql.Driver</driver-class><user-name>postgres</user-name><password/>"
				+ "<init-sql>sql/standin-test.sql</init-sql></local-tx-datasource></datasources>");
		write(new File(lvDeploy, "test-service.xml"), "<server><mbean code=\"" + lvPrefix + "Greeter\" name=\"test:service=Greeter\">"
				+ "<attribute name=\"Greeting\"> hi </attribute><attribute name=\"Times\">2</attribute>"
				+ "<attribute name=\"Name\">a</attribute><attribute name=\"Name\">b</attribute></mbean></server>");
		write(new File(lvDeploy, "test-ejb.xml"), "<ejb-jar><enterprise-beans>"
				+ "<session><ejb-name>Echo</ejb-name><local-home>" + lvPrefix + "EchoHome</local-home><local>" + lvPrefix + "Echo</local>"
				+ "<ejb-class>" + lvPrefix + "EchoBean</ejb-class><session-type>Stateless</session-type>"
				+ "<local-jndi-name>ejbLocal/test/Echo</local-jndi-name>"
				+ "<env-entry><env-entry-name>jtc/AppName</env-entry-name><env-entry-value>echo</env-entry-value></env-entry></session>"
				+ "<message-driven><ejb-name>Recorder</ejb-name><ejb-class>" + lvPrefix + "RecorderBean</ejb-class>"
				+ "<destination-jndi-name>queue/test/Recorder</destination-jndi-name>"
				+ "<env-entry><env-entry-name>jtc/AppName</env-entry-name><env-entry-value>mdb</env-entry-value></env-entry>"
				+ "</message-driven></enterprise-beans></ejb-jar>");
		write(new File(lvDeploy, "test.war/WEB-INF/web.xml"), "<web-app><context-param><param-name>Where</param-name>"
				+ "<param-value>here</param-value></context-param><servlet><servlet-name>Hello</servlet-name>"
				+ "<servlet-class>" + lvPrefix + "HelloServlet</servlet-class><init-param><param-name>Who</param-name>"
				+ "<param-value>me</param-value></init-param><load-on-startup>1</load-on-startup></servlet>"
				+ "<servlet-mapping><servlet-name>Hello</servlet-name><url-pattern>/hello</url-pattern></servlet-mapping></web-app>");
		int lvHttpPort = freePort();
		System.setProperty("java.naming.provider.url", "jnp://127.0.0.1:" + freePort());

		JBoss.boot(lvHome, lvHttpPort);
		try {
			assertEquals(new File(lvHome, "server/default").getCanonicalFile(), ServerConfigLocator.locate().getServerHomeDir());
			TreeCacheMBean lvCache = (TreeCacheMBean) MBeanProxyExt.create(TreeCacheMBean.class,
					"jboss.cache:service=JtcCache", MBeanServerLocator.locateJBoss());
			lvCache.put("/JTC/test", "key", "value");
			assertEquals("value", lvCache.get("/JTC/test", "key"));
			assertEquals("hihi a b", MBeanServerLocator.locateJBoss().getAttribute(new ObjectName("test:service=Greeter"), "Text"));

			InitialContext lvContext = new InitialContext();
			try (Connection lvConnection = ((DataSource) lvContext.lookup("java:/TestDS")).getConnection()) {
				ResultSet lvResult = lvConnection.createStatement().executeQuery("SELECT v FROM standin_test");
				assertTrue(lvResult.next());
				assertEquals("a;b", lvResult.getString(1));
				assertFalse(lvResult.next());
				lvConnection.createStatement().execute("DROP TABLE standin_test");
			}

			Echo lvEcho = ((EchoHome) lvContext.lookup("ejbLocal/test/Echo")).create();
			assertEquals("echo/echo", lvEcho.appName());
			lvEcho.remove();
			assertEquals("removed", mReceived.poll(5, TimeUnit.SECONDS));

			QueueConnection lvQueueConnection = ((QueueConnectionFactory) lvContext.lookup("ConnectionFactory")).createQueueConnection();
			QueueSession lvSession = lvQueueConnection.createQueueSession(false, QueueSession.AUTO_ACKNOWLEDGE);
			lvSession.createSender((Queue) lvContext.lookup("queue/test/Recorder")).send(lvSession.createTextMessage("ping"));
			lvQueueConnection.close();
			assertEquals("ping/mdb", mReceived.poll(10, TimeUnit.SECONDS));

			assertEquals("me/here", get("http://127.0.0.1:" + lvHttpPort + "/test/hello"));
		} finally {
			Shutdown.main(new String[] { "-S" });
		}
		try {
			get("http://127.0.0.1:" + lvHttpPort + "/test/hello");
			fail("HTTP still served after shutdown");
		} catch (ConnectException e) {
			// zatrzymany
		}
		try {
			new InitialContext().lookup("ejbLocal/test/Echo");
			fail("JNDI still bound after shutdown");
		} catch (NamingException e) {
			// zatrzymany
		}
		assertFalse(MBeanServerLocator.locateJBoss().isRegistered(new ObjectName("jboss.cache:service=JtcCache")));
	}

	private static void write(File pmFile, String pmText) throws IOException {
		pmFile.getParentFile().mkdirs();
		Files.write(pmFile.toPath(), pmText.getBytes(StandardCharsets.UTF_8));
	}

	private static int freePort() throws IOException {
		try (ServerSocket lvSocket = new ServerSocket(0)) {
			return lvSocket.getLocalPort();
		}
	}

	private static String get(String pmUrl) throws IOException {
		HttpURLConnection lvConnection = (HttpURLConnection) new URL(pmUrl).openConnection();
		return new String(lvConnection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
	}
}
