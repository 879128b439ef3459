/*
 * Logs a user in for the current session. It authenticates the login through the security bean,
 * then fetches the role names, password-expiry and account-lock flags, user id, and first and last
 * names, each in its own try. Any failure records a failed login with the trace bean and returns
 * the error message. Only after every lookup succeeds is the session filled in, handed back to the
 * security bean, and the login traced as successful. The response carries the comma-joined role
 * names, both flags and the user id.
 */
package pl.eldalio.jtc.server.dispatchers;

import pl.eldalio.jtc.common.Session;
import pl.eldalio.jtc.common.connection.Request;
import pl.eldalio.jtc.common.connection.Response;
import pl.eldalio.jtc.server.ejb.SecurityLocal;
import pl.eldalio.jtc.server.ejb.TraceLocal;

public class LoginRequestDispatcher extends ServerRequestDispatcher {
	
	
	public LoginRequestDispatcher(final String pmSessionId, final String pmSystemName, final String pmAppName) {
		
		super(pmSessionId, pmSystemName, pmAppName);
	}
	
	
	@Override
	public Response dispatch(final Request pmRequest) {
		
		final String lvLogin = pmRequest.getParameter(Request.Param.USER_LOGIN);
		if (lvLogin == null)
			return Response.error("No user login.");
		
		final int lvUserId;
		final String lvPassword = pmRequest.getParameter(Request.Param.USER_PASSWORD);
		// The computer id defaults to -1 when the client sends none, and it is stored in the
		// session as given.
		int lvComputerId = pmRequest.getParameter(Request.Param.COMPUTER_ID, -1);
		final String lvParams = pmRequest.getParameter(Request.Param.PARAMS);
		
		final Session lvSession = getSession();
		if (lvSession == null)
			return Response.error("Invalid session.");
		
		final SecurityLocal lvSecurityBean = getSecurityBean();
		final TraceLocal lvTraceBean = getTraceBean();
		if (lvSecurityBean == null)
			return Response.error("Invalid security bean.");
		
		// The user data in the session is cleared before authentication, so a failed attempt
		// leaves no identity from an earlier login in place.
		lvSession.setLogin(null);
		lvSession.setFirstName(null);
		lvSession.setLastName(null);
		lvSession.setUserId(-1);
		lvSession.setRoleNames(null);
		lvSession.setRoleName(null);
		lvSession.setParams(null);
		
		try {
			// A rejected login shows up here as an exception, not as a return value. The catch
			// traces the failure and sends the message back.
			lvSecurityBean.loginUser(lvLogin, lvPassword, lvParams);
		} catch (final Exception exception) {
			lvTraceBean.logUserLogin(lvLogin, false);
			return Response.error(getErrorMessage(exception));
		}
		
		final String[] lvRoleNames;
		try {
			lvRoleNames = lvSecurityBean.getUserRoleNames(lvLogin, lvParams);
		} catch (final Exception exception) {
			lvTraceBean.logUserLogin(lvLogin, false);
			return Response.error(getErrorMessage(exception));
		}
		
		final boolean lvPasswordExpired;
		try {
			lvPasswordExpired = lvSecurityBean.hasUserPasswordExpired(lvLogin, lvParams);
		} catch (final Exception exception) {
			lvTraceBean.logUserLogin(lvLogin, false);
			return Response.error(getErrorMessage(exception));
		}
		
		final boolean lvAccountLocked;
		try {
			lvAccountLocked = lvSecurityBean.isUserAccountLocked(lvLogin, lvParams);
		} catch (final Exception exception) {
			lvTraceBean.logUserLogin(lvLogin, false);
			return Response.error(getErrorMessage(exception));
		}
		
		try {
			lvUserId = lvSecurityBean.getUserId(lvLogin, lvParams);
		} catch (final Exception exception) {
			lvTraceBean.logUserLogin(lvLogin, false);
			return Response.error(getErrorMessage(exception));
		}
		
		final String lvFirstName;
		try {
			lvFirstName = lvSecurityBean.getUserFirstName(lvLogin, lvParams);
		} catch (final Exception exception) {
			lvTraceBean.logUserLogin(lvLogin, false);
			return Response.error(getErrorMessage(exception));
		}
		
		final String lvLastName;
		try {
			lvLastName = lvSecurityBean.getUserLastName(lvLogin, lvParams);
		} catch (final Exception exception) {
			lvTraceBean.logUserLogin(lvLogin, false);
			return Response.error(getErrorMessage(exception));
		}
		
		lvSession.setLogin(lvLogin);
		lvSession.setUserId(lvUserId);
		lvSession.setFirstName(lvFirstName);
		lvSession.setLastName(lvLastName);
		lvSession.setRoleNames(lvRoleNames);
		// No single active role is chosen at login; only the full list of role names is kept.
		lvSession.setRoleName(null);
		lvSession.setComputer(lvComputerId);
		lvSession.setParams(lvParams);
		
		lvSecurityBean.setSession(lvSession);
		
		lvTraceBean.logUserLogin(lvLogin, true);
		
		final Response lvResponse = Response.sucess();
		// The role names are read back from the session, whose getter returns a list with
		// getCommaList, and are sent as one comma-separated string.
		lvResponse.setParameter(Response.Param.ROLE_NAMES, lvSession.getRoleNames().getCommaList());
		lvResponse.setParameter(Response.Param.PASSWORD_EXPIRED, lvPasswordExpired);
		lvResponse.setParameter(Response.Param.ACCOUNT_LOCKED, lvAccountLocked);
		lvResponse.setParameter(Response.Param.USER_ID, lvUserId);
		return (lvResponse);
		
	}
	
}
