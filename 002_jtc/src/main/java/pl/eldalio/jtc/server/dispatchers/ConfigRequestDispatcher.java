package pl.eldalio.jtc.server.dispatchers;

import java.io.IOException;

import pl.eldalio.jtc.common.connection.Request;
import pl.eldalio.jtc.common.connection.Response;
import pl.eldalio.jtc.common.settings.ConfigParams;
import pl.eldalio.jtc.server.Cache;

 /**
 * Klasa obsluguje zapytania typu CONFIG. Obsluga zapytania polega na pobraniu nazwy konfiguracji
 * z zapytania i na tej podstawie pobraniu parametrow ze slownika Cache lub ustawieniu
 * wskazanego parametru.
 */
public class ConfigRequestDispatcher extends ServerRequestDispatcher {
  public ConfigRequestDispatcher(String pmSessionId, String pmSystemName, String pmAppName) {
    super(pmSessionId, pmSystemName, pmAppName);
  }

  public Response dispatch(Request pmRequest) {
    String lvConfigName = pmRequest.getParameter(Request.Param.CONFIG_NAME);
    String lvConfigParamName = pmRequest.getParameter(Request.Param.CONFIG_PARAM);
    String lvConfigParamValue = pmRequest.getParameter(Request.Param.CONFIG_PARAM_VALUE);

    if (lvConfigParamName != null) {
      try {
        Cache.setConfigParam(lvConfigName, lvConfigParamName, lvConfigParamValue);
        return Response.sucess();
      } catch (IOException pmEIO) {
        pmEIO.printStackTrace();
        return Response.error("Nie odnaleziono konfiguracji o nazwie '" + lvConfigName + "'.");
      }
    }

    ConfigParams<?, ?> lvConfigParams = Cache.getConfig(lvConfigName);
    if (lvConfigParams == null) {
      return Response.error("Nie odnaleziono konfiguracji o nazwie '" + lvConfigName + "'.");
    } else {
      return Response.sucess(lvConfigParams);
    }
  } // public Response dispatch(Request pmRequest)
} // public class ConfigRequestDispatcher extends ServerRequestDispatcher
