/*
 * Sets a user's password on behalf of the session's user. The target login, new password and
 * params come from the request, while the acting user's login comes from the session. The security
 * bean makes the change, and any exception it throws is turned into an error response.
 */
package pl.eldalio.jtc.server.dispatchers;

import pl.eldalio.jtc.common.Session;
import pl.eldalio.jtc.common.connection.Request;
import pl.eldalio.jtc.common.connection.Response;
import pl.eldalio.jtc.server.Log;
import pl.eldalio.jtc.server.ejb.SecurityLocal;

public class PasswordRequestDispatcher extends ServerRequestDispatcher {
	
	
	public PasswordRequestDispatcher(final String pmSessionId, final String pmSystemName, final String pmAppName) {
		
		super(pmSessionId, pmSystemName, pmAppName);
	}
	
	
	@Override
	public Response dispatch(final Request pmRequest) {
		
		Log.debug();
		
		final String lvLogin = pmRequest.getParameter(Request.Param.USER_LOGIN);
		if (lvLogin == null)
			return Response.error("No user login.");
		
		// Password and params are not checked for null here; they go to the security bean as they
		// are.
		final String lvPassword = pmRequest.getParameter(Request.Param.USER_PASSWORD);
		final String lvParams = pmRequest.getParameter(Request.Param.PARAMS);
		
		final Session lvSession = getSession();
		if (lvSession == null)
			return Response.error("Invalid session.");
		
		final SecurityLocal lvSecurityBean = getSecurityBean();
		if (lvSecurityBean == null)
			return Response.error("Invalid security bean.");
		
		try {
			lvSecurityBean.setUserPassword(lvSession.getLogin(), lvLogin, lvPassword, lvParams);
		} catch (final Exception exception) {
			return Response.error(getErrorMessage(exception));
		}
		
		return Response.sucess();
	}
	
}
