// Stands in for JBoss AS 4: its microkernel (boot, MBeans, deployment of *-ds.xml, *-service.xml, *-ejb.xml and *.war, shutdown).
package org.jboss.standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.sql.DriverManager;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.jms.Connection;
import javax.jms.Queue;
import javax.jms.Session;
import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.ObjectName;
import javax.naming.Context;
import javax.sql.DataSource;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.broker.BrokerService;
import org.apache.activemq.command.ActiveMQQueue;
import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.ContextHandlerCollection;
import org.eclipse.jetty.servlet.DefaultServlet;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.servlet.ServletMapping;
import org.jboss.cache.TreeCache;
import org.jboss.system.ServiceMBeanSupport;
import org.jboss.system.server.ServerConfigImpl;
import org.jboss.util.StringPropertyReplacer;
import org.quartz.Scheduler;
import org.quartz.impl.StdSchedulerFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * Serwer zastępujący JBoss AS 4: czyta JBOSS_HOME, rejestruje MBean-y JBossa, uruchamia Quartz i broker JMS,
 * wdraża deploy/ (źródła danych, usługi MBean, komponenty EJB, aplikacje web) i czeka na polecenie Shutdown.
 */
public class JBoss {

	private static final Logger mLog = Logger.getLogger(JBoss.class);
	private static final int MDB_SESSIONS = 4;
	private static final String[] CACHES = { "JtcCache", "JtcSemaphoreCache", "JtcStatefulBeanCache" };

	private File mServerHome = null;
	private MBeanServer mMBeanServer = null;
	private StandInMainDeployer mMainDeployer = null;
	private final Map<ObjectName, Object> mMBeans = new LinkedHashMap<ObjectName, Object>();
	private Scheduler mScheduler = null;
	private BrokerService mBroker = null;
	private ActiveMQConnectionFactory mConnectionFactory = null;
	private final List<Connection> mMdbConnections = new ArrayList<Connection>();
	private Server mJetty = null;
	private ServerSocket mShutdownSocket = null;
	private boolean mExitOnShutdown = false;

	/** bin/run.sh: JBOSS_HOME z jboss.home.dir, konfiguracja z -c, port HTTP z jboss.http.port. */
	public static void main(String[] pmArgs) {
		for (int i = 0; i + 1 < pmArgs.length; i++) {
			if (pmArgs[i].equals("-c")) {
				System.setProperty("jboss.server.name", pmArgs[i + 1]);
			}
		}
		JBoss lvJBoss = new JBoss();
		lvJBoss.mExitOnShutdown = true;
		try {
			lvJBoss.start(new File(System.getProperty("jboss.home.dir", "..")).getCanonicalFile(),
					Integer.getInteger("jboss.http.port", 8080));
		} catch (Exception e) {
			mLog.fatal("JBoss stand-in failed to start", e);
			System.exit(1);
		}
		Runtime.getRuntime().addShutdownHook(new Thread(lvJBoss::shutdown, "JBoss Shutdown Hook"));
	}

	/** Uruchamia serwer w bieżącej JVM (testy); adres poleceń Shutdown z java.naming.provider.url. */
	public static JBoss boot(File pmHome, int pmHttpPort) throws Exception {
		JBoss lvJBoss = new JBoss();
		lvJBoss.start(pmHome.getCanonicalFile(), pmHttpPort);
		return lvJBoss;
	}

