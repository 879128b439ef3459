package pl.eldalio.jtc.common.templist;

import java.io.Serializable;

import pl.eldalio.jtc.common.Strings;

/**
 * Identyfikator listy tymczasowej: nazwa (identyfikator) listy, identyfikator tabeli i numer listy w bazie.
 */
public class TempListId implements Serializable {

	private static final long serialVersionUID = 1L;

	private String mListName = null;
	private String mTableId = null;
	private int mListId = -1;

	public TempListId() {
	}

	public String getListName() {
		return mListName;
	}

	public void setListName(String pmListName) {
		mListName = pmListName;
	}

	public String getTableId() {
		return mTableId;
	}

	public void setTableId(String pmTableId) {
		mTableId = pmTableId;
	}

	public int getListId() {
		return mListId;
	}

	public void setListId(int pmListId) {
		mListId = pmListId;
	}

	public boolean isSet() {
		return !Strings.isEmpty(mListName) && !Strings.isEmpty(mTableId);
	}

	/**
	 * Klucz listy w cache (obiekty korzystające z listy).
	 */
	public String getCacheId() {
		return mTableId + "/" + mListName;
	}
}
