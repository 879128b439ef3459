/*
 * Presents a Vector of row arrays as a Swing table model: element 0 holds the column headings and
 * data rows are shifted by one, so model row 0 reads element 1. The column count comes from the
 * heading row alone, and an empty vector makes getColumnCount throw.
 */
package pl.eldalio.jtc.server.ejb;

import java.util.Vector;

import javax.swing.table.AbstractTableModel;

/**
 * Model tabeli dla JRTableModelDataSource: wiersz 0 to nazwy kolumn (String[]), kolejne to dane.
 */
public class VectorTableModel extends AbstractTableModel {
	private static final long serialVersionUID = 4207167291542307170L;
	private Vector<Object[]> mData = null;

	public VectorTableModel(Vector<Object[]> pmData) {
		mData = pmData;
	}

	public int getColumnCount() {
		return mData.get(0).length;
	}

	@Override
	public String getColumnName(int pmColumn) {
		return String.valueOf(mData.get(0)[pmColumn]);
	}

	public int getRowCount() {
		return mData.size() - 1;
	}

	public Object getValueAt(int pmRow, int pmColumn) {
		return mData.get(pmRow + 1)[pmColumn];
	}
}