	private void start(File pmHome, int pmHttpPort) throws Exception {
		long lvStart = System.currentTimeMillis();
		String lvServerName = System.getProperty("jboss.server.name", "default");
		mServerHome = new File(pmHome, "server/" + lvServerName);
		System.setProperty("jboss.server.log.dir", new File(mServerHome, "log").getPath());
		System.setProperty(Context.INITIAL_CONTEXT_FACTORY, NamingContextFactory.class.getName());
		System.setProperty("org.eclipse.jetty.util.log.class", "org.eclipse.jetty.util.log.StdErrLog");
		System.setProperty("org.quartz.scheduler.skipUpdateCheck", "true");
		// JAXP of the JDK, not the old xerces that jasperreports/jboss jars bring; Jasper compiles reports with javac (run.conf's JAVA_OPTS did this)
		System.setProperty("javax.xml.parsers.SAXParserFactory", "com.sun.org.apache.xerces.internal.jaxp.SAXParserFactoryImpl");
		System.setProperty("javax.xml.parsers.DocumentBuilderFactory", "com.sun.org.apache.xerces.internal.jaxp.DocumentBuilderFactoryImpl");
		System.setProperty("jasper.reports.compiler.class", "net.sf.jasperreports.engine.design.JRJdk13Compiler");
		configureLogging();
		mLog.info("Starting JBoss stand-in, JBOSS_HOME=" + pmHome + ", configuration " + lvServerName);
		try {
			// serwer "jboss" zostaje między uruchomieniami w jednej JVM: trzymają go proxy projektu (TreeCacheProxy itp.)
			mMBeanServer = MBeanServerFactory.findMBeanServer(null).stream().filter(s -> "jboss".equals(s.getDefaultDomain()))
					.findFirst().orElseGet(() -> MBeanServerFactory.createMBeanServer("jboss"));
			Properties lvConfig = new Properties();
			lvConfig.setProperty("jboss.home.dir", pmHome.getPath());
			lvConfig.setProperty("jboss.server.name", lvServerName);
			ServerConfigImpl lvServerConfig = new ServerConfigImpl(lvConfig);
			lvServerConfig.initURLs();
			register("jboss.system:type=ServerConfig", lvServerConfig);
			mMainDeployer = new StandInMainDeployer();
			register("jboss.system:service=MainDeployer", mMainDeployer);
			for (String lvCache : CACHES) {
				TreeCache lvTreeCache = new TreeCache();
				lvTreeCache.setCacheMode(TreeCache.LOCAL);
				register("jboss.cache:service=" + lvCache, lvTreeCache);
			}
			mScheduler = StdSchedulerFactory.getDefaultScheduler();
			mScheduler.start();
			startBroker();
			deploy();
			// before the servlets start: ServerServlet.init tells the launcher the server has started, which may then stop it
			listenForShutdown();
			startJetty(pmHttpPort);
		} catch (Exception e) {
			shutdown();
			throw e;
		}
		mLog.info(String.format("JBoss stand-in started in %d ms, http://127.0.0.1:%d/", System.currentTimeMillis() - lvStart,
				pmHttpPort));
	}

	private void configureLogging() {
		File lvConfig = new File(mServerHome, "conf/log4j.properties");
		if (lvConfig.isFile()) {
			PropertyConfigurator.configure(lvConfig.getPath());
		} else if (!Logger.getRootLogger().getAllAppenders().hasMoreElements()) {
			BasicConfigurator.configure();
			Logger.getRootLogger().setLevel(Level.INFO);
		}
	}

	/** Rejestruje MBean w serwerze "jboss" i wywołuje jego create() i start(), o ile je ma. */
	private void register(String pmName, Object pmMBean) throws Exception {
		ObjectName lvName = new ObjectName(pmName);
		mMBeanServer.registerMBean(pmMBean, lvName);
		mMBeans.put(lvName, pmMBean);
		call(pmMBean, "create");
		call(pmMBean, "start");
	}

	/** Krok cyklu życia usługi; usługi JBossa (ServiceMBeanSupport) bez ServiceController, jak on je woła. */
	private static void call(Object pmObject, String pmMethod) throws Exception {
		if (pmObject instanceof ServiceMBeanSupport) {
			((ServiceMBeanSupport) pmObject).jbossInternalLifecycle(pmMethod);
			return;
		}
		try {
			pmObject.getClass().getMethod(pmMethod).invoke(pmObject);
		} catch (NoSuchMethodException e) {
			return;
		} catch (InvocationTargetException e) {
			throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
		}
	}

