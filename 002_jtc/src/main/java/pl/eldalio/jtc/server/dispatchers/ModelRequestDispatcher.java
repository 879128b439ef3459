/*
 * Finds a model by the name given in the request, within this dispatcher's system and application,
 * in the shared Cache, and returns it as the success payload.
 */
package pl.eldalio.jtc.server.dispatchers;

import pl.eldalio.jtc.common.connection.Request;
import pl.eldalio.jtc.common.connection.Response;
import pl.eldalio.jtc.common.model.Model;
import pl.eldalio.jtc.server.Cache;

public class ModelRequestDispatcher extends ServerRequestDispatcher {
	
	
	public ModelRequestDispatcher(final String pmSessionId, final String pmSystemName, final String pmAppName) {
		
		super(pmSessionId, pmSystemName, pmAppName);
	}
	
	
	@Override
	public Response dispatch(final Request pmRequest) {
		
		final String lvModelName = pmRequest.<String>getParameter(Request.Param.MODEL_NAME);
		if (lvModelName == null) {
			return (Response.error("Brak nazwy modelu w obiekcie żądania."));
		}
		
		// A null from the cache is reported as a not-found error that names the requested model.
		final Model lvModel = Cache.getModel(getSystemName(), getAppName(), lvModelName);
		if (lvModel == null) {
			return (Response.error(String.format("Nie znaleziono modelu o nazwie '%s'.", lvModelName)));
		}
		return (Response.sucess(lvModel));
	}
	
}
