/*
 * Serves dataset requests. It looks up the dataset factory that Cache holds for this dispatcher's
 * system, application and dataset name, and turns the request parameters into search, sort and
 * filter objects. It then takes exactly one of five paths. A LOAD_PACKET operation is checked
 * first, then the COUNT_RECORDS flag, then GET_COLUMNS, GET_RECORDS and UPLOAD_STATEMENT in that
 * order, so when several are set only the first match runs. A DaoException from the factory
 * becomes an error response instead of being thrown.
 */
package pl.eldalio.jtc.server.dispatchers;

import pl.eldalio.jtc.common.HashList;
import pl.eldalio.jtc.common.Utils;
import pl.eldalio.jtc.common.condition.SearchCondition;
import pl.eldalio.jtc.common.condition.SortCondition;
import pl.eldalio.jtc.common.connection.Request;
import pl.eldalio.jtc.common.connection.Response;
import pl.eldalio.jtc.common.dao.DatasetFactory;
import pl.eldalio.jtc.common.dataset.ColumnList;
import pl.eldalio.jtc.common.dataset.Dataset;
import pl.eldalio.jtc.common.dataset.DatasetPackage;
import pl.eldalio.jtc.common.dataset.FieldKey;
import pl.eldalio.jtc.common.exceptions.server.DaoException;
import pl.eldalio.jtc.common.exceptions.server.ServerException;
import pl.eldalio.jtc.server.Cache;

/**
 * Dispatcher obslugi zapytan o zbiory danych.
 *
 */
public class DatasetRequestDispatcher extends ServerRequestDispatcher {
  public DatasetRequestDispatcher(String pmSessionId, String pmSystemName, String pmAppName) {
    super(pmSessionId, pmSystemName, pmAppName);
  } // public DatasetRequestDispatcher(String pmSessionId, String pmSystemName, String pmAppName)

