/*
 * Runs scheduler trigger actions (add, update, update job data, delete, fire) chosen by the
 * METHOD_NAME request parameter. Each dispatch first puts this request's session into the
 * `ProcessService` held by the instance. It then reads that action's parameters, decoding the
 * start date and process input values with `Utils.hexToObject`. The call goes to the service, and
 * its result or a `ProcessException` is turned into a `Response`. An unknown method name gives an
 * error response.
 */
package pl.eldalio.jtc.server.dispatchers;

import java.util.Date;

import pl.eldalio.jtc.common.HashList;
import pl.eldalio.jtc.common.Utils;
import pl.eldalio.jtc.common.connection.Request;
import pl.eldalio.jtc.common.connection.Response;
import pl.eldalio.jtc.common.exceptions.server.ProcessException;
import pl.eldalio.jtc.server.ejb.process.AbstractProcessStateBean;
import pl.eldalio.jtc.server.ejb.process.ProcessService;

/**
 * Przetwarzanie zapytań procesowych
 */
public class TriggerRequestDispatcher extends ServerRequestDispatcher {

    /**
     * Created once per dispatcher in the constructor and reused by every dispatch on it. It gets
     * the current session before each call.
     */
    private ProcessService processService;

	public TriggerRequestDispatcher(String pmSessionId, String pmSystemName, String pmAppName) {
		super(pmSessionId, pmSystemName, pmAppName);
        this.processService = new ProcessService();
	} //Constructor	