	private void startBroker() throws Exception {
		mBroker = new BrokerService();
		mBroker.setBrokerName("localhost");
		mBroker.setPersistent(false);
		mBroker.setUseJmx(false);
		mBroker.setUseShutdownHook(false);
		mBroker.setDataDirectoryFile(new File(mServerHome, "tmp/activemq"));
		mBroker.start();
		mConnectionFactory = new ActiveMQConnectionFactory("vm://localhost?create=false&jms.prefetchPolicy.queuePrefetch=1");
		mConnectionFactory.setTrustAllPackages(true);
		NamingContextFactory.bind("ConnectionFactory", mConnectionFactory);
		NamingContextFactory.bind("java:/ConnectionFactory", mConnectionFactory);
	}

	/**
	 * Wdraża deploy/ i jego podkatalogi bez kropki w nazwie (np. JTCApps) w kolejności JBossa: źródła danych, usługi,
	 * komponenty EJB (aplikacje web w startJetty); każdy wdrożony plik trafia na listę MainDeployera.
	 */
	private void deploy() {
		File[] lvDeployFiles = new File(mServerHome, "deploy").listFiles();
		if (lvDeployFiles == null) {
			return;
		}
		List<File> lvFiles = new ArrayList<File>(Arrays.asList(lvDeployFiles));
		for (File lvDir : lvDeployFiles) {
			if (lvDir.isDirectory() && !lvDir.getName().contains(".")) {
				lvFiles.addAll(Arrays.asList(lvDir.listFiles()));
			}
		}
		lvFiles.sort(null);
		for (String lvSuffix : new String[] { "-ds.xml", "-service.xml", "-ejb.xml" }) {
			for (File lvFile : lvFiles) {
				if (lvFile.getName().endsWith(lvSuffix)) {
					mLog.info("Deploying " + lvFile.getName());
					try {
						Element lvRoot = parse(lvFile);
						if (lvSuffix.equals("-ds.xml")) {
							deployDataSources(lvRoot);
						} else if (lvSuffix.equals("-service.xml")) {
							deployServices(lvRoot);
						} else {
							deployEjbs(lvRoot);
						}
						mMainDeployer.deployed(lvFile.toURI().toURL());
					} catch (Throwable e) {
						mLog.error("Could not deploy " + lvFile, e);
					}
				}
			}
		}
	}

	/** local-tx-datasource: jndi-name, connection-url, driver-class, user-name, password, init-sql (zasób klasy). */
	private void deployDataSources(Element pmRoot) throws Exception {
		for (Element lvSource : elements(pmRoot, null)) {
			String lvUrl = text(lvSource, "connection-url");
			String lvUser = text(lvSource, "user-name");
			String lvPassword = text(lvSource, "password");
			Class.forName(text(lvSource, "driver-class"));
			// Unlike a JBoss local-tx-datasource, this proxy has no pool and no transaction
			// enlistment. Each getConnection opens a new DriverManager connection. Every method
			// apart from getConnection, hashCode, equals and toString, including getLogWriter and
			// unwrap, throws SQLFeatureNotSupportedException.
			DataSource lvDataSource = (DataSource) Proxy.newProxyInstance(DataSource.class.getClassLoader(),
					new Class<?>[] { DataSource.class }, (lvProxy, lvMethod, lvArgs) -> {
						switch (lvMethod.getName()) {
						case "getConnection":
							return lvArgs == null ? DriverManager.getConnection(lvUrl, lvUser, lvPassword)
									: DriverManager.getConnection(lvUrl, (String) lvArgs[0], (String) lvArgs[1]);
						case "hashCode":
							return System.identityHashCode(lvProxy);
						case "equals":
							return lvProxy == lvArgs[0];
						case "toString":
							return "DataSource " + lvUrl;
						default:
							throw new SQLFeatureNotSupportedException(lvMethod.getName());
						}
					});
			NamingContextFactory.bind("java:/" + text(lvSource, "jndi-name"), lvDataSource);
			for (Element lvSql : elements(lvSource, "init-sql")) {
				runSql(lvDataSource, lvSql.getTextContent().trim());
			}
		}
	}

