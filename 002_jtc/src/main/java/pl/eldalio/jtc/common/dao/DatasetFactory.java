/*
 * Builds, runs and writes back SQL for one dataset definition: a base table with alias, an
 * optional FROM text, a fixed WHERE, named query variants and an ordered column set. Read methods
 * join getSelectList, getFromWhere and getPaging into one statement, open a connection on
 * mDataSourceName, bind a list of {ColumnType, value} pairs to the ? placeholders in list order,
 * and load the rows into a Dataset. Filter and dynamic parameters are put into the definition
 * texts as text, while record and key values are bound. Insert, update and delete run on the
 * caller's connection and then read the row back by primary key. mColumns is shared by all of
 * them: it gives SQL names, the primary key and the column order the result sets are read in.
 */
package pl.eldalio.jtc.common.dao;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import pl.eldalio.jtc.common.HashList;
import pl.eldalio.jtc.common.SQL;
import pl.eldalio.jtc.common.Session;
import pl.eldalio.jtc.common.Strings;
import pl.eldalio.jtc.common.aggregate.Aggregate;
import pl.eldalio.jtc.common.aggregate.AggregateList;
import pl.eldalio.jtc.common.condition.SearchCondition;
import pl.eldalio.jtc.common.condition.SortCondition;
import pl.eldalio.jtc.common.dataset.Column;
import pl.eldalio.jtc.common.dataset.ColumnList;
import pl.eldalio.jtc.common.dataset.ColumnSet;
import pl.eldalio.jtc.common.dataset.ColumnType;
import pl.eldalio.jtc.common.dataset.Dataset;
import pl.eldalio.jtc.common.dataset.DatasetPackage;
import pl.eldalio.jtc.common.dataset.FieldKey;
import pl.eldalio.jtc.common.dataset.Record;
import pl.eldalio.jtc.common.dataset.RecordSet;
import pl.eldalio.jtc.common.exceptions.server.DaoException;
import pl.eldalio.jtc.common.templist.TempListId;
import pl.eldalio.jtc.server.Log;
import pl.eldalio.jtc.server.db.Database;

/**
 * Definicja zestawu danych (plik .dsx, zob. DatasetFactoryParser) i zapytania SQL na niej oparte:
 * SELECT kolumn z FROM (tabela z aliasem albo własny tekst FROM), WHERE z warunku własnego zestawu,
 * wariantu zapytania, dodatkowego warunku SQL oraz warunku wyszukiwania, ORDER BY z warunku sortowania
 * i stronicowanie OFFSET/FETCH. W tekstach SQL definicji ":nazwa" zastępuje wartość parametru filtra
 * (literał; brak parametru - NULL), a "${params}" - parametry dynamiczne.
 */
public class DatasetFactory implements Serializable {
	private static final long serialVersionUID = -3012896718409519766L;

	/**
	 * Matches ":name" only when the colon follows neither a colon nor a word character, so
	 * "x::int" and "12:30" are left alone while "= :aktywny" yields the group "aktywny".
	 */
	private static final Pattern PARAM_PATTERN = Pattern.compile("(?<![:\\w]):([A-Za-z_]\\w*)");

	private String mAppName = null;
	private String mDatasetName = null;
	private String mDataSourceName = null;
	private SQL.Dialect mDialect = SQL.Dialect.SQL92;
	private int mPacketSize = 0;
	private boolean mDynamic = false;
	/**
	 * The write target of INSERT, UPDATE and DELETE, and the FROM source for reads when mFrom is
	 * null.
	 */
	private Table mTable = new Table();
	/**
	 * When set, it replaces "table alias" in every read, reload included; writes still go to
	 * mTable.
	 */
	private String mFrom = null;
	/**
	 * Placed before, and ANDed with, every other condition in getFromWhere.
	 */
	private String mWhere = null;
	/**
	 * Its order is the select-list order, and read() takes column i from result index i+1.
	 */
	private ColumnSet mColumns = new ColumnSet();
	/**
	 * A LinkedHashMap keeps the definition order that createDataset hands to the Dataset as its
	 * variant list.
	 */
	private LinkedHashMap<String, String> mVariants = new LinkedHashMap<String, String>();

	public DatasetFactory(String pmAppName, String pmDatasetName) {
		mAppName = pmAppName;
		mDatasetName = pmDatasetName;
	}

	public String getAppName() {
		return mAppName;
	}

	public String getDatasetName() {
		return mDatasetName;
	}

	public String getDataSourceName() {
		return mDataSourceName;
	}

	public void setDataSourceName(String pmDataSourceName) {
		mDataSourceName = pmDataSourceName;
	}

	public SQL.Dialect getDialect() {
		return mDialect;
	}

	public void setDialect(SQL.Dialect pmDialect) {
		mDialect = pmDialect;
	}

	public void setPacketSize(int pmPacketSize) {
		mPacketSize = pmPacketSize;
	}

	public boolean isDynamic() {
		return mDynamic;
	}

	public void setDynamic(boolean pmDynamic) {
		mDynamic = pmDynamic;
	}

	public Table getTable() {
		return mTable;
	}

	public void setFrom(String pmFrom) {
		mFrom = pmFrom;
	}

	public void setWhere(String pmWhere) {
		mWhere = pmWhere;
	}

