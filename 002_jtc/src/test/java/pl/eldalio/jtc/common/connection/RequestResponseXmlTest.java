/*
 * Checks that Request and Response keep their content through XML. A Request built in code is
 * written with getAsXML and read back by RequestParser. A Response's XML is read by the standard
 * DOM parser, and its attributes and child elements are compared. The cases cover typed parameters
 * keeping their Java class, text data coming back as a StringBuilder, parameter defaults, and when
 * an error message is passed through a format.
 */
package pl.eldalio.jtc.common.connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.StringReader;
import java.util.Arrays;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

import pl.eldalio.jtc.common.Utils;
import pl.eldalio.jtc.common.templist.TempListItems;
import pl.eldalio.jtc.server.parsers.RequestParser;

public class RequestResponseXmlTest {

	/**
	 * Holds a newline, a tab, double and single quotes, an ampersand and both angle brackets, so
	 * the round trip must escape and restore each of them exactly.
	 */
	private static final String TEXT = "SELECT a\n\tFROM t WHERE x < 1 AND y = \"z\" & w > 'v'";

	/**
	 * Fails the test at once if the parser rejects the XML, so no later assertion runs on a
	 * missing request.
	 */
	private static Request parse(StringBuilder pmXml) {
		RequestParser lvParser = new RequestParser();
		assertTrue(lvParser.parse(pmXml));
		return lvParser.getRequest();
	}

