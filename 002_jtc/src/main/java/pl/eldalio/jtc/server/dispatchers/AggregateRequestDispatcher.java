/*
 * Answers an aggregate query over a named dataset. It finds the DatasetFactory in Cache and builds
 * the search condition, the aggregate list and optional filter parameters from request parameters.
 * It then creates a dataset, lets the factory compute the aggregates into that dataset, and
 * returns the dataset's aggregate record.
 */
package pl.eldalio.jtc.server.dispatchers;

import pl.eldalio.jtc.common.HashList;
import pl.eldalio.jtc.common.Utils;
import pl.eldalio.jtc.common.aggregate.AggregateList;
import pl.eldalio.jtc.common.condition.SearchCondition;
import pl.eldalio.jtc.common.connection.Request;
import pl.eldalio.jtc.common.connection.Response;
import pl.eldalio.jtc.common.dao.DatasetFactory;
import pl.eldalio.jtc.common.dataset.Dataset;
import pl.eldalio.jtc.common.exceptions.server.DaoException;
import pl.eldalio.jtc.server.Cache;

public class AggregateRequestDispatcher extends ServerRequestDispatcher {
	public AggregateRequestDispatcher(String pmSessionId, String pmSystemName, String pmAppName) {
		super(pmSessionId, pmSystemName, pmAppName);
	}

	@Override
	public Response dispatch(Request pmRequest) {
		String lvDatasetName = pmRequest.getParameter(Request.Param.DATASET_NAME);
		String lvList = pmRequest.getParameter(Request.Param.AGGREGATE_LIST);
		String lvSearch = pmRequest.getParameter(Request.Param.SEARCH_CONDITION);
		String lvSearchOperator = pmRequest.getParameter(Request.Param.SEARCH_CONDITION_OPERATOR);
		String lvSQLVariant = pmRequest.getParameter(Request.Param.SQL_VARIANT);
		// Offset and limit default to 0 when the request does not carry them.
		int lvOffset = pmRequest.getParameter(Request.Param.OFFSET, 0);
		int lvLimit = pmRequest.getParameter(Request.Param.LIMIT, 0);
		String lvDynamcParams = pmRequest.getParameter(Request.Param.PARAMS);

		DatasetFactory lvDatasetFactory = Cache.getDatasetFactory(getSystemName(), getAppName(), lvDatasetName);
		// An unknown dataset name ends the request with an error before any query is built.
		if (lvDatasetFactory == null) {
			return Response.error("Nie odnaleziono definicji zbioru danych o nazwie '" + lvDatasetName + "'.", new Object[0]);
		}
		// The search text is ANDed into an empty condition, and then the first operator from the
		// request is applied.
		SearchCondition lvSearchCondition = new SearchCondition();
		lvSearchCondition.and(lvSearch);
		lvSearchCondition.setFirstOperator(lvSearchOperator);

		String lvFilterParametersString = pmRequest.getParameter(Request.Param.FILTER_PARAMETERS);
		HashList<String, String> lvFilterParameters = null;
		// Filter parameters are optional: a hex-encoded HashList when present, null otherwise.
		if(lvFilterParametersString != null) {
			lvFilterParameters = Utils.hexToObject(new StringBuilder(lvFilterParametersString));
		}

		AggregateList lvAggregateList = new AggregateList();
		lvAggregateList.set(lvList);
		
		// The same dynamic parameters are used both to create the dataset and to run the aggregate
		// query.
		Dataset lvDataset = lvDatasetFactory.createDataset(getSession(), lvDynamcParams);
		
		try {
			// The factory returns nothing; it stores the result in the dataset, which is read back
			// through getAggregateRecord.
			lvDatasetFactory.getRecordAggregate(getSession(), lvDataset, lvAggregateList, lvSearchCondition, lvFilterParameters, lvSQLVariant, lvOffset, lvLimit, lvDynamcParams);
		} catch (DaoException e) {
			return Response.error(e);
		}
	    return Response.sucess(lvDataset.getAggregateRecord());
	}
}