	public ColumnSet getColumns() {
		return mColumns;
	}

	public void addVariant(String pmName, String pmWhere) {
		// A repeated name replaces the earlier text but keeps the earlier position in the map.
		mVariants.put(pmName, pmWhere);
	}

	// nowy zestaw danych według definicji (z kopią kolumn)
	public Dataset createDataset(Session pmSession, String pmDynamicParams) {
		DatasetPackage lvPackage = new DatasetPackage();
		lvPackage.setDialect(mDialect);
		lvPackage.setPacketSize(mPacketSize);
		// The columns are deep-copied through serialization, so changes made to the Dataset's
		// columns cannot reach this shared definition.
		lvPackage.setColumns(copy(mColumns));
		lvPackage.setTableName(mTable.getName());
		lvPackage.setTableAlias(mTable.getAlias());
		lvPackage.setQueryVariants(new ArrayList<String>(mVariants.keySet()));
		return new Dataset(mAppName, mDatasetName, lvPackage);
	}

	public int getRecordCount(Session pmSession, SearchCondition pmSearchCondition, HashList<String, String> pmFilterParameters,
			String pmSQL, String pmSQLVariant, int pmOffset, int pmLimit, String pmDynamicParams) throws DaoException {
		// Uses the same FROM/WHERE as the page query but no ORDER BY or paging, so the offset and
		// limit do not change the count. The parameter list is empty because filter values are
		// already written into the text.
		String lvSQL = "SELECT COUNT(*)" + getFromWhere(pmSearchCondition, pmFilterParameters, pmSQL, pmSQLVariant, pmDynamicParams);
		return ((Number) queryValue(lvSQL, new ArrayList<Object[]>())).intValue();
	}

	public void getRecords(Session pmSession, Dataset pmDataset, SearchCondition pmSearchCondition, SortCondition pmSortCondition,
			HashList<String, String> pmFilterParameters, String pmSQL, String pmSQLVariant, int pmOffset, int pmLimit,
			ColumnList pmColumnList, String pmDynamicParams) throws DaoException {
		// A null or empty list selects every column; otherwise the subset always includes the
		// primary key.
		ColumnSet lvColumns = getColumns(pmColumnList);
		String lvSQL = getSelect(lvColumns, pmSearchCondition, pmSortCondition, pmFilterParameters, pmSQL, pmSQLVariant, pmOffset,
				pmLimit, pmDynamicParams);
		load(pmDataset, lvColumns, lvSQL, new ArrayList<Object[]>());
	}

	public String getSQLStatement(Session pmSession, Dataset pmDataset, SearchCondition pmSearchCondition, SortCondition pmSortCondition,
			HashList<String, String> pmFilterParameters, String pmSQL, String pmSQLVariant, int pmOffset, int pmLimit,
			String pmDynamicParams) throws DaoException {
		// Always uses the full column set and returns the statement text without running it.
		return getSelect(mColumns, pmSearchCondition, pmSortCondition, pmFilterParameters, pmSQL, pmSQLVariant, pmOffset, pmLimit,
				pmDynamicParams);
	}

	/**
	 * Paczka rekordów. Gdy podano klucz (główny - pmPrimaryKey, albo wyszukiwania - pmSearchKey: pierwszy rekord
	 * o wartościach nie mniejszych), paczka zaczyna się od wielokrotności pmLimit zawierającej ten rekord.
	 * Zwraca użyte przesunięcie.
	 */
	public int getPacketRecords(Session pmSession, Dataset pmDataset, SearchCondition pmSearchCondition, FieldKey pmSearchKey,
			FieldKey pmPrimaryKey, SortCondition pmSortCondition, HashList<String, String> pmFilterParameters, String pmSQLVariant,
			int pmOffset, int pmLimit, String pmDynamicParams) throws DaoException {
		// A non-empty primary key wins over the search key. The identity test lvKey ==
		// pmPrimaryKey below then chooses "=" for it and ">=" for a search key.
		FieldKey lvKey = pmPrimaryKey != null && !pmPrimaryKey.isEmpty() ? pmPrimaryKey : pmSearchKey;
		if (lvKey != null && !lvKey.isEmpty()) {
			// The inner query numbers every filtered row with the same ORDER BY the page query
			// uses, since getOrderBy adds the primary key in both, and exposes the key columns as
			// jtc_k0, jtc_k1 and so on. The outer query keeps the rows matching the key and takes
			// the smallest 1-based row number.
			StringBuilder lvSQL = new StringBuilder("SELECT MIN(q.jtc_rn) FROM (SELECT ROW_NUMBER() OVER (ORDER BY ");
			lvSQL.append(getOrderBy(pmSortCondition)).append(") AS jtc_rn");
			ArrayList<Object[]> lvParams = new ArrayList<Object[]>();
			StringBuilder lvKeyCondition = new StringBuilder();
			int i = 0;
			for (Map.Entry<String, Object> lvEntry : lvKey.entrySet()) {
				Column lvColumn = getColumn(lvEntry.getKey());
				lvSQL.append(", ").append(SQL.getSQLTableField(mDialect, lvColumn)).append(" AS jtc_k").append(i);
				// For a search key each column is compared with ">=" on its own, so a row
				// qualifies only when every key column is at least its given value.
				lvKeyCondition.append(i > 0 ? " AND " : " WHERE ").append("q.jtc_k").append(i).append(lvKey == pmPrimaryKey ? " = ?" : " >= ?");
				lvParams.add(new Object[] { lvColumn.getColumnType(), lvEntry.getValue() });
				i++;
			}
			lvSQL.append(getFromWhere(pmSearchCondition, pmFilterParameters, null, pmSQLVariant, pmDynamicParams));
			// The key condition is added after the derived table is closed, so it filters the
			// numbered rows without changing their numbers.
			lvSQL.append(") q").append(lvKeyCondition);
			Number lvPosition = (Number) queryValue(lvSQL.toString(), lvParams);
			if (lvPosition != null) {
				// Example: position 237 with limit 50 gives (236 / 50) * 50 = 200, the page
				// holding rows 201 to 250. With limit 0 the offset is 236, so the found row comes
				// first. MIN over no rows is NULL, which keeps the caller's offset.
				pmOffset = pmLimit > 0 ? (lvPosition.intValue() - 1) / pmLimit * pmLimit : lvPosition.intValue() - 1;
			}
		}
		getRecords(pmSession, pmDataset, pmSearchCondition, pmSortCondition, pmFilterParameters, null, pmSQLVariant, pmOffset, pmLimit,
				null, pmDynamicParams);
		// Returns the offset actually used so the caller knows which page it received.
		return pmOffset;
	}

