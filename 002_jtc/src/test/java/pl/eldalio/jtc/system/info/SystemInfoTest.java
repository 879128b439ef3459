/*
 * Tests SystemInfo in two ways. XML parsed by SystemInfoParser, changed with setCRC and written
 * back with getAsXML must parse to the same values. DBSystemInfo must save, read and update a
 * sys_info row in PostgreSQL; a temporary properties file maps its table and column names.
 */
package pl.eldalio.jtc.system.info;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

import pl.eldalio.jtc.system.installation.DBComponent;
import pl.eldalio.jtc.update.UpdateException;

public class SystemInfoTest {

	private static SystemInfo parse(String pmXml) {
		SystemInfoParser lvParser = new SystemInfoParser();
		assertTrue(lvParser.parse(new StringBuilder(pmXml)));
		return lvParser.getSystemInfo();
	}

	@Test
	public void xmlRoundTrip() {
		SystemInfo lvInfo = parse("<SYSTEM_INFO><SYSTEM name=\"demo\" status=\"OK\" version=\"1.0.2\">"
				+ "<JBOSS crc=\"11\"/><DB crc=\"22\"/><COMPONENT name=\"web\" crc=\"33\"/></SYSTEM></SYSTEM_INFO>");
		// The CRC set here must appear after the rewrite, so getAsXML has to write current values
		// rather than the parsed text.
		assertTrue(lvInfo.setCRC("demo", "web", "34"));

		SystemInfo lvCopy = parse(lvInfo.getAsXML().toString());
		assertEquals("OK", lvCopy.getSystemStatus("demo"));
		assertEquals("1.0.2", lvCopy.getSystemVersion("demo"));
		assertEquals("11", lvCopy.getCRC("demo", "JBOSS"));
		assertEquals("22", lvCopy.getCRC("demo", "DB"));
		assertEquals("34", lvCopy.getCRC("demo", "web"));
	}

	@Test
	public void dbSaveAndRead() throws Exception {
		File lvMapFile = File.createTempFile("sysinfo", ".properties");
		lvMapFile.deleteOnExit();
		FileWriter lvWriter = new FileWriter(lvMapFile);
		// Each key maps to the same physical name: one for the table and four for its columns,
		// which DBSystemInfo looks up.
		lvWriter.write("TN_sys_info=sys_info\nCN_SI_name=name\nCN_SI_status=status\nCN_SI_version=version\nCN_SI_notes=notes\n");
		lvWriter.close();
		DBComponent lvDB = new DBComponent();
		lvDB.setDriverClass("org.postgresql.Driver");
		lvDB.setConnectionUrl("jdbc:postgresql://127.0.0.1:5432/jtc");
		lvDB.setUserName("postgres");
		lvDB.setPassword("postgres");
		lvDB.setDBSysLogMapFile(lvMapFile.getPath());
		lvDB.setIsDBSysLog(true);

		DBSystemInfo lvInfo = new DBSystemInfo(lvDB);
		InputStream lvSql = getClass().getClassLoader().getResourceAsStream("sql/jtc.sql");
		// Runs the project's schema script first so the table exists, then removes any junit row
		// left by an earlier run.
		lvInfo.getStatement().execute(new String(lvSql.readAllBytes(), StandardCharsets.UTF_8));
		lvInfo.getStatement().execute("delete from sys_info where name = 'junit'");
		int lvCount = lvInfo.countSystems();

		// The notes value contains an apostrophe, so save and read must quote it correctly.
		assertTrue(lvInfo.save("junit", SystemStatus.OK.getCode(), "1.2.3", "it's"));
		assertEquals(lvCount + 1, lvInfo.countSystems());
		assertTrue(lvInfo.read("junit"));
		assertEquals("OK", lvInfo.getStatus());
		assertEquals("1.2.3", lvInfo.getVersion());
		assertEquals("it's", lvInfo.getNotes());

		// Only status and version change; the notes must keep their earlier value.
		lvInfo.saveStatusAndVersion("junit", SystemStatus.AKT.getCode(), "1.2.4");
		assertTrue(lvInfo.read("junit"));
		assertEquals("AKT", lvInfo.getStatus());
		assertEquals("it's", lvInfo.getNotes());
		assertEquals("1.2.4", lvInfo.backupSystemInfo().getSystemVersion("junit"));
		assertFalse(lvInfo.read("junit-none"));
		// Changing the status of a system with no row must throw UpdateException.
		try {
			lvInfo.saveStatus("junit-none", "OK");
			fail();
		} catch (UpdateException e) {
		}
		lvInfo.getStatement().execute("delete from sys_info where name = 'junit'");
	}
}
