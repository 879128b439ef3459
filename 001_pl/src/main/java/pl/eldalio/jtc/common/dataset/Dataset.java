/*
 * Holds one named dataset: column definitions taken from a DatasetPackage, the current record
 * list, and the query state (set filter, sort, filter parameters, query variant and dynamic
 * parameters). getSearchCondition and getSortCondition combine this state with the per-column
 * conditions and sorts. Every count or load sends them through the Requester, and getResponseData
 * unwraps the Response. setRequester must run before any load, count or record change. Both the
 * requester and the change log are transient, so a deserialized instance needs them set again.
 */
package pl.eldalio.jtc.common.dataset;

import java.io.Serializable;
import java.util.ArrayList;

import pl.eldalio.jtc.common.HashList;
import pl.eldalio.jtc.common.Requester;
import pl.eldalio.jtc.common.SQL;
import pl.eldalio.jtc.common.changelog.ChangeLog;
import pl.eldalio.jtc.common.changelog.Operation;
import pl.eldalio.jtc.common.changelog.OperationType;
import pl.eldalio.jtc.common.condition.SearchCondition;
import pl.eldalio.jtc.common.condition.SortCondition;
import pl.eldalio.jtc.common.connection.Response;
import pl.eldalio.jtc.common.exceptions.server.ServerRuntimeException;
import pl.eldalio.jtc.common.templist.TempListId;

/**
 * Zestaw danych: kolumny i rekordy wg definicji (DatasetFactory) oraz bieżący filtr, sortowanie,
 * parametry filtra, wariant zapytania i parametry dynamiczne. Dane pobiera i zapisuje przez Requester
 * (ustawiany przez DatasetCache); zmiany rekordów trafiają do historii zmian (ChangeLog) tego cache'a.
 */
public class Dataset implements Serializable {
	private static final long serialVersionUID = -5412807914069328771L;

	private String mAppName = null;
	private String mName = null;
	private SQL.Dialect mDialect = null;
	private int mPacketSize = 0;
	private ColumnSet mColumns = null;
	private String mTable = null;
	private String mTableAlias = null;
	private ArrayList<String> mQueryVariants = null;
	private RecordSet mRecords = new RecordSet();
	private Record mAggregateRecord = null;
	private String mSQLVariant = null;
	private String mDynamicParams = null;
	private SearchCondition mFilter = new SearchCondition();
	private SortCondition mSort = new SortCondition();
	private HashList<String, String> mFilterParameters = new HashList<String, String>();

	private transient Requester mRequester = null;
	private transient ChangeLog mChangeLog = null;

	public Dataset(String pmAppName, String pmName, DatasetPackage pmPackage) {
		mAppName = pmAppName;
		mName = pmName;
		mDialect = pmPackage.getDialect();
		mPacketSize = pmPackage.getPacketSize();
		// Stores the package's column set by reference, so column conditions and sorts set through
		// getColumns act on that same object.
		mColumns = pmPackage.getColumns();
		mTable = pmPackage.getTableName();
		mTableAlias = pmPackage.getTableAlias();
		mQueryVariants = pmPackage.getQueryVariants();
	}

	/**
	 * Package-private, so only code in this package can wire in the requester and the change log.
	 */
	void setRequester(Requester pmRequester, ChangeLog pmChangeLog) {
		mRequester = pmRequester;
		mChangeLog = pmChangeLog;
	}

	public String getAppName() {
		return mAppName;
	}

	public String getName() {
		return mName;
	}

	public SQL.Dialect getDialect() {
		return mDialect;
	}

	public int getPacketSize() {
		return mPacketSize;
	}

	public ColumnSet getColumns() {
		return mColumns;
	}

	public Column getColumn(String pmName) {
		return mColumns.get(pmName);
	}

	public String getTable() {
		return mTable;
	}

	public String getTableAlias() {
		return mTableAlias;
	}

	public ArrayList<String> getQueryVariants() {
		return mQueryVariants;
	}

	public RecordSet getRecords() {
		return mRecords;
	}

	public Record getAggregateRecord() {
		return mAggregateRecord;
	}

	public void setAggregateRecord(Record pmAggregateRecord) {
		mAggregateRecord = pmAggregateRecord;
	}

	public String getSQLVariant() {
		return mSQLVariant;
	}

	public void setSQLVariant(String pmSQLVariant) {
		mSQLVariant = pmSQLVariant;
	}

	public String getDynamicParams() {
		return mDynamicParams;
	}

	public void setDynamicParams(String pmDynamicParams) {
		mDynamicParams = pmDynamicParams;
	}

	/**
	 * Replacing the object instead of clearing it leaves any condition obtained earlier intact.
	 */
	public void clearFilter() {
		mFilter = new SearchCondition();
	}

	public void andFilter(String pmCondition) {
		mFilter.and(pmCondition);
	}

	public void clearColumnsFilter() {
		for (Column lvColumn : mColumns) {
			lvColumn.clearCondition();
		}
	}

	public void clearSortCondition() {
		mSort = new SortCondition();
	}

	public void addSortCondition(String pmSort) {
		mSort.add(pmSort);
	}

	public void clearFilterParameters() {
		mFilterParameters = new HashList<String, String>();
	}

	public void setFilterParameter(String pmName, String pmValue) {
		mFilterParameters.add(pmName, pmValue);
	}

	// warunek: filtr zestawu, warunki kolumn i dodatkowy warunek pmCondition (może być null)
	public SearchCondition getSearchCondition(String pmCondition) {
		SearchCondition lvCondition = new SearchCondition();
		// The parts go in this order: the set filter, then the joined column conditions, then the
		// extra condition, each added through SearchCondition.and.
		lvCondition.and(mFilter);
		lvCondition.and(mColumns.getSearchCondition());
		lvCondition.and(pmCondition);
		return lvCondition;
	}