	/**
	 * Rekordy drzewa: rekordy spełniające warunek filtra; przy warunku kolumn - tylko rekordy go spełniające
	 * wraz z ich przodkami (pmParentIdColumn wskazuje pmNodeIdColumn rodzica).
	 */
	public void getTreeRecords(Session pmSession, Dataset pmDataset, SearchCondition pmFilterCondition, SearchCondition pmColumnCondition,
			SortCondition pmSortCondition, HashList<String, String> pmFilterParameters, String pmSQLVariant, int pmOffset, int pmLimit,
			String pmDynamicParams, String pmNodeIdColumn, String pmParentIdColumn) throws DaoException {
		// Loads every filtered row without paging, because the column condition and the paging are
		// applied in memory afterwards.
		getRecords(pmSession, pmDataset, pmFilterCondition, pmSortCondition, pmFilterParameters, null, pmSQLVariant, 0, 0, null,
				pmDynamicParams);
		RecordSet lvRecords = pmDataset.getRecords();
		if (pmColumnCondition != null && pmColumnCondition.hasCondition()) {
			// Maps node id to record. If two records share an id, the later one wins.
			HashMap<Object, Record> lvNodes = new HashMap<Object, Record>();
			for (Record lvRecord : lvRecords) {
				lvNodes.put(lvRecord.getValue(pmNodeIdColumn), lvRecord);
			}
			HashSet<Record> lvSelected = new HashSet<Record>();
			try {
				for (Record lvRecord : lvRecords) {
					if (pmColumnCondition.evaluate(mColumns.getResolvedNames(), lvRecord)) {
						// Walks from a matching record up through its parents. The walk stops when
						// a parent is not among the loaded rows or is already selected, which also
						// ends cycles. Example: with C under B under A, a match on C adds C, B and
						// A. A later match on B stops at once because add(B) returns false.
						for (Record lvNode = lvRecord; lvNode != null && lvSelected.add(lvNode);) {
							lvNode = lvNodes.get(lvNode.getValue(pmParentIdColumn));
						}
					}
				}
			} catch (IllegalArgumentException e) {
				throw new DaoException(e.getMessage(), e);
			}
			// retainAll keeps the loaded sort order, so ancestors stay where the ORDER BY put
			// them.
			lvRecords.retainAll(lvSelected);
		}
		RecordSet lvPage = new RecordSet();
		// A limit of zero or less takes everything from the offset on. Offset 20 with limit 10
		// copies indices 20 to 29.
		for (int i = pmOffset; i < lvRecords.size() && (pmLimit <= 0 || i < pmOffset + pmLimit); i++) {
			lvPage.add(lvRecords.get(i));
		}
		// The page is written back into the dataset's own record set, which lvRecords refers to.
		lvRecords.clear();
		lvRecords.addAll(lvPage);
	}

