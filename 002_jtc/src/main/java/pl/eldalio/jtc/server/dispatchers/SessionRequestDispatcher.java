/*
 * Handles session lifecycle and per-session storage in Cache. It creates, lists, interrupts and
 * deletes sessions, keeps keyed objects in a session's container, overrides a session's system
 * time and answers pings. Most handlers locate the target session through the SESSION_ID request
 * parameter and return the error "Brak obiektu sesji." when it is not cached. interruptAllSessions
 * instead uses the dispatcher's own session id to skip the caller. deleteSession is the exception
 * to the error rule: it cleans up by id even when no session object exists.
 */
package pl.eldalio.jtc.server.dispatchers;

import java.util.Calendar;
import java.util.Iterator;

import pl.eldalio.jtc.common.Session;
import pl.eldalio.jtc.common.SessionSet;
import pl.eldalio.jtc.common.Utils;
import pl.eldalio.jtc.common.connection.Request;
import pl.eldalio.jtc.common.connection.Response;
import pl.eldalio.jtc.common.templist.TempListService;
import pl.eldalio.jtc.server.Cache;
import pl.eldalio.jtc.server.MainDeployerProxy;
import pl.eldalio.jtc.server.ejb.stateful.ActionBeanController;

public class SessionRequestDispatcher extends ServerRequestDispatcher {

    public SessionRequestDispatcher(String pmSessionId, String pmSystemName, String pmAppName) {
        super(pmSessionId, pmSystemName, pmAppName);
    }

    @Override
    public Response dispatch(Request pmRequest) {
        switch (pmRequest.getOperation()) {
            case CREATE_SESSION: {
                return createSession(pmRequest);
            }
            case LOAD_SESSIONS: {
                return loadSessions();
            }
            case INTERRUPT_SESSION: {
                return interruptSession(pmRequest);
            }
            case INTERRUPT_ALL_SESSIONS: {
                return interruptAllSessions(pmRequest);
            }
            // Both operations go to the same handler, so killing and deleting a session have
            // identical effects.
            case KILL_SESSION:
            case DELETE_SESSION: {
                return deleteSession(pmRequest);
            }
            case ADD_TO_SESSION_CONTAINER: {
                return addToSessionContainer(pmRequest);
            }
            case GET_FROM_SESSION_CONTAINER: {
                return getFromSessionContainer(pmRequest);
            }
            case REMOVE_FROM_SESSION_CONTAINER: {
                return removeFromSessionContainer(pmRequest);
            }
            case SET_SYSTEM_TIME: {
                return setSystemTime(pmRequest);
            }
            case PING_ACTION: {
                return pingOperation(pmRequest);
            }
            default: {
                return Response.error("Nieznany typ operacji: %s" + pmRequest.getOperation());
            }
        }
    }

    /**
     * A new session starts anonymous, with login and roles cleared. Its id is sent both as
     * response data and as the SESSION_ID parameter, along with the last deployment time from
     * MainDeployerProxy.
     */
    private Response createSession(Request pmRequest) {
        Session lvSession = Cache.createSession();

        lvSession.setLocalIP(pmRequest.getRemoteAddress());
        lvSession.setSystemName(pmRequest.getParameter(Request.Param.SYSTEM_NAME));
        lvSession.setApplicationName(pmRequest.getParameter(Request.Param.APPLICATION_NAME));
        lvSession.setLogin(null);
        lvSession.setRoleNames(null); // wyczyszczenie roli
        lvSession.setRoleName(null); // wyczyszczenie roli

        Response lvResponse = Response.sucess(lvSession.getId());
        lvResponse.setParameter(Response.Param.SESSION_ID, lvSession.getId());
        lvResponse.setLastDeployedTime(MainDeployerProxy.getLastDeployedTime());

        return lvResponse;
    }

    private Response loadSessions() {
        SessionSet lvSessionSet = Cache.getAllSessions();
        return Response.sucess(lvSessionSet);
    }

    private Response interruptSession(Request pmRequest) {
        String lvSessionId = pmRequest.getParameter(Request.Param.SESSION_ID);
        Session lvSession = Cache.getSession(lvSessionId);
        if (lvSession == null) {
            return Response.error("Brak obiektu sesji.");
        }

        // -1, also the default when INTERVAL is absent, selects the no-argument interrupt; any
        // other value is passed on, e.g. INTERVAL 30 calls interrupt(30).
        int lvInterval = pmRequest.getParameter(Request.Param.INTERVAL, -1);
        if (lvInterval == -1) {
            lvSession.interrupt();
        } else {
            lvSession.interrupt(lvInterval);
        }
        return Response.sucess();
    }

