/*
 * Keeps lists of record keys in the application database and lets a client fill, empty, save,
 * restore and delete them. addItems, addAllPackets and copy first call getListId, so a missing
 * working list is created on first use. Methods that run several statements do them on one
 * connection and commit once; on failure they log the error and roll back. Every statement goes
 * through execute, queryIds, insertList or insertItems, and each of these binds its values by
 * position through setParams. delete also asks the Cache registry whether actions or processes
 * still use the list before it removes the row.
 */
package pl.eldalio.jtc.common.templist;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import pl.eldalio.jtc.common.HashList;
import pl.eldalio.jtc.common.Session;
import pl.eldalio.jtc.common.Strings;
import pl.eldalio.jtc.common.condition.SearchCondition;
import pl.eldalio.jtc.common.condition.SortCondition;
import pl.eldalio.jtc.common.dao.Dao;
import pl.eldalio.jtc.common.dao.DatasetFactory;
import pl.eldalio.jtc.server.AppData;
import pl.eldalio.jtc.server.Cache;
import pl.eldalio.jtc.server.Log;
import pl.eldalio.jtc.server.db.Database;

/**
 * Listy tymczasowe w bazie aplikacji (tabele ad_templist i ad_templist_pozycja, sql/jtc.sql).
 * <p>
 * Lista robocza jest wskazywana przez identyfikator listy (LIST_NAME_ID, zaczyna się od identyfikatora sesji)
 * i identyfikator tabeli; lista zapisana (ręczna) przez nazwę i identyfikator tabeli. Pozycje to klucze rekordów
 * zapisane jako tekst. Błędy bazy są logowane; metody zwracające numer listy zwracają wtedy -1.
 */
public class TempListService {

	/**
	 * Finds the number of a working list by list id and table id. getListId runs it alone.
	 * deleteItems, deleteAllItems and save use it as an IN subquery, where it takes the list id
	 * and table id as the statement's last two parameters.
	 */
	private static final String SELECT_LIST = "SELECT id_ad_templist FROM ad_templist WHERE id_listy = ? AND id_tabeli = ?";
	/**
	 * Adds one key to one list unless that pair is already stored, so adding the same key again
	 * leaves a single row. It takes four parameters: the list number and key, then the same two
	 * again for the NOT EXISTS check.
	 */
	private static final String INSERT_ITEM = "INSERT INTO ad_templist_pozycja (id_ad_templist, id_rekordu) SELECT ?, ? "
			+ "WHERE NOT EXISTS (SELECT 1 FROM ad_templist_pozycja WHERE id_ad_templist = ? AND id_rekordu = ?)";

	/**
	 * Supplies the default data source name and the application name used when a request leaves it
	 * empty.
	 */
	private final AppData mAppData;

	public TempListService(AppData pmAppData) {
		mAppData = pmAppData;
	}

	/**
	 * Usuwa listy robocze sesji.
	 */
	public void deleteAll(String pmSessionId) {
		try {
			// Prefix match: for session id abc the pattern is abc%, which matches every working
			// list id starting with abc. The nazwa IS NULL test spares lists written by save,
			// whose insert sets nazwa.
			update("DELETE FROM ad_templist WHERE nazwa IS NULL AND id_listy LIKE ?", pmSessionId + "%");
		} catch (SQLException e) {
			Log.error(e);
		}
	}

	/**
	 * Dopisuje pozycje do listy roboczej (tworzy ją, gdy jej nie ma).
	 *
	 * @param pmListNameIdAgain wywołujący podaje tu ponownie pmListNameId
	 * @return numer listy
	 */
	public int addItems(String pmListNameId, String pmTableId, TempListItems pmItems, String pmListNameIdAgain) {
		Connection lvConnection = null;
		try {
			lvConnection = connect();
			// Runs on the same connection as the inserts, so a newly created list is committed or
			// rolled back together with them.
			int lvListId = getListId(lvConnection, pmListNameId, pmTableId);
			insertItems(lvConnection, lvListId, pmItems);
			Database.commit(lvConnection, null, null);
			return lvListId;
		} catch (SQLException e) {
			Log.error(e);
			Database.rollback(lvConnection, null, null);
			// -1 is the failure value callers see in place of a list number taken from a generated
			// key.
			return -1;
		}
	}