	// agregaty; wartości w rekordzie pod nazwami "FUNKCJA(kolumna)"
	public void getRecordAggregate(Session pmSession, Dataset pmDataset, AggregateList pmAggregateList, SearchCondition pmSearchCondition,
			HashList<String, String> pmFilterParameters, String pmSQLVariant, int pmOffset, int pmLimit, String pmDynamicParams)
			throws DaoException {
		Record lvRecord = new Record();
		// An empty aggregate list still gives the dataset an empty aggregate record.
		if (!pmAggregateList.isEmpty()) {
			StringBuilder lvSQL = new StringBuilder("SELECT ");
			for (int i = 0; i < pmAggregateList.size(); i++) {
				Aggregate lvAggregate = pmAggregateList.get(i);
				// The function's enum name becomes the SQL function, applied to the column's
				// table-qualified field. A SUM aggregate, for example, becomes SUM(...) around
				// that field.
				lvSQL.append(i > 0 ? ", " : "").append(lvAggregate.getFunction().name()).append("(");
				lvSQL.append(SQL.getSQLTableField(mDialect, getColumn(lvAggregate.getColumnName()))).append(")");
			}
			lvSQL.append(getFromWhere(pmSearchCondition, pmFilterParameters, null, pmSQLVariant, pmDynamicParams));
			Connection lvConnection = null;
			PreparedStatement lvStatement = null;
			ResultSet lvResultSet = null;
			try {
				lvConnection = connect();
				lvStatement = prepare(lvConnection, lvSQL.toString(), new ArrayList<Object[]>());
				lvResultSet = lvStatement.executeQuery();
				// An aggregate query without GROUP BY returns a single row, so next() is called
				// once.
				lvResultSet.next();
				for (int i = 0; i < pmAggregateList.size(); i++) {
					Aggregate lvAggregate = pmAggregateList.get(i);
					Object lvValue = null;
					// COUNT is read as int. SUM and AVG are read as Double, and a SQL NULL (no
					// matching rows) stays null instead of the 0.0 that getDouble gives. Every
					// other function is read with the aggregated column's own type.
					switch (lvAggregate.getFunction()) {
						case COUNT:
							lvValue = lvResultSet.getInt(i + 1);
							break;
						case SUM:
						case AVG:
							lvValue = lvResultSet.getObject(i + 1) == null ? null : lvResultSet.getDouble(i + 1);
							break;
						default:
							lvValue = getColumn(lvAggregate.getColumnName()).getColumnType().getValue(lvResultSet, i + 1);
					}
					lvRecord.setValue(lvAggregate.getName(), lvValue);
				}
			} catch (SQLException e) {
				throw new DaoException(e.getMessage(), e);
			} finally {
				Database.close(lvConnection, lvStatement, lvResultSet);
			}
		}
		pmDataset.setAggregateRecord(lvRecord);
	}

	// rekordy, których klucze są na liście tymczasowej (tabele ad_templist, ad_templist_pozycja)
	public void getTempListRecords(Session pmSession, Dataset pmDataset, TempListId pmTempListId, String pmSQLVariant, int pmOffset,
			int pmLimit, ColumnList pmColumnList, String pmDynamicParams) throws DaoException {
		ColumnSet lvColumns = getColumns(pmColumnList);
		ArrayList<Object[]> lvParams = new ArrayList<Object[]>();
		// The temp-list condition goes in through pmSQL, so it is ANDed with the variant. There is
		// no search condition, and getPaging with a null sort orders by the primary key when
		// paging. getTempListCondition fills lvParams before the statement is run.
		String lvSQL = getSelectList(lvColumns) + getFromWhere(null, null, getTempListCondition(pmTempListId, lvParams), pmSQLVariant,
				pmDynamicParams) + getPaging(null, pmOffset, pmLimit);
		load(pmDataset, lvColumns, lvSQL, lvParams);
	}

	public int getTempListRecordCount(Session pmSession, TempListId pmTempListId, String pmSQLVariant, String pmDynamicParams)
			throws DaoException {
		ArrayList<Object[]> lvParams = new ArrayList<Object[]>();
		String lvSQL = "SELECT COUNT(*)" + getFromWhere(null, null, getTempListCondition(pmTempListId, lvParams), pmSQLVariant,
				pmDynamicParams);
		return ((Number) queryValue(lvSQL, lvParams)).intValue();
	}

	// SELECT samych kluczy głównych rekordów (Dao.getIdSelectStatement)
	public String getIdSelectStatement(SearchCondition pmSearchCondition, SortCondition pmSortCondition,
			HashList<String, String> pmFilterParameters, String pmSQLVariant, String pmDynamicParams) throws DaoException {
		// ORDER BY is added only for a real sort condition, and getOrderBy then also appends the
		// key columns. No paging is applied.
		return getSelectList(getPrimaryKey()) + getFromWhere(pmSearchCondition, pmFilterParameters, null, pmSQLVariant, pmDynamicParams)
				+ (pmSortCondition != null && pmSortCondition.hasCondition() ? " ORDER BY " + getOrderBy(pmSortCondition) : "");
	}

	// --- zapis rekordów (Dao.commitTransaction), na połączeniu transakcji

