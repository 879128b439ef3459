/*
 * Round-trips a Transaction through its XML form and TransactionParser. It checks that the name,
 * the order and type of operations, the dataset name, the record ids and every field value
 * survive. The values include text with XML special characters and a newline, a double, a date
 * with milliseconds, a Boolean and an explicit null.
 */
package pl.eldalio.jtc.common.changelog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;

import org.junit.Test;

import pl.eldalio.jtc.common.dataset.Record;

public class TransactionParserTest {

	@Test
	public void xmlFormReadsBackAsTheSameTransaction() {
		Record lvBefore = new Record();
		lvBefore.setPrimaryKey(new ArrayList<String>(Arrays.asList("id")));
		lvBefore.setValue("id", 7);
		lvBefore.setValue("nazwa", "A & B <\"c\">\nd");
		lvBefore.setValue("kwota", 1.25);
		lvBefore.setValue("data", new Date(1700000000123L));
		lvBefore.setValue("aktywny", Boolean.TRUE);
		lvBefore.setValue("miasto", null);
		// The copy keeps the record id that findAfterChangeRecordById matches later; only nazwa
		// differs from the before record.
		Record lvAfter = lvBefore.copy();
		lvAfter.setValue("nazwa", "nowa");

		Transaction lvTransaction = new Transaction("pl.Bean");
		lvTransaction.add(new Operation(OperationType.MODIFIED, "demo", "klienci", lvBefore, lvAfter));
		lvTransaction.add(new Operation(OperationType.DELETED, "demo", "klienci", lvBefore, null));

		TransactionParser lvParser = new TransactionParser();
		assertTrue(lvParser.parse(lvTransaction.getAsXML()));
		Transaction lvRead = lvParser.getTransaction();

		assertEquals("pl.Bean", lvRead.getName());
		Iterator<Operation> lvOperations = lvRead.iterator();
		Operation lvModified = lvOperations.next();
		assertEquals(OperationType.MODIFIED, lvModified.getOperationType());
		assertEquals("klienci", lvModified.getDatasetName());
		Record lvReadBefore = lvModified.getRecordBeforeChange();
		assertEquals(lvBefore.getRecid(), lvReadBefore.getRecid());
		// Each field is compared separately, and the field name is used as the assertion message
		// so a failure names the column.
		for (String lvName : lvBefore.getNames()) {
			assertEquals(lvName, lvBefore.getValue(lvName), lvReadBefore.getValue(lvName));
		}
		// A field set to null must still exist after parsing, not be dropped.
		assertTrue(lvReadBefore.hasValue("miasto"));
		assertTrue(lvReadBefore.isEqualByPrimaryKey(lvBefore));
		assertEquals("nowa", lvRead.findAfterChangeRecordById(lvAfter.getRecid()).getValue("nazwa"));
		// The DELETED operation was built without an after record and reads back with null.
		assertNull(lvOperations.next().getRecordAfterChange());
	}
}
