/*
 * Runs database work for datasets. commitTransaction applies a request Transaction's operations
 * through each dataset's DatasetFactory and fills a response Transaction. The other public methods
 * run one query, update or stored call on a named data source. A commit keeps every connection it
 * opens in one Connections holder and rolls back all of them if any step fails, while single calls
 * connect, run and then close or roll back on their own. SQLException reaches callers wrapped in
 * DaoException.
 */
package pl.eldalio.jtc.common.dao;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

import pl.eldalio.jtc.common.HashList;
import pl.eldalio.jtc.common.SQL;
import pl.eldalio.jtc.common.Session;
import pl.eldalio.jtc.common.changelog.Operation;
import pl.eldalio.jtc.common.changelog.Transaction;
import pl.eldalio.jtc.common.condition.SearchCondition;
import pl.eldalio.jtc.common.condition.SortCondition;
import pl.eldalio.jtc.common.dataset.Column;
import pl.eldalio.jtc.common.dataset.ExternalRecordSetPackage;
import pl.eldalio.jtc.common.dataset.Record;
import pl.eldalio.jtc.common.exceptions.server.DaoException;
import pl.eldalio.jtc.common.exceptions.server.ServerRuntimeException;
import pl.eldalio.jtc.server.AppData;
import pl.eldalio.jtc.server.Cache;
import pl.eldalio.jtc.server.Log;
import pl.eldalio.jtc.server.dao.Connections;
import pl.eldalio.jtc.server.db.Database;
import pl.eldalio.jtc.server.db.Sequence;

/**
 * Operacje na bazie danych: zatwierdzanie transakcji zestawów danych i wykonywanie poleceń SQL.
 */
public class Dao {

	public static String getIdSelectStatement(DatasetFactory pmDatasetFactory, SearchCondition pmSearchCondition,
			SortCondition pmSortCondition, HashList<String, String> pmFilterParameters, String pmSQLVariant, String pmDynamicParams) {
		try {
			// The factory builds the statement. Its checked DaoException is rethrown as the
			// unchecked ServerRuntimeException, so callers need not declare it.
			return pmDatasetFactory.getIdSelectStatement(pmSearchCondition, pmSortCondition, pmFilterParameters, pmSQLVariant, pmDynamicParams);
		} catch (DaoException e) {
			throw new ServerRuntimeException(e);
		}
	}

	/**
	 * Wykonuje operacje INSERTED/MODIFIED/DELETED transakcji (po kluczu głównym tabeli zestawu) w jednej
	 * transakcji bazy na źródło danych: wszystkie albo żadna. Pusty klucz z sekwencją (Column.getSequence)
	 * dostaje kolejną wartość sekwencji. Transakcja odpowiedzi dostaje rekordy w postaci zapisanej w bazie.
	 */
	public static void commitTransaction(String pmSystemName, Session pmSession, Transaction pmRequest, Transaction pmResponse)
			throws DaoException {
		// Holds every connection opened during this commit, so a failure can roll all of them back
		// together.
		Connections lvConnections = new Connections();
		try {
			for (Operation lvOperation : pmRequest) {
				String lvAppName = lvOperation.getDatasetAppName();
				// Each operation names its own application and dataset, so one request may use
				// several factories and data sources.
				DatasetFactory lvFactory = Cache.getDatasetFactory(pmSystemName, lvAppName, lvOperation.getDatasetName());
				if (lvFactory == null) {
					throw new DaoException("Nie odnaleziono zestawu danych o nazwie '" + lvOperation.getDatasetName() + "'.");
				}
				Connection lvConnection = lvConnections.connect(lvFactory.getDataSourceName());
				switch (lvOperation.getOperationType()) {
					case INSERTED:
						// Sequence values are set on a copy of the after-change record. The
						// response gets the record that insert returns.
						Record lvRecord = lvOperation.getRecordAfterChange().copy();
						for (Column lvColumn : lvFactory.getPrimaryKey()) {
							// Only key columns with a sequence and no value are filled. For
							// example, a key id with a sequence and a null value gets the next
							// value, while a key already set to 7 is kept.
							if (lvColumn.getSequence() != null && lvRecord.getValue(lvColumn.getName()) == null) {
								lvRecord.setValue(lvColumn.getName(), nextSequenceValue(pmSystemName, lvAppName, lvColumn, lvConnection));
							}
						}
						pmResponse.add(new Operation(lvOperation.getOperationType(), lvAppName, lvOperation.getDatasetName(), null,
								lvFactory.insert(lvConnection, lvRecord)));
						break;
					case MODIFIED:
						// The response keeps the before-change record and uses the record returned
						// by update as the new state.
						pmResponse.add(new Operation(lvOperation.getOperationType(), lvAppName, lvOperation.getDatasetName(),
								lvOperation.getRecordBeforeChange(),
								lvFactory.update(lvConnection, lvOperation.getRecordBeforeChange(), lvOperation.getRecordAfterChange())));
						break;
					case DELETED:
						lvFactory.delete(lvConnection, lvOperation.getRecordBeforeChange());
						// delete returns nothing, so the request operation itself goes into the
						// response.
						pmResponse.add(lvOperation);
						break;
					// Any other operation type is skipped and adds nothing to the response.
					default:
						break;
				}
			}
			// Connections are closed only after every operation ran without error; an earlier
			// exception jumps to the rollback below.
			for (Connection lvConnection : lvConnections.values()) {
				Database.closeConnection(lvConnection, null, null, true);
			}
		} catch (Exception e) {
			// Rolls back every connection opened so far and logs the error. A DaoException is
			// rethrown as is; anything else is wrapped with its message and cause.
			lvConnections.rollback();
			Log.error(e);
			throw e instanceof DaoException ? (DaoException) e : new DaoException(e.getMessage(), e);
		}
	}

