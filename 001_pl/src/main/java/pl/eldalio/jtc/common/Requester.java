/*
 * Declares the server calls that datasets rely on. They load a dataset's columns, records, count
 * or statement with search, sort, filter and paging; load column metadata alone; commit a
 * Transaction; and read or count the records of a temp list. Every call except the column upload
 * returns a Response, which the caller unpacks. Subclasses decide how each request reaches the
 * server.
 */
package pl.eldalio.jtc.common;

import pl.eldalio.jtc.common.changelog.Transaction;
import pl.eldalio.jtc.common.condition.SearchCondition;
import pl.eldalio.jtc.common.condition.SortCondition;
import pl.eldalio.jtc.common.connection.Response;
import pl.eldalio.jtc.common.dataset.ColumnList;
import pl.eldalio.jtc.common.dataset.DatasetPackage;
import pl.eldalio.jtc.common.templist.TempListId;

/**
 * Dostęp do usług serwera, z których korzystają zbiory danych (po stronie serwera: ServerRequester).
 */
public abstract class Requester {

	public abstract Response uploadDataset(String pmAppName, String pmDatasetName, boolean pmUploadColumns, boolean pmUploadRecords,
			boolean pmCountRecords, boolean pmUploadStatement, SearchCondition pmSearchCondition, SortCondition pmSortCondition,
			HashList<String, String> pmFilterParameters, String pmSQL, String pmSQLVariant, int pmOffset, int pmLimit,
			ColumnList pmColumnList, String pmDynamicParams);

	public abstract DatasetPackage uploadDatasetColumnns(String pmAppName, String pmDatasetName, String pmDynamicParams);

	/**
	 * ChangeLog sends whole transactions here and reads the stored records back out of the
	 * returned Response.
	 */
	public abstract Response commitTransaction(Transaction pmTransaction);

	public abstract Response uploadTempListRecords(String pmAppName, String pmDatasetName, TempListId pmTempListId,
			String pmListName, String pmSQLVariant, int pmOffset, int pmLimit, ColumnList pmColumnList, String pmDynamicParams);

	public abstract Response countTempListRecords(String pmAppName, String pmDatasetName, TempListId pmTempListId,
			String pmSQLVariant, String pmDynamicParams);
}
