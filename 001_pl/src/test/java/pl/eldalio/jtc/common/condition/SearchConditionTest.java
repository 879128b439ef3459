/*
 * Checks SearchCondition in two ways. As SQL, condition names are mapped to column expressions,
 * and a name outside the map or text beyond one condition is rejected. In memory, the same syntax
 * is evaluated against a Record.
 */
package pl.eldalio.jtc.common.condition;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;

import org.junit.Test;

import pl.eldalio.jtc.common.dataset.Record;

public class SearchConditionTest {

	/**
	 * Only nazwa, kwota and data are mapped, so any other name fails in getSQL.
	 */
	private static HashMap<String, String> names() {
		HashMap<String, String> lvNames = new HashMap<String, String>();
		lvNames.put("nazwa", "k.nazwa");
		lvNames.put("kwota", "k.kwota");
		lvNames.put("data", "k.data");
		return lvNames;
	}

	private static boolean eval(String pmCondition, Record pmRecord) {
		// Evaluates in memory; the first argument is passed as null and the record supplies all
		// values.
		return new SearchCondition(pmCondition).evaluate(null, pmRecord);
	}

	@Test
	public void translatesToSQLWithFieldNamesAndQuotedLiterals() {
		SearchCondition lvCondition = new SearchCondition();
		// The null part is ignored. Each and() wraps the whole condition in parentheses, and NOT
		// gets its operand in parentheses, as the expected string shows.
		lvCondition.and((String) null);
		lvCondition.and("nazwa LIKE 'O''Brien%' OR kwota >= 10.5");
		lvCondition.and("NOT data IS NULL");
		assertEquals("((k.nazwa LIKE 'O''Brien%' OR k.kwota >= 10.5) AND NOT (k.data IS NULL))", lvCondition.getSQL(names()));
		// Keywords and names are matched case-insensitively, and the list is written with ", "
		// separators.
		assertEquals("k.kwota NOT IN (1, 2)", new SearchCondition("KWOTA not in (1,2)").getSQL(names()));
	}

	@Test(expected = IllegalArgumentException.class)
	public void rejectsUnknownColumn() {
		new SearchCondition("haslo = 'x'").getSQL(names());
	}

	@Test(expected = IllegalArgumentException.class)
	public void rejectsInjectedSQL() {
		new SearchCondition("nazwa = 'a'; DROP TABLE klient").getSQL(names());
	}

	@Test
	public void evaluatesRecordInMemory() {
		Record lvRecord = new Record();
		lvRecord.setValue("nazwa", "Kowalski");
		lvRecord.setValue("kwota", 12.5);
		lvRecord.setValue("ilosc", 3);
		lvRecord.setValue("data", Expression.parseDate("2024-05-01"));
		lvRecord.setValue("miasto", null);

		assertTrue(eval("nazwa LIKE 'Kow%' AND kwota > 12 AND ilosc = 3", lvRecord));
		// In memory LIKE is case-sensitive: 'kow%' does not match Kowalski.
		assertFalse(eval("nazwa LIKE 'kow%'", lvRecord));
		// A date field compares with a quoted yyyy-MM-dd literal.
		assertTrue(eval("ilosc IN (1, 3) AND miasto IS NULL AND data >= '2024-04-30'", lvRecord));
		assertTrue(eval("(kwota < 0 OR ilosc <> 2) AND NOT nazwa = 'Nowak'", lvRecord));
		// porównanie z NULL nie jest spełnione, jak w SQL
		assertFalse(eval("miasto <> 'Kraków'", lvRecord));
	}
}
