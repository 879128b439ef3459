/*
 * Answers a request for a computer identifier by passing the request's PARAMS string to the
 * security bean's getComputerId and returning the number in the COMPUTER_ID response parameter. A
 * missing bean or an ActionException from the lookup becomes an error response instead.
 */
package pl.eldalio.jtc.server.dispatchers;

import pl.eldalio.jtc.common.connection.Request;
import pl.eldalio.jtc.common.connection.Response;
import pl.eldalio.jtc.server.ejb.ActionException;
import pl.eldalio.jtc.server.ejb.SecurityLocal;

public class GetComputerIdRequestDispatcher extends ServerRequestDispatcher {
	
	
	public GetComputerIdRequestDispatcher(final String pmSessionId, final String pmSystemName, final String pmAppName) {
		
		super(pmSessionId, pmSystemName, pmAppName);
	}
	
	
	@Override
	public Response dispatch(final Request pmRequest) {
		
		final String lvParams = pmRequest.getParameter(Request.Param.PARAMS);
		
		final SecurityLocal lvSecurityBean = getSecurityBean();
		if (lvSecurityBean == null)
			return Response.error("Invalid security bean.");
		
		// The -1 is only an initial value: the catch returns early, so any response that reaches
		// COMPUTER_ID carries the bean's result.
		int lvComputer = -1;
		
		try {
			lvComputer = lvSecurityBean.getComputerId(lvParams);
		} catch (ActionException e) {
			return Response.error(getErrorMessage(e));
		}
		
		Response lvResponse = Response.sucess();
		lvResponse.setParameter(Response.Param.COMPUTER_ID, lvComputer);
		return (lvResponse);
		
	}
	
}