	/** Wykonuje plik SQL z zasobów klasy; polecenie kończy się średnikiem na końcu wiersza. */
	private static void runSql(DataSource pmDataSource, String pmResource) throws Exception {
		String lvText;
		try (InputStream lvIn = Thread.currentThread().getContextClassLoader().getResourceAsStream(pmResource)) {
			if (lvIn == null) {
				throw new FileNotFoundException(pmResource);
			}
			lvText = new String(lvIn.readAllBytes(), StandardCharsets.UTF_8);
		}
		try (java.sql.Connection lvConnection = pmDataSource.getConnection();
				Statement lvStatement = lvConnection.createStatement()) {
			for (String lvSql : lvText.split(";[ \\t]*(\\r?\\n|$)")) {
				if (!lvSql.replaceAll("(?m)^\\s*--.*$", "").isBlank()) {
					lvStatement.execute(lvSql);
				}
			}
		}
		mLog.info("Executed " + pmResource);
	}

	/** mbean code/name z atrybutami: setX(wartość z ${właściwościami}) dla każdego elementu attribute, w kolejności. */
	private void deployServices(Element pmRoot) throws Exception {
		// Unlike JBoss's ServiceController, this loop ignores depends elements. Each mbean is
		// created and started at once in file order, so a service that needs another must come
		// after it in the same file or in an earlier file.
		for (Element lvMBean : elements(pmRoot, "mbean")) {
			Object lvObject = load(lvMBean.getAttribute("code")).getDeclaredConstructor().newInstance();
			for (Element lvAttribute : elements(lvMBean, "attribute")) {
				setAttribute(lvObject, lvAttribute.getAttribute("name"),
						StringPropertyReplacer.replaceProperties(lvAttribute.getTextContent().trim()));
			}
			register(lvMBean.getAttribute("name"), lvObject);
		}
	}

	private static void setAttribute(Object pmObject, String pmName, String pmValue) throws Exception {
		for (Method lvMethod : pmObject.getClass().getMethods()) {
			if (lvMethod.getName().equals("set" + pmName) && lvMethod.getParameterCount() == 1) {
				Class<?> lvType = lvMethod.getParameterTypes()[0];
				lvMethod.invoke(pmObject, lvType == int.class || lvType == Integer.class ? Integer.valueOf(pmValue)
						: lvType == long.class || lvType == Long.class ? Long.valueOf(pmValue)
						: lvType == boolean.class || lvType == Boolean.class ? Boolean.valueOf(pmValue) : pmValue);
				return;
			}
		}
		throw new NoSuchMethodException(pmObject.getClass().getName() + ".set" + pmName);
	}

	/** ejb-jar: session (local-home, ejb-class, local-jndi-name) i message-driven (destination-jndi-name). */
	private void deployEjbs(Element pmRoot) throws Throwable {
		for (Element lvBeans : elements(pmRoot, "enterprise-beans")) {
			for (Element lvSession : elements(lvBeans, "session")) {
				NamingContextFactory.bind(text(lvSession, "local-jndi-name"), EjbContainer.localHome(
						load(text(lvSession, "local-home")), load(text(lvSession, "ejb-class")), env(lvSession)));
			}
			for (Element lvBean : elements(lvBeans, "message-driven")) {
				String lvDestination = text(lvBean, "destination-jndi-name");
				Queue lvQueue = new ActiveMQQueue(lvDestination.replaceFirst("^queue/", ""));
				NamingContextFactory.bind(lvDestination, lvQueue);
				Connection lvConnection = mConnectionFactory.createConnection();
				mMdbConnections.add(lvConnection);
				for (int i = 0; i < MDB_SESSIONS; i++) {
					Session lvSession = lvConnection.createSession(false, Session.AUTO_ACKNOWLEDGE);
					lvSession.createConsumer(lvQueue).setMessageListener(
							EjbContainer.messageDriven(load(text(lvBean, "ejb-class")), env(lvBean)));
				}
				lvConnection.start();
			}
		}
	}

	private static Map<String, Object> env(Element pmBean) {
		Map<String, Object> lvEnv = new HashMap<String, Object>();
		for (Element lvEntry : elements(pmBean, "env-entry")) {
			lvEnv.put(text(lvEntry, "env-entry-name"), text(lvEntry, "env-entry-value"));
		}
		return lvEnv;
	}

