/*
 * Rebuilds a Transaction from the XML that Transaction.getAsXML writes. It does this by overriding
 * SaxParser's start and end element hooks and dispatching on the element path. Start events create
 * the transaction, hold an operation's attributes, open a BEFORE or AFTER record and fill it with
 * typed values. The end of OPERATION assembles an Operation from those parts. State is kept in
 * fields between callbacks, so one instance reads one document at a time.
 */
package pl.eldalio.jtc.common.changelog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import org.xml.sax.SAXException;

import pl.eldalio.jtc.common.SaxParser;
import pl.eldalio.jtc.common.dataset.Record;

/**
 * Czyta transakcję z postaci XML opisanej w {@link Transaction}.
 */
public class TransactionParser extends SaxParser {

	private Transaction mTransaction = null;
	private String[] mOperation = null;
	private Record mBefore = null;
	private Record mAfter = null;
	private Record mRecord = null;

	public Transaction getTransaction() {
		return mTransaction;
	}

	@Override
	protected void onStartElement() throws SAXException {
		if (pathEquals("/TRANSACTION")) {
			mTransaction = new Transaction(getString("name"));
		} else if (pathEquals("/TRANSACTION/OPERATION")) {
			mOperation = new String[] { getRequiredString("type"), getString("appName"), getString("datasetName") };
			// Clearing both records stops an operation without BEFORE or AFTER from reusing the
			// previous operation's records.
			mBefore = null;
			mAfter = null;
		} else if (pathMatches("/TRANSACTION/OPERATION/(BEFORE|AFTER)")) {
			mRecord = new Record();
			mRecord.setRecid(getRequiredLong("recid"));
			if (hasAttribute("primaryKey")) {
				// Splitting reverses the comma join, e.g. "id,year" gives [id, year]. Copying into
				// an ArrayList gives a growable list instead of the fixed-size Arrays.asList view.
				mRecord.setPrimaryKey(new ArrayList<String>(Arrays.asList(getString("primaryKey").split(","))));
			}
			if (pathEquals("/TRANSACTION/OPERATION/BEFORE")) {
				mBefore = mRecord;
			} else {
				mAfter = mRecord;
			}
		} else if (pathMatches("/TRANSACTION/OPERATION/(BEFORE|AFTER)/VALUE")) {
			mRecord.setValue(getRequiredString("name"), getValue(getString("class"), getString("value")));
		}
	}

	@Override
	protected void onEndElement() throws SAXException {
		if (pathEquals("/TRANSACTION/OPERATION")) {
			// valueOf throws IllegalArgumentException for a type that is not an OperationType
			// constant name.
			mTransaction.add(new Operation(OperationType.valueOf(mOperation[0]), mOperation[1], mOperation[2], mBefore, mAfter));
		}
	}

	private static Object getValue(String pmClass, String pmValue) throws SAXException {
		if (pmClass == null) {
			return null;
		}
		// A missing value attribute becomes "". A String value is then "", while numeric classes
		// throw NumberFormatException.
		if (pmValue == null) {
			pmValue = "";
		}
		if (pmClass.equals(String.class.getName())) return pmValue;
		if (pmClass.equals(Integer.class.getName())) return Integer.valueOf(pmValue);
		if (pmClass.equals(Long.class.getName())) return Long.valueOf(pmValue);
		if (pmClass.equals(Double.class.getName())) return Double.valueOf(pmValue);
		if (pmClass.equals(java.math.BigDecimal.class.getName())) return new java.math.BigDecimal(pmValue);
		if (pmClass.equals(Boolean.class.getName())) return Boolean.valueOf(pmValue);
		if (pmClass.equals(Date.class.getName())) return new Date(Long.parseLong(pmValue));
		throw new SAXException("Nieobsługiwany typ wartości '" + pmClass + "'.");
	}
}
