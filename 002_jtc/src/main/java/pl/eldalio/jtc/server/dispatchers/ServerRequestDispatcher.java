/*
 * Serves as the base of the server dispatchers. It keeps the session id, system name and
 * application name fixed at construction and uses them as keys for Cache lookups of the session
 * and application data. It also builds JNDI paths from them to create security and trace local
 * beans, which receive the current session. Subclasses supply dispatch, and getErrorMessage
 * unwraps business exceptions carried inside EJB exceptions.
 */
package pl.eldalio.jtc.server.dispatchers;

import javax.ejb.EJBException;

import pl.eldalio.jtc.common.Session;
import pl.eldalio.jtc.common.connection.Request;
import pl.eldalio.jtc.common.connection.Response;
import pl.eldalio.jtc.server.AppData;
import pl.eldalio.jtc.server.Cache;
import pl.eldalio.jtc.server.JndiUtils;
import pl.eldalio.jtc.server.Log;
import pl.eldalio.jtc.server.ejb.ActionException;
import pl.eldalio.jtc.server.ejb.SecurityLocal;
import pl.eldalio.jtc.server.ejb.SecurityLocalHome;
import pl.eldalio.jtc.server.ejb.TraceLocal;
import pl.eldalio.jtc.server.ejb.TraceLocalHome;

public abstract class ServerRequestDispatcher {

    /**
     * These three fields are set only in the constructor and have no setters, so a dispatcher
     * instance is bound to one session, system and application.
     */
    private String mAppName = null;
    private String mSystemName = null;
    private String mSessionId = null;

    public ServerRequestDispatcher(String pmSessionId, String pmSystemName, String pmAppName) {
        mAppName = pmAppName;
        mSystemName = pmSystemName;
        mSessionId = pmSessionId;
    }

    public String getAppName() {
        return mAppName;
    }

    public String getSystemName() {
        return mSystemName;
    }

    public String getSessionId() {
        return mSessionId;
    }

    /**
     * The session is looked up on every call rather than stored, so this returns null once the
     * session has been removed from the cache.
     */
    public Session getSession() {
        return Cache.getSession(mSessionId);
    }

    public AppData getAppData() {
        return Cache.getAppData(mSystemName, mAppName);
    }

    /**
     * A bean name without a slash is prefixed with the application name; e.g. system "S1",
     * application "crm" and bean "Sec" give the path "ejbLocal/jtc/S1/crm/Sec". Null is returned
     * when there is no app data, nothing is bound at the path, or creation throws (the exception
     * is logged).
     */
    public SecurityLocal getSecurityBean() {
        AppData lvAppData = getAppData();
        if (lvAppData != null) {
            String lvSecurityBeanName = lvAppData.getSecurityBeanName();
            if (!lvSecurityBeanName.contains("/")) {
                lvSecurityBeanName = lvAppData.getAppName() + "/" + lvSecurityBeanName;
            }

            Object lvObject = JndiUtils.get("ejbLocal/jtc/" + getSystemName() + "/" + lvSecurityBeanName);
            if (lvObject != null) {
                try {
                    SecurityLocal lvSecurityLocal = ((SecurityLocalHome) lvObject).create();
                    if (lvSecurityLocal != null) {
                        lvSecurityLocal.setSession(getSession());
                    }
                    return lvSecurityLocal;
                } catch (Exception e) {
                    Log.error(e);
                }
            }
        }

        return null;
    }

    /**
     * Unlike getSecurityBean, this needs a live session and returns null when no trace bean name
     * is configured; the JNDI path uses the system name stored in the app data rather than the
     * field.
     */
    public TraceLocal getTraceBean() {
        AppData lvAppData = Cache.getAppData(mSystemName, mAppName);
        if (lvAppData == null) {
            return null;
        }
        if (getSession() == null) {
            return null;
        }

        if (lvAppData.getTraceBeanName() != null) {
            String lvTraceBeanName = lvAppData.getTraceBeanName();
            if (!lvTraceBeanName.contains("/")) {
                lvTraceBeanName = lvAppData.getAppName() + "/" + lvTraceBeanName;
            }

            Object lvObject = JndiUtils.get("ejbLocal/jtc/" + lvAppData.getSystemName() + "/" + lvTraceBeanName);
            if (lvObject != null) {
                try {
                    TraceLocal lvTraceLocal = ((TraceLocalHome) lvObject).create();
                    if (lvTraceLocal != null) {
                        lvTraceLocal.setSession(getSession());
                    }
                    return lvTraceLocal;
                } catch (Exception e) {
                    Log.error(e);
                }
            }
        }

        return null;
    }

    public abstract Response dispatch(Request pmRequest);

    /**
     * For an EJBException wrapping an ActionException the inner message is returned, so the caller
     * sees the action's own message; any other exception yields its own message, which may be
     * null.
     */
    protected String getErrorMessage(Exception pmException) {
        if (pmException instanceof EJBException) {
            Exception lvException = ((EJBException) pmException).getCausedByException();
            if (lvException instanceof ActionException) {
                return lvException.getMessage();
            }
        }

        return pmException.getMessage();
    }
}
