/*
 * Answers a version request with a response whose data is the version held by the JtcConfig
 * singleton; the request contents are not read.
 */
package pl.eldalio.jtc.server.dispatchers;

import pl.eldalio.jtc.common.connection.Request;
import pl.eldalio.jtc.common.connection.Response;
import pl.eldalio.jtc.common.settings.JtcConfig;

public class VersionRequestDispatcher extends ServerRequestDispatcher {

	public VersionRequestDispatcher(String pmSessionId, String pmSystemName, String pmAppName) {
		super(pmSessionId, pmSystemName, pmAppName);
	}

	@Override
	public Response dispatch (Request pmRequest) {
		Response lvResponse = new Response(false);
		lvResponse.setData(JtcConfig.getInstance().getVersion());
		return lvResponse;
	}

}