	// pusty klucz główny nadaje baza (odczytany jako klucz wygenerowany)
	public Record insert(Connection pmConnection, Record pmRecord) throws SQLException, DaoException {
		StringBuilder lvFields = new StringBuilder();
		StringBuilder lvValues = new StringBuilder();
		ArrayList<Object[]> lvParams = new ArrayList<Object[]>();
		// Only base-table columns are written; columns from other aliases are skipped.
		for (Column lvColumn : getTableColumns()) {
			// A column is written when its value is non-null. A non-key column is also written
			// when the record holds it explicitly as null. A null or absent key column is left out
			// so the database can generate it.
			if (pmRecord.getValue(lvColumn.getName()) != null || (!lvColumn.isPrimaryKey() && pmRecord.hasValue(lvColumn.getName()))) {
				lvFields.append(lvFields.length() > 0 ? ", " : "").append(SQL.getSQLField(mDialect, lvColumn));
				lvValues.append(lvValues.length() > 0 ? ", ?" : "?");
				lvParams.add(new Object[] { lvColumn.getColumnType(), pmRecord.getValue(lvColumn.getName()) });
			}
		}
		String lvSQL = "INSERT INTO " + SQL.getSQLTable(mDialect, mTable) + " (" + lvFields + ") VALUES (" + lvValues + ")";
		ColumnSet lvKey = getPrimaryKey();
		// These key field names are passed to prepareStatement so the driver returns those
		// generated columns.
		String[] lvKeyFields = new String[lvKey.size()];
		for (int i = 0; i < lvKeyFields.length; i++) {
			lvKeyFields[i] = lvKey.get(i).getFieldName();
		}
		Log.debug("%s", lvSQL);
		PreparedStatement lvStatement = pmConnection.prepareStatement(lvSQL, lvKeyFields);
		try {
			setParams(lvStatement, lvParams);
			lvStatement.executeUpdate();
			ResultSet lvKeys = lvStatement.getGeneratedKeys();
			// If the driver returns a generated row, its columns are copied into the key columns
			// in key order; otherwise the record keeps the key values it had.
			if (lvKeys.next()) {
				for (int i = 0; i < lvKeyFields.length; i++) {
					pmRecord.setValue(lvKey.get(i).getName(), lvKey.get(i).getColumnType().getValue(lvKeys, i + 1));
				}
			}
			lvKeys.close();
		} finally {
			lvStatement.close();
		}
		// Reading the row back fills database defaults and columns from joined aliases.
		return reload(pmConnection, pmRecord);
	}

	public Record update(Connection pmConnection, Record pmBefore, Record pmAfter) throws SQLException, DaoException {
		StringBuilder lvSQL = new StringBuilder("UPDATE ").append(SQL.getSQLTable(mDialect, mTable)).append(" SET ");
		ArrayList<Object[]> lvParams = new ArrayList<Object[]>();
		for (Column lvColumn : getTableColumns()) {
			// Only columns present in pmAfter are set, so a column the record never held is left
			// unchanged in the database.
			if (pmAfter.hasValue(lvColumn.getName())) {
				lvSQL.append(lvParams.isEmpty() ? "" : ", ").append(SQL.getSQLField(mDialect, lvColumn)).append(" = ?");
				lvParams.add(new Object[] { lvColumn.getColumnType(), pmAfter.getValue(lvColumn.getName()) });
			}
		}
		// The key comes from pmBefore when given, so a changed key still finds the old row. Its
		// parameters are appended after the SET parameters, matching the placeholder order.
		lvSQL.append(getKeyCondition(pmBefore != null ? pmBefore : pmAfter, lvParams));
		// execute() requires exactly one affected row; zero means the key no longer matched.
		execute(pmConnection, lvSQL.toString(), lvParams);
		return reload(pmConnection, pmAfter);
	}

	public void delete(Connection pmConnection, Record pmBefore) throws SQLException, DaoException {
		ArrayList<Object[]> lvParams = new ArrayList<Object[]>();
		// Uses the unqualified table and key fields, as UPDATE does.
		String lvSQL = "DELETE FROM " + SQL.getSQLTable(mDialect, mTable) + getKeyCondition(pmBefore, lvParams);
		execute(pmConnection, lvSQL, lvParams);
	}

	// --- budowa SQL

	private String getSelect(ColumnSet pmColumns, SearchCondition pmSearchCondition, SortCondition pmSortCondition,
			HashList<String, String> pmFilterParameters, String pmSQL, String pmSQLVariant, int pmOffset, int pmLimit,
			String pmDynamicParams) throws DaoException {
		return getSelectList(pmColumns) + getFromWhere(pmSearchCondition, pmFilterParameters, pmSQL, pmSQLVariant, pmDynamicParams)
				+ getPaging(pmSortCondition, pmOffset, pmLimit);
	}

	private String getSelectList(ColumnSet pmColumns) {
		StringBuilder lvBuffer = new StringBuilder("SELECT ");
		for (int i = 0; i < pmColumns.size(); i++) {
			lvBuffer.append(i > 0 ? ", " : "").append(SQL.getSQLTableField(mDialect, pmColumns.get(i)));
		}
		return lvBuffer.toString();
	}