	/** Aplikacje web: deploy/*.war i deploy/jboss-web.deployer/*.war (rozpakowane), ścieżka = nazwa, ROOT = "/". */
	private void startJetty(int pmHttpPort) throws Exception {
		mJetty = new Server();
		ServerConnector lvConnector = new ServerConnector(mJetty);
		lvConnector.setHost("127.0.0.1");
		lvConnector.setPort(pmHttpPort);
		mJetty.addConnector(lvConnector);
		ContextHandlerCollection lvContexts = new ContextHandlerCollection();
		File lvRoot = new File(mServerHome, "deploy/jboss-web.deployer/ROOT.war");
		lvRoot.mkdirs();
		for (File lvDir : new File[] { lvRoot.getParentFile().getParentFile(), lvRoot.getParentFile() }) {
			File[] lvWars = lvDir.listFiles(lvFile -> lvFile.isDirectory() && lvFile.getName().endsWith(".war"));
			Arrays.sort(lvWars);
			for (File lvWar : lvWars) {
				mLog.info("Deploying " + lvWar.getName());
				lvContexts.addHandler(webApp(lvWar));
			}
		}
		mJetty.setHandler(lvContexts);
		mJetty.start();
	}

	/** WEB-INF/web.xml: context-param, servlet (init-param, load-on-startup), servlet-mapping. */
	private static ServletContextHandler webApp(File pmWar) throws Exception {
		// Unlike the Tomcat embedded in JBoss AS 4, only context-param, servlet and
		// servlet-mapping are read from web.xml here. Filters, listeners and other elements are
		// ignored, and only unpacked .war directories are served.
		String lvName = pmWar.getName().substring(0, pmWar.getName().length() - ".war".length());
		ServletContextHandler lvContext = new ServletContextHandler(ServletContextHandler.SESSIONS);
		lvContext.setContextPath(lvName.equals("ROOT") ? "/" : "/" + lvName);
		lvContext.setResourceBase(pmWar.getPath());
		File lvWebXml = new File(pmWar, "WEB-INF/web.xml");
		if (lvWebXml.isFile()) {
			Element lvRoot = parse(lvWebXml);
			for (Element lvParam : elements(lvRoot, "context-param")) {
				lvContext.setInitParameter(text(lvParam, "param-name"), text(lvParam, "param-value"));
			}
			for (Element lvServlet : elements(lvRoot, "servlet")) {
				ServletHolder lvHolder = new ServletHolder();
				lvHolder.setName(text(lvServlet, "servlet-name"));
				lvHolder.setClassName(text(lvServlet, "servlet-class"));
				for (Element lvParam : elements(lvServlet, "init-param")) {
					lvHolder.setInitParameter(text(lvParam, "param-name"), text(lvParam, "param-value"));
				}
				if (text(lvServlet, "load-on-startup") != null) {
					lvHolder.setInitOrder(Integer.parseInt(text(lvServlet, "load-on-startup")));
				}
				lvContext.getServletHandler().addServlet(lvHolder);
			}
			for (Element lvMapping : elements(lvRoot, "servlet-mapping")) {
				ServletMapping lvServletMapping = new ServletMapping();
				lvServletMapping.setServletName(text(lvMapping, "servlet-name"));
				lvServletMapping.setPathSpecs(
						elements(lvMapping, "url-pattern").stream().map(e -> e.getTextContent().trim()).toArray(String[]::new));
				lvContext.getServletHandler().addServletMapping(lvServletMapping);
			}
		}
		lvContext.addServlet(DefaultServlet.class, "/");
		return lvContext;
	}

