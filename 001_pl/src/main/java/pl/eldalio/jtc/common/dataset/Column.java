/*
 * Holds one dataset column's definition and its per-column query state: the client-visible name,
 * the database field and table alias, display settings, type, key and sequence data, a search
 * condition with its AND/OR connector, and a sort direction with an order. ColumnSet reads the
 * condition, operator and sort fields to build the combined search and sort criteria.
 * RecordComparator reads the sort fields to order records in memory. The setters store what they
 * are given without any validation.
 */
package pl.eldalio.jtc.common.dataset;

import java.io.Serializable;

import pl.eldalio.jtc.common.aggregate.Aggregate;
import pl.eldalio.jtc.common.condition.SearchCondition;

/**
 * Kolumna zestawu danych. Nazwa kolumny (name) jest nazwą widzianą przez klienta i w warunkach,
 * fieldName i tableAlias wskazują pole w bazie danych. Kolumna niesie też własny warunek
 * (łączony z warunkiem zestawu operatorem operator: AND/OR) i sortowanie (ASC/DESC, kolejność).
 */
public class Column implements Serializable {
	private static final long serialVersionUID = -6409525302640339526L;

	/**
	 * RecordComparator compares the direction with SORT_DESC ignoring case, so any other non-null
	 * direction sorts ascending there.
	 */
	public static final String SORT_ASC = "ASC";
	public static final String SORT_DESC = "DESC";

	private String mName = null;
	private String mFieldName = null;
	private String mTableAlias = null;
	private String mLabel = null;
	private boolean mVisible = true;
	/**
	 * Display order key used by ColumnVisibleComparator after it splits visible columns from
	 * hidden ones; the values need not be contiguous.
	 */
	private int mPosition = 0;
	private ColumnType mColumnType = null;
	private boolean mPrimaryKey = false;
	private String mSequence = null;
	private Aggregate.Function mAggregate = null;
	private String mFormat = null;
	/**
	 * Connector placed before this column's condition when ColumnSet joins the conditions: "OR" in
	 * any case gives OR, and anything else, including null, gives AND; the first column that has a
	 * condition gets no connector.
	 */
	private String mOperator = null;
	/**
	 * Starts non-null, so getCondition never returns null; clearCondition swaps in a new object,
	 * so a reference fetched earlier keeps the old condition.
	 */
	private SearchCondition mCondition = new SearchCondition();
	/**
	 * Null means unsorted, and isSorted looks only at this field, so setSort(null, 3) leaves the
	 * column unsorted and its order unused.
	 */
	private String mSortDirection = null;
	private int mSortOrder = 0;

	public Column() {
	}

	public String getName() {
		return mName;
	}

	public void setName(String pmName) {
		mName = pmName;
	}

	// nazwa pola w bazie; domyślnie nazwa kolumny
	public String getFieldName() {
		return mFieldName != null ? mFieldName : mName;
	}

	public void setFieldName(String pmFieldName) {
		mFieldName = pmFieldName;
	}

	public String getTableAlias() {
		return mTableAlias;
	}

	public void setTableAlias(String pmTableAlias) {
		mTableAlias = pmTableAlias;
	}

	public String getLabel() {
		// The label falls back to the column name while none is set, so a column named "price"
		// with no label shows "price".
		return mLabel != null ? mLabel : mName;
	}

	public void setLabel(String pmLabel) {
		mLabel = pmLabel;
	}

	public boolean isVisible() {
		return mVisible;
	}

	public void setVisible(boolean pmVisible) {
		mVisible = pmVisible;
	}

	public int getPosition() {
		return mPosition;
	}

	public void setPosition(int pmPosition) {
		mPosition = pmPosition;
	}

	public ColumnType getColumnType() {
		return mColumnType;
	}

	public void setColumnType(ColumnType pmColumnType) {
		mColumnType = pmColumnType;
	}

	public boolean isPrimaryKey() {
		return mPrimaryKey;
	}

	public void setPrimaryKey(boolean pmPrimaryKey) {
		mPrimaryKey = pmPrimaryKey;
	}

	// nazwa sekwencji (.sqx) nadającej wartość przy wstawianiu, gdy pole jest puste
	public String getSequence() {
		return mSequence;
	}

	public void setSequence(String pmSequence) {
		mSequence = pmSequence;
	}

	public Aggregate.Function getAggregate() {
		return mAggregate;
	}

	public void setAggregate(Aggregate.Function pmAggregate) {
		mAggregate = pmAggregate;
	}

	public String getFormat() {
		return mFormat;
	}

	public void setFormat(String pmFormat) {
		mFormat = pmFormat;
	}

	public String getOperator() {
		return mOperator;
	}

	public void setOperator(String pmOperator) {
		mOperator = pmOperator;
	}

	public SearchCondition getCondition() {
		return mCondition;
	}

	public void clearCondition() {
		mCondition = new SearchCondition();
	}

	public String getSortDirection() {
		return mSortDirection;
	}

	public int getSortOrder() {
		return mSortOrder;
	}

	public void setSort(String pmSortDirection, int pmSortOrder) {
		mSortDirection = pmSortDirection;
		mSortOrder = pmSortOrder;
	}

	public void clearSort() {
		// Both fields are reset together, so the column drops out of ColumnSet.getSortColumns and
		// no stale order lingers.
		mSortDirection = null;
		mSortOrder = 0;
	}

	public boolean isSorted() {
		return mSortDirection != null;
	}
}