	/**
	 * Dopisuje do listy roboczej klucze wszystkich rekordów zbioru danych spełniających warunki.
	 *
	 * @param pmListNameIdAgain wywołujący podaje tu ponownie pmListNameId
	 * @return numer listy
	 */
	public int addAllPackets(Session pmSession, String pmListNameId, String pmTableId, String pmSystemName, String pmAppName,
			String pmDatasetName, SearchCondition pmSearchCondition, SortCondition pmSortCondition,
			HashList<String, String> pmFilterParams, String pmSQLVariant, String pmDynamicParams, String pmListNameIdAgain) {
		Connection lvConnection = null;
		try {
			// An empty application name falls back to this application's own name.
			String lvAppName = Strings.isEmpty(pmAppName) ? mAppData.getAppName() : pmAppName;
			DatasetFactory lvDatasetFactory = Cache.getDatasetFactory(pmSystemName, lvAppName, pmDatasetName);
			// Returns -1 before any connection is opened, so there is nothing to roll back.
			if (lvDatasetFactory == null) {
				Log.error("Nie odnaleziono definicji zbioru danych o nazwie '%s'.", pmDatasetName);
				return -1;
			}
			// The statement selects the key of each record that passes the search, filter, variant
			// and dynamic parameters; only its first column is read below.
			String lvSql = Dao.getIdSelectStatement(lvDatasetFactory, pmSearchCondition, pmSortCondition, pmFilterParams, pmSQLVariant,
					pmDynamicParams);

			lvConnection = connect();
			TempListItems lvItems = new TempListItems();
			// Keys are read from the dataset's own data source, which can differ from the database
			// holding the lists. This second connection is closed in the finally below whether or
			// not the read succeeds.
			Connection lvDatasetConnection = Database.connect(lvDatasetFactory.getDataSourceName(), false);
			PreparedStatement lvStatement = null;
			try {
				lvStatement = lvDatasetConnection.prepareStatement(lvSql);
				ResultSet lvResultSet = lvStatement.executeQuery();
				while (lvResultSet.next()) {
					lvItems.add(lvResultSet.getString(1));
				}
			} finally {
				Database.close(lvDatasetConnection, lvStatement, null);
			}
			// Lists are touched only after every key has been read, so a failed query leaves the
			// working list as it was.
			int lvListId = getListId(lvConnection, pmListNameId, pmTableId);
			insertItems(lvConnection, lvListId, lvItems);
			Database.commit(lvConnection, null, null);
			return lvListId;
		} catch (Exception e) {
			Log.error(e);
			Database.rollback(lvConnection, null, null);
			return -1;
		}
	}

	public void deleteItems(String pmListNameId, String pmTableId, TempListItems pmItems) {
		Connection lvConnection = null;
		try {
			lvConnection = connect();
			// Runs once per key and deletes that key from whichever list the subquery finds for
			// the list id and table id. An unknown list or key deletes nothing.
			PreparedStatement lvStatement = lvConnection.prepareStatement("DELETE FROM ad_templist_pozycja WHERE id_rekordu = ? "
					+ "AND id_ad_templist IN (" + SELECT_LIST + ")");
			try {
				for (String lvItem : pmItems) {
					// Parameters follow the SQL order: the key first, then the two SELECT_LIST
					// placeholders.
					setParams(lvStatement, lvItem, pmListNameId, pmTableId);
					lvStatement.addBatch();
				}
				lvStatement.executeBatch();
			} finally {
				lvStatement.close();
			}
			Database.commit(lvConnection, null, null);
		} catch (SQLException e) {
			Log.error(e);
			Database.rollback(lvConnection, null, null);
		}
	}

	public void deleteAllItems(String pmListNameId, String pmTableId) {
		try {
			// Empties the working list but keeps its ad_templist row, so its number stays valid
			// for later adds.
			update("DELETE FROM ad_templist_pozycja WHERE id_ad_templist IN (" + SELECT_LIST + ")", pmListNameId, pmTableId);
		} catch (SQLException e) {
			Log.error(e);
		}
	}

	/**
	 * Sprawdza, czy istnieje zapisana lista o podanej nazwie.
	 */
	public boolean find(String pmListName, String pmTableId) {
		Connection lvConnection = null;
		try {
			lvConnection = connect();
			// Any row with this name and table counts. A database error also gives false, so the
			// caller cannot tell it from a missing list.
			return !queryIds(lvConnection, "SELECT id_ad_templist FROM ad_templist WHERE nazwa = ? AND id_tabeli = ?", pmListName,
					pmTableId).isEmpty();
		} catch (SQLException e) {
			Log.error(e);
			return false;
		} finally {
			Database.close(lvConnection, null, null);
		}
	}