	private static Object nextSequenceValue(String pmSystemName, String pmAppName, Column pmColumn, Connection pmConnection)
			throws SQLException, DaoException {
		// The sequence is looked up by the column's sequence name, in the same system and
		// application as the dataset.
		Sequence lvSequence = Cache.getSequence(pmSystemName, pmAppName, pmColumn.getSequence());
		if (lvSequence == null) {
			throw new DaoException("Nie odnaleziono sekwencji o nazwie '" + pmColumn.getSequence() + "'.");
		}
		AppData lvAppData = Cache.getAppData(pmSystemName, pmAppName);
		// Without application data, SQL92 is the dialect passed to the sequence.
		return lvSequence.getNextValue(lvAppData != null ? lvAppData.getDefaultDialect() : SQL.Dialect.SQL92, pmConnection);
	}

	// wykonuje zapytanie; pakiet dostaje nazwy kolumn i wiersze wartości
	public static void executeQuery(Session pmSession, ExternalRecordSetPackage pmPackage, String pmSQL, String pmDataSourceName)
			throws DaoException {
		Connection lvConnection = null;
		PreparedStatement lvStatement = null;
		ResultSet lvResultSet = null;
		try {
			lvConnection = Database.connect(pmDataSourceName, false);
			Log.debug("%s", pmSQL);
			lvStatement = lvConnection.prepareStatement(pmSQL);
			lvResultSet = lvStatement.executeQuery();
			ResultSetMetaData lvMetaData = lvResultSet.getMetaData();
			// Column labels, which include SQL aliases, are appended to the package before any
			// row. JDBC column indexes start at 1.
			for (int i = 1; i <= lvMetaData.getColumnCount(); i++) {
				pmPackage.getColumnNames().add(lvMetaData.getColumnLabel(i));
			}
			while (lvResultSet.next()) {
				// Each row holds one value per column in column order: getObject(i + 1) fills
				// index i.
				Object[] lvRow = new Object[lvMetaData.getColumnCount()];
				for (int i = 0; i < lvRow.length; i++) {
					lvRow[i] = lvResultSet.getObject(i + 1);
				}
				pmPackage.getRows().add(lvRow);
			}
		} catch (SQLException e) {
			throw new DaoException(e.getMessage(), e);
		} finally {
			// The result set, statement and connection are released whether the query succeeded or
			// failed.
			Database.close(lvConnection, lvStatement, lvResultSet);
		}
	}

	public static int executeUpdate(Session pmSession, String pmSQL, String pmDataSourceName) throws DaoException {
		Connection lvConnection = null;
		PreparedStatement lvStatement = null;
		try {
			lvConnection = Database.connect(pmDataSourceName);
			Log.debug("%s", pmSQL);
			lvStatement = lvConnection.prepareStatement(pmSQL);
			// The driver's count of affected rows is returned, but only after closeConnection has
			// run.
			int lvCount = lvStatement.executeUpdate();
			Database.closeConnection(lvConnection, lvStatement, null, true);
			return lvCount;
		} catch (SQLException e) {
			// On failure the connection and statement go to rollback instead of closeConnection,
			// and the SQLException is wrapped.
			Database.rollback(lvConnection, lvStatement, null);
			throw new DaoException(e.getMessage(), e);
		}
	}

	/**
	 * Wywołuje funkcję bazy "{?=call nazwa(?,...)}" i zwraca jej wartość; pmSQLReturnType (java.sql.Types)
	 * równy 0 - procedura bez wyniku "{call nazwa(?,...)}" (zwraca null).
	 */
	public static Object executeFunction(Session pmSession, String pmFunctionName, String pmDataSourceName, SQL.Dialect pmDialect,
			int pmSQLReturnType, Object[] pmParams) throws DaoException {
		// A null parameter array counts as zero parameters, giving "name()".
		int lvCount = pmParams != null ? pmParams.length : 0;
		// For example, a non-zero return type with two parameters builds "{?=call name(?,?)}", and
		// a return type of 0 builds "{call name(?,?)}".
		StringBuilder lvSQL = new StringBuilder(pmSQLReturnType != 0 ? "{?=call " : "{call ");
		lvSQL.append(SQL.getSQLProcedureName(pmDialect, pmFunctionName)).append("(");
		for (int i = 0; i < lvCount; i++) {
			lvSQL.append(i > 0 ? ",?" : "?");
		}
		lvSQL.append(")}");
		Connection lvConnection = null;
		CallableStatement lvStatement = null;
		try {
			lvConnection = Database.connect(pmDataSourceName);
			Log.debug("%s", lvSQL);
			lvStatement = lvConnection.prepareCall(lvSQL.toString());
			// When there is a return value, placeholder 1 is its out parameter, so inputs start at
			// 2; otherwise they start at 1.
			int lvFirst = pmSQLReturnType != 0 ? 2 : 1;
			if (pmSQLReturnType != 0) {
				lvStatement.registerOutParameter(1, pmSQLReturnType);
			}
			for (int i = 0; i < lvCount; i++) {
				lvStatement.setObject(lvFirst + i, pmParams[i]);
			}
			lvStatement.execute();
			// The result is read from out parameter 1 after execute; a call without a return type
			// yields null.
			Object lvResult = pmSQLReturnType != 0 ? lvStatement.getObject(1) : null;
			Database.closeConnection(lvConnection, lvStatement, null, true);
			return lvResult;
		} catch (SQLException e) {
			Database.rollback(lvConnection, lvStatement, null);
			throw new DaoException(e.getMessage(), e);
		}
	}
}