	// " FROM ... [WHERE ...]"; pmSQL - dodatkowy warunek w SQL
	private String getFromWhere(SearchCondition pmSearchCondition, HashList<String, String> pmFilterParameters, String pmSQL,
			String pmSQLVariant, String pmDynamicParams) throws DaoException {
		StringBuilder lvBuffer = new StringBuilder(" FROM ");
		// The custom FROM text gets filter and dynamic parameters substituted; otherwise the base
		// table with its alias is used.
		lvBuffer.append(mFrom != null ? substitute(mFrom, pmFilterParameters, pmDynamicParams) : SQL.getSQLTableAlias(mDialect, mTable));
		ArrayList<String> lvConditions = new ArrayList<String>();
		// An unknown variant name is an error, while a variant with empty text adds no condition.
		if (!Strings.isEmpty(pmSQLVariant)) {
			if (!mVariants.containsKey(pmSQLVariant)) {
				throw new DaoException("Nie odnaleziono wariantu zapytania '" + pmSQLVariant + "' zestawu danych '" + mDatasetName + "'.");
			}
			if (!Strings.isEmpty(mVariants.get(pmSQLVariant))) {
				lvConditions.add(substitute(mVariants.get(pmSQLVariant), pmFilterParameters, pmDynamicParams));
			}
		}
		if (!Strings.isEmpty(pmSQL)) {
			lvConditions.add(pmSQL);
		}
		String lvBase = null;
		for (String lvCondition : lvConditions) {
			// Each condition is wrapped and ANDed. A variant "a=1" with pmSQL "b=2" gives "(a=1)
			// AND (b=2)".
			lvBase = (lvBase == null ? "" : lvBase + " AND ") + "(" + lvCondition + ")";
		}
		String lvSearch = null;
		try {
			// The search condition is rendered against the dialect's SQL column names. Its
			// IllegalArgumentException (e.g. an unknown column) becomes a DaoException.
			lvSearch = pmSearchCondition != null ? pmSearchCondition.getSQL(mColumns.getSQLNames(mDialect)) : null;
		} catch (IllegalArgumentException e) {
			throw new DaoException(e.getMessage(), e);
		}
		// The base and search parts are joined by the search condition's own first operator rather
		// than always AND. Either part is used alone when the other is missing.
		String lvClause = lvBase != null && lvSearch != null ? "(" + lvBase + ") " + pmSearchCondition.getFirstOperator() + " (" + lvSearch + ")"
				: lvBase != null ? lvBase : lvSearch;
		// warunek <where> zestawu danych obowiązuje zawsze, niezależnie od operatora warunku wyszukiwania
		if (!Strings.isEmpty(mWhere)) {
			// Example: mWhere "k.x = 1" and a clause "c" give "(k.x = 1) AND (c)".
			lvClause = "(" + substitute(mWhere, pmFilterParameters, pmDynamicParams) + ")" + (lvClause != null ? " AND (" + lvClause + ")" : "");
		}
		if (lvClause != null) {
			lvBuffer.append(" WHERE ").append(lvClause);
		}
		return lvBuffer.toString();
	}

	// " ORDER BY ... [OFFSET n ROWS] [FETCH NEXT m ROWS ONLY]"; bez sortowania przy stronicowaniu - wg klucza głównego
	private String getPaging(SortCondition pmSortCondition, int pmOffset, int pmLimit) throws DaoException {
		StringBuilder lvBuffer = new StringBuilder();
		// ORDER BY is also forced when paging, because OFFSET/FETCH pages are only stable with a
		// defined order.
		if ((pmSortCondition != null && pmSortCondition.hasCondition()) || pmOffset > 0 || pmLimit > 0) {
			lvBuffer.append(" ORDER BY ").append(getOrderBy(pmSortCondition));
		}
		// Offset 100 with limit 50 adds " OFFSET 100 ROWS FETCH NEXT 50 ROWS ONLY". Offset 0 adds
		// no OFFSET.
		if (pmOffset > 0) {
			lvBuffer.append(" OFFSET ").append(pmOffset).append(" ROWS");
		}
		if (pmLimit > 0) {
			lvBuffer.append(" FETCH NEXT ").append(pmLimit).append(" ROWS ONLY");
		}
		return lvBuffer.toString();
	}

	private String getOrderBy(SortCondition pmSortCondition) throws DaoException {
		StringBuilder lvBuffer = new StringBuilder();
		try {
			if (pmSortCondition != null && pmSortCondition.hasCondition()) {
				lvBuffer.append(pmSortCondition.getSQL(mColumns.getSQLNames(mDialect)));
			}
		} catch (IllegalArgumentException e) {
			throw new DaoException(e.getMessage(), e);
		}
		// The primary key is appended as a tie-breaker, so rows with equal sort values keep the
		// same order across pages and in getPacketRecords' ROW_NUMBER.
		for (Column lvColumn : getPrimaryKey()) {
			lvBuffer.append(lvBuffer.length() > 0 ? ", " : "").append(SQL.getSQLTableField(mDialect, lvColumn));
		}
		if (lvBuffer.length() == 0) {
			// With neither a sort nor a primary key, "1" keeps the ORDER BY from being empty.
			lvBuffer.append("1");
		}
		return lvBuffer.toString();
	}

	private String substitute(String pmText, HashList<String, String> pmFilterParameters, String pmDynamicParams) {
		// ${params} is replaced first, with "" when there are none, so ":name" tokens inside the
		// dynamic text are also substituted below.
		String lvText = pmText.replace("${params}", Strings.notNull(pmDynamicParams));
		Matcher lvMatcher = PARAM_PATTERN.matcher(lvText);
		StringBuffer lvBuffer = new StringBuffer();
		while (lvMatcher.find()) {
			// A missing parameter, or a null map, passes null to SQL.formatString.
			String lvValue = pmFilterParameters != null ? pmFilterParameters.get(lvMatcher.group(1)) : null;
			// quoteReplacement stops "$" and "\" in the formatted value from being read as group
			// references.
			lvMatcher.appendReplacement(lvBuffer, Matcher.quoteReplacement(SQL.formatString(mDialect, lvValue, true)));
		}
		lvMatcher.appendTail(lvBuffer);
		return lvBuffer.toString();
	}

