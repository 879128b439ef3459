/*
 * Commits change sets through TRANSACTION, draws values from AUTONUMBER definitions, adds a
 * DICTIONARY entry and runs EXECUTE_STATEMENT queries and functions, all under one session opened
 * before the tests. commit turns paired operation types and records into a Transaction and sends
 * its XML form, and the answer's text is parsed back with TransactionParser to see what the server
 * stored. Product and category names carry a System.nanoTime() suffix, so removeRows can delete
 * this run's rows by name whatever the tests' outcome.
 */
package pl.eldalio.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Iterator;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import pl.eldalio.jtc.common.changelog.Operation;
import pl.eldalio.jtc.common.changelog.OperationType;
import pl.eldalio.jtc.common.changelog.Transaction;
import pl.eldalio.jtc.common.changelog.TransactionParser;
import pl.eldalio.jtc.common.connection.Request;
import pl.eldalio.jtc.common.connection.Request.Param;
import pl.eldalio.jtc.common.dataset.DatasetPackage;
import pl.eldalio.jtc.common.dataset.ExternalRecordSetPackage;
import pl.eldalio.jtc.common.dataset.Record;
import pl.eldalio.demo.DemoServer.Answer;

/**
 * Jobs 7, 13 and 14 and the dictionary: TRANSACTION (keys from the sequence demo_id, codes from the autonumber
 * demo_kod_produktu; all or nothing), AUTONUMBER (rollover, maximum, locks), DICTIONARY, EXECUTE_STATEMENT.
 */
public class TransactionTest {

	/**
	 * Fixed once when the class loads, so every product added with this prefix matches the LIKE in
	 * removeRows.
	 */
	private static final String PRODUCT = "Kefir " + System.nanoTime();
	private static final String CATEGORY = "Kategoria " + System.nanoTime();
	private static String sSessionId;

	@BeforeClass
	public static void setUpClass() throws Exception {
		sSessionId = DemoServer.createSession();
	}

	/** Removes the products and the category that the tests add, whatever their outcome. */
	@AfterClass
	public static void removeRows() throws Exception {
		DemoSql.update("DELETE FROM demo_produkt WHERE nazwa LIKE ?", PRODUCT + "%");
		DemoSql.update("DELETE FROM demo_kategoria WHERE nazwa = ?", CATEGORY);
	}

	/**
	 * id is the primary key; a null id leaves it to the server, and the first test expects an id
	 * of 1000 or more in its place; id_kategorii 2 comes back named "Nabiał".
	 */
	private static Record product(Integer pmId, String pmName, double pmPrice, String pmCode) {
		Record lvRecord = new Record();
		lvRecord.setPrimaryKey(new ArrayList<String>(Arrays.asList("id")));
		lvRecord.setValue("id", pmId);
		lvRecord.setValue("nazwa", pmName);
		lvRecord.setValue("cena", pmPrice);
		lvRecord.setValue("id_kategorii", 2);
		lvRecord.setValue("kod", pmCode);
		return lvRecord;
	}

	/** Commits the operations as a client does (the XML form); returns the answer. */
	private static Answer commit(OperationType[] pmTypes, Record... pmRecords) throws Exception {
		Transaction lvTransaction = new Transaction("test");
		for (int i = 0; i < pmTypes.length; i++) {
			// An INSERTED operation has no before-record and a DELETED one no after-record, while
			// MODIFIED passes the same record as both; types and records are paired by index, so
			// pmRecords needs at least as many entries as pmTypes.
			lvTransaction.add(new Operation(pmTypes[i], "demo", "produkty", pmTypes[i] == OperationType.INSERTED ? null : pmRecords[i],
					pmTypes[i] == OperationType.DELETED ? null : pmRecords[i]));
		}
		Request lvRequest = DemoServer.request(Request.Type.TRANSACTION, null, sSessionId);
		// Sent as XML text, the form a client sends, not as the Transaction object.
		lvRequest.setData(lvTransaction.getAsXML());
		return DemoServer.send(lvRequest);
	}

	private static String nextCode(String pmName) throws Exception {
		return (String) DemoServer.send(Request.Type.AUTONUMBER, Request.Operation.GET_NEXT_VALUE, sSessionId, Param.AUTONUMBER_NAME, pmName)
				.result();
	}