	/**
	 * Przetwarzanie wywołania odpowiedniej metody 
	 *   procesowej
	 *
	 * @param request obiekt żądania
	 * @return obiekt wyniku - dane nie występują - błąd jeśli nie 
   *   można odnaleźć odpowiedniej metody procesowej
	 */
	public Response dispatch(Request request) {
        // nazwa metody procesowej, która ma być wywołana
        String methodName = request.getParameter(Request.Param.METHOD_NAME);
        
        // A null or whitespace-only value becomes "", so the service never receives null here; for
        // example, "  " becomes "".
        String clientDataParams = request.getParameter(Request.Param.CLIENT_DATA_PARAMS);
        if (clientDataParams == null || "".equals(clientDataParams.trim())) {
            clientDataParams = "";
        }
        // Must run before any branch, so that each service call below uses this request's session.
        this.processService.setSession(getSession());

        Integer triggerModeValueIntObject = null;
        Boolean isSystemFlagBoolean = null;

		// The comparison calls `equals` on the literal, so a missing method name does not throw
		// and ends in the final error branch.
		if ("addTrigger".equals(methodName)) {
            // nazwa procesu dla którego dodatkowo definiowany jest trigger
            String processName = request.getParameter(Request.Param.PROCESS_NAME);

            // data startu triggera
            Date triggerStartDate = Utils.hexToObject(new StringBuilder(request.getParameter(Request.Param.TRIGGER_START_DATE)));

            // tryb definiowania triggera
            String triggerMode = request.getParameter(Request.Param.TRIGGER_MODE);

            String triggerDescription = request.getParameter(Request.Param.TRIGGER_DESCRIPTION);

            if (triggerDescription == null || "".equals(triggerDescription.trim())) {
                triggerDescription = "";
            }

            // -1 is the default when the parameter is missing.
            int triggerModeValue = request.getParameter(Request.Param.TRIGGER_MODE_VALUE, -1);

            // Negative values become null, so the service can tell "no value" apart from a real
            // one. For example, 5 becomes Integer 5, while a missing parameter (-1) becomes null.
            triggerModeValueIntObject = triggerModeValue < 0 ? null : new Integer(triggerModeValue);

            // The system flag defaults to false when the request does not carry it.
            isSystemFlagBoolean = new Boolean(request.getParameter(Request.Param.TRIGGER_SYSTEM_FLAG, false));

            // wywołanie dodania triggera
            try {
                // The trigger name returned by the service is the response payload.
                String triggerName = processService.addTrigger(getSystemName(), getAppName(), clientDataParams, processName,
                                                             triggerMode, triggerModeValueIntObject,
                                                             triggerDescription, triggerStartDate, isSystemFlagBoolean);

                return Response.sucess(triggerName);
            } catch (ProcessException pe) {
                return Response.error(pe);
            }
		} else if ("updateTrigger".equals(methodName)) {
            // nazwa procesu dla którego modyfikowany jest trigger
            String processName = request.getParameter(Request.Param.PROCESS_NAME);

            // data startu triggera
            Date triggerStartDate = Utils.hexToObject(new StringBuilder(request.getParameter(Request.Param.TRIGGER_START_DATE)));

            // tryb definiowania triggera
            String triggerMode = request.getParameter(Request.Param.TRIGGER_MODE);

            String triggerDescription = request.getParameter(Request.Param.TRIGGER_DESCRIPTION);

            // Names the existing trigger being modified, which `updateTrigger` may replace with
            // the name it returns.
            String triggerPrevTriggerName = request.getParameter(Request.Param.TRIGGER_PREV_NAME);

            if (triggerDescription == null || "".equals(triggerDescription.trim())) {
                triggerDescription = "";
            }

            int triggerModeValue = request.getParameter(Request.Param.TRIGGER_MODE_VALUE, -1);

            triggerModeValueIntObject = triggerModeValue < 0 ? null : new Integer(triggerModeValue);

            isSystemFlagBoolean = new Boolean(request.getParameter(Request.Param.TRIGGER_SYSTEM_FLAG, false));

            // wywołanie modyfikacji triggera
            try {
                // Takes the same arguments as `addTrigger`, plus the previous trigger name.
                String triggerName = processService.updateTrigger(getSystemName(), getAppName(), clientDataParams,
                                                                  processName, triggerPrevTriggerName, triggerMode,
                                                                  triggerModeValueIntObject, triggerDescription,
                                                                  triggerStartDate, isSystemFlagBoolean);

                return Response.sucess(triggerName);
            } catch (ProcessException pe) {
                return Response.error(pe);
            }
		} else if ("updateJobDataMap".equals(methodName)) {
            // nazwa triggera
            String triggerName = request.getParameter(Request.Param.TRIGGER_NAME);

            // wartości dla wejściowych parametrów procesu
            HashList<String, Object> processInputValue = 
                AbstractProcessStateBean.castToHashList(Utils.hexToObject(new StringBuilder(request.getParameter(Request.Param.PROCESS_INPUT_VALUES))));
            
            // wywołanie aktualizacji JobDataMap
            try {
                // Replaces the job data of the named trigger with the decoded input values. Only a
                // `ProcessException` becomes an error response.
                processService.updateJobDataMap(getSystemName(), getAppName(), clientDataParams, triggerName, processInputValue);
            } catch (ProcessException pe) {
                return Response.error(pe);
            }

            return Response.sucess();
		} else if ("deleteTrigger".equals(methodName)) {
            // nazwa triggera
            String triggerName = request.getParameter(Request.Param.TRIGGER_NAME);

            // wywołanie usuniecia triggera
            Boolean result = processService.deleteTrigger(getSystemName(), triggerName);

            // The Boolean returned by the service is sent back unchanged as the payload.
            return Response.sucess(result);
		} else if ("fireTrigger".equals(methodName)) {
            // nazwa triggera
            String triggerName = request.getParameter(Request.Param.TRIGGER_NAME);

            // wywołanie fire triggera
            try {
                // Fires the named trigger using the client data parameters normalized above.
                processService.fireTrigger(getSystemName(), getAppName(), clientDataParams, triggerName);
            } catch (ProcessException pe) {
                return Response.error(pe);
            }

            return Response.sucess();
		} else {
			// Reached when METHOD_NAME matches none of the five supported actions or is missing.
			return Response.error("Unable to locate method, which should be called in ProcessRequestDispatcher");
		}
	} //dispatch()
} //class TriggerRequestDispatcher