	private String getTempListCondition(TempListId pmTempListId, ArrayList<Object[]> pmParams) throws DaoException {
		ColumnSet lvKey = getPrimaryKey();
		// The key is compared as text with p.id_rekordu, which only works for a single key column.
		if (lvKey.size() != 1) {
			throw new DaoException("Lista tymczasowa wymaga jednokolumnowego klucza głównego zestawu danych '" + mDatasetName + "'.");
		}
		StringBuilder lvBuffer = new StringBuilder("CAST(").append(SQL.getSQLTableField(mDialect, lvKey.get(0)));
		lvBuffer.append(" AS VARCHAR(200)) IN (SELECT p.id_rekordu FROM ad_templist_pozycja p");
		// A positive list id selects the list directly. Otherwise the list is found by its name
		// and table id through ad_templist. Parameters are appended in placeholder order.
		if (pmTempListId.getListId() > 0) {
			lvBuffer.append(" WHERE p.id_ad_templist = ?)");
			pmParams.add(new Object[] { ColumnType.INTEGER, pmTempListId.getListId() });
		} else {
			lvBuffer.append(", ad_templist t WHERE t.id_ad_templist = p.id_ad_templist AND t.id_listy = ? AND t.id_tabeli = ?)");
			pmParams.add(new Object[] { ColumnType.VARCHAR, pmTempListId.getListName() });
			pmParams.add(new Object[] { ColumnType.VARCHAR, pmTempListId.getTableId() });
		}
		return lvBuffer.toString();
	}

	private String getKeyCondition(Record pmRecord, ArrayList<Object[]> pmParams) throws DaoException {
		ColumnSet lvKey = getPrimaryKey();
		// Without a primary key the UPDATE or DELETE would have no WHERE and would reach every
		// row, so it is refused.
		if (lvKey.isEmpty()) {
			throw new DaoException("Zestaw danych '" + mDatasetName + "' nie ma klucza głównego.");
		}
		StringBuilder lvBuffer = new StringBuilder();
		for (Column lvColumn : lvKey) {
			// Plain field names are used because the UPDATE and DELETE target the unaliased table.
			lvBuffer.append(lvBuffer.length() > 0 ? " AND " : " WHERE ").append(SQL.getSQLField(mDialect, lvColumn)).append(" = ?");
			pmParams.add(new Object[] { lvColumn.getColumnType(), pmRecord.getValue(lvColumn.getName()) });
		}
		return lvBuffer.toString();
	}

	// --- kolumny

	private Column getColumn(String pmName) throws DaoException {
		Column lvColumn = mColumns.get(pmName);
		if (lvColumn == null) {
			throw new DaoException("Nie odnaleziono kolumny '" + pmName + "' w zestawie danych '" + mDatasetName + "'.");
		}
		return lvColumn;
	}

	public ColumnSet getPrimaryKey() {
		// Returns a new set in definition order on each call; empty when no column is marked as
		// key.
		ColumnSet lvColumns = new ColumnSet();
		for (Column lvColumn : mColumns) {
			if (lvColumn.isPrimaryKey()) {
				lvColumns.add(lvColumn);
			}
		}
		return lvColumns;
	}

	// kolumny tabeli bazowej (zapisywane przy INSERT/UPDATE)
	private ColumnSet getTableColumns() {
		// The base alias is the table alias, or the table name when there is none. Columns with no
		// alias, or one matching it ignoring case, count as base-table columns. For table klient
		// with alias k, "K" matches and "m" does not.
		String lvAlias = mTable.getAlias() != null ? mTable.getAlias() : mTable.getName();
		ColumnSet lvColumns = new ColumnSet();
		for (Column lvColumn : mColumns) {
			if (lvColumn.getTableAlias() == null || lvColumn.getTableAlias().equalsIgnoreCase(lvAlias)) {
				lvColumns.add(lvColumn);
			}
		}
		return lvColumns;
	}

	// kolumny z listy (zawsze z kluczem głównym); pusta lista - wszystkie
	private ColumnSet getColumns(ColumnList pmColumnList) throws DaoException {
		if (pmColumnList == null || pmColumnList.isEmpty()) {
			// Returns the shared mColumns itself, not a copy.
			return mColumns;
		}
		// Key columns come first, then the requested columns in list order without duplicates. The
		// list [nazwa, id] with key id gives [id, nazwa].
		ColumnSet lvColumns = new ColumnSet();
		for (Column lvColumn : mColumns) {
			if (lvColumn.isPrimaryKey()) {
				lvColumns.add(lvColumn);
			}
		}
		for (String lvName : pmColumnList) {
			Column lvColumn = getColumn(lvName);
			if (!lvColumns.contains(lvColumn)) {
				lvColumns.add(lvColumn);
			}
		}
		return lvColumns;
	}

	private ArrayList<String> getPrimaryKeyNames() {
		ArrayList<String> lvNames = new ArrayList<String>();
		for (Column lvColumn : getPrimaryKey()) {
			lvNames.add(lvColumn.getName());
		}
		return lvNames;
	}

	// --- JDBC

	private Connection connect() throws DaoException {
		try {
			// Callers close the connection with Database.close.
			return Database.connect(mDataSourceName, false);
		} catch (SQLException e) {
			throw new DaoException(e.getMessage(), e);
		}
	}

	private static PreparedStatement prepare(Connection pmConnection, String pmSQL, ArrayList<Object[]> pmParams) throws SQLException {
		Log.debug("%s", pmSQL);
		PreparedStatement lvStatement = pmConnection.prepareStatement(pmSQL);
		setParams(lvStatement, pmParams);
		return lvStatement;
	}

