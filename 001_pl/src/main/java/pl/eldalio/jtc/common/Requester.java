package pl.eldalio.jtc.common;

import pl.eldalio.jtc.common.aggregate.AggregateList;
import pl.eldalio.jtc.common.changelog.Transaction;
import pl.eldalio.jtc.common.condition.SearchCondition;
import pl.eldalio.jtc.common.condition.SortCondition;
import pl.eldalio.jtc.common.connection.Response;
import pl.eldalio.jtc.common.dataset.ColumnList;
import pl.eldalio.jtc.common.dataset.DatasetPackage;
import pl.eldalio.jtc.common.dataset.FieldKey;
import pl.eldalio.jtc.common.model.Model;
import pl.eldalio.jtc.common.semaphore.LockInfo;
import pl.eldalio.jtc.common.semaphore.LocksInfo;
import pl.eldalio.jtc.common.templist.TempListId;

/**
 * Dostęp do usług serwera, z których korzystają zbiory danych (po stronie serwera: ServerRequester).
 */
public abstract class Requester {

	public abstract String getSystemName();

	public abstract void setSystemName(String pmSystemName);

	public abstract Session getSession();

	public abstract void setSession(Session pmSession);

	public abstract byte[] getClass(String pmClassName);

	public abstract Model uploadModel(String pmAppName, String pmModelName);

	public abstract Response uploadDataset(String pmAppName, String pmDatasetName, boolean pmUploadColumns, boolean pmUploadRecords,
			boolean pmCountRecords, boolean pmUploadStatement, SearchCondition pmSearchCondition, SortCondition pmSortCondition,
			HashList<String, String> pmFilterParameters, String pmSQL, String pmSQLVariant, int pmOffset, int pmLimit,
			ColumnList pmColumnList, String pmDynamicParams);

	public abstract DatasetPackage uploadDatasetColumnns(String pmAppName, String pmDatasetName, String pmDynamicParams);

	public abstract Response commitTransaction(Transaction pmTransaction);

	public abstract Response uploadTreeRecords(String pmAppName, String pmDatasetName, SearchCondition pmFilterCondition,
			SearchCondition pmColumnCondition, SortCondition pmSortCondition, HashList<String, String> pmFilterParameters,
			String pmSQLVariant, int pmOffset, int pmLimit, String pmDynamicParams, String pmNodeIdColumnName,
			String pmParentIdColumnName);

	public abstract Response uploadAggregates(String pmAppName, String pmDatasetName, AggregateList pmAggregateList,
			SearchCondition pmSearchCondition, HashList<String, String> pmFilterParameters, String pmSQLVariant, int pmOffset,
			int pmLimit, String pmDynamicParams);

	public abstract Response uploadConfigParams(String pmConfigName);

	public abstract boolean blockRecord(String pmSystemName, String pmSessionId, String pmProcessId, String pmProcessSysName,
			String pmProcessAppName, int pmUserId, String pmTableName, String pmRecordId, Long pmTimeOut, Integer pmRepeatCount);

	public abstract boolean releaseRecord(String pmSystemName, String pmSessionId, String pmProcessId, String pmProcessSysName,
			String pmProcessAppName, int pmUserId, String pmTableName, String pmRecordId);

	public abstract boolean releaseAllRecord(String pmSystemName, String pmProcessId, int pmUserId);

	public abstract LockInfo getLockTableInfo(String pmSystemName, String pmTableName, String pmRecordId);

	public abstract LocksInfo getLocksTableInfo(String pmSystemName, String pmTableName);

	public abstract Response uploadTempListRecords(String pmAppName, String pmDatasetName, TempListId pmTempListId,
			String pmListName, String pmSQLVariant, int pmOffset, int pmLimit, ColumnList pmColumnList, String pmDynamicParams);

	public abstract Response countTempListRecords(String pmAppName, String pmDatasetName, TempListId pmTempListId,
			String pmSQLVariant, String pmDynamicParams);

	public abstract String getVersion();

	public abstract Response uploadPacket(String pmAppName, String pmDatasetName, SearchCondition pmSearchCondition,
			FieldKey pmSearchKey, FieldKey pmPrimaryKey, SortCondition pmSortCondition, HashList<String, String> pmFilterParameters,
			String pmSQLVariant, int pmOffset, int pmLimit, String pmDynamicParams);

	public abstract Response getForeignKey(String pmTable);

	public abstract Response executeStatement(String pmSQLStatement, String pmDataSourceName, boolean pmQueryStatement,
			boolean pmUpdateStatement, boolean pmFunctionStatement, String pmResultType, Object[] pmParams);

	public abstract Response setConfigParam(String pmConfigName, String pmParamName, String pmValue);
}
