package pl.eldalio.demo;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.jboss.standin.JBoss;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import pl.eldalio.jtc.common.Utils;
import pl.eldalio.jtc.common.connection.Request;

/**
 * Test helper: boots the JBoss stand-in once per test JVM on target/jboss-home (the example application
 * deployed) and POSTs requests to /jtc/server as a client does, in the XML form.
 */
public final class DemoServer {
	public static final String SYSTEM = "demo";
	public static final String APP = "demo";

	private static JBoss mJBoss;
	private static int mPort;

	/** A parsed RESPONSE: its attributes, parameters (typed by their class attribute) and data. */
	public static class Answer {
		public final Map<String, String> attributes = new HashMap<String, String>();
		public final Map<String, Object> params = new HashMap<String, Object>();
		public Object data;
		public String text;

		public boolean isError() {
			return Boolean.parseBoolean(attributes.get("error"));
		}

		public String errorMessage() {
			return attributes.get("errorMessage");
		}
	}

	public static synchronized int port() throws Exception {
		if (mJBoss == null) {
			System.setProperty("java.naming.provider.url", "jnp://127.0.0.1:" + freePort());
			mPort = freePort();
			mJBoss = JBoss.boot(new File("target/jboss-home"), mPort);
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

	/** Creates a session and returns its id. */
	public static String createSession() throws Exception {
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

	public static String post(String pmPath, String pmBody) throws Exception {
		HttpURLConnection lvConnection = (HttpURLConnection) new URL("http://127.0.0.1:" + port() + pmPath).openConnection();
		lvConnection.setDoOutput(true);
		lvConnection.setRequestMethod("POST");
		try (OutputStream lvOut = lvConnection.getOutputStream()) {
			lvOut.write(pmBody.getBytes(StandardCharsets.UTF_8));
		}
		try (InputStream lvIn = lvConnection.getInputStream()) {
			return new String(lvIn.readAllBytes(), StandardCharsets.UTF_8);
		}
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
			Class<?> lvClass = Class.forName(lvParam.getAttribute("class"));
			lvAnswer.params.put(lvParam.getAttribute("name"),
					lvClass == String.class ? lvValue : lvClass.getMethod("valueOf", String.class).invoke(null, lvValue));
		}
		NodeList lvData = lvRoot.getElementsByTagName("DATA");
		if (lvData.getLength() > 0) {
			lvAnswer.data = Utils.hexToObject(new StringBuilder(lvData.item(0).getTextContent()));
		}
		NodeList lvText = lvRoot.getElementsByTagName("SDATA");
		if (lvText.getLength() > 0) {
			lvAnswer.text = lvText.item(0).getTextContent();
		}
		return lvAnswer;
	}

	private static int freePort() throws Exception {
		try (ServerSocket lvSocket = new ServerSocket(0)) {
			return lvSocket.getLocalPort();
		}
	}
}
