/*
 * A list of a table's foreign keys; each entry pairs one column of the table with the referenced
 * table and column, under the key's name. Entries are set once in the constructor and only read
 * afterwards.
 */
package pl.eldalio.jtc.common.db;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Klucze obce tabeli: kolumny tabeli i wskazywane przez nie kolumny tabel nadrzędnych.
 */
public class ForeignKeys extends ArrayList<ForeignKeys.ForeignKey> {
	private static final long serialVersionUID = -7318924108652278314L;

	/**
	 * Static nested class, so it can be created and serialized without an outer ForeignKeys
	 * instance.
	 */
	public static class ForeignKey implements Serializable {
		private static final long serialVersionUID = 3407715360946018637L;

		private String mName = null;
		private String mColumnName = null;
		private String mPrimaryTableName = null;
		private String mPrimaryColumnName = null;

		public ForeignKey(String pmName, String pmColumnName, String pmPrimaryTableName, String pmPrimaryColumnName) {
			mName = pmName;
			mColumnName = pmColumnName;
			mPrimaryTableName = pmPrimaryTableName;
			mPrimaryColumnName = pmPrimaryColumnName;
		}

		public String getName() {
			return mName;
		}

		public String getColumnName() {
			return mColumnName;
		}

		public String getPrimaryTableName() {
			return mPrimaryTableName;
		}

		public String getPrimaryColumnName() {
			return mPrimaryColumnName;
		}
	}
}