    private Response interruptAllSessions(Request pmRequest) {
        SessionSet lvSessionSet = Cache.getAllSessions();
        int lvInterval = pmRequest.getParameter(Request.Param.INTERVAL, -1);
        Session lvSession;
        for (Iterator i = lvSessionSet.iterator(); i.hasNext();) {
            lvSession = (Session) i.next();
            // The dispatcher's own session is skipped so the caller is not interrupted; if the
            // dispatcher has a null session id the equals test is always false and every session
            // is interrupted.
            if (!lvSession.getId().equals(getSessionId())) {
                if (lvInterval == -1) {
                    lvSession.interrupt();
                } else {
                    lvSession.interrupt(lvInterval);
                }
            }
        }
        return Response.sucess();
    }

    /**
     * Unlike the other handlers, this one does not fail when the session is missing; temp lists,
     * the cache entry and log containers are still removed by id.
     */
    private Response deleteSession(Request pmRequest) {
        String lvSessionId = pmRequest.getParameter(Request.Param.SESSION_ID);
        // The session object is fetched before it is removed from the cache so it can still be
        // handed to ActionBeanController afterwards.
        Session lvSession = Cache.getSession(lvSessionId);

        // usuniecie listy tmp
        TempListService lvTempListService = new TempListService(getAppData());
        // Temp lists are deleted using the dispatcher's own app data but the session id from the
        // request.
        lvTempListService.deleteAll(lvSessionId);

        // usuwanie sesji
        Cache.removeSession(lvSessionId);

        // usuwanie danych z cache
        if (lvSession != null) {
            // Action beans are removed only when a session object was found, since the controller
            // needs the Session itself, not just its id.
            ActionBeanController.removeAll(lvSession);
        }
        Cache.removeLogContainers(lvSessionId);

        return Response.sucess();
    }

    private Response addToSessionContainer(Request pmRequest) {
        String lvSessionId = pmRequest.getParameter(Request.Param.SESSION_ID);
        Session lvSession = Cache.getSession(lvSessionId);
        if (lvSession == null) {
            return Response.error("Brak obiektu sesji.");
        }
        // The request data is stored under the KEY parameter; what happens to an existing entry
        // with the same key is up to Session.
        lvSession.addToSessionContainer(pmRequest.getParameter(Request.Param.KEY), pmRequest.getData());
        return Response.sucess();
    }

    private Response getFromSessionContainer(Request pmRequest) {
        String lvSessionId = pmRequest.getParameter(Request.Param.SESSION_ID);
        Session lvSession = Cache.getSession(lvSessionId);
        if (lvSession == null) {
            return Response.error("Brak obiektu sesji.");
        }
        Object lvObject = lvSession.getFromSessionContainer(pmRequest.getParameter(Request.Param.KEY));
        // A stored null and a missing key cannot be told apart here; both produce this error.
        if (lvObject == null) {
            return Response.error("Brak obiektu w kontenerze sesji.");
        }

        return Response.sucess(lvObject);
    }

    private Response removeFromSessionContainer(Request pmRequest) {
        String lvSessionId = pmRequest.getParameter(Request.Param.SESSION_ID);
        Session lvSession = Cache.getSession(lvSessionId);
        if (lvSession == null) {
            return Response.error("Brak obiektu sesji.");
        }
        lvSession.removeFromSessionContainer(pmRequest.getParameter(Request.Param.KEY));
        return Response.sucess();
    }

    private Response setSystemTime(Request pmRequest) {
        String lvSessionId = pmRequest.getParameter(Request.Param.SESSION_ID);
        Session lvSession = Cache.getSession(lvSessionId);
        if (lvSession == null) {
            return Response.error("Brak obiektu sesji.");
        }

        // SYSTEM_TIME is in epoch milliseconds. -1, the default when the parameter is absent,
        // clears the override. setTimeInMillis replaces every field of the empty date, so the
        // stored Date is exactly the sent instant.
        long lvSystemDate = pmRequest.getParameter(Request.Param.SYSTEM_TIME, -1L);
        if (lvSystemDate != -1) {
            Calendar lvDate = Utils.getEmptyDate();
            lvDate.setTimeInMillis(lvSystemDate);
            lvSession.setSystemTime(lvDate.getTime());
        } else {
            lvSession.setSystemTime(null); // czyszczenie daty systemowej
        }

        return Response.sucess();
    }

    private Response pingOperation(Request pmRequest) {
        String lvSessionId = pmRequest.getParameter(Request.Param.SESSION_ID);
        Session lvSession = Cache.getSession(lvSessionId);
        if (lvSession == null) {
            return Response.error("Brak obiektu sesji.");
        }

        // touch is the only side effect of a ping; the constant reply lets the client confirm a
        // round trip.
        lvSession.touch(); // ping

        Response lvResponse = Response.sucess();
        lvResponse.setData("PONG!");
        return lvResponse;
    }
}
