/*
 * Serializable pair of a dataset column name and its CSV header label.
 */
package pl.eldalio.jtc.common.exports;

import java.io.Serializable;

/**
 * Kolumna eksportu CSV: nazwa kolumny zestawu danych i nagłówek.
 */
public class ExportColumn implements Serializable {
	private static final long serialVersionUID = -6236412300911573409L;

	private String mName = null;
	private String mLabel = null;

	public ExportColumn(String pmName, String pmLabel) {
		mName = pmName;
		mLabel = pmLabel;
	}

	public String getName() {
		return mName;
	}

	public String getLabel() {
		// A null label falls back to the column name, so the header shows the name when no label
		// was given.
		return mLabel != null ? mLabel : mName;
	}
}
