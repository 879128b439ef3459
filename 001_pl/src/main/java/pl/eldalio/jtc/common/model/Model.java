/*
 * Serializable description of an application data model: its name, the application name and an
 * ordered list of datasets. Each Item names one dataset and, for a detail dataset, its master and
 * the join columns in pairs, where the i-th master column matches the i-th detail column.
 */
package pl.eldalio.jtc.common.model;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Model danych aplikacji (plik .mdx): zestawy danych i powiązania nadrzędny-podrzędny między nimi.
 */
public class Model implements Serializable {
	private static final long serialVersionUID = 4160983640251585447L;

	/** Zestaw danych modelu; dla podrzędnego: zestaw nadrzędny i pary kolumn łączących. */
	public static class Item implements Serializable {
		private static final long serialVersionUID = -8204165418302624245L;

		private String mDatasetName = null;
		private String mMasterName = null;
		/**
		 * Empty by default; the constructor overwrites both arrays with whatever it receives,
		 * including null.
		 */
		private String[] mMasterColumns = new String[0];
		private String[] mDetailColumns = new String[0];

		public Item(String pmDatasetName, String pmMasterName, String[] pmMasterColumns, String[] pmDetailColumns) {
			mDatasetName = pmDatasetName;
			mMasterName = pmMasterName;
			// The arrays are stored by reference, not copied; ModelParser always passes two arrays
			// of equal length.
			mMasterColumns = pmMasterColumns;
			mDetailColumns = pmDetailColumns;
		}

		public String getDatasetName() {
			return mDatasetName;
		}

		public String getMasterName() {
			return mMasterName;
		}

		public String[] getMasterColumns() {
			return mMasterColumns;
		}

		public String[] getDetailColumns() {
			return mDetailColumns;
		}
	}

	private String mName = null;
	private String mAppName = null;
	private ArrayList<Item> mItems = new ArrayList<Item>();

	public Model(String pmName, String pmAppName) {
		mName = pmName;
		mAppName = pmAppName;
	}

	public String getName() {
		return mName;
	}

	public String getAppName() {
		return mAppName;
	}

	public ArrayList<Item> getItems() {
		// Returns the live list; ModelParser appends items to it directly.
		return mItems;
	}
}