	/** Polecenia org.jboss.Shutdown na adresie java.naming.provider.url: "-S" zatrzymanie, "-H [kod]" halt. */
	private void listenForShutdown() {
		URI lvUrl = URI.create(System.getProperty("java.naming.provider.url", "jnp://127.0.0.1:1099"));
		try {
			// Unlike JBoss AS 4, where this address serves JNDI lookups and org.jboss.Shutdown
			// stops the server through the JMX invoker, this socket only reads one command line
			// per connection.
			mShutdownSocket = new ServerSocket(lvUrl.getPort(), 0, InetAddress.getByName(lvUrl.getHost()));
		} catch (IOException e) {
			mLog.error("Shutdown listener not started on " + lvUrl, e);
			return;
		}
		ServerSocket lvServerSocket = mShutdownSocket;
		Thread lvThread = new Thread(() -> {
			while (!lvServerSocket.isClosed()) {
				try (Socket lvSocket = lvServerSocket.accept()) {
					String lvCommand = new BufferedReader(new InputStreamReader(lvSocket.getInputStream())).readLine();
					mLog.info("Shutdown command: " + lvCommand);
					if (lvCommand != null && lvCommand.startsWith("-H")) {
						String lvCode = lvCommand.substring(2).trim();
						Runtime.getRuntime().halt(lvCode.isEmpty() ? 1 : Integer.parseInt(lvCode));
					} else if ("-S".equals(lvCommand)) {
						if (mExitOnShutdown) {
							System.exit(0);
						}
						shutdown();
					}
				} catch (IOException e) {
					// gniazdo zamknięte przy zatrzymaniu serwera
				}
			}
		}, "JBoss shutdown listener");
		lvThread.setDaemon(true);
		lvThread.start();
		mLog.info("Listening for shutdown commands on " + lvUrl);
	}

	/** Zatrzymuje wszystko, co uruchomił start(), w odwrotnej kolejności. */
	public synchronized void shutdown() {
		if (mServerHome == null) {
			return;
		}
		mLog.info("Shutting down JBoss stand-in");
		mServerHome = null;
		quietly(() -> {
			if (mShutdownSocket != null) {
				mShutdownSocket.close();
			}
		});
		quietly(() -> {
			if (mJetty != null) {
				mJetty.stop();
			}
		});
		for (Connection lvConnection : mMdbConnections) {
			quietly(lvConnection::close);
		}
		quietly(() -> {
			if (mScheduler != null) {
				mScheduler.shutdown();
			}
		});
		List<ObjectName> lvNames = new ArrayList<ObjectName>(mMBeans.keySet());
		for (int i = lvNames.size() - 1; i >= 0; i--) {
			ObjectName lvName = lvNames.get(i);
			Object lvMBean = mMBeans.get(lvName);
			quietly(() -> call(lvMBean, "stop"));
			quietly(() -> call(lvMBean, "destroy"));
			quietly(() -> mMBeanServer.unregisterMBean(lvName));
		}
		quietly(() -> {
			if (mBroker != null) {
				mBroker.stop();
			}
		});
		NamingContextFactory.clear();
		mLog.info("JBoss stand-in stopped");
	}

	private interface Step {
		void run() throws Exception;
	}

	private static void quietly(Step pmStep) {
		try {
			pmStep.run();
		} catch (Exception e) {
			mLog.warn("Shutdown step failed", e);
		}
	}

	private static Class<?> load(String pmClassName) throws ClassNotFoundException {
		return Class.forName(pmClassName, true, Thread.currentThread().getContextClassLoader());
	}

	private static Element parse(File pmFile) throws Exception {
		DocumentBuilder lvBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
		lvBuilder.setEntityResolver((lvPublicId, lvSystemId) -> new InputSource(new StringReader("")));
		return lvBuilder.parse(pmFile).getDocumentElement();
	}

	/** Elementy potomne o nazwie pmName (wszystkie, gdy null). */
	private static List<Element> elements(Element pmParent, String pmName) {
		List<Element> lvElements = new ArrayList<Element>();
		for (Node lvNode = pmParent.getFirstChild(); lvNode != null; lvNode = lvNode.getNextSibling()) {
			if (lvNode instanceof Element && (pmName == null || lvNode.getNodeName().equals(pmName))) {
				lvElements.add((Element) lvNode);
			}
		}
		return lvElements;
	}

	private static String text(Element pmParent, String pmName) {
		List<Element> lvElements = elements(pmParent, pmName);
		return lvElements.isEmpty() ? null : lvElements.get(0).getTextContent().trim();
	}
}
