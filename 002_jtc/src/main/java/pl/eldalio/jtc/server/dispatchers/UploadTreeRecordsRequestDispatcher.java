/*
 * Reads one page of tree-shaped records from a named dataset. It collects the search, column,
 * sort, paging and dynamic parameters from the request, and decodes the optional filter
 * parameters. It finds the `DatasetFactory` in `Cache` and builds the condition objects.
 * `getTreeRecords` then fills a new dataset, using the node-id and parent-id column names the
 * request gives. The resulting records, dialect and packet size go back in a `DatasetPackage`, and
 * a `DaoException` becomes an error response.
 */
package pl.eldalio.jtc.server.dispatchers;

import pl.eldalio.jtc.common.HashList;
import pl.eldalio.jtc.common.Utils;
import pl.eldalio.jtc.common.condition.SearchCondition;
import pl.eldalio.jtc.common.condition.SortCondition;
import pl.eldalio.jtc.common.connection.Request;
import pl.eldalio.jtc.common.connection.Response;
import pl.eldalio.jtc.common.dao.DatasetFactory;
import pl.eldalio.jtc.common.dataset.Dataset;
import pl.eldalio.jtc.common.dataset.DatasetPackage;
import pl.eldalio.jtc.common.exceptions.server.DaoException;
import pl.eldalio.jtc.common.exceptions.server.ServerException;
import pl.eldalio.jtc.server.Cache;

public class UploadTreeRecordsRequestDispatcher extends ServerRequestDispatcher {

    public UploadTreeRecordsRequestDispatcher(String pmSessionId, String pmSystemName, String pmAppName) {
        super(pmSessionId, pmSystemName, pmAppName);
    }

    public Response dispatch(Request request) {
        String datasetName = request.getParameter(Request.Param.DATASET_NAME);

        String search = request.getParameter(Request.Param.SEARCH_CONDITION);

        String searchOperator = request.getParameter(Request.Param.SEARCH_CONDITION_OPERATOR);

        String column = request.getParameter(Request.Param.COLUMN_CONDITION);

        String sort = request.getParameter(Request.Param.SORT_CONDITION);

        String sqlVariant = request.getParameter(Request.Param.SQL_VARIANT);

        // Offset and limit both default to 0 when they are missing.
        int offset = request.getParameter(Request.Param.OFFSET, 0);

        int limit = request.getParameter(Request.Param.LIMIT, 0);

        String dynamicParams = request.getParameter(Request.Param.PARAMS);

        String nodeIdColumnName = request.getParameter(Request.Param.ID_COLUMN);

        String parentIdColumnName = request.getParameter(Request.Param.PARENT_COLUMN);

        String filterParametersString = request.getParameter(Request.Param.FILTER_PARAMETERS);
        HashList<String, String> filterParameters = null;
        // Filter parameters are optional; null is passed on when they are absent.
        if (filterParametersString != null) {
            // parametry filtra przesylane sa jako zakodowany obiekt - trzeba go odkodowac
            filterParameters = Utils.hexToObject(new StringBuilder(filterParametersString));
        }

        DatasetFactory datasetFactory = Cache.getDatasetFactory(getSystemName(), getAppName(), datasetName);

        // Checked before any condition is built, so an unknown dataset name returns at once, with
        // the error wrapped in a ServerException.
        if (datasetFactory == null) {
            return Response.error(new ServerException("Nie odnaleziono definicji zbioru danych o nazwie '" + datasetName + "'."));
        }

        // The search string gets no first operator; only the column condition below takes the
        // operator sent in the request.
        SearchCondition filterCondition = new SearchCondition();
        filterCondition.and(search);

        SearchCondition columnCondition = new SearchCondition();
        columnCondition.and(column);
        columnCondition.setFirstOperator(searchOperator);

        SortCondition sortCondition = new SortCondition();
        sortCondition.add(sort);

        // The dataset is created with the dynamic parameters and is then filled in place by
        // `getTreeRecords`.
        Dataset dataset = datasetFactory.createDataset(getSession(), dynamicParams);

        try {
            datasetFactory.getTreeRecords(getSession(), dataset, filterCondition, columnCondition, sortCondition, filterParameters, sqlVariant, offset, limit, dynamicParams, nodeIdColumnName, parentIdColumnName);
            DatasetPackage datasetPackage = new DatasetPackage();
            datasetPackage.setDialect(dataset.getDialect());
            datasetPackage.setPacketSize(dataset.getPacketSize());
            datasetPackage.setRecords(dataset.getRecords());
            // The package carries only the dialect, packet size and records of the filled dataset.
            return Response.sucess(datasetPackage);
        } catch (DaoException e) {
            return Response.error(e);
        }
    }
}
