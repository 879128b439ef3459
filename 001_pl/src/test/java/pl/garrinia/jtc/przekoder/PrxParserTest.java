/*
 * Tests PrxParser on .prx configurations. It covers the GUID, the description and the flags, which
 * source systems are defined, and wildcard matching of locations and versions. It also checks the
 * Config.prx shipped on the classpath, read as Windows-1250, against PrzeKoder's system constants.
 */
package pl.garrinia.jtc.przekoder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;

import org.junit.Test;

public class PrxParserTest {

	private static PrxParser parse(String pmPrx) {
		PrxParser lvParser = new PrxParser();
		assertTrue(lvParser.parse(new StringBuilder(pmPrx)));
		return lvParser;
	}

	@Test
	public void parsesConfigAndChecksSystems() {
		PrxParser lvParser = parse("<PRZEKODER><GUID single=\"true\">abc-1</GUID><DESCRIPTION>Opis</DESCRIPTION>"
				+ "<BACKUP enabled=\"true\"/><SOURCE_SYSTEMS>"
				+ "<SYSTEM name=\"ARCH\" versions=\"2.1.*,2.2.0\"/>"
				+ "<SYSTEM name=\"PUB\" versions=\"2.*\" locations=\"10.*\"/>"
				+ "</SOURCE_SYSTEMS></PRZEKODER>");
		assertEquals("abc-1", lvParser.getGuid());
		assertTrue(lvParser.isBackup());
		// The single flag comes from the attribute of the GUID element, and backup from the
		// enabled attribute of BACKUP.
		assertTrue(lvParser.isSingle());
		assertEquals("Opis", lvParser.getDecription());

		assertTrue(lvParser.isSystemCorrect("PUB"));
		// SOS is not among the SOURCE_SYSTEMS entries, so it is not a correct system.
		assertFalse(lvParser.isSystemCorrect("SOS"));
		assertTrue(lvParser.isConfigCorrect("SOS", "ARCH", "PUB"));
		// The call passes with ARCH and PUB as the last two systems; replacing PUB with the
		// undefined X makes it fail.
		assertFalse(lvParser.isConfigCorrect("SOS", "ARCH", "X"));

		// The dot in 10.* is literal: 10.5 matches but 105 does not.
		assertTrue(lvParser.isLocationsCorrect("10.5"));
		assertFalse(lvParser.isLocationsCorrect("105"));

		HashMap<String, String> lvVersions = new HashMap<>();
		lvVersions.put("ARCH", "2.2.0");
		lvVersions.put("PUB", "2.9.1");
		// 2.2.0 is listed exactly and 2.9.1 matches 2.*, while 2.3.0 matches neither 2.1.* nor
		// 2.2.0.
		assertTrue(lvParser.isVersionsCorrect(lvVersions));
		lvVersions.put("ARCH", "2.3.0");
		assertFalse(lvParser.isVersionsCorrect(lvVersions));
	}

	@Test(expected = IllegalArgumentException.class)
	public void rejectsBadVersion() {
		// A version pattern with a non-numeric part such as 2.x throws IllegalArgumentException
		// during parsing.
		parse("<PRZEKODER><SOURCE_SYSTEMS><SYSTEM name=\"ARCH\" versions=\"2.x\"/></SOURCE_SYSTEMS></PRZEKODER>");
	}

	@Test
	public void shippedConfigFitsPrzeKoder() throws Exception {
		PrxParser lvParser = new PrxParser();
		assertTrue(lvParser.parse(PrzeKoder.class.getClassLoader().getResourceAsStream("Config.prx"), "Windows-1250"));
		assertTrue(lvParser.isConfigCorrect(PrzeKoder.SYSTEM, PrzeKoder.SYSTEM_ARCH, PrzeKoder.SYSTEM_PUB));
		assertTrue(lvParser.isSystemCorrect(PrzeKoder.SYSTEM_ARCH));
	}
}