	/**
	 * Zapisuje listę roboczą jako listę ręczną o podanej nazwie (zastępuje listę o tej nazwie).
	 */
	public void save(String pmListNameId, String pmListName, String pmTableId, String pmDescription) {
		Connection lvConnection = null;
		try {
			lvConnection = connect();
			// Removing the old saved list first makes save a replace rather than a duplicate. It
			// runs in the same transaction as the steps below, so a later failure also restores
			// the old list.
			execute(lvConnection, "DELETE FROM ad_templist WHERE nazwa = ? AND id_tabeli = ?", pmListName, pmTableId);
			// This row sets nazwa but not id_listy, so deleteAll, which needs nazwa IS NULL,
			// leaves it alone.
			int lvListId = insertList(lvConnection, "INSERT INTO ad_templist (nazwa, id_tabeli, opis) VALUES (?, ?, ?)", pmListName,
					pmTableId, pmDescription);
			// Copies every key of the working list into the new list number. The first parameter
			// is the new number and the last two feed SELECT_LIST. A missing or empty working list
			// gives an empty saved list.
			execute(lvConnection, "INSERT INTO ad_templist_pozycja (id_ad_templist, id_rekordu) SELECT ?, id_rekordu "
					+ "FROM ad_templist_pozycja WHERE id_ad_templist IN (" + SELECT_LIST + ")", lvListId, pmListNameId, pmTableId);
			Database.commit(lvConnection, null, null);
		} catch (SQLException e) {
			Log.error(e);
			Database.rollback(lvConnection, null, null);
		}
	}

	/**
	 * Zastępuje zawartość listy roboczej zawartością listy zapisanej.
	 *
	 * @return numer listy roboczej
	 */
	public int copy(String pmListNameId, String pmListName, String pmTableId) {
		Connection lvConnection = null;
		try {
			lvConnection = connect();
			// Creates the working list if needed, so the copy always has a target.
			int lvListId = getListId(lvConnection, pmListNameId, pmTableId);
			// Clearing first makes this a replace; an unknown saved name leaves the working list
			// empty.
			execute(lvConnection, "DELETE FROM ad_templist_pozycja WHERE id_ad_templist = ?", lvListId);
			execute(lvConnection, "INSERT INTO ad_templist_pozycja (id_ad_templist, id_rekordu) SELECT ?, p.id_rekordu "
					+ "FROM ad_templist_pozycja p JOIN ad_templist l ON l.id_ad_templist = p.id_ad_templist "
					+ "WHERE l.nazwa = ? AND l.id_tabeli = ?", lvListId, pmListName, pmTableId);
			Database.commit(lvConnection, null, null);
			return lvListId;
		} catch (SQLException e) {
			Log.error(e);
			Database.rollback(lvConnection, null, null);
			return -1;
		}
	}

	/**
	 * Usuwa listę roboczą. Przy pmCheckObject lista, z której korzystają jeszcze akcje lub procesy, jest tylko oznaczana
	 * do usunięcia; usuwa ją zakończenie ostatniego z nich (wywołanie z pmObjectId).
	 *
	 * @param pmObjectId identyfikator kończącej się akcji lub procesu albo null (żądanie klienta)
	 * @return true, jeśli lista została usunięta
	 */
	public boolean delete(String pmListNameId, String pmTableId, String pmObjectId, boolean pmCheckObject) throws SQLException {
		// TempListId is used here only for the cache key under which objects using this list are
		// registered.
		TempListId lvTempListId = new TempListId();
		lvTempListId.setListName(pmListNameId);
		lvTempListId.setTableId(pmTableId);
		// The UPDATE and DELETE below both bind just these two parameters, so any condition
		// appended here must add no placeholders.
		String lvCondition = "id_listy = ? AND id_tabeli = ?";

		// Without pmCheckObject the list is deleted at once. With it, a finishing object
		// (pmObjectId set) deletes the list only if its removal from the cache returns true and
		// the list was marked earlier. A client request (pmObjectId null) only marks the list
		// while any object is still registered, and deletes it otherwise.
		if (pmCheckObject) {
			if (pmObjectId != null) {
				// False means nothing is deleted now; the list is left for a later request or a
				// later finishing object.
				if (!Cache.removeTempListObject(lvTempListId.getCacheId(), pmObjectId)) {
					return false;
				}
				lvCondition += " AND do_usuniecia = 'T'";
			} else if (Cache.containsTempListObject(lvTempListId.getCacheId())) {
				// Marks the list, so that a later finishing object can delete it through the
				// do_usuniecia test.
				update("UPDATE ad_templist SET do_usuniecia = 'T' WHERE " + lvCondition, pmListNameId, pmTableId);
				return false;
			}
		}
		// True only when a row was removed; for example, a finishing object gets false when no
		// client marked the list.
		return update("DELETE FROM ad_templist WHERE " + lvCondition, pmListNameId, pmTableId) > 0;
	}

