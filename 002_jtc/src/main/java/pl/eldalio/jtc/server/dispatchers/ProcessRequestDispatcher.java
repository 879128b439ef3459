/*
 * Handles process-management requests by operation. It starts, stops and queries server processes
 * through a ProcessService, and reads or deletes process logs held in Cache. The dispatcher owns
 * one ProcessService, and each dispatch gives it the current session before the switch. A start
 * request may name a temporary list; when it does and a process id comes back, that id is stored
 * in Cache under the list's cache id. A ProcessException from the service becomes an error
 * response, and an operation outside the switch gets an error naming this dispatcher.
 */
package pl.eldalio.jtc.server.dispatchers;

import pl.eldalio.jtc.common.HashList;
import pl.eldalio.jtc.common.Strings;
import pl.eldalio.jtc.common.Utils;
import pl.eldalio.jtc.common.connection.Request;
import pl.eldalio.jtc.common.connection.Response;
import pl.eldalio.jtc.common.exceptions.server.ProcessException;
import pl.eldalio.jtc.common.process.LogInfo;
import pl.eldalio.jtc.common.process.ProcessInfo;
import pl.eldalio.jtc.common.process.ProcessInfoList;
import pl.eldalio.jtc.common.templist.TempListId;
import pl.eldalio.jtc.server.Cache;
import pl.eldalio.jtc.server.ejb.process.AbstractProcessStateBean;
import pl.eldalio.jtc.server.ejb.process.ProcessService;

public class ProcessRequestDispatcher extends ServerRequestDispatcher {

	/**
	 * Created once per dispatcher and reused for each request; only its session is replaced on
	 * each dispatch call.
	 */
	private ProcessService mProcessService;

	public ProcessRequestDispatcher(final String pmSessionId, final String pmSystemName, final String pmAppName) {

		super(pmSessionId, pmSystemName, pmAppName);

		mProcessService = new ProcessService();
	}

	/**
	 * {@inheritDoc}
	 */
	public Response dispatch(final Request pmRequest) {

		String lvProcessLogId = null;
		String lvProcessName = null;
		String lvClientDataParams = pmRequest.<String>getParameter(Request.Param.CLIENT_DATA_PARAMS);
		Integer lvProcessId = null;
		LogInfo lvLogInfo = null;
		HashList<String, Object> lvProcessInputValue;
		TempListId lvTempListId;
		// A null or blank client data string is turned into an empty string, so startProcess never
		// receives null for it.
		if (lvClientDataParams == null || "".equals(lvClientDataParams.trim())) {
			lvClientDataParams = "";
		}
		mProcessService.setSession(getSession());
		switch (pmRequest.getOperation()) {
		//start process
			case START_PROCESS:
				try {
					lvTempListId = null;
					// Each start clears all log containers in Cache, not only the ones for this
					// process, before the new process is launched.
					Cache.removeAllLogContainers();
					lvProcessLogId = pmRequest.<String>getParameter(Request.Param.PROCESS_LOG_ID);
					lvProcessName = pmRequest.<String>getParameter(Request.Param.PROCESS_NAME);
					// wartosci specyficzne dla listy odwolan
					String lvTempListName = pmRequest.<String>getParameter(Request.Param.LIST_NAME);
					String lvTempListTableId = pmRequest.<String>getParameter(Request.Param.LIST_TABLE_ID);
					// The temp list id is built only when both the list name and the table id are
					// given; if either is missing, the service receives null.
					if (!Strings.isEmpty(lvTempListName) && !Strings.isEmpty(lvTempListTableId)) {
						lvTempListId = new TempListId();
						lvTempListId.setListName(lvTempListName);
						lvTempListId.setTableId(lvTempListTableId);
					}

					// The input values arrive as a hex string of a serialized object, which
					// Utils.hexToObject decodes and castToHashList converts to the map the service
					// expects.
					lvProcessInputValue = AbstractProcessStateBean.castToHashList(Utils.hexToObject(new StringBuilder(pmRequest.<String>getParameter(Request.Param.PROCESS_INPUT_VALUES))));
					lvProcessId = mProcessService.startProcess
							(
							lvProcessLogId, getSystemName(), getAppName(), lvClientDataParams, lvProcessName, lvProcessInputValue, lvTempListId
							);

					//jesli przekazano identyfikator listy do aktualizacji i proces wystartowal, zapisz obiekt w cache'u (specyfika procesow zwiazanych z listami)
					if (lvTempListId != null && lvTempListId.isSet() && lvProcessId != null) {
						Cache.setTempListObject(lvTempListId.getCacheId(), lvProcessId.toString());
					}
					return Response.sucess(lvProcessId);
				} catch (final ProcessException pe) {
					return Response.error(pe);
				}

			case STOP_PROCESS:
				try {
					// A missing PROCESS_ID becomes -1 and is still passed to stopProcess.
					lvProcessId = new Integer(pmRequest.<Integer>getParameter(Request.Param.PROCESS_ID, -1));
					mProcessService.stopProcess(getSystemName(), getAppName(), lvProcessId);
					return Response.sucess();
				} catch (final ProcessException pe) {
					return Response.error(pe);
				}

			case GET_INFO_PROCESS:
				try {
					lvProcessId = new Integer(pmRequest.<Integer>getParameter(Request.Param.PROCESS_ID, -1));
					final ProcessInfo lvProcessInfo = mProcessService.getInfoProcess(
							getSystemName(), getAppName(), lvProcessId
							);
					// When the service finds no info, the result is a success with no payload, not
					// an error.
					if (lvProcessInfo != null)
						return Response.sucess(lvProcessInfo);
					return (Response.sucess());
				} catch (final ProcessException pe) {
					return (Response.error(pe));
				}
			case GET_LOG_PROCESS:
				lvProcessLogId = pmRequest.<String>getParameter(Request.Param.PROCESS_LOG_ID);
				// Log reads go straight to Cache, bypassing the service and without a try, so
				// ProcessException handling does not apply. A missing log id is passed to Cache as
				// null.
				lvLogInfo = Cache.getLogInfo(lvProcessLogId);
				return Response.sucess(lvLogInfo);
			case GET_PROCESS_LIST:
				try {
					final ProcessInfoList lvProcessInfoList = mProcessService.getProcess(getSystemName(), getAppName());
					if (lvProcessInfoList != null)
						return Response.sucess(lvProcessInfoList);
					return (Response.sucess());
				} catch (final ProcessException pe) {
					return (Response.error(pe));
				}
			case DELETE_LOG:
				lvProcessLogId = pmRequest.<String>getParameter(Request.Param.PROCESS_LOG_ID);
				Cache.removeLogContainer(lvProcessLogId);
				return Response.sucess();
		}
		// Reached only by operations the switch does not list, since every listed case returns.
		return (Response.error(new ProcessException("Unable to locate method, which should be called in ProcessRequestDispatcher")));
	}
}