	@Test
	public void transactionInsertsUpdatesAndDeletes() throws Exception {
		// The code must be "P/", the current year, "/" and exactly four digits.
		String lvCode = nextCode("demo_kod_produktu");
		assertTrue(lvCode, lvCode.matches("P/" + Calendar.getInstance().get(Calendar.YEAR) + "/\\d{4}"));
		Record lvFirst = product(null, PRODUCT, 3.5, lvCode);
		Record lvSecond = product(null, PRODUCT + " bis", 4.0, nextCode("demo_kod_produktu"));
		Answer lvAnswer = commit(new OperationType[] { OperationType.INSERTED, OperationType.INSERTED }, lvFirst, lvSecond);
		TransactionParser lvParser = new TransactionParser();
		// parse returns false if the answer text is not a readable transaction, and the assertion
		// then shows the error message.
		assertTrue(lvAnswer.errorMessage(), lvParser.parse(new StringBuilder(lvAnswer.text)));
		Iterator<Operation> lvStored = lvParser.getTransaction().iterator();
		Record lvFirstStored = lvStored.next().getRecordAfterChange();
		Record lvSecondStored = lvStored.next().getRecordAfterChange();
		// The null id was replaced by a server-assigned value of 1000 or more, and the category
		// name was filled in from id_kategorii.
		assertTrue((Integer) lvFirstStored.getValue("id") >= 1000);
		assertEquals("Nabiał", lvFirstStored.getValue("kategoria"));
		assertEquals(lvCode, lvFirstStored.getValue("kod"));

		// The price changes on the stored copy, so the MODIFIED operation carries the server's id;
		// deleting the second product in the same commit leaves one matching row, priced 3.75.
		lvFirstStored.setValue("cena", 3.75);
		assertTrue(!commit(new OperationType[] { OperationType.MODIFIED, OperationType.DELETED }, lvFirstStored, lvSecondStored).isError());
		DatasetPackage lvRecords = (DatasetPackage) DemoServer.send(Request.Type.DATASET, null, sSessionId, Param.DATASET_NAME, "produkty",
				Param.GET_RECORDS, true, Param.SEARCH_CONDITION, "nazwa LIKE '" + PRODUCT + "%'").result();
		assertEquals(1, lvRecords.getRecords().size());
		assertEquals(3.75, lvRecords.getRecords().get(0).getValue("cena"));
	}

	@Test
	public void transactionIsAllOrNothing() throws Exception {
		// This name does not share the PRODUCT prefix, so removeRows would not match it; the
		// insert is expected to roll back instead.
		String lvName = "Kefir " + System.nanoTime();
		// The MODIFIED operation targets id -1, so the commit fails, and COUNT_RECORDS must then
		// answer "0" for the inserted name, showing the first insert did not survive.
		Answer lvAnswer = commit(new OperationType[] { OperationType.INSERTED, OperationType.MODIFIED }, product(null, lvName, 1.0, null),
				product(-1, "Brak", 1.0, null));
		assertTrue(lvAnswer.isError());
		assertEquals("0", DemoServer.send(Request.Type.DATASET, null, sSessionId, Param.DATASET_NAME, "produkty", Param.COUNT_RECORDS, true,
				Param.SEARCH_CONDITION, "nazwa = '" + lvName + "'").result());
	}

	@Test
	public void autonumberRollsOverOrStopsAtMaximum() throws Exception {
		// the test's own definitions, fresh on every run (their counters live in ad_autonumer)
		String lvTestDefinitions = "SELECT id_ad_def_autonumeru FROM ad_def_autonumeru WHERE nazwa IN ('test_cykl', 'test_koniec')";
		// Counters go first and their definitions second, because both deletes find their rows
		// through the subquery on the definitions, which must still exist for the first.
		DemoSql.update("DELETE FROM ad_autonumer WHERE id_ad_def_autonumeru IN (" + lvTestDefinitions + ")");
		DemoSql.update("DELETE FROM ad_def_autonumeru WHERE id_ad_def_autonumeru IN (" + lvTestDefinitions + ")");
		// Each string fills nazwa, wartosc_maksymalna and tryb_pracy: test_cykl has maximum 2 and
		// mode 'R', test_koniec maximum 1 and no mode; the new id is the current maximum plus 1,
		// or 1 on an empty table.
		for (String lvDefinition : new String[] { "'test_cykl', 2, 'R'", "'test_koniec', 1, NULL" }) {
			DemoServer.send(Request.Type.EXECUTE_STATEMENT, null, sSessionId, Param.UPDATE_STATEMENT, true, Param.SQL_STATEMENT,
					"INSERT INTO ad_def_autonumeru (id_ad_def_autonumeru, format, argumenty_formatu, tryb_inicjacji, nazwa, wartosc_maksymalna, "
							+ "tryb_pracy) SELECT COALESCE(MAX(id_ad_def_autonumeru), 0) + 1, '%d', '<AUTO>', '<BRAK>', " + lvDefinition
							+ " FROM ad_def_autonumeru").result();
		}
		assertEquals(true, DemoServer.send(Request.Type.AUTONUMBER, Request.Operation.CHECK_ACTIVATE, sSessionId, Param.AUTONUMBER_NAME,
				"test_cykl").result());
		// With maximum 2 and mode 'R' the values run 1, 2, then back to 1; with maximum 1 and no
		// mode, the second draw fails with a message containing "maksymaln".
		assertEquals("1", nextCode("test_cykl"));
		assertEquals("2", nextCode("test_cykl"));
		assertEquals("1", nextCode("test_cykl"));

		assertEquals("1", nextCode("test_koniec"));
		Answer lvAnswer = DemoServer.send(Request.Type.AUTONUMBER, Request.Operation.GET_NEXT_VALUE, sSessionId, Param.AUTONUMBER_NAME,
				"test_koniec");
		assertTrue(lvAnswer.isError());
		assertTrue(lvAnswer.errorMessage(), lvAnswer.errorMessage().contains("maksymaln"));
	}

