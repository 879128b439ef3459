/*
 * An ordered list of Operations that is committed as one unit. It can look up records by recid and
 * convert itself to the XML that TransactionParser reads back. getAsXML walks the operations in
 * insertion order and writes each one's before and after record through record(). record() in turn
 * writes every value through attribute(). ChangeLog matches its own records against the server's
 * stored copy with findAfterChangeRecordById.
 */
package pl.eldalio.jtc.common.changelog;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

import pl.eldalio.jtc.common.XMLBuilder;
import pl.eldalio.jtc.common.dataset.Record;

/**
 * Transakcja: ciąg operacji na rekordach zestawów danych, zatwierdzany w bazie w całości.
 * Postać XML (czyta ją TransactionParser):
 * <pre>
 * &lt;TRANSACTION name="..."&gt;
 *   &lt;OPERATION type="INSERTED|MODIFIED|DELETED|READ" appName="..." datasetName="..."&gt;
 *     &lt;BEFORE recid="1" primaryKey="id,..."&gt;&lt;VALUE name="id" class="java.lang.Integer" value="5"/&gt;...&lt;/BEFORE&gt;
 *     &lt;AFTER recid="1" primaryKey="id"&gt;...&lt;/AFTER&gt;
 *   &lt;/OPERATION&gt;
 * &lt;/TRANSACTION&gt;
 * </pre>
 * Wartość null nie ma atrybutów class i value; data (java.util.Date) jest zapisana w milisekundach.
 */
public class Transaction implements Iterable<Operation>, Serializable {
	private static final long serialVersionUID = 8185017452419700744L;

	private String mName = null;
	private ArrayList<Operation> mOperations = new ArrayList<Operation>();

	public Transaction(String pmName) {
		mName = pmName;
	}

	public String getName() {
		return mName;
	}

	public void add(Operation pmOperation) {
		mOperations.add(pmOperation);
	}

	public boolean isEmpty() {
		return mOperations.isEmpty();
	}

	public Iterator<Operation> iterator() {
		return mOperations.iterator();
	}

	/**
	 * Returns the after-change record of the first operation with this recid, so when two
	 * operations carry the same recid the earlier one wins. Returns null if nothing matches.
	 */
	public Record findAfterChangeRecordById(long pmRecid) {
		for (Operation lvOperation : mOperations) {
			if (lvOperation.getRecordAfterChange() != null && lvOperation.getRecordAfterChange().getRecid() == pmRecid) {
				return lvOperation.getRecordAfterChange();
			}
		}
		return null;
	}

	public Record findBeforeChangeRecordById(long pmRecid) {
		for (Operation lvOperation : mOperations) {
			if (lvOperation.getRecordBeforeChange() != null && lvOperation.getRecordBeforeChange().getRecid() == pmRecid) {
				return lvOperation.getRecordBeforeChange();
			}
		}
		return null;
	}

	public StringBuilder getAsXML() {
		StringBuilder lvBuffer = new StringBuilder("<TRANSACTION");
		attribute(lvBuffer, "name", mName).append(">");
		for (Operation lvOperation : mOperations) {
			lvBuffer.append("<OPERATION");
			attribute(lvBuffer, "type", lvOperation.getOperationType().name());
			attribute(lvBuffer, "appName", lvOperation.getDatasetAppName());
			attribute(lvBuffer, "datasetName", lvOperation.getDatasetName()).append(">");
			// An operation missing one side, such as INSERTED with no before record, simply gets
			// no BEFORE element.
			record(lvBuffer, "BEFORE", lvOperation.getRecordBeforeChange());
			record(lvBuffer, "AFTER", lvOperation.getRecordAfterChange());
			lvBuffer.append("</OPERATION>");
		}
		return lvBuffer.append("</TRANSACTION>");
	}

	private static void record(StringBuilder pmBuffer, String pmTag, Record pmRecord) {
		if (pmRecord == null) {
			return;
		}
		pmBuffer.append("<").append(pmTag);
		attribute(pmBuffer, "recid", String.valueOf(pmRecord.getRecid()));
		// Key column names are joined with commas, e.g. [id, year] gives "id,year".
		attribute(pmBuffer, "primaryKey", String.join(",", pmRecord.getPrimaryKey())).append(">");
		for (String lvName : pmRecord.getNames()) {
			Object lvValue = pmRecord.getValue(lvName);
			pmBuffer.append("<VALUE");
			attribute(pmBuffer, "name", lvName);
			if (lvValue != null) {
				// Any Date subclass, such as java.sql.Timestamp, is labelled java.util.Date,
				// because the parser recognises only a fixed set of class names.
				attribute(pmBuffer, "class", lvValue instanceof Date ? Date.class.getName() : lvValue.getClass().getName());
				// Dates are written as epoch milliseconds, e.g. getTime() of 1000 gives
				// value="1000". Other values use toString.
				attribute(pmBuffer, "value", lvValue instanceof Date ? String.valueOf(((Date) lvValue).getTime()) : lvValue.toString());
			}
			pmBuffer.append("/>");
		}
		pmBuffer.append("</").append(pmTag).append(">");
	}

	private static StringBuilder attribute(StringBuilder pmBuffer, String pmName, String pmValue) {
		// Values are XML-escaped, so quotes, ampersands, tabs and line breaks survive the round
		// trip.
		if (pmValue != null) {
			pmBuffer.append(" ").append(pmName).append("=\"").append(XMLBuilder.escape(pmValue)).append("\"");
		}
		return pmBuffer;
	}
}