	private static void setParams(PreparedStatement pmStatement, ArrayList<Object[]> pmParams) throws SQLException {
		// Each entry is {ColumnType, value}. Entry i is bound to placeholder i+1 by its type.
		for (int i = 0; i < pmParams.size(); i++) {
			((ColumnType) pmParams.get(i)[0]).setValue(pmStatement, i + 1, pmParams.get(i)[1]);
		}
	}

	private static void execute(Connection pmConnection, String pmSQL, ArrayList<Object[]> pmParams) throws SQLException, DaoException {
		PreparedStatement lvStatement = prepare(pmConnection, pmSQL, pmParams);
		try {
			// Any count other than 1 is treated as a concurrent change. This covers both the
			// UPDATE and the DELETE paths.
			if (lvStatement.executeUpdate() != 1) {
				throw new DaoException("Rekord został zmieniony lub usunięty przez innego użytkownika.");
			}
		} finally {
			lvStatement.close();
		}
	}

	private Object queryValue(String pmSQL, ArrayList<Object[]> pmParams) throws DaoException {
		Connection lvConnection = null;
		PreparedStatement lvStatement = null;
		ResultSet lvResultSet = null;
		try {
			lvConnection = connect();
			lvStatement = prepare(lvConnection, pmSQL, pmParams);
			lvResultSet = lvStatement.executeQuery();
			// Returns the first column of the first row, or null when there are no rows.
			return lvResultSet.next() ? lvResultSet.getObject(1) : null;
		} catch (SQLException e) {
			throw new DaoException(e.getMessage(), e);
		} finally {
			Database.close(lvConnection, lvStatement, lvResultSet);
		}
	}

	private void load(Dataset pmDataset, ColumnSet pmColumns, String pmSQL, ArrayList<Object[]> pmParams) throws DaoException {
		Connection lvConnection = null;
		try {
			lvConnection = connect();
			// All rows are read before the dataset is cleared, so a failing query leaves its
			// previous records intact.
			RecordSet lvRecords = read(lvConnection, pmColumns, pmSQL, pmParams);
			pmDataset.getRecords().clear();
			pmDataset.getRecords().addAll(lvRecords);
		} catch (SQLException e) {
			throw new DaoException(e.getMessage(), e);
		} finally {
			Database.close(lvConnection, null, null);
		}
	}

	private RecordSet read(Connection pmConnection, ColumnSet pmColumns, String pmSQL, ArrayList<Object[]> pmParams) throws SQLException {
		RecordSet lvRecords = new RecordSet();
		PreparedStatement lvStatement = prepare(pmConnection, pmSQL, pmParams);
		ResultSet lvResultSet = null;
		try {
			lvResultSet = lvStatement.executeQuery();
			// The key names come from the full definition. getColumns always keeps the key in a
			// column subset, so these names are present in each record.
			ArrayList<String> lvKey = getPrimaryKeyNames();
			while (lvResultSet.next()) {
				Record lvRecord = new Record();
				for (int i = 0; i < pmColumns.size(); i++) {
					lvRecord.setValue(pmColumns.get(i).getName(), pmColumns.get(i).getColumnType().getValue(lvResultSet, i + 1));
				}
				// Each record gets its own copy of the key-name list.
				lvRecord.setPrimaryKey(new ArrayList<String>(lvKey));
				lvRecords.add(lvRecord);
			}
		} finally {
			Database.close(null, lvStatement, lvResultSet);
		}
		return lvRecords;
	}

	// rekord odczytany z bazy po kluczu głównym (z recid rekordu pmRecord); brak w bazie - pmRecord
	private Record reload(Connection pmConnection, Record pmRecord) throws SQLException, DaoException {
		ArrayList<Object[]> lvParams = new ArrayList<Object[]>();
		StringBuilder lvSQL = new StringBuilder(getSelectList(mColumns)).append(" FROM ");
		// The FROM text is substituted with no filter or dynamic parameters, so each ":name" gets
		// whatever SQL.formatString returns for null.
		lvSQL.append(mFrom != null ? substitute(mFrom, null, null) : SQL.getSQLTableAlias(mDialect, mTable));
		for (Column lvColumn : getPrimaryKey()) {
			lvSQL.append(lvParams.isEmpty() ? " WHERE " : " AND ").append(SQL.getSQLTableField(mDialect, lvColumn)).append(" = ?");
			lvParams.add(new Object[] { lvColumn.getColumnType(), pmRecord.getValue(lvColumn.getName()) });
		}
		RecordSet lvRecords = read(pmConnection, mColumns, lvSQL.toString(), lvParams);
		// When zero or several rows match, the caller's record is returned unchanged.
		if (lvRecords.size() != 1) {
			return pmRecord;
		}
		// The new record takes over the recid so the client can match it to the record it sent.
		lvRecords.get(0).setRecid(pmRecord.getRecid());
		return lvRecords.get(0);
	}

	@SuppressWarnings("unchecked")
	private static <T extends Serializable> T copy(T pmObject) {
		try {
			ByteArrayOutputStream lvBytes = new ByteArrayOutputStream();
			ObjectOutputStream lvOutput = new ObjectOutputStream(lvBytes);
			lvOutput.writeObject(pmObject);
			lvOutput.close();
			return (T) new ObjectInputStream(new ByteArrayInputStream(lvBytes.toByteArray())).readObject();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
