/*
 * Checks a user password from the request through the security bean from the base class, and
 * replies with an empty success or an error message.
 */
package pl.eldalio.jtc.server.dispatchers;

import pl.eldalio.jtc.common.connection.Request;
import pl.eldalio.jtc.common.connection.Response;
import pl.eldalio.jtc.server.Log;
import pl.eldalio.jtc.server.ejb.SecurityLocal;

public class ValidatePasswordRequestDispatcher extends ServerRequestDispatcher {
    public ValidatePasswordRequestDispatcher(String pmSessionId, String pmSystemName, String pmAppName) {
        super(pmSessionId, pmSystemName, pmAppName);
    }

    public Response dispatch(Request request) {
        Log.debug();
        String password = request.getParameter(Request.Param.USER_PASSWORD);
        // A missing parameter returns before the security bean is looked up.
        if (password == null) {
            return Response.error("No user password.");
        }

        SecurityLocal securityBean = super.getSecurityBean();
        if (securityBean == null) {
            return Response.error("Invalid security bean.");
        }

        try {
            // Any exception here counts as a failed check, and its text from getErrorMessage
            // becomes the error.
            securityBean.validatePassword(password);
        } catch (Exception e) {
            return Response.error(getErrorMessage(e));
        }

        return Response.sucess();
    }
}
