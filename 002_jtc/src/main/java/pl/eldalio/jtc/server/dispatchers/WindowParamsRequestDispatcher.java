/*
 * Replies with the client window size and mode, plus the form names used to load and save
 * temporary lists, filters and reports, all read from the AppData that getAppData returns for this
 * dispatcher's application.
 */
package pl.eldalio.jtc.server.dispatchers;

import pl.eldalio.jtc.common.connection.Request;
import pl.eldalio.jtc.common.connection.Response;
import pl.eldalio.jtc.server.AppData;

public class WindowParamsRequestDispatcher extends ServerRequestDispatcher {

	public WindowParamsRequestDispatcher(String pmSessionId, String pmSystemName, String pmAppName) {
		super(pmSessionId, pmSystemName, pmAppName);
	}

	@Override
	public Response dispatch (Request pmRequest) {
		AppData lvAppData = getAppData();
		// Without AppData, an error response is returned instead, with the application name filled
		// into the message's %s placeholder.
		if (lvAppData == null) {
			return Response.error("Nie odnaleziono aplikacji o nazwie '%s'.", getAppName());
		} else {
			Response lvResponse = new Response(false);

			lvResponse.setParameter(Response.Param.CLIENT_WINDOW_WIDTH, lvAppData.getWindowWidth());
			lvResponse.setParameter(Response.Param.CLIENT_WINDOW_HEIGHT, lvAppData.getWindowHeight());
			lvResponse.setParameter(Response.Param.CLIENT_WINDOW_MODE, lvAppData.getWindowMode());

			// Each load/save pair is passed through as a form name, unchanged from AppData.
			lvResponse.setParameter(Response.Param.TEMP_LIST_LOAD_FRAME, lvAppData.getTempListLoadFormName());
			lvResponse.setParameter(Response.Param.TEMP_LIST_SAVE_FRAME, lvAppData.getTempListSaveFormName());
			lvResponse.setParameter(Response.Param.FILTER_LOAD_FRAME, lvAppData.getFilterLoadFormName());
			lvResponse.setParameter(Response.Param.FILTER_SAVE_FRAME, lvAppData.getFilterSaveFormName());
			lvResponse.setParameter(Response.Param.REPORT_LOAD_FRAME, lvAppData.getReportLoadFormName());
			lvResponse.setParameter(Response.Param.REPORT_SAVE_FRAME, lvAppData.getReportSaveFormName());

			return lvResponse;
		}
	}

}