  public Response dispatch(Request pmRequest) {
    Dataset lvDataset = null;
    String lvDatasetName = pmRequest.getParameter(Request.Param.DATASET_NAME);
    // Missing flags default to false, and a missing offset or limit defaults to 0.
    boolean lvGetColumns = pmRequest.getParameter(Request.Param.GET_COLUMNS, false);
    boolean lvGetRecords = pmRequest.getParameter(Request.Param.GET_RECORDS, false);
    boolean lvCountRecords = pmRequest.getParameter(Request.Param.COUNT_RECORDS, false);
    boolean lvUploadStatement = pmRequest.getParameter(Request.Param.UPLOAD_STATEMENT, false);
    String lvSearch = pmRequest.getParameter(Request.Param.SEARCH_CONDITION);
    String lvSearchOperator = pmRequest.getParameter(Request.Param.SEARCH_CONDITION_OPERATOR);
    String lvSort = pmRequest.getParameter(Request.Param.SORT_CONDITION);
    String lvSQL = pmRequest.getParameter(Request.Param.SQL_STATEMENT);
    String lvSQLVariant = pmRequest.getParameter(Request.Param.SQL_VARIANT);
    int lvOffset = pmRequest.getParameter(Request.Param.OFFSET, 0);
    int lvLimit = pmRequest.getParameter(Request.Param.LIMIT, 0);
    String lvDynamcParams = pmRequest.getParameter(Request.Param.PARAMS);
    String lvFilterParametersString = pmRequest.getParameter(Request.Param.FILTER_PARAMETERS);
    HashList<String, String> lvFilterParameters = null;
    // Filter parameters, and below them the field keys and column list, arrive as hex strings of
    // serialized objects that Utils.hexToObject restores. A missing parameter leaves the value
    // null, and that null is passed on to the factory.
    if (lvFilterParametersString != null) {
      lvFilterParameters = Utils.hexToObject(new StringBuilder(lvFilterParametersString));
    }
    String lvColumnListString = pmRequest.getParameter(Request.Param.COLUMN_LIST);

    DatasetFactory lvDatasetFactory = Cache.getDatasetFactory(getSystemName(), getAppName(), lvDatasetName);

    // Without a factory for this name the request ends here, before any condition is built.
    if (lvDatasetFactory == null) {
      return Response.error(new ServerException("Nie odnaleziono definicji zbioru danych o nazwie '" + lvDatasetName + "'."));
    }

    // The search and sort condition objects are created unconditionally, so the factory gets
    // condition objects even when the request has no search or sort string.
    SearchCondition lvSearchCondition = new SearchCondition();
    lvSearchCondition.and(lvSearch);
    lvSearchCondition.setFirstOperator(lvSearchOperator);

    SortCondition lvSortCondition = new SortCondition();
    lvSortCondition.add(lvSort);

    // A packet load is chosen by the operation rather than a flag, and it returns before any flag
    // is looked at.
    if (pmRequest.getOperation() == Request.Operation.LOAD_PACKET) {
      String lvSearchKeyString = pmRequest.getParameter(Request.Param.FIELD_KEY);
      FieldKey lvSearchKey = null;
      if (lvSearchKeyString != null) {
        lvSearchKey = Utils.hexToObject(new StringBuilder(lvSearchKeyString));
      }

      String lvPrimaryKeyString = pmRequest.getParameter(Request.Param.PRIMARY_KEY);
      FieldKey lvPrimaryKey = null;
      if (lvPrimaryKeyString != null) {
        lvPrimaryKey = Utils.hexToObject(new StringBuilder(lvPrimaryKeyString));
      }
      
      lvDataset = lvDatasetFactory.createDataset(getSession(), lvDynamcParams);

      try {
        // The factory fills lvDataset with records and returns an offset that replaces the
        // requested one. The client receives that returned offset in the package.
        lvOffset = lvDatasetFactory.getPacketRecords(getSession(), lvDataset, lvSearchCondition, lvSearchKey, lvPrimaryKey, lvSortCondition, lvFilterParameters, lvSQLVariant, lvOffset, lvLimit, lvDynamcParams);

        DatasetPackage lvDatasetPackage = new DatasetPackage();
        lvDatasetPackage.setDialect(lvDataset.getDialect());
        lvDatasetPackage.setPacketSize(lvDataset.getPacketSize());
        lvDatasetPackage.setOffset(lvOffset);
        lvDatasetPackage.setRecords(lvDataset.getRecords());

        return Response.sucess(lvDatasetPackage);
      } catch (DaoException pmEDao) {
        return Response.error(pmEDao);
      }


    }

    if (lvCountRecords) {
      // The -1 start value is overwritten by the factory result, and a DaoException returns before
      // it is used. The count is sent as text, so 42 records give the data "42".
      int lvCount = -1;
      try {
        lvCount = lvDatasetFactory.getRecordCount(getSession(), lvSearchCondition, lvFilterParameters, lvSQL, lvSQLVariant, lvOffset, lvLimit, lvDynamcParams);
      } catch (DaoException pmEDao) {
        return Response.error(pmEDao);
      }

      return Response.sucess(String.valueOf(lvCount));
    }

    // A new dataset is created for this request, and all three remaining paths read from it.
    lvDataset = lvDatasetFactory.createDataset(getSession(), lvDynamcParams);

    if (lvGetColumns) { // Pobierz definicje kolumn.
      DatasetPackage lvDatasetPackage = new DatasetPackage();
      lvDatasetPackage.setDialect(lvDataset.getDialect());
      lvDatasetPackage.setPacketSize(lvDataset.getPacketSize());
      lvDatasetPackage.setColumns(lvDataset.getColumns());
      // Only dynamic factories report table name, alias and query variants, and name and alias are
      // both set to the dataset's own name.
      if (lvDatasetFactory.isDynamic()) {
        lvDatasetPackage.setTableName(lvDataset.getName());
        lvDatasetPackage.setTableAlias(lvDataset.getName());
        lvDatasetPackage.setQueryVariants(lvDataset.getQueryVariants());
      }

      return Response.sucess(lvDatasetPackage);
    } // if (lvGetColumns)

    if (lvGetRecords) { // Pobierz zapisy.
      ColumnList lvColumnList = null;
      if (lvColumnListString != null) {
        lvColumnList = Utils.hexToObject(new StringBuilder(lvColumnListString));
      }
      
      try {
        // The factory's return value is not used here. The records are read from lvDataset after
        // the factory has filled it.
        lvDatasetFactory.getRecords(getSession(), lvDataset, lvSearchCondition, lvSortCondition, lvFilterParameters, lvSQL, lvSQLVariant, lvOffset, lvLimit, lvColumnList, lvDynamcParams);

        DatasetPackage lvDatasetPackage = new DatasetPackage();
        lvDatasetPackage.setDialect(lvDataset.getDialect());
        lvDatasetPackage.setPacketSize(lvDataset.getPacketSize());
        lvDatasetPackage.setRecords(lvDataset.getRecords());

        return Response.sucess(lvDatasetPackage);
      } catch (DaoException pmEDao) {
        return Response.error(pmEDao);
      }
    } // if (lvGetRecords)

    if (lvUploadStatement) { // Pobierz tekst polecenia SQL.
      try {
        DatasetPackage lvDatasetPackage = new DatasetPackage();
        // Only the SQL text built from the same conditions, variant, offset and limit is returned,
        // and no records are fetched on this path.
        lvDatasetPackage.setSQLStatement(lvDatasetFactory.getSQLStatement(getSession(), lvDataset, lvSearchCondition, lvSortCondition, lvFilterParameters, lvSQL, lvSQLVariant, lvOffset, lvLimit, lvDynamcParams));

        return Response.sucess(lvDatasetPackage);
      } catch (DaoException pmEDao) {
        return Response.error(pmEDao);
      }
    } // if (lvUploadStatement)

    // This is reached when the operation is not LOAD_PACKET and none of the four flags is set.
    return Response.error(new ServerException("Error"));
  } // public Response dispatch(Request pmRequest)

} // public class DatasetRequestDispatcher extends ServerRequestDispatcher
