package pl.eldalio.demo;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;
import java.util.function.Predicate;

import javax.xml.parsers.DocumentBuilderFactory;

import org.jboss.standin.JBoss;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import pl.eldalio.jtc.common.Utils;
import pl.eldalio.jtc.common.connection.Request;
import pl.eldalio.jtc.common.process.LogInfo;
import pl.eldalio.jtc.common.process.ProcessInfo;

/**
 * Test helper: boots the JBoss stand-in once per test JVM on target/jboss-home (the example application
 * deployed) and POSTs requests to /jtc/server as a client does, in the XML form; also object streams to the
 * other servlets, and waits for processes.
 */
public final class DemoServer {
	public static final String SYSTEM = "demo";
	public static final String APP = "demo";

	/**
	 * Booted at most once per JVM and shared by all test classes; nothing but the shutdown hook
	 * stops it.
	 */
	private static JBoss mJBoss;
	private static int mPort;

	/** A parsed RESPONSE: its attributes, parameters (typed by their class attribute) and data. */
	public static class Answer {
		public final Map<String, String> attributes = new HashMap<String, String>();
		public final Map<String, Object> params = new HashMap<String, Object>();
		public Object data;
		public String text;

		/**
		 * A missing error attribute parses as false, so an answer without it counts as a success.
		 */
		public boolean isError() {
			return Boolean.parseBoolean(attributes.get("error"));
		}

		public String errorMessage() {
			return attributes.get("errorMessage");
		}

		/** The data of an answer that must not be an error. */
		public Object result() {
			if (isError()) {
				throw new AssertionError(errorMessage());
			}
			return data;
		}
	}

	/** The body of an object-stream request (file transfer, update servlet). */
	public interface ObjectBody {
		void write(ObjectOutputStream pmOut) throws Exception;
	}

	/**
	 * Synchronized because the server is also reached from other threads (asynchronous sends,
	 * DemoSql), and it must boot only once.
	 */
	public static synchronized int port() throws Exception {
		if (mJBoss == null) {
			// The naming port goes into a system property before booting, so the server binds
			// there and a later new InitialContext in DemoSql finds it.
			System.setProperty("java.naming.provider.url", "jnp://127.0.0.1:" + freePort());
			mPort = freePort();
			mJBoss = JBoss.boot(new File("target/jboss-home"), mPort);
			// Stops the server when the JVM exits, since no test stops it.
			Runtime.getRuntime().addShutdownHook(new Thread(() -> mJBoss.shutdown()));
		}
		return mPort;
	}

	public static Request request(Request.Type pmType, Request.Operation pmOperation, String pmSessionId) {
		Request lvRequest = new Request(pmType);
		lvRequest.setOperation(pmOperation);
		lvRequest.setSessionId(pmSessionId);
		lvRequest.setSystemName(SYSTEM);
		lvRequest.setAppName(APP);
		return lvRequest;
	}

	/** An ACTION request calling pmMethodName of the bean pmEjbName with the given parameter types and values. */
	public static Request action(Request.Operation pmOperation, String pmSessionId, String pmEjbName, String pmMethodName, Class<?>[] pmTypes,
			Object... pmValues) {
		Request lvRequest = request(Request.Type.ACTION, pmOperation, pmSessionId);
		lvRequest.setParameter(Request.Param.EJB_NAME, pmEjbName);
		lvRequest.setParameter(Request.Param.METHOD_NAME, pmMethodName);
		// Parameter types and values are hex-serialized, as the XML request carries only strings.
		lvRequest.setParameter(Request.Param.PARAM_TYPES, Utils.objectToHex(pmTypes));
		lvRequest.setParameter(Request.Param.PARAM_VALUES, Utils.objectToHex(pmValues));
		return lvRequest;
	}

	/** Creates a session and returns its id. */
	public static String createSession() throws Exception {
		// A session id does not exist yet; system and application go as parameters as well as in
		// the request header.
		Request lvRequest = request(Request.Type.SESSION, Request.Operation.CREATE_SESSION, null);
		lvRequest.setParameter(Request.Param.SYSTEM_NAME, SYSTEM);
		lvRequest.setParameter(Request.Param.APPLICATION_NAME, APP);
		Answer lvAnswer = send(lvRequest);
		if (lvAnswer.isError()) {
			throw new IllegalStateException(lvAnswer.errorMessage());
		}
		return (String) lvAnswer.data;
	}

	public static Answer send(Request pmRequest) throws Exception {
		return parse(post("/jtc/server", pmRequest.getAsXML().toString()));
	}

	/** Sends a request with parameters given as name, value pairs. */
	public static Answer send(Request.Type pmType, Request.Operation pmOperation, String pmSessionId, Object... pmParams) throws Exception {
		Request lvRequest = request(pmType, pmOperation, pmSessionId);
		// pmParams must alternate Request.Param and value; an odd count throws
		// ArrayIndexOutOfBoundsException, and a non-Param name throws ClassCastException.
		for (int i = 0; i < pmParams.length; i += 2) {
			lvRequest.setParameter((Request.Param) pmParams[i], pmParams[i + 1]);
		}
		return send(lvRequest);
	}

