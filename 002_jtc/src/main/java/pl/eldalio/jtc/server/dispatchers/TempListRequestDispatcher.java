/*
 * Handles requests about temporary lists of record identifiers, choosing the action by
 * `request.getOperation()` and always returning a `Response`. Operations that change or query
 * stored lists each build a new `TempListService` from the application data. Loading and counting
 * records go through the `DatasetFactory` that `Cache` holds for the system, application and
 * dataset name. A `TempListId` is built from the request before the switch and is shared by the
 * cache removal, load and count operations. For a load, a named list may be copied first, and the
 * copy's id then replaces the list id that is read and returned.
 */
package pl.eldalio.jtc.server.dispatchers;

import pl.eldalio.jtc.common.HashList;
import pl.eldalio.jtc.common.Strings;
import pl.eldalio.jtc.common.Utils;
import pl.eldalio.jtc.common.condition.SearchCondition;
import pl.eldalio.jtc.common.condition.SortCondition;
import pl.eldalio.jtc.common.connection.Request;
import pl.eldalio.jtc.common.connection.Response;
import pl.eldalio.jtc.common.dao.DatasetFactory;
import pl.eldalio.jtc.common.dataset.ColumnList;
import pl.eldalio.jtc.common.dataset.Dataset;
import pl.eldalio.jtc.common.dataset.DatasetPackage;
import pl.eldalio.jtc.common.exceptions.server.DaoException;
import pl.eldalio.jtc.common.exceptions.server.ServerException;
import pl.eldalio.jtc.common.templist.TempListId;
import pl.eldalio.jtc.common.templist.TempListItems;
import pl.eldalio.jtc.common.templist.TempListService;
import pl.eldalio.jtc.server.Cache;

/**
 * Declares no fields of its own, so each dispatch works only from the request and from the
 * session, system and application names given to the superclass.
 */
public class TempListRequestDispatcher extends ServerRequestDispatcher {
    public TempListRequestDispatcher(String pmSessionId, String pmSystemName, String pmAppName) {
        super(pmSessionId, pmSystemName, pmAppName);
    }

