/*
 * Runs a raw SQL statement sent by the client against a data source, choosing one of three kinds
 * by request flags. A query collects its rows into an ExternalRecordSetPackage, an update returns
 * its row count, and a function call returns a single value. The flags are tested in the order
 * query, update, function, so only the first one set runs, and a request with none set gets an
 * error response. In each branch a DaoException from Dao becomes an error response.
 */
package pl.eldalio.jtc.server.dispatchers;

import pl.eldalio.jtc.common.SQL;
import pl.eldalio.jtc.common.connection.Request;
import pl.eldalio.jtc.common.connection.Response;
import pl.eldalio.jtc.common.dao.Dao;
import pl.eldalio.jtc.common.dataset.DataType;
import pl.eldalio.jtc.common.dataset.ExternalRecordSetPackage;
import pl.eldalio.jtc.common.exceptions.server.DaoException;
import pl.eldalio.jtc.common.exceptions.server.ServerException;
import pl.eldalio.jtc.server.Cache;

 public class ExecuteStatementRequestDispatcher extends ServerRequestDispatcher {
  public ExecuteStatementRequestDispatcher(String pmSessionId, String pmSystemName, String pmAppName) {
    super(pmSessionId, pmSystemName, pmAppName);
  } // public ExecuteStatementRequestDispatcher(String pmSessionId, String pmSystemName, String pmAppName)

  public Response dispatch(Request pmRequest) {
    Response lvResponse;
    boolean lvQueryStatement = pmRequest.getParameter(Request.Param.QUERY_STATEMENT, false);
    boolean lvUpdateStatement = pmRequest.getParameter(Request.Param.UPDATE_STATEMENT, false);
    boolean lvFunctionStatement = pmRequest.getParameter(Request.Param.FUNCTION_STATEMENT, false);
    String lvSQLStatement = pmRequest.getParameter(Request.Param.SQL_STATEMENT);
    // RETURN_TYPE names a DataType, which is mapped to its SQL type code, and without it the code
    // is 0. Only the function branch uses this value.
    int lvReturnType = (pmRequest.getParameter(Request.Param.RETURN_TYPE) != null ? DataType.findByName(pmRequest.getParameter(Request.Param.RETURN_TYPE)).getSQLType() : 0);
    // When the request names no data source, the default data source from the cached AppData of
    // this system and application is used.
    String lvDataSourceName = pmRequest.getParameter(Request.Param.DATASOURCE_NAME, Cache.getAppData(getSystemName(), getAppName()).getDefaultDataSourceName());

    if (lvQueryStatement) { // Request zawiera informacje o poleceniu SQL typu "QUERY".
      try {
        ExternalRecordSetPackage lvExternalRecordSetPackage = new ExternalRecordSetPackage();

        // Dao fills the package passed in, and that same package becomes the response data.
        Dao.executeQuery(getSession(), lvExternalRecordSetPackage, lvSQLStatement, lvDataSourceName);

        lvResponse = Response.sucess(lvExternalRecordSetPackage);
      } catch (DaoException pmEDao) {
        lvResponse = Response.error(pmEDao);
      }
      return lvResponse;
    }

    if (lvUpdateStatement) { // Request zawiera informacje o poleceniu SQL typu "UPDATE".
      try {
        int lvUpdateCount = Dao.executeUpdate(getSession(), lvSQLStatement, lvDataSourceName);
        lvResponse = Response.sucess(lvUpdateCount);
      } catch (DaoException pmEDao) {
        lvResponse = Response.error(pmEDao);
      }
      return lvResponse;
    }

    if (lvFunctionStatement) {
      try {
        SQL.Dialect lvDefaultDialect = Cache.getAppData(getSystemName(), getAppName()).getDefaultDialect();
        // The request data is cast to Object[] and passed as the function arguments, together with
        // the application's default SQL dialect and the return type code.
        Object lvFunctionResult = Dao.executeFunction(getSession(), lvSQLStatement, lvDataSourceName, lvDefaultDialect, lvReturnType, Object[].class.cast(pmRequest.getData()));
        lvResponse = Response.sucess(lvFunctionResult);
      } catch (DaoException pmEDao) {
        lvResponse = Response.error(pmEDao);
      }
      return lvResponse;
    }

    return Response.error(new ServerException("Nieustawiony typ zapytania SQL."));
  } // public Response dispatch(Request pmRequest)
} // public class ExecuteStatementRequestDispatcher extends ServerRequestDispatcher
