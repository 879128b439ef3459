/*
 * Answers a permissions query for a login and role, both of which must be present in the request.
 * The security bean then supplies the default permission flag and the user's permission set. The
 * response carries the flag directly and the permissions serialized to a hex string by
 * Utils.objectsToHex.
 */
package pl.eldalio.jtc.server.dispatchers;

import pl.eldalio.jtc.common.Permissions;
import pl.eldalio.jtc.common.UserPermissions;
import pl.eldalio.jtc.common.Utils;
import pl.eldalio.jtc.common.connection.Request;
import pl.eldalio.jtc.common.connection.Response;
import pl.eldalio.jtc.server.ejb.SecurityLocal;

public class PermissionRequestDispatcher extends ServerRequestDispatcher {
	
	
	public PermissionRequestDispatcher(final String pmSessionId, final String pmSystemName, final String pmAppName) {
		
		super(pmSessionId, pmSystemName, pmAppName);
	}
	
	
	@Override
	public Response dispatch(final Request pmRequest) {
		
		final String lvLogin = pmRequest.getParameter(Request.Param.USER_LOGIN);
		if (lvLogin == null) {
			return Response.error("No user login.");
		}
		final String lvUserRole = pmRequest.getParameter(Request.Param.USER_ROLE);
		if (lvUserRole == null) {
			return Response.error("No user role.");
		}
		final String lvParams = pmRequest.getParameter(Request.Param.PARAMS);
		
		final SecurityLocal lvSecurityBean = getSecurityBean();
		if (lvSecurityBean == null) {
			return Response.error("Invalid security bean.");
		}
		// These defaults hold only until the try block assigns them; an exception returns before
		// they are used.
		boolean lvDefaultPermission = false;
		final UserPermissions lvUserPermissions = new UserPermissions();
		Permissions lvPermissions = null;
		
		// Both bean calls share one try, so a failure in either returns an error and nothing from
		// the first call is sent.
		try {
			lvDefaultPermission = lvSecurityBean.getDefaultPermission();
			lvPermissions = lvSecurityBean.getUserPermissions(lvLogin, lvUserRole, lvParams);
		} catch (final Exception exception) {
			return Response.error(getErrorMessage(exception));
		}
		
		lvUserPermissions.setDefaultPermission(lvDefaultPermission);
		lvUserPermissions.setPermissions(lvPermissions);
		
		final Response lvResponse = Response.sucess();
		lvResponse.setParameter(Response.Param.DEFAULT_PERMISSION, lvDefaultPermission);
		lvResponse.setParameter(Response.Param.PERMISSIONS, Utils.objectsToHex(new Object[] { lvPermissions }).toString());
		return lvResponse;
	}
	
}