    /**
     * Each case returns directly, so no case falls through to the next. Any operation not listed
     * gets an error response with the text "Error".
     */
    public Response dispatch(Request request) {
        DatasetFactory datasetFactory = null;
        Dataset dataset = null;
        TempListService tempListService = null;
        TempListItems tempListItems = null;
        String sqlVariant = null;
        String dynamicParams = null;
        TempListId tempListId = null;
        // The list id starts at -1, which is also the default read from the request. ADD_ITEMS,
        // ADD_ALL_PACKETS and LOAD_LIST may replace it with an id returned by the service.
        int listId = -1;
        int offset = 0;
        int limit = 0;
        String datasetName = request.getParameter(Request.Param.DATASET_NAME);
        String listName = request.getParameter(Request.Param.LIST_NAME);
        String listNameId = request.getParameter(Request.Param.LIST_NAME_ID);
        String listTableId = request.getParameter(Request.Param.LIST_TABLE_ID);
        listId = request.getParameter(Request.Param.LIST_ID, -1);

        // Built from LIST_NAME_ID rather than LIST_NAME. Its list id stays the request value
        // unless LOAD_LIST copies a named list.
        tempListId = new TempListId();
        tempListId.setListName(listNameId);
        tempListId.setTableId(listTableId);
        tempListId.setListId(listId);

        switch (request.getOperation()) {
            case ADD_ITEMS:
                // jesli mamy jakies identyfikatory rekordow, dopisz je do tabeli
                if (request.hasData()) {
                    // The payload must be a TempListItems; any other type makes this cast throw
                    // ClassCastException.
                    tempListItems = (TempListItems) request.getData();
                    tempListService = new TempListService(this.getAppData());
                    // The id returned by the service goes back as the LIST_ID parameter, with the
                    // same items object as the payload.
                    listId = tempListService.addItems(listNameId, listTableId, tempListItems, listNameId);
                    Response response = new Response(false);
                    response.setParameter(Response.Param.LIST_ID, listId);
                    response.setData(tempListItems);

                    return response;
                } else {
                    // With no data there is nothing to add, so the reply carries no LIST_ID
                    // parameter.
                    return Response.sucess();
                }
            case ADD_ALL_PACKETS:
                // The search, operator and sort conditions all arrive as plain strings and are
                // turned into condition objects below.
                String searchOperatorString = request.getParameter(Request.Param.SEARCH_CONDITION_OPERATOR);
                String searchConditionString = request.getParameter(Request.Param.SEARCH_CONDITION);
                String sortConditionString = request.getParameter(Request.Param.SORT_CONDITION);
                sqlVariant = request.getParameter(Request.Param.SQL_VARIANT);
                datasetName = request.getParameter(Request.Param.DATASET_NAME);
                dynamicParams = request.getParameter(Request.Param.PARAMS);
                sqlVariant = request.getParameter(Request.Param.SQL_VARIANT);
                String appName = request.getParameter(Request.Param.APPLICATION_NAME);
                String filterParametersString = request.getParameter(Request.Param.FILTER_PARAMETERS);
                HashList<String, String> filterParameters = null;
                // Filter parameters are optional; when they are absent, null is passed on to the
                // service.
                if (filterParametersString != null) {
                    // parametry filtra przesylane sa jako zakodowany obiekt - trzeba go odkodowac
                    filterParameters = Utils.hexToObject(new StringBuilder(filterParametersString));
                }

                // The first operator is set on the condition built from the search string.
                SearchCondition searchCondition = new SearchCondition();
                searchCondition.and(searchConditionString);
                searchCondition.setFirstOperator(searchOperatorString);
                SortCondition sortCondition = new SortCondition();
                sortCondition.add(sortConditionString);
                tempListService = new TempListService(this.getAppData());

                // The id of the filled list is returned as the payload, boxed as an Integer.
                listId = tempListService.addAllPackets(getSession(), listNameId, listTableId, getSystemName(),
                        appName, datasetName, searchCondition, sortCondition, filterParameters, sqlVariant,
                        dynamicParams, listNameId);
                return Response.sucess(Integer.valueOf(listId));
            // usuwa podane rekordy z tabeli tymczasowej
            case DELETE_ITEMS:
                // jesli mamy jakies identyfikatory rekordow, usun je z tabeli
                if (request.hasData()) {
                    // As in ADD_ITEMS, the payload must be a TempListItems.
                    tempListItems = (TempListItems) request.getData();
                    tempListService = new TempListService(this.getAppData());
                    tempListService.deleteItems(listNameId, listTableId, tempListItems);
                }

                // Succeeds even when the request had no data and nothing was deleted.
                return Response.sucess();
            // wyczysc tabele tymczasowa
            case DELETE_ALL_ITEMS:
                tempListService = new TempListService(this.getAppData());
                tempListService.deleteAllItems(listNameId, listTableId);
                return Response.sucess();
            // sprawdza, czy lista o podanej nazwie istnieje
            case FIND_LIST:
                tempListService = new TempListService(this.getAppData());
                // Looks the list up by LIST_NAME, not by LIST_NAME_ID. The boolean result is sent
                // back as the string "true" or "false".
                boolean result = tempListService.find(listName, listTableId);
                return Response.sucess(String.valueOf(result));
            // zapisuje liste reczna
            case SAVE_LIST:
                String listDescription = request.getParameter(Request.Param.LIST_DESCRIPTION);
                tempListService = new TempListService(this.getAppData());
                // Stores the list under both its id name and its display name, together with the
                // optional description.
                tempListService.save(listNameId, listName, listTableId, listDescription);
                return Response.sucess();
            // usuwa liste reczna
            case DELETE_LIST:

                try {
                    // CHECK_OBJECT defaults to true when the request does not carry it.
                    boolean checkObject = request.getParameter(Request.Param.CHECK_OBJECT, true);

                    tempListService = new TempListService(this.getAppData());
                    tempListService.delete(listNameId, listTableId, null, checkObject);
                    return Response.sucess();
                } catch (Exception e) {
                    // Only this case catches every exception, wrapping it in a ServerException.
                    // The other cases catch at most DaoException.
                    return Response.error(new ServerException("Wystąpił błąd podczas usuwania listy ręcznej.", e));
                }
            case DELETE_TEMPLIST_OBJECT:
                // Removes the cached temporary-list object using the cache id that `TempListId`
                // derives from the request's name id, table id and list id.
                Cache.removeTempListObject(tempListId.getCacheId(), tempListId.getCacheId());
                return Response.sucess();
            // wczytuje liste tymczasowa
            case LOAD_LIST:
                // informacja, ktorego wariantu zapytania nalezy uzyc
                sqlVariant = request.getParameter(Request.Param.SQL_VARIANT);
                // informacja, ktory rekord powinien byc pierwszy
                offset = request.getParameter(Request.Param.OFFSET, 0);
                // ilosc rekordow do wczytania
                limit = request.getParameter(Request.Param.LIMIT, 0);
                // parametry dynamiczne uzyte w definicji zapytania
                dynamicParams = request.getParameter(Request.Param.PARAMS);
                // poczatkowe nazwy kolumn w wynikowym dataset
                String columnListString = request.getParameter(Request.Param.COLUMN_LIST);
                // Stays null when no column list was sent.
                ColumnList columnList = null;
                if (columnListString != null) {
                    columnList = Utils.hexToObject(new StringBuilder(columnListString));
                }

                // jesli jest podana nazwa listy, skopiuj jej zawartosc do tabeli wywolawczej
                if (!Strings.isEmpty(listName)) {
                    tempListService = new TempListService(this.getAppData());
                    // The copy must happen before reading. Setting the returned id on `tempListId`
                    // makes `getTempListRecords` read the copy, and the response reports that id.
                    listId = tempListService.copy(listNameId, listName, listTableId);
                    tempListId.setListId(listId);
                }

                // Kojarzymy dataset z odpowiadajaca mu fabryka
                datasetFactory = Cache.getDatasetFactory(getSystemName(), getAppName(), datasetName);
                // A null factory means no dataset definition exists under this name, so an error
                // naming the dataset is returned.
                if (datasetFactory != null) {
                    // Created outside the try block; `getTempListRecords` fills it with the page
                    // chosen by offset and limit.
                    dataset = datasetFactory.createDataset(getSession(), dynamicParams);

                    try {
                        datasetFactory.getTempListRecords(getSession(), dataset, tempListId, sqlVariant, offset,
                                limit, columnList, dynamicParams);

                        // Pakujemy zbior danych w pakiet
                        DatasetPackage datasetPackage = new DatasetPackage();
                        // Only the dialect, packet size and records are copied into the package
                        // sent to the client.
                        datasetPackage.setDialect(dataset.getDialect());
                        datasetPackage.setPacketSize(dataset.getPacketSize());
                        datasetPackage.setRecords(dataset.getRecords());
                        Response response = new Response(false);
                        // LIST_ID is the copied list's id, or the request's value when no list
                        // name was given (-1 if the request had none).
                        response.setParameter(Response.Param.LIST_ID, listId);
                        response.setData(datasetPackage);

                        return response;
                    } catch (DaoException e) {
                        return Response.error(e);
                    }
                } else {
                    return Response.error("Nie odnaleziono definicji zbioru danych o nazwie '" + datasetName
                            + "'.");
                }
            // ilosc rekordow listy tymczasowej
            case COUNT_ITEMS:
                try {
                    sqlVariant = request.getParameter(Request.Param.SQL_VARIANT);
                    dynamicParams = request.getParameter(Request.Param.PARAMS);
                    // Kojarzymy dataset z odpowiadajaca mu fabryka
                    datasetFactory = Cache.getDatasetFactory(getSystemName(), getAppName(), datasetName);
                    if (datasetFactory != null) {
                        // The count is sent as a decimal string; for example, 42 records give
                        // "42".
                        int count = datasetFactory.getTempListRecordCount(getSession(), tempListId, sqlVariant,
                                dynamicParams);
                        return Response.sucess(String.valueOf(count));
                    } else {
                        return Response.error("Nie odnaleziono definicji zbioru danych o nazwie '" + datasetName
                                + "'.");
                    }
                } catch ( DaoException e ) {
                    return Response.error(e);
                }
            default:
                // Reached for any operation this dispatcher does not handle.
                return Response.error("Error");
        }

    }
}
