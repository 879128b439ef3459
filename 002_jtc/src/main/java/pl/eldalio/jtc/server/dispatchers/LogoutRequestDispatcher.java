/*
 * Logs a user out: the login and optional params come from the request, and the security and trace
 * beans come from the base dispatcher. A missing login or bean ends the call early with an error
 * response; otherwise the user is logged out and the logout is traced.
 */
package pl.eldalio.jtc.server.dispatchers;

import pl.eldalio.jtc.common.connection.Request;
import pl.eldalio.jtc.common.connection.Response;
import pl.eldalio.jtc.server.ejb.SecurityLocal;
import pl.eldalio.jtc.server.ejb.TraceLocal;

public class LogoutRequestDispatcher extends ServerRequestDispatcher {


	public LogoutRequestDispatcher(final String pmSessionId, final String pmSystemName, final String pmAppName) {

		super(pmSessionId, pmSystemName, pmAppName);
	}


	@Override
	public Response dispatch(final Request pmRequest) {

		final String lvLogin = pmRequest.getParameter(Request.Param.USER_LOGIN);
		if (lvLogin == null) {
			return Response.error("No user login.");
		}

		final String lvParams = pmRequest.getParameter(Request.Param.PARAMS);

		final SecurityLocal lvSecurityBean = getSecurityBean();
		if (lvSecurityBean == null) {
			return Response.error("Invalid security bean.");
		}

		final TraceLocal lvTraceBean = getTraceBean();
		if (lvTraceBean == null) {
			return Response.error("Invalid security bean.");
		}

		// The logout runs before the trace entry, so a failure in logoutUser skips tracing; any
		// exception becomes an error via getErrorMessage.
		try {
			lvSecurityBean.logoutUser(lvLogin, lvParams);
			lvTraceBean.logUserLogout(lvLogin);
		} catch (final Exception exception) {
			return Response.error(getErrorMessage(exception));
		}
		return (Response.sucess());

	}

}
