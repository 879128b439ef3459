/*
 * Exercises the hex serialization helpers in Utils, SQL literal formatting and CDATA mapping in
 * XMLBuilder. Hex encoding must round-trip arrays of types, arrays of values and single objects.
 * It must keep HashList key order, accept upper-case hex on input and refuse classes outside the
 * allowed set.
 */
package pl.eldalio.jtc.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.InvalidClassException;
import java.util.Date;
import java.util.TimeZone;

import org.junit.Test;

import pl.eldalio.jtc.common.api.Params;

public class UtilsTest {

	@Test
	public void hexRoundTripOfActionParameters() {
		// tak jak klient koduje, a ActionRequestDispatcher odkodowuje PARAM_TYPES i PARAM_VALUES
		String lvTypes = Utils.objectToHex(new Class<?>[] { String.class, int.class, Params.class });
		Params lvParams = new Params();
		lvParams.put("FileName", "a.txt");
		String lvValues = Utils.objectsToHex(new Object[] { "x", 7, lvParams }).toString();
		// Encoding produces only lower-case hex digits.
		assertTrue(lvTypes.matches("[0-9a-f]+"));

		assertArrayEquals(new Class<?>[] { String.class, int.class, Params.class }, Utils.hexToTypes(new StringBuilder(lvTypes)));
		// The values are decoded from upper-case hex, so decoding must not depend on letter case.
		Object[] lvDecoded = Utils.hexToObjects(new StringBuilder(lvValues.toUpperCase()));
		assertEquals("x", lvDecoded[0]);
		assertEquals(7, lvDecoded[1]);
		assertEquals("a.txt", ((Params) lvDecoded[2]).get("FileName"));
	}

	@Test
	public void hexRoundTripOfSingleObject() {
		HashList<String, Object> lvList = new HashList<String, Object>();
		lvList.add("b", 2);
		lvList.add("a", new Date(1000L));
		HashList<String, Object> lvDecoded = HashList.castToHashList_String_Object(Utils.hexToObject(new StringBuilder(Utils.objectToHex(lvList))));
		// Keys come back in insertion order b, a, not sorted.
		assertEquals("[b, a]", lvDecoded.keys().toString());
		assertEquals(new Date(1000L), lvDecoded.get("a"));
	}

	@Test
	public void hexRefusesClassesOutsideTheAllowlist() {
		// odkodowywane są tylko klasy frameworka i zwykłe wartości JDK (np. strefa czasowa serwera)
		try {
			// Decoding a File is refused with an IllegalArgumentException whose cause is an
			// InvalidClassException, while the default TimeZone below decodes to an equal value.
			Utils.hexToObject(new StringBuilder(Utils.objectToHex(new File("a.txt"))));
			fail("odkodowano java.io.File");
		} catch (IllegalArgumentException e) {
			assertTrue(e.getCause() instanceof InvalidClassException);
		}
		assertEquals(TimeZone.getDefault(), Utils.hexToObject(new StringBuilder(Utils.objectToHex(TimeZone.getDefault()))));
	}

	@Test
	public void sqlLiterals() {
		// A quote inside a string is doubled. The last flag decides whether null becomes NULL or
		// the empty literal ''.
		assertEquals("'O''Brien'", SQL.formatString(SQL.Dialect.SQL92, "O'Brien", true));
		assertEquals("NULL", SQL.formatString(SQL.Dialect.SQL92, null, true));
		assertEquals("''", SQL.formatString(SQL.Dialect.SQL92, null, false));
		assertEquals("-1", SQL.formatInteger(SQL.Dialect.SQL92, -1, true));
		assertEquals("NULL", SQL.formatInteger(SQL.Dialect.SQL92, null, true));
		// Dialect lookup falls back to SQL92 for a null or unknown name.
		assertEquals(SQL.Dialect.SQL92, SQL.Dialect.findByName(null));
		assertEquals(SQL.Dialect.SQL92, SQL.Dialect.findByName("unknown"));
	}

	@Test
	public void cdataMapping() {
		StringBuilder lvText = new StringBuilder("<a><![CDATA[x]]></a>");
		// Mapping leaves no ]]> in the text, and unmapping the mapped text restores the original
		// exactly.
		assertEquals(-1, XMLBuilder.mapCData(lvText).indexOf("]]>"));
		assertEquals(lvText.toString(), XMLBuilder.unmapCData(XMLBuilder.mapCData(lvText)).toString());
	}
}
