package pl.eldalio.jtc.server.dispatchers;

import pl.eldalio.jtc.common.connection.Request;
import pl.eldalio.jtc.common.connection.Response;
import pl.eldalio.jtc.server.AppData;

/**
 * Przetwarzanie zapytania o nazwę motywu.
 */
public class ThemeRequestDispatcher extends ServerRequestDispatcher {

    public ThemeRequestDispatcher(String pmSessionId, String pmSystemName, String pmAppName) {
        super(pmSessionId, pmSystemName, pmAppName);
    }

    /**
     * Zwraca nazwę motywu.
     * 
     * @param request zapytanie
     * @return obiekt wyniku - motyw jako StringBuilder
     */
    public Response dispatch(Request request) {
        AppData appData = getAppData();
        if (appData != null) {
            return Response.sucess(new StringBuilder(appData.getThemeName()));
        } else {
            return Response.error("Nie odnaleziono aplikacji o nazwie '%s'.", getAppName());
        }
    } //dispatch()

} //class ThemeRequestDispatcher