	private Connection connect() throws SQLException {
		return Database.connect(mAppData.getDefaultDataSourceName());
	}

	/**
	 * Runs one statement on its own connection. After a rollback the exception is rethrown, so
	 * deleteAll and deleteAllItems log it while delete passes it to its caller.
	 */
	private int update(String pmSql, Object... pmParams) throws SQLException {
		Connection lvConnection = connect();
		try {
			int lvCount = execute(lvConnection, pmSql, pmParams);
			Database.closeConnection(lvConnection, null, null, true);
			return lvCount;
		} catch (SQLException e) {
			Database.rollback(lvConnection, null, null);
			throw e;
		}
	}

	/**
	 * Numer listy roboczej; tworzy listę, gdy jej nie ma.
	 */
	private int getListId(Connection pmConnection, String pmListNameId, String pmTableId) throws SQLException {
		// If several rows share the list id and table id, the first one returned is used.
		ArrayList<Integer> lvIds = queryIds(pmConnection, SELECT_LIST, pmListNameId, pmTableId);
		if (!lvIds.isEmpty()) {
			return lvIds.get(0);
		}
		return insertList(pmConnection, "INSERT INTO ad_templist (id_listy, id_tabeli) VALUES (?, ?)", pmListNameId, pmTableId);
	}

	private int insertList(Connection pmConnection, String pmSql, Object... pmParams) throws SQLException {
		// Asks the driver to return the id_ad_templist column of the inserted row; that value
		// becomes the list number.
		PreparedStatement lvStatement = pmConnection.prepareStatement(pmSql, new String[] { "id_ad_templist" });
		try {
			setParams(lvStatement, pmParams);
			lvStatement.executeUpdate();
			ResultSet lvKeys = lvStatement.getGeneratedKeys();
			lvKeys.next();
			return lvKeys.getInt(1);
		} finally {
			lvStatement.close();
		}
	}

	private void insertItems(Connection pmConnection, int pmListId, TempListItems pmItems) throws SQLException {
		PreparedStatement lvStatement = pmConnection.prepareStatement(INSERT_ITEM);
		try {
			for (String lvItem : pmItems) {
				// Binds four values per key because INSERT_ITEM repeats the list number and key in
				// its NOT EXISTS check; list 7 and key 42 bind 7, 42, 7, 42.
				setParams(lvStatement, pmListId, lvItem, pmListId, lvItem);
				lvStatement.addBatch();
			}
			lvStatement.executeBatch();
		} finally {
			lvStatement.close();
		}
	}

	private ArrayList<Integer> queryIds(Connection pmConnection, String pmSql, Object... pmParams) throws SQLException {
		ArrayList<Integer> lvIds = new ArrayList<Integer>();
		PreparedStatement lvStatement = pmConnection.prepareStatement(pmSql);
		try {
			setParams(lvStatement, pmParams);
			ResultSet lvResultSet = lvStatement.executeQuery();
			while (lvResultSet.next()) {
				lvIds.add(lvResultSet.getInt(1));
			}
		} finally {
			lvStatement.close();
		}
		return lvIds;
	}

	private int execute(Connection pmConnection, String pmSql, Object... pmParams) throws SQLException {
		PreparedStatement lvStatement = pmConnection.prepareStatement(pmSql);
		try {
			setParams(lvStatement, pmParams);
			return lvStatement.executeUpdate();
		} finally {
			lvStatement.close();
		}
	}

	private void setParams(PreparedStatement pmStatement, Object... pmParams) throws SQLException {
		for (int i = 0; i < pmParams.length; ++i) {
			// JDBC parameter indices start at 1. setObject lets the driver choose the SQL type
			// from the Java type, so list numbers go as Integer and keys as String.
			pmStatement.setObject(i + 1, pmParams[i]);
		}
	}
}
