/*
 * Answers a request for the main form name of the application this dispatcher was built for, read
 * from the AppData given by the base dispatcher; the request itself is not read.
 */
package pl.eldalio.jtc.server.dispatchers;

import pl.eldalio.jtc.common.connection.Request;
import pl.eldalio.jtc.common.connection.Response;
import pl.eldalio.jtc.server.AppData;

public class MainFormRequestDispatcher extends ServerRequestDispatcher {
	
	
	public MainFormRequestDispatcher(final String pmSessionId, final String pmSystemName, final String pmAppName) {
		
		super(pmSessionId, pmSystemName, pmAppName);
	}
	
	
	@Override
	public Response dispatch(final Request pmRequest) {
		
		final AppData lvAppData = getAppData();
		if (lvAppData == null) {
			return (Response.error("Nie odnaleziono aplikacji o nazwie '%s'.", getAppName()));
		}
		return (Response.sucess(new StringBuilder(lvAppData.getMainFormName())));
	}
	
}
