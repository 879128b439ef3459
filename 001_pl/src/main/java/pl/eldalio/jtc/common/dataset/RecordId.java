/*
 * Wraps any id as its String.valueOf text for record locking, and joins several ids into one
 * bracketed list.
 */
package pl.eldalio.jtc.common.dataset;

import java.io.Serializable;

/**
 * Identyfikator rekordu używany przy blokowaniu rekordów tabeli.
 */
public class RecordId implements Serializable {
	private static final long serialVersionUID = -4000187383839941064L;

	private String mId = null;

	public RecordId(Object pmId) {
		// A null id becomes the text "null".
		mId = String.valueOf(pmId);
	}

	@Override
	public String toString() {
		return mId;
	}

	// identyfikatory w postaci "[id1],[id2]" (format SemaphoreController.parseKeys)
	public static String tableToString(RecordId[] pmRecordIds) {
		StringBuilder lvBuffer = new StringBuilder();
		for (RecordId lvRecordId : pmRecordIds) {
			if (lvBuffer.length() > 0) {
				lvBuffer.append(",");
			}
			// Closing brackets are removed from each id so they cannot end the bracket early: ids
			// "a" and "b]" give "[a],[b]", and an empty array gives an empty string.
			lvBuffer.append("[").append(lvRecordId.mId.replace("]", "")).append("]");
		}
		return lvBuffer.toString();
	}
}
