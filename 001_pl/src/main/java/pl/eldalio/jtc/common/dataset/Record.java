/*
 * Keeps one record's field values by name in insertion order, together with the names of its
 * primary-key columns and a numeric recid. Dataset.updateRecord uses copy and getNames to take a
 * before-image and to write values back. isEqualByPrimaryKey compares records through
 * RecordComparator.compareValues.
 */
package pl.eldalio.jtc.common.dataset;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Rekord zestawu danych: wartości pól według nazw kolumn, nazwy kolumn klucza głównego
 * oraz identyfikator rekordu nadany przez klienta (recid).
 */
public class Record implements Serializable {
	private static final long serialVersionUID = -2375430153862217441L;

	private LinkedHashMap<String, Object> mValues = new LinkedHashMap<String, Object>();
	private ArrayList<String> mPrimaryKey = new ArrayList<String>();
	private long mRecid = 0;

	/**
	 * Shared by all records in the JVM; incrementAndGet is atomic, so records created on different
	 * threads still get distinct ids, starting from 1.
	 */
	private static final AtomicLong sRecidCounter = new AtomicLong();

	public Record() {
		mRecid = sRecidCounter.incrementAndGet();
	}

	// kopia rekordu (ten sam recid i klucz główny)
	public Record copy() {
		// Creating the copy through the constructor advances the shared counter, even though the
		// new id is then overwritten with this record's recid.
		Record lvRecord = new Record();
		lvRecord.mValues.putAll(mValues);
		// The key list is copied, but the values are shared by reference, so mutable values such
		// as Date are not duplicated.
		lvRecord.mPrimaryKey = new ArrayList<String>(mPrimaryKey);
		lvRecord.mRecid = mRecid;
		return lvRecord;
	}

	public Object getValue(String pmName) {
		return mValues.get(pmName);
	}

	public void setValue(String pmName, Object pmValue) {
		mValues.put(pmName, pmValue);
	}

	public boolean hasValue(String pmName) {
		// Tells an absent field apart from one set to null, which getValue cannot do.
		return mValues.containsKey(pmName);
	}

	public Set<String> getNames() {
		return mValues.keySet();
	}

	public long getRecid() {
		return mRecid;
	}

	public void setRecid(long pmRecid) {
		mRecid = pmRecid;
	}

	public ArrayList<String> getPrimaryKey() {
		return mPrimaryKey;
	}

	public void setPrimaryKey(ArrayList<String> pmPrimaryKey) {
		mPrimaryKey = pmPrimaryKey;
	}

	// porównuje rekordy wartościami kolumn klucza głównego
	public boolean isEqualByPrimaryKey(Record pmRecord) {
		// Uses only this record's key names; an empty key or a null argument never matches.
		if (pmRecord == null || mPrimaryKey.isEmpty()) {
			return false;
		}
		for (String lvName : mPrimaryKey) {
			Object lvValue = getValue(lvName);
			Object lvOther = pmRecord.getValue(lvName);
			// A null value on either side fails the match, so two records whose key is null are
			// not equal; Integer 5 and Long 5 do match through the numeric comparison.
			if (lvValue == null || lvOther == null || RecordComparator.compareValues(lvValue, lvOther) != 0) {
				return false;
			}
		}
		return true;
	}

	@Override
	public String toString() {
		return mValues.toString();
	}
}
