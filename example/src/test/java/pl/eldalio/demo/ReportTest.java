/*
 * Checks report and export ACTION requests against one product row, which is inserted once per
 * class under a unique name and removed afterwards. Each answer is the name of a file in the
 * application's temporary folder. For reports, reportText opens that file as a zip whose first
 * entry is a serialized JasperPrint, checks that it exports to PDF, and flattens its text elements
 * into a "|"-joined string that the tests search. Coverage is both list templates, the example's
 * price-list action, the merging of a change log's inserted records, and a CSV export read back
 * from its zip.
 */
package pl.eldalio.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.zip.ZipInputStream;

import net.sf.jasperreports.engine.JRPrintElement;
import net.sf.jasperreports.engine.JRPrintPage;
import net.sf.jasperreports.engine.JRPrintText;
import net.sf.jasperreports.engine.JasperExportManager;
import net.sf.jasperreports.engine.JasperPrint;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import pl.eldalio.jtc.common.HashList;
import pl.eldalio.jtc.common.changelog.Operation;
import pl.eldalio.jtc.common.changelog.OperationType;
import pl.eldalio.jtc.common.connection.Request;
import pl.eldalio.jtc.common.dataset.Column;
import pl.eldalio.jtc.common.dataset.ColumnType;
import pl.eldalio.jtc.common.dataset.Record;
import pl.eldalio.jtc.common.dataset.RecordSet;
import pl.eldalio.jtc.common.exports.ExportColumn;
import pl.eldalio.jtc.common.filters.FilterSettings;
import pl.eldalio.jtc.common.filters.PageOrientation;
import pl.eldalio.jtc.common.filters.ReportTemplate;
import pl.eldalio.jtc.server.Cache;

/** Job 15: list reports (ReportGenerator, both templates), the example's report cennik.rpx and the CSV export, as ACTIONs. */
public class ReportTest {
	/**
	 * nanoTime makes the name unique, so the filter nazwa = NAME matches only this class's row.
	 */
	private static final String NAME = "Raport " + System.nanoTime();

	@BeforeClass
	public static void addProduct() throws Exception {
		// The CSV test expects this row back with price 7.25 and category Pieczywo.
		DemoSql.update("INSERT INTO demo_produkt VALUES (demo_nastepny_id(), ?, 7.25, 1)", NAME);
	}

	@AfterClass
	public static void removeProduct() throws Exception {
		DemoSql.update("DELETE FROM demo_produkt WHERE nazwa = ?", NAME);
	}

	@Test
	public void reports() throws Exception {
		String lvSessionId = DemoServer.createSession();
		// Declared parameter types of generate, matched one to one with the ten arguments passed
		// below.
		Class<?>[] lvTypes = { String.class, String.class, String.class, String.class, String.class, FilterSettings.class,
				HashList.class, String.class, ArrayList.class, RecordSet.class };
		// Both templates are run; the column template gets portrait pages and the row template
		// landscape.
		for (ReportTemplate lvTemplate : new ReportTemplate[] { ReportTemplate.COLUMN_TEMPLATE, ReportTemplate.ROW_TEMPLATE_LEFT }) {
			FilterSettings lvSettings = new FilterSettings();
			lvSettings.getColumns().add(column("nazwa", "Nazwa", ColumnType.VARCHAR));
			lvSettings.getColumns().add(column("cena", "Cena", ColumnType.NUMERIC));
			lvSettings.setTemplate(lvTemplate);
			lvSettings.setPageOrientation(lvTemplate == ReportTemplate.COLUMN_TEMPLATE ? PageOrientation.PORTRAIT : PageOrientation.LANDSCAPE);
			// The name is spliced into the where text inside quotes; it holds no quote itself, so
			// it stays one literal.
			String lvText = reportText(DemoServer.send(DemoServer.action(Request.Operation.EXECUTE_ACTION, lvSessionId, "ReportGenerator", "generate",
					lvTypes, "demo", "produkty", "Cennik produktów", "nazwa = '" + NAME + "'", "nazwa", lvSettings, null, null, null, null)).result());
			// The title must come first, the product must appear as its own text element, and the
			// filter must keep other products such as Chleb out.
			assertTrue(lvText, lvText.startsWith("Cennik produktów|") && lvText.contains("|" + NAME + "|") && !lvText.contains("Chleb"));
		}
		// drukujCennik takes no arguments, and its report's title text is Cennik.
		String lvText = reportText(DemoServer.send(DemoServer.action(Request.Operation.EXECUTE_ACTION, lvSessionId, "DemoAction", "drukujCennik",
				new Class<?>[0])).result());
		assertTrue(lvText, lvText.startsWith("Cennik|") && lvText.contains("|" + NAME + "|"));
	}

