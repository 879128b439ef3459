/*
 * Routes semaphore requests to SemaphoreController and wraps each result in a Response. These
 * requests cover table/record locks and named action locks. dispatch first reads every parameter
 * it might need from the request, then resolves the user id from the cached session. It then picks
 * a handler by the operation. The two lock handlers pass a StringBuilder that the controller fills
 * with the reason when it refuses the lock. Release handlers do not inspect the controller's
 * result. Info handlers return the controller's result as response data.
 */
package pl.eldalio.jtc.server.dispatchers;

import pl.eldalio.jtc.common.Session;
import pl.eldalio.jtc.common.connection.Request;
import pl.eldalio.jtc.common.connection.Response;
import pl.eldalio.jtc.server.Cache;
import pl.eldalio.jtc.server.semaphore.SemaphoreController;

public class SemaphorRequestDispatcher extends ServerRequestDispatcher {

    public SemaphorRequestDispatcher(String pmSessionId, String pmSystemName, String pmAppName) {
        super(pmSessionId, pmSystemName, pmAppName);
    }

    @Override
    public Response dispatch(Request pmRequest) {
        // System name and session id are taken from the request parameters, not from the values
        // given to the base class constructor, so the request alone decides which system and
        // session the lock belongs to.
        String lvSystemName = pmRequest.getParameter(Request.Param.SYSTEM_NAME);
        String lvSessionId = pmRequest.getParameter(Request.Param.SESSION_ID);
        // Absent table, record and action names become empty strings, and absent timeout and
        // repeat count become -1; these defaults are forwarded unchanged to the controller, which
        // decides what they mean.
        String lvTableName = pmRequest.getParameter(Request.Param.TABLE_NAME, "");
        String lvRecordId = pmRequest.getParameter(Request.Param.RECORD_ID, "");
        String lvActionName = pmRequest.getParameter(Request.Param.ACTION_NAME, "");
        Long lvTimeOut = pmRequest.getParameter(Request.Param.SEMAPHORE_LOCK_TIMEOUT, -1L);
        Integer lvRepeatCount = pmRequest.getParameter(Request.Param.SEMAPHORE_LOCK_REPEAT, -1);

        String lvProcessId = null;
        String lvProcessSysName = null;
        String lvProcessAppName = null;
        // -1 marks an unknown user and stays so when the session id is not found in the cache; the
        // lookup runs for every operation even though only table lock and release use it.
        int lvUserId = -1;

        Session lvSession = Cache.getSession(lvSessionId);
        if (lvSession != null) {
            lvUserId = lvSession.getUserId();
        }

        // Every case returns directly, so there is no fall-through; unknown operations get an
        // error response instead of an exception.
        switch (pmRequest.getOperation()) {
            case LOCK_TABLE: {
                return lockTable(lvSystemName, lvSessionId, lvProcessId, lvProcessSysName, lvProcessAppName, lvUserId, lvTableName, lvRecordId, lvTimeOut, lvRepeatCount);
            }
            case RELEASE_TABLE: {
                return releaseTable(lvSystemName, lvSessionId, lvProcessId, lvProcessSysName, lvProcessAppName, lvUserId, lvTableName, lvRecordId);
            }
            case LOCK_INFO: {
                return lockTableInfo(lvSystemName, lvTableName, lvRecordId);
            }
            case LOCKS_INFO: {
                return locksTableInfo(lvSystemName, lvTableName);
            }
            case LOCK_ACTION: {
                return lockAction(lvSystemName, lvSessionId, lvActionName, lvTimeOut, lvRepeatCount);
            }
            case RELEASE_ACTION: {
                return releaseAction(lvSystemName, lvSessionId, lvActionName);
            }
            case LOCK_ACTION_INFO: {
                return lockActionInfo(lvSystemName, lvActionName);
            }
            default: {
                return Response.error("Nieznany typ operacji: %s" + pmRequest.getOperation());
            }
        }
    }

    /**
     * The controller reports the outcome as a boolean; on false the error response carries
     * whatever text it appended to the builder, which is an empty string if it appended nothing.
     */
    private Response lockTable(String pmSystemName, String pmSessionId, String pmProcessId, String pmProcessSysName, String pmProcessAppName, int pmUserId, String pmTableName, String pmRecordId, Long pmTimeOut, Integer pmRepeatCount) {
        StringBuilder lvMessage = new StringBuilder();
        if (SemaphoreController.lockTable(pmSystemName, pmSessionId, pmProcessSysName, pmProcessAppName, pmProcessId, pmUserId, pmTableName, pmRecordId, lvMessage, pmTimeOut, pmRepeatCount)) {
            return Response.sucess();
        } else {
            return Response.error(lvMessage.toString());
        }
    }

    /**
     * The controller's result is not inspected here, so the reply is success whenever the release
     * call returns without throwing, including when nothing was locked.
     */
    private Response releaseTable(String pmSystemName, String pmSessionId, String pmProcessId, String pmProcessSysName, String pmProcessAppName, int pmUserId, String pmTableName, String pmRecordId) {
        SemaphoreController.releaseTable(pmSystemName, pmTableName, pmRecordId, pmSessionId, pmProcessId, pmProcessSysName, pmProcessAppName, pmUserId);
        return Response.sucess();
    }

    /**
     * Whatever the controller returns, null included, is sent back as success data; a missing lock
     * is not turned into an error.
     */
    private Response lockTableInfo(String pmSystemName, String pmTableName, String pmRecordId) {
        return Response.sucess(SemaphoreController.getLockTableInfo(pmSystemName, pmTableName, pmRecordId));
    }

    private Response locksTableInfo(String pmSystemName, String pmTableName) {
        return Response.sucess(SemaphoreController.getLocksTableInfo(pmSystemName, pmTableName));
    }

    /**
     * Same success/error pattern as lockTable, but the lock is keyed only by system, session and
     * action name, with no user, table or record.
     */
    private Response lockAction(String pmSystemName, String pmSessionId, String pmActionName, Long pmTimeOut, Integer pmRepeatCount) {
        StringBuilder lvMessage = new StringBuilder();
        if (SemaphoreController.lockAction(pmSystemName, pmSessionId, pmActionName, lvMessage, pmTimeOut, pmRepeatCount)) {
            return Response.sucess();
        } else {
            return Response.error(lvMessage.toString());
        }
    }

    private Response releaseAction(String pmSystemName, String pmSessionId, String pmActionName) {
        SemaphoreController.releaseAction(pmSystemName, pmActionName, pmSessionId);
        return Response.sucess();
    }

    private Response lockActionInfo(String pmSystemName, String pmActionName) {
        return Response.sucess(SemaphoreController.getLockActionInfo(pmSystemName, pmActionName));
    }
}