	@Test
	public void autonumberIsRefusedWhileAnotherSessionHoldsItsLock() throws Exception {
		String lvOther = DemoServer.createSession();
		// The lock is held by another session under "Autonumer/" plus the autonumber's name, so
		// GET_NEXT_VALUE from sSessionId is refused while it lasts.
		Object[] lvLock = { Param.SYSTEM_NAME, DemoServer.SYSTEM, Param.SESSION_ID, lvOther, Param.ACTION_NAME, "Autonumer/demo_kod_produktu" };
		DemoServer.send(Request.Type.SEMAPHOR, Request.Operation.LOCK_ACTION, lvOther, lvLock).result();
		Answer lvAnswer = DemoServer.send(Request.Type.AUTONUMBER, Request.Operation.GET_NEXT_VALUE, sSessionId, Param.AUTONUMBER_NAME,
				"demo_kod_produktu");
		DemoServer.send(Request.Type.SEMAPHOR, Request.Operation.RELEASE_ACTION, lvOther, lvLock).result();
		assertTrue(lvAnswer.errorMessage(), lvAnswer.isError() && lvAnswer.errorMessage().contains("zablokowany"));
		assertTrue(nextCode("demo_kod_produktu").startsWith("P/"));
	}

	@Test
	public void dictionaryAddsPosition() throws Exception {
		// DICTIONARY adds the request data as a new display value in the kategorie dataset and
		// answers the new record, whose key must be 1000 or more.
		Request lvRequest = DemoServer.request(Request.Type.DICTIONARY, null, sSessionId);
		lvRequest.setParameter(Param.DICTIONARY_DS, "kategorie");
		lvRequest.setParameter(Param.DICTIONARY_KEY_COLUMN, "id");
		lvRequest.setParameter(Param.DICTIONARY_DISPLAY_COLUMN, "nazwa");
		lvRequest.setData(CATEGORY);
		Record lvPosition = (Record) DemoServer.send(lvRequest).data;
		assertEquals(CATEGORY, lvPosition.getValue("nazwa"));
		assertTrue((Integer) lvPosition.getValue("id") >= 1000);
		// COUNT_RECORDS answers the count as the string "1": exactly one row with that id and
		// name.
		assertEquals("1", DemoServer.send(Request.Type.DATASET, null, sSessionId, Param.DATASET_NAME, "kategorie", Param.COUNT_RECORDS, true,
				Param.SEARCH_CONDITION, "id = " + lvPosition.getValue("id") + " AND nazwa = '" + CATEGORY + "'").result());
	}

	@Test
	public void executeStatementQueriesAndCallsFunction() throws Exception {
		// QUERY_STATEMENT answers column names and rows as object arrays; category 1 must be
		// "Pieczywo".
		ExternalRecordSetPackage lvRows = (ExternalRecordSetPackage) DemoServer.send(Request.Type.EXECUTE_STATEMENT, null, sSessionId,
				Param.QUERY_STATEMENT, true, Param.SQL_STATEMENT, "SELECT nazwa FROM demo_kategoria WHERE id = 1").result();
		assertEquals("[nazwa]", lvRows.getColumnNames().toString());
		assertEquals("Pieczywo", lvRows.getRows().get(0)[0]);
		// FUNCTION_STATEMENT calls the database function named in SQL_STATEMENT and converts the
		// result as RETURN_TYPE says; two calls must give different values.
		Integer lvId = (Integer) DemoServer.send(Request.Type.EXECUTE_STATEMENT, null, sSessionId, Param.FUNCTION_STATEMENT, true,
				Param.SQL_STATEMENT, "demo_nastepny_id", Param.RETURN_TYPE, "INTEGER").result();
		assertNotEquals(lvId, DemoServer.send(Request.Type.EXECUTE_STATEMENT, null, sSessionId, Param.FUNCTION_STATEMENT, true,
				Param.SQL_STATEMENT, "demo_nastepny_id", Param.RETURN_TYPE, "INTEGER").result());
	}
}
