/*
 * Switches the session's active role to the one named in the request, but only when the session
 * already lists that role among its role names. A name that Strings.isEmpty rejects, a missing
 * session or an unlisted role yields an error instead.
 */
package pl.eldalio.jtc.server.dispatchers;

import pl.eldalio.jtc.common.Session;
import pl.eldalio.jtc.common.Strings;
import pl.eldalio.jtc.common.connection.Request;
import pl.eldalio.jtc.common.connection.Response;

public class RoleRequestDispatcher extends ServerRequestDispatcher {
	
	
	public RoleRequestDispatcher(final String pmSessionId, final String pmSystemName, final String pmAppName) {
		
		super(pmSessionId, pmSystemName, pmAppName);
	}
	
	
	@Override
	public Response dispatch(final Request pmRequest) {
		
		final String lvRoleName = pmRequest.getParameter(Request.Param.USER_ROLE);
		if (Strings.isEmpty(lvRoleName)) {
			return Response.error("No role name.");
		}
		
		final Session lvSession = getSession();
		if (lvSession == null) {
			return Response.error("Invalid session.");
		}
		
		if (!lvSession.getRoleNames().contains(lvRoleName))
			return Response.error("User can not have role '%s'.", lvRoleName);
		
		lvSession.setRoleName(lvRoleName);
		
		return Response.sucess();
	}
	
}
