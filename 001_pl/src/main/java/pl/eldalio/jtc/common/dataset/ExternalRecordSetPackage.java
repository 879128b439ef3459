/*
 * A serializable holder for a query result: both lists start empty and the getters return the live
 * lists, so the result is filled by adding column names and rows to them.
 */
package pl.eldalio.jtc.common.dataset;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Pakiet z wynikiem zapytania (wypełnia Dao.executeQuery).
 */
public class ExternalRecordSetPackage implements ExternalRecordSet, Serializable {
	private static final long serialVersionUID = 1967240815460712360L;

	private ArrayList<String> mColumnNames = new ArrayList<String>();
	private ArrayList<Object[]> mRows = new ArrayList<Object[]>();

	public ArrayList<String> getColumnNames() {
		return mColumnNames;
	}

	public ArrayList<Object[]> getRows() {
		return mRows;
	}
}
