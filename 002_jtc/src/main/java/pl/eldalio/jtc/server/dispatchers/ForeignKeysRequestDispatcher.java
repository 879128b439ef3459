/*
 * Reads foreign-key metadata from the application's default data source, either for one table or
 * for all tables, depending on the request operation. Each call builds a new DbMetaData for that
 * data source. A DaoConnectionException is printed and turned into an error response that carries
 * its message.
 */
package pl.eldalio.jtc.server.dispatchers;

import java.util.HashMap;

import pl.eldalio.jtc.common.connection.Request;
import pl.eldalio.jtc.common.connection.Response;
import pl.eldalio.jtc.common.db.DbMetaData;
import pl.eldalio.jtc.common.db.ForeignKeys;
import pl.eldalio.jtc.common.exceptions.server.DaoConnectionException;
import pl.eldalio.jtc.server.Cache;

 /**
 * Klasa sluzy pobieraniu kluczy obcych z metadanych bazy danych.
 */
public class ForeignKeysRequestDispatcher extends ServerRequestDispatcher {
  public ForeignKeysRequestDispatcher(String pmSessionId, String pmSystemName, String pmAppName) {
    super(pmSessionId, pmSystemName, pmAppName);
  } // public ForeignKeysRequestDispatcher(String pmSessionId, String pmSystemName, String pmAppName)

  public Response dispatch(Request pmRequest) {
    switch(pmRequest.getOperation()) {
    // Only these two operations are handled. Any other operation falls out of the switch to the
    // error response below, which includes the operation's name.
    case ALL_FOREIGN_KEYS  :
      return getAllForeignKeys(pmRequest);
    case FOREIGN_KEYS_FOR_TABLE:
      return getForeignKeys(pmRequest);
    }
    return Response.error("Nieznany typ operacji: %s" + pmRequest.getOperation());
  } // public Response dispatch(Request pmRequest)

  private Response getForeignKeys (Request pmRequest) {
    try {
      String lvTableName = pmRequest.getParameter(Request.Param.TABLE_NAME);
      DbMetaData lvDbMetaData = new DbMetaData(Cache.getAppData(getSystemName(), getAppName()).getDefaultDataSourceName());
      // The table name comes from TABLE_NAME, and the result holds the foreign keys of that one
      // table.
      ForeignKeys lvForeignKeysArrayList = lvDbMetaData.getForeignKeys(lvTableName);
      return Response.sucess(lvForeignKeysArrayList);
    } catch (DaoConnectionException pmEDaoConnection) {
      pmEDaoConnection.printStackTrace();
      return Response.error(pmEDaoConnection.getMessage());
    }
      
  }
  
  private Response getAllForeignKeys(Request pmRequest) {
    try {
      DbMetaData lvDbMetaData = new DbMetaData(Cache.getAppData(getSystemName(), getAppName()).getDefaultDataSourceName());
      // The map holds one ForeignKeys value per String key and is sent back as it is.
      HashMap<String, ForeignKeys> lvForeignKeysMap = lvDbMetaData.getAllForeignKeys();
      return Response.sucess(lvForeignKeysMap);
    } catch (DaoConnectionException pmEDaoConnection) {
      pmEDaoConnection.printStackTrace();
      return Response.error(pmEDaoConnection.getMessage());
    }
  }
} // public class ForeignKeysRequestDispatcher extends ServerRequestDispatcher