	/** Reads the process's state and log (appended to pmLog) until pmDone holds for the state; fails after 30 s. */
	public static ProcessInfo awaitProcess(String pmSessionId, Integer pmProcessId, String pmLogId, StringBuilder pmLog,
			Predicate<ProcessInfo> pmDone) throws Exception {
		// Polls every 100 ms for up to 30 s, appending the log on every round so the failure
		// message shows what the process wrote.
		for (long lvEnd = System.currentTimeMillis() + 30000; System.currentTimeMillis() < lvEnd; Thread.sleep(100)) {
			ProcessInfo lvInfo = (ProcessInfo) send(Request.Type.PROCESS_MANAGER, Request.Operation.GET_INFO_PROCESS, pmSessionId,
					Request.Param.PROCESS_ID, pmProcessId).data;
			pmLog.append(((LogInfo) send(Request.Type.PROCESS_MANAGER, Request.Operation.GET_LOG_PROCESS, pmSessionId,
					Request.Param.PROCESS_LOG_ID, pmLogId).data).getLogItems());
			if (pmDone.test(lvInfo)) {
				return lvInfo;
			}
		}
		throw new AssertionError("Proces " + pmProcessId + " nie osiągnął oczekiwanego stanu; log: " + pmLog);
	}

	public static String post(String pmPath, String pmBody) throws Exception {
		HttpURLConnection lvConnection = open(pmPath);
		try (OutputStream lvOut = lvConnection.getOutputStream()) {
			lvOut.write(pmBody.getBytes(StandardCharsets.UTF_8));
		}
		// Asking for the input stream sends the request; the body stream is closed first so it is
		// complete.
		try (InputStream lvIn = lvConnection.getInputStream()) {
			return new String(lvIn.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/** POSTs an object stream to pmPath; returns the object stream of the answer. */
	public static ObjectInputStream postObjects(String pmPath, ObjectBody pmBody) throws Exception {
		HttpURLConnection lvConnection = open(pmPath);
		try (ObjectOutputStream lvOut = new ObjectOutputStream(lvConnection.getOutputStream())) {
			pmBody.write(lvOut);
		}
		// The caller reads and must close the answer stream.
		return new ObjectInputStream(lvConnection.getInputStream());
	}

	private static HttpURLConnection open(String pmPath) throws Exception {
		HttpURLConnection lvConnection = (HttpURLConnection) new URL("http://127.0.0.1:" + port() + pmPath).openConnection();
		lvConnection.setDoOutput(true);
		lvConnection.setRequestMethod("POST");
		return lvConnection;
	}

	public static String get(String pmPath) throws Exception {
		try (InputStream lvIn = new URL("http://127.0.0.1:" + port() + pmPath).openStream()) {
			return new String(lvIn.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	public static Answer parse(String pmXml) throws Exception {
		Element lvRoot = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(pmXml.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
		Answer lvAnswer = new Answer();
		for (int i = 0; i < lvRoot.getAttributes().getLength(); i++) {
			lvAnswer.attributes.put(lvRoot.getAttributes().item(i).getNodeName(), lvRoot.getAttributes().item(i).getNodeValue());
		}
		NodeList lvParams = lvRoot.getElementsByTagName("PARAM");
		for (int i = 0; i < lvParams.getLength(); i++) {
			Element lvParam = (Element) lvParams.item(i);
			String lvValue = lvParam.getAttribute("value");
			// Non-String parameter values are rebuilt through the class's static valueOf(String),
			// so the class named must have one, as Integer or Boolean do.
			Class<?> lvClass = Class.forName(lvParam.getAttribute("class"));
			lvAnswer.params.put(lvParam.getAttribute("name"),
					lvClass == String.class ? lvValue : lvClass.getMethod("valueOf", String.class).invoke(null, lvValue));
		}
		NodeList lvData = lvRoot.getElementsByTagName("DATA");
		if (lvData.getLength() > 0) {
			// the client reads its server's answers (errors carry the server's exceptions) without the server's class filter
			String lvHex = lvData.item(0).getTextContent().trim();
			// An empty DATA element means a null result; only the first DATA element is read.
			lvAnswer.data = lvHex.isEmpty() ? null : new ObjectInputStream(new ByteArrayInputStream(HexFormat.of().parseHex(lvHex))).readObject();
		}
		NodeList lvText = lvRoot.getElementsByTagName("SDATA");
		if (lvText.getLength() > 0) {
			lvAnswer.text = lvText.item(0).getTextContent();
		}
		return lvAnswer;
	}

	public static int freePort() throws Exception {
		// Port 0 lets the system choose a free port; the socket is closed again, so the port is
		// free but not reserved.
		try (ServerSocket lvSocket = new ServerSocket(0)) {
			return lvSocket.getLocalPort();
		}
	}
}