	// sortowanie: najpierw kolumny z ustawionym sortowaniem, potem warunek sortowania zestawu
	public SortCondition getSortCondition() {
		SortCondition lvSort = new SortCondition();
		for (Column lvColumn : mColumns.getSortColumns()) {
			// Column sorts come first, as "name DIRECTION" strings in sort-order sequence, so they
			// take priority over the set-level sort added after them.
			lvSort.add(lvColumn.getName() + " " + lvColumn.getSortDirection());
		}
		lvSort.add(mSort.getSortString());
		return lvSort;
	}

	// liczba rekordów spełniających bieżący warunek; pmSQL - własne zapytanie (null - zapytanie zestawu)
	public int countRecords(String pmSQL) {
		// The response data is cast to String and parsed outside getData, so a non-numeric reply
		// raises NumberFormatException or ClassCastException, not ServerRuntimeException.
		return Integer.parseInt((String) getData(mRequester.uploadDataset(mAppName, mName, false, false, true, false,
				getSearchCondition(null), null, mFilterParameters, pmSQL, mSQLVariant, 0, 0, null, mDynamicParams)));
	}

	public int countTempListRecords(TempListId pmTempListId, String pmSQLVariant) {
		return Integer.parseInt((String) getData(mRequester.countTempListRecords(mAppName, mName, pmTempListId, pmSQLVariant,
				mDynamicParams)));
	}

	// pobiera paczkę rekordów (pmLimit 0 - wszystkie) spełniających bieżący warunek
	public RecordSet loadRecords(String pmSQLVariant, boolean pmSorting, int pmOffset, int pmLimit) {
		DatasetPackage lvPackage = (DatasetPackage) getData(mRequester.uploadDataset(mAppName, mName, false, true, false, false,
				getSearchCondition(null), pmSorting ? getSortCondition() : null, mFilterParameters, null, pmSQLVariant, pmOffset, pmLimit,
				null, mDynamicParams));
		// Only the record list of the returned package is used; its columns and other fields are
		// dropped.
		return lvPackage.getRecords();
	}

	// pobiera paczkę rekordów z listy tymczasowej
	public RecordSet loadTempListRecords(TempListId pmTempListId, String pmSQLVariant, int pmOffset, int pmLimit) {
		// Unlike loadRecords, this call sends no search condition, sort or filter parameters; it
		// sends only the list id, the variant, the paging values and the dynamic parameters.
		DatasetPackage lvPackage = (DatasetPackage) getData(mRequester.uploadTempListRecords(mAppName, mName, pmTempListId, null,
				pmSQLVariant, pmOffset, pmLimit, null, mDynamicParams));
		return lvPackage.getRecords();
	}

	// wczytuje do getRecords() wszystkie rekordy spełniające bieżący warunek
	public void open() {
		// Replaces the record list with a new one, so a RecordSet taken from getRecords before
		// open no longer reflects the dataset.
		mRecords = loadRecords(mSQLVariant, true, 0, 0);
	}

	public void insertRecord(Record pmRecord) throws Exception {
		// Logging comes first: if ChangeLog.add throws, the record is not added, which keeps the
		// list and the log in step.
		mChangeLog.add(new Operation(OperationType.INSERTED, mAppName, mName, null, pmRecord));
		mRecords.add(pmRecord);
	}

	// pmRecord - rekord zestawu (przed zmianą); pmChanged - jego nowa postać
	public void updateRecord(Record pmRecord, Record pmChanged) throws Exception {
		// The copy keeps the recid and the primary key, so the logged before-image identifies the
		// same record.
		Record lvBefore = pmRecord.copy();
		for (String lvName : pmChanged.getNames()) {
			// Only the names present in pmChanged are written; the other values of pmRecord stay
			// as they were.
			pmRecord.setValue(lvName, pmChanged.getValue(lvName));
		}
		try {
			mChangeLog.add(new Operation(OperationType.MODIFIED, mAppName, mName, lvBefore, pmRecord));
		} catch (Exception e) {
			// If the log entry fails, every value saved in the copy is written back before
			// rethrowing, so the caller's record returns to its earlier values.
			for (String lvName : lvBefore.getNames()) {
				pmRecord.setValue(lvName, lvBefore.getValue(lvName));
			}
			throw e;
		}
	}

	public void deleteRecord(Record pmRecord) throws Exception {
		mChangeLog.add(new Operation(OperationType.DELETED, mAppName, mName, pmRecord, null));
		// Same order as insertRecord: the record leaves the list only after the delete has been
		// logged.
		mRecords.remove(pmRecord);
	}

	private static Object getData(Response pmResponse) {
		try {
			// Checked exceptions from the response, including a null response, are wrapped in
			// ServerRuntimeException, so the load and count methods need no throws clause.
			return getResponseData(pmResponse);
		} catch (Exception e) {
			throw new ServerRuntimeException(e);
		}
	}

	// dane odpowiedzi; dla odpowiedzi z błędem - wyjątek z komunikatem błędu
	public static Object getResponseData(Response pmResponse) throws Exception {
		if (pmResponse == null) {
			throw new Exception("Brak odpowiedzi serwera.");
		}
		if (pmResponse.isError()) {
			// An exception carried as the response data is rethrown as it is, keeping its type;
			// otherwise a generic exception carries the error message.
			if (pmResponse.getData() instanceof Exception) {
				throw (Exception) pmResponse.getData();
			}
			throw new Exception(pmResponse.getErrorMessage());
		}
		return pmResponse.getData();
	}
}
