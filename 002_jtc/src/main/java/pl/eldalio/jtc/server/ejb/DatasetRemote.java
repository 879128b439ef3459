/*
 * Remote EJB view of a dataset service: after setSession, callers can read column definitions by
 * dataset name, count records, load a page of records into a given Dataset, load detail records
 * tied to a master key, or compute aggregates. The query methods take a DatasetFactory, search
 * conditions, a limit and an offset, and report data access failures as DaoException alongside
 * RemoteException. getRecords takes both an alias search condition and a plain one.
 */
package pl.eldalio.jtc.server.ejb;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

import pl.eldalio.jtc.common.HashList;
import pl.eldalio.jtc.common.Session;
import pl.eldalio.jtc.common.aggregate.AggregateList;
import pl.eldalio.jtc.common.condition.SearchCondition;
import pl.eldalio.jtc.common.condition.SortCondition;
import pl.eldalio.jtc.common.dao.DatasetFactory;
import pl.eldalio.jtc.common.dataset.ColumnSet;
import pl.eldalio.jtc.common.dataset.Dataset;
import pl.eldalio.jtc.common.dataset.FieldKey;
import pl.eldalio.jtc.common.exceptions.server.DaoException;

public interface DatasetRemote extends EJBObject {

	public void setSession (Session pmSession) throws RemoteException;

	public ColumnSet getColumns (String pmDatasetName) throws RemoteException;

	public int getRecordCount (DatasetFactory pmDaoFactory, SearchCondition pmSearchCondition, String pmDatasetName, int pmLimit, int pmOffset, String pmDefaultOrder) throws RemoteException, DaoException;

	public void getRecords (DatasetFactory pmDaoFactory, Dataset pmDataset, SearchCondition pmAliasSearchCondition, SearchCondition pmSearchCondition, SortCondition pmSortCondition, String pmDefaultOrder, int pmLimit, int pmOffset, String pmUserLang) throws RemoteException, DaoException;

	/**
	 * Besides paging and sorting, this takes master and detail keys plus the parent form's
	 * parameters and name, and returns an int.
	 */
	public int getPacketRecords (DatasetFactory pmDaoFactory, Dataset pmDataset, SearchCondition pmSearchCondition, FieldKey pmMasterKey, FieldKey pmDetailKey, SortCondition pmSortCondition, HashList<String, String> pmParentFormParams, String pmParentFormName, int pmLimit, int pmOffset, String pmUserLang) throws RemoteException, DaoException;

	public void getRecordAggregate (DatasetFactory pmDaoFactory, Dataset pmDataset, AggregateList pmAggregates, SearchCondition pmSearchCondition, int pmLimit, int pmOffset, String pmDefaultOrder) throws RemoteException, DaoException;

}
