package pl.eldalio.jtc.server.dispatchers;

import java.util.TimeZone;

import pl.eldalio.jtc.common.Utils;
import pl.eldalio.jtc.common.connection.Request;
import pl.eldalio.jtc.common.connection.Response;
import pl.eldalio.jtc.common.exceptions.server.ServerException;

 /**
 * Klasa sluzaca do obslugi zapytan typu DATE.
 * Pobiera i zwraca aktualny czas lub strefe czasowa serwera.
 */
public class DateRequestDispatcher extends ServerRequestDispatcher {
  public DateRequestDispatcher(String pmSessionId, String pmSystemName, String pmAppName) {
    super(pmSessionId, pmSystemName, pmAppName);
  } // public DateRequestDispatcher(String pmSessionId, String pmSystemName, String pmAppName)

  public Response dispatch(Request pmRequest) {
    Response lvResponse = Response.sucess();
    switch (pmRequest.getOperation()) {
      case CURRENT_DATE:
        lvResponse.setParameter(Response.Param.CURRENT_DATE, Utils.getCurrentDate().getTimeInMillis());
        break;
      case SERVER_TIMEZONE:
        lvResponse.setData(TimeZone.getDefault());
        break;
      default:
        return Response.error(new ServerException("Unable to locate method, which should be called in DateRequestDispatcher"));
    } // switch (pmRequest.getOperation())

    return lvResponse;
  } // public Response dispatch(Request pmRequest)
 
} // public class DateRequestDispatcher extends ServerRequestDispatcher