	@Test
	public void reportAddsOnlyMatchingInsertedRecordsOfTheChangeLog() throws Exception {
		// Three inserted records: one matching both the table and the filter, one with a different
		// name, and one for another table.
		ArrayList<Operation> lvChangeLog = new ArrayList<Operation>();
		lvChangeLog.add(new Operation(OperationType.INSERTED, "demo", "produkty", null, record(NAME, 1.5)));
		lvChangeLog.add(new Operation(OperationType.INSERTED, "demo", "produkty", null, record(NAME + " inny", 2.5)));
		lvChangeLog.add(new Operation(OperationType.INSERTED, "demo", "kategorie", null, record(NAME, null)));
		FilterSettings lvSettings = new FilterSettings();
		lvSettings.getColumns().add(column("nazwa", "Nazwa", ColumnType.VARCHAR));
		lvSettings.setTemplate(ReportTemplate.COLUMN_TEMPLATE);
		String lvText = reportText(DemoServer.send(DemoServer.action(Request.Operation.EXECUTE_ACTION, DemoServer.createSession(), "ReportGenerator",
				"generate", new Class<?>[] { String.class, String.class, String.class, String.class, String.class, FilterSettings.class,
						HashList.class, String.class, ArrayList.class, RecordSet.class },
				"demo", "produkty", "Cennik", "nazwa = '" + NAME + "'", "nazwa", lvSettings, null, null, lvChangeLog, null)).result());
		// the matching record of produkty once, marked "*"; neither the other record nor the record of kategorie
		assertTrue(lvText, lvText.contains("|* " + NAME + "|") && lvText.indexOf("* " + NAME) == lvText.lastIndexOf("* " + NAME)
				&& !lvText.contains(NAME + " inny"));
	}

	@Test
	public void csvExport() throws Exception {
		// A null label falls back to the column name, as the expected header "cena" shows.
		ArrayList<ExportColumn> lvColumns = new ArrayList<ExportColumn>();
		lvColumns.add(new ExportColumn("nazwa", "Nazwa"));
		lvColumns.add(new ExportColumn("cena", null));
		lvColumns.add(new ExportColumn("kategoria", "Kategoria"));
		Class<?>[] lvTypes = { String.class, String.class, String.class, String.class, String.class, ArrayList.class, HashList.class,
				String.class, String.class };
		// The export answer is a zip file name; the encoding is the last argument, and the file is
		// decoded below in the same UTF-8.
		String lvFile = (String) DemoServer.send(DemoServer.action(Request.Operation.EXECUTE_ACTION, DemoServer.createSession(), "ExportGenerator",
				"generate", lvTypes, "demo", "produkty", null, "nazwa = '" + NAME + "'", null, lvColumns, null, null, "UTF-8")).result();
		try (ZipInputStream lvZip = new ZipInputStream(new FileInputStream(tempFile(lvFile)))) {
			assertTrue(lvZip.getNextEntry().getName().endsWith(".csv"));
			// Fields are separated by ";" and lines end with CRLF, with the header line first.
			assertEquals("Nazwa;cena;Kategoria\r\n" + NAME + ";7.25;Pieczywo\r\n", new String(lvZip.readAllBytes(), StandardCharsets.UTF_8));
		}
	}

	/** The texts of the zipped JasperPrint, joined by '|'; the print must export to PDF. */
	private static String reportText(Object pmFileName) throws Exception {
		// Only the first zip entry is read, and the JasperPrint is deserialized straight from the
		// zip stream.
		try (ZipInputStream lvZip = new ZipInputStream(new FileInputStream(tempFile((String) pmFileName)))) {
			lvZip.getNextEntry();
			JasperPrint lvPrint = (JasperPrint) new ObjectInputStream(lvZip).readObject();
			// A PDF begins with the five bytes %PDF-; ISO-8859-1 maps each byte to one char, so
			// the first five chars are those bytes.
			assertTrue(new String(JasperExportManager.exportReportToPdf(lvPrint), 0, 5, StandardCharsets.ISO_8859_1).equals("%PDF-"));
			StringBuilder lvText = new StringBuilder();
			for (Object lvPage : lvPrint.getPages()) {
				for (Object lvElement : ((JRPrintPage) lvPage).getElements()) {
					if (lvElement instanceof JRPrintText) {
						// Each text is trimmed and followed by "|", so a value standing alone in
						// an element appears as |value| inside the joined string.
						lvText.append(((JRPrintText) lvElement).getText().trim()).append('|');
					}
				}
			}
			return lvText.toString();
		}
	}

	private static File tempFile(String pmName) {
		return new File(Cache.getAppData(DemoServer.SYSTEM, DemoServer.APP).getTemporaryDir(), pmName);
	}

	/**
	 * Only nazwa and cena are set; a null price is passed on as given.
	 */
	private static Record record(String pmName, Double pmPrice) {
		Record lvRecord = new Record();
		lvRecord.setValue("nazwa", pmName);
		lvRecord.setValue("cena", pmPrice);
		return lvRecord;
	}

	private static Column column(String pmName, String pmLabel, ColumnType pmType) {
		Column lvColumn = new Column();
		lvColumn.setName(pmName);
		lvColumn.setLabel(pmLabel);
		lvColumn.setColumnType(pmType);
		lvColumn.setVisible(true);
		return lvColumn;
	}
}
