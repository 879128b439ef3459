package pl.eldalio.jtc.server.dispatchers;

import pl.eldalio.jtc.common.changelog.Transaction;
import pl.eldalio.jtc.common.connection.Request;
import pl.eldalio.jtc.common.connection.Response;
import pl.eldalio.jtc.server.trace.Tracer;

/**
 * Przetwarzanie zapytania będącego wynikiem śledzenia akcji.
 */
public class TraceRequestDispatcher extends ServerRequestDispatcher {

    public TraceRequestDispatcher(String pmSessionId, String pmSystemName, String pmAppName) {
        super(pmSessionId, pmSystemName, pmAppName);
    }

    /**
     * Funkcja przekazuje do tracera podany obiekt Transaction
     * 
     * @param request zapytanie typu Transaction
     * @return obiekt wyniku zapytania - bez danych
     */
    public Response dispatch(Request request) {
        if (request.hasData()) {
            // wydobywamy transakcję
            Transaction transaction = (Transaction) request.getData();
            if (transaction != null) {
                Tracer.trace(getSystemName(), getSession(), transaction,null);
            }
        }

        return Response.sucess();
    } //dispatch()

} //class TraceRequestDispatcher
