/*
 * Commits a change-log transaction sent by the client and replies with the transaction produced by
 * the data layer. The binary-transmission setting in JtcConfig decides the form of the payload
 * both ways: a Transaction object, or XML text held in a StringBuilder. A DaoException is sent
 * back as the response data, and other exceptions as their message.
 */
package pl.eldalio.jtc.server.dispatchers;

import pl.eldalio.jtc.common.changelog.Transaction;
import pl.eldalio.jtc.common.changelog.TransactionParser;
import pl.eldalio.jtc.common.connection.Request;
import pl.eldalio.jtc.common.connection.Response;
import pl.eldalio.jtc.common.dao.Dao;
import pl.eldalio.jtc.common.exceptions.server.DaoException;
import pl.eldalio.jtc.common.settings.JtcConfig;

public class TransactionRequestDispatcher extends ServerRequestDispatcher {
    public TransactionRequestDispatcher(String pmSessionId, String pmSystemName, String pmAppName) {
        super(pmSessionId, pmSystemName, pmAppName);
    }

    public Response dispatch(Request request) {
        // Starts empty; Dao.commitTransaction fills it, and it becomes the reply.
        Transaction responseTransaction = new Transaction(null);
        Transaction requestTransaction = null;

        if (request.hasData()) {
            if (JtcConfig.getInstance().isBinaryTransmission()) {
                requestTransaction = (Transaction) request.getData();
            } else {
//              Transakcja xml jest zapisana w StringBuilder
                StringBuilder buffer = (StringBuilder) request.getData();
                TransactionParser parser = new TransactionParser();
                // If parsing fails, requestTransaction stays null and the generic error at the end
                // is returned.
                if (parser.parse(buffer)) {
                    requestTransaction = parser.getTransaction();
                }
            }

            if (requestTransaction != null) {
                try {
                    Dao.commitTransaction(getSystemName(), getSession(), requestTransaction, responseTransaction);

                    if (JtcConfig.getInstance().isBinaryTransmission()) {
                        return Response.sucess(responseTransaction);
                    } else {
                        return Response.sucess(responseTransaction.getAsXML());
                    }

                } catch (DaoException e) {
                    // The exception object itself is the data, so the client gets the whole
                    // DaoException, not only its text.
                    Response response = new Response(true);
                    response.setData(e);
                    return response;
                } catch (Exception e) {
                    return Response.error(e.getMessage());
                }
            }
        }

        // Reached when the request has no data or its XML gave no transaction.
        return Response.error("Błąd w obiekcie żądania zatwierdzenia transakcji.");
    } //dispatch()
}
