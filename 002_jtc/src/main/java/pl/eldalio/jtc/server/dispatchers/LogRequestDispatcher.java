/*
 * Turns logging requests into trace bean calls, choosing the call by the request's operation: form
 * opening, form closing, control action, custom text, or reloading trace parameters. The
 * application name and include prefix are read once before the switch, though custom info does not
 * use the prefix. Form-close names and trace parameters arrive as hex strings of serialized
 * objects and are decoded through Utils. Every exception inside the try becomes an error response,
 * and operations not in the switch fall through to a plain success.
 */
package pl.eldalio.jtc.server.dispatchers;

import pl.eldalio.jtc.common.OpenMode;
import pl.eldalio.jtc.common.StringList;
import pl.eldalio.jtc.common.Utils;
import pl.eldalio.jtc.common.api.Params;
import pl.eldalio.jtc.common.connection.Request;
import pl.eldalio.jtc.common.connection.Response;
import pl.eldalio.jtc.server.ejb.TraceLocal;

public class LogRequestDispatcher extends ServerRequestDispatcher {


	public LogRequestDispatcher(final String pmSessionId, final String pmSystemName, final String pmAppName) {

		super(pmSessionId, pmSystemName, pmAppName);
	}


	/**
	 * {@inheritDoc}
	 */
	public Response dispatch(final Request pmRequest) {

		final TraceLocal lvTraceBean = getTraceBean();

		try {
			String lvFormName = null;
			final String lvAppName = pmRequest.<String>getParameter(Request.Param.APPLICATION_NAME);
			final String lvIncludePrefix = pmRequest.<String>getParameter(Request.Param.INCLUDE_PREFIX);
			String lvControlName;
			StringList lvFormNames = null;
			String lvCustomText = null;
			Object[] lvObjects;
			Params lvParams = null;

			switch (pmRequest.getOperation()) {
				case FORM_OPEN: {
					// A missing FORM_OPEN_TYPE defaults to 0 before OpenMode.findByValue maps it,
					// and a missing SUCCESS defaults to false.
					final OpenMode lvOpenMode = OpenMode.findByValue(pmRequest.<Integer>getParameter(Request.Param.FORM_OPEN_TYPE, 0));
					lvFormName = pmRequest.<String>getParameter(Request.Param.FORM_NAME);
					final boolean lvSuccess = pmRequest.<Boolean>getParameter(Request.Param.SUCCESS, false);
					lvCustomText = pmRequest.<String>getParameter(Request.Param.TEXT);
					lvTraceBean.logFormOpen(lvIncludePrefix, lvAppName, lvFormName, lvOpenMode, lvSuccess, lvCustomText);
					break;
				}
				case FORM_CLOSE: {
					// Here FORM_NAME holds a hex string of a serialized StringList, not one name.
					// A missing value makes the StringBuilder constructor throw, and the catch
					// turns that into an error response.
					lvFormNames = Utils.<StringList>hexToObject(new StringBuilder(pmRequest.<String>getParameter(Request.Param.FORM_NAME)));
					lvCustomText = pmRequest.<String>getParameter(Request.Param.TEXT);
					lvTraceBean.logFormClose(lvIncludePrefix, lvAppName, lvFormNames, lvCustomText);
					break;
				}
				case ACTION: {
					lvControlName = pmRequest.<String>getParameter(Request.Param.CONTROL_NAME);
					lvFormName = pmRequest.<String>getParameter(Request.Param.FORM_NAME);
					lvCustomText = pmRequest.<String>getParameter(Request.Param.TEXT);
					lvTraceBean.logAction(lvIncludePrefix, lvAppName, lvFormName, lvControlName, lvCustomText);
					break;
				}
				case CUSTOM_INFO: {
					final String lvText = pmRequest.<String>getParameter(Request.Param.TEXT);
					lvFormName = pmRequest.<String>getParameter(Request.Param.FORM_NAME);
					lvTraceBean.logCustomInfo(lvAppName, lvFormName, lvText);
					break;
				}
				case LOAD_TRACEBEAN_PARAMETERS: {
					String lvParamsList = pmRequest.<String>getParameter(Request.Param.PARAMS);
					if (lvParamsList != null) {
						lvObjects = Utils.hexToObjects(new StringBuilder(pmRequest.<String>getParameter(Request.Param.PARAMS)));
						// Only the first decoded object is used, and only if it is a Params.
						// Otherwise lvParams stays null and is passed to loadParameters that way.
						if (lvObjects != null && lvObjects.length > 0 && (lvObjects[0] instanceof Params)) {
							lvParams = (Params) lvObjects[0];
						}
					}
					final boolean lvResult = lvTraceBean.loadParameters(lvAppName, lvParams);
					// This is the only case that returns a result: the bean's boolean, sent as the
					// text "true" or "false".
					return Response.sucess(String.valueOf(lvResult));
				}
			}
		} catch (final Exception exception) {
			return Response.error(getErrorMessage(exception));
		}
		return Response.sucess();
	}
}
