/*
 * Bundles a dataset's definition and data into one serializable object. Dataset's constructor
 * reads the dialect, packet size, columns, table name, alias and query variants from it.
 * Dataset.loadRecords and loadTempListRecords read only its records. All fields start null or zero
 * and are set through plain setters without validation.
 */
package pl.eldalio.jtc.common.dataset;

import java.io.Serializable;
import java.util.ArrayList;

import pl.eldalio.jtc.common.SQL;

/**
 * Pakiet zestawu danych przesyłany klientowi: kolumny i/lub rekordy wraz z parametrami zestawu.
 */
public class DatasetPackage implements Serializable {
	private static final long serialVersionUID = -2467301146233546797L;

	private SQL.Dialect mDialect = null;
	private int mPacketSize = 0;
	private int mOffset = 0;
	/**
	 * Null until setRecords is called, so a package that carries only the definition returns null
	 * here, and Dataset.loadRecords would pass that null on.
	 */
	private RecordSet mRecords = null;
	private ColumnSet mColumns = null;
	private String mTableName = null;
	private String mTableAlias = null;
	private ArrayList<String> mQueryVariants = null;
	private String mSQLStatement = null;

	public SQL.Dialect getDialect() {
		return mDialect;
	}

	public void setDialect(SQL.Dialect pmDialect) {
		mDialect = pmDialect;
	}

	public int getPacketSize() {
		return mPacketSize;
	}

	public void setPacketSize(int pmPacketSize) {
		mPacketSize = pmPacketSize;
	}

	public int getOffset() {
		return mOffset;
	}

	public void setOffset(int pmOffset) {
		mOffset = pmOffset;
	}

	public RecordSet getRecords() {
		return mRecords;
	}

	public void setRecords(RecordSet pmRecords) {
		mRecords = pmRecords;
	}

	public ColumnSet getColumns() {
		return mColumns;
	}

	public void setColumns(ColumnSet pmColumns) {
		mColumns = pmColumns;
	}

	public String getTableName() {
		return mTableName;
	}

	public void setTableName(String pmTableName) {
		mTableName = pmTableName;
	}

	public String getTableAlias() {
		return mTableAlias;
	}

	public void setTableAlias(String pmTableAlias) {
		mTableAlias = pmTableAlias;
	}

	public ArrayList<String> getQueryVariants() {
		return mQueryVariants;
	}

	public void setQueryVariants(ArrayList<String> pmQueryVariants) {
		mQueryVariants = pmQueryVariants;
	}

	public String getSQLStatement() {
		return mSQLStatement;
	}

	public void setSQLStatement(String pmSQLStatement) {
		mSQLStatement = pmSQLStatement;
	}
}