	/**
	 * Goes through a real XML parser, which requires a well-formed response and decodes escapes
	 * before the values are compared.
	 */
	private static Element parseResponse(Response pmResponse) throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new InputSource(new StringReader(pmResponse.getAsXML().toString()))).getDocumentElement();
	}

	@Test
	public void requestRoundTripKeepsHeaderParametersAndData() {
		Request lvRequest = new Request(Request.Type.TEMPLIST);
		lvRequest.setOperation(Request.Operation.ADD_ITEMS);
		lvRequest.setSessionId("s-1");
		lvRequest.setSystemName("demo");
		lvRequest.setAppName("app");
		lvRequest.setParameter(Request.Param.SQL_STATEMENT, TEXT);
		// Integer, Long and Boolean values are set so the asserts below can check that each one
		// comes back with its own class, not as a string.
		lvRequest.setParameter(Request.Param.LIST_ID, 7);
		lvRequest.setParameter(Request.Param.SYSTEM_TIME, 123L);
		lvRequest.setParameter(Request.Param.CHECK_OBJECT, false);
		TempListItems lvItems = new TempListItems();
		lvItems.addAll(Arrays.asList("1", "2"));
		lvRequest.setData(lvItems);

		Request lvParsed = parse(lvRequest.getAsXML());

		assertEquals(Request.Type.TEMPLIST, lvParsed.getType());
		assertEquals(Request.Operation.ADD_ITEMS, lvParsed.getOperation());
		assertEquals("s-1", lvParsed.getSessionId());
		assertEquals("demo", lvParsed.getSystemName());
		assertEquals("app", lvParsed.getAppName());
		assertEquals(TEXT, lvParsed.<String>getParameter(Request.Param.SQL_STATEMENT));
		assertEquals(Integer.valueOf(7), lvParsed.<Integer>getParameter(Request.Param.LIST_ID));
		assertEquals(Long.valueOf(123L), lvParsed.<Long>getParameter(Request.Param.SYSTEM_TIME));
		assertEquals(Boolean.FALSE, lvParsed.<Boolean>getParameter(Request.Param.CHECK_OBJECT));
		// Compares the parsed TempListItems with the original by equals, so both keys must
		// survive.
		assertEquals(lvItems, lvParsed.getData());
	}

	@Test
	public void requestTextDataComesBackAsStringBuilder() {
		Request lvRequest = new Request(Request.Type.TRANSACTION);
		lvRequest.setSystemName("demo");
		lvRequest.setAppName("app");
		// The data already holds a CDATA section with a raw less-than sign. It must come back as
		// the same text and not be read as part of the request.
		lvRequest.setData(new StringBuilder("<TRANSACTION><V><![CDATA[a < b]]></V></TRANSACTION>"));

		Request lvParsed = parse(lvRequest.getAsXML());

		// Operation and session id were never set, so the parser must leave them null.
		assertNull(lvParsed.getOperation());
		assertNull(lvParsed.getSessionId());
		assertTrue(lvParsed.getData() instanceof StringBuilder);
		assertEquals("<TRANSACTION><V><![CDATA[a < b]]></V></TRANSACTION>", lvParsed.getData().toString());
	}

	@Test
	public void parameterDefaultsApplyOnlyWhenAbsent() {
		Request lvRequest = new Request(Request.Type.SESSION);
		// The default is returned only while the parameter is absent; after setParameter the
		// stored value wins.
		int lvInterval = lvRequest.getParameter(Request.Param.INTERVAL, -1);
		assertEquals(-1, lvInterval);
		assertTrue(lvRequest.getParameter(Request.Param.CHECK_OBJECT, true));
		assertNull(lvRequest.getParameter(Request.Param.KEY));

		lvRequest.setParameter(Request.Param.INTERVAL, 5);
		// The test expects a value set under the plain string KEY to be read back through
		// Request.Param.KEY.
		lvRequest.setParameter("KEY", "k");
		lvInterval = lvRequest.getParameter(Request.Param.INTERVAL, -1);
		assertEquals(5, lvInterval);
		assertEquals("k", lvRequest.<String>getParameter(Request.Param.KEY));
	}

	@Test
	public void responseXmlCarriesErrorSessionInfoParametersAndData() throws Exception {
		// The two strings are joined before the call, so the message is %sX with no arguments. The
		// errorMessage assert shows it is kept as written, with no format applied.
		Response lvResponse = Response.error("Nieznany typ operacji: %s" + "X");
		lvResponse.setSessionInfo(true, "Sesja jest zamykana.\nPozostało: 01:00");
		lvResponse.setLastDeployedTime(42L);
		lvResponse.setParameter(Response.Param.LIST_ID, 5);
		// The data contains ]]>, which cannot stand inside a single CDATA section. After parsing,
		// the SDATA text reads <T>]]&gt;</T>, so that sequence is written escaped and stays
		// escaped in the text.
		lvResponse.setData(new StringBuilder("<T>]]></T>"));

		Element lvRoot = parseResponse(lvResponse);
		assertEquals("RESPONSE", lvRoot.getTagName());
		assertEquals("true", lvRoot.getAttribute("error"));
		assertEquals("Nieznany typ operacji: %sX", lvRoot.getAttribute("errorMessage"));
		assertEquals("true", lvRoot.getAttribute("sessionAlive"));
		assertEquals("Sesja jest zamykana.\nPozostało: 01:00", lvRoot.getAttribute("sessionInfo"));
		assertEquals("42", lvRoot.getAttribute("lastDeployedTime"));
		Element lvParam = (Element) lvRoot.getElementsByTagName("PARAM").item(0);
		assertEquals("LIST_ID", lvParam.getAttribute("name"));
		// The class attribute records the Java type so the reader can rebuild an Integer rather
		// than a string.
		assertEquals("java.lang.Integer", lvParam.getAttribute("class"));
		assertEquals("5", lvParam.getAttribute("value"));
		assertEquals("<T>]]&gt;</T>", lvRoot.getElementsByTagName("SDATA").item(0).getTextContent());

		// A success response with a non-text object stores it hex-encoded in a DATA element, and
		// Utils.hexToObject must turn it back into an equal list. Without setSessionInfo no
		// sessionInfo attribute is written.
		lvRoot = parseResponse(Response.sucess(Arrays.asList(1, 2)));
		assertEquals("false", lvRoot.getAttribute("error"));
		assertFalse(lvRoot.hasAttribute("sessionInfo"));
		String lvHex = lvRoot.getElementsByTagName("DATA").item(0).getTextContent();
		assertEquals(Arrays.asList(1, 2), Utils.hexToObject(new StringBuilder(lvHex)));
	}

	@Test
	public void errorFormatsOnlyWithArguments() {
		assertEquals("User can not have role 'x'.", Response.error("User can not have role '%s'.", "x").getErrorMessage());
		// With no arguments the message is kept as written, so a stray percent sign cannot break
		// formatting.
		assertEquals("100%s", Response.error("100%s").getErrorMessage());
		Exception lvException = new Exception("boom");
		// The exception form takes the exception's message and also keeps the exception itself as
		// the response data.
		Response lvResponse = Response.error(lvException);
		assertTrue(lvResponse.isError());
		assertEquals("boom", lvResponse.getErrorMessage());
		assertEquals(lvException, lvResponse.getData());
	}
}
