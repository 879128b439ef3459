package pl.eldalio.jtc.server.ejb;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;

import pl.eldalio.jtc.common.OpenMode;
import pl.eldalio.jtc.common.StringList;
import pl.eldalio.jtc.common.api.Params;
import pl.eldalio.jtc.common.changelog.OperationType;
import pl.eldalio.jtc.common.dataset.Record;
import pl.eldalio.jtc.server.Cache;
import pl.eldalio.jtc.server.Log;

/**
 * Trace session bean.
 */
public abstract class TraceBean extends AbstractSessionBean {

    private static final long serialVersionUID = -5508197202372889461L;
    
    /**
     * Trace.
     * @param pmIncludePrefix include prefix
     * @param pmApplicationName application name
     * @param pmFormName form name
     * @param pmControlNames control names
     * @param pmOperationType operation type
     * @param pmOldRecord old record
     * @param pmNewRecord new record
     */
    public abstract void trace(String pmIncludePrefix, String pmApplicationName, String pmFormName, String[] pmControlNames, 
            OperationType pmOperationType, Record pmOldRecord, Record pmNewRecord);

    /**
     * Load configuration.
     */
    public abstract void loadConfig();
    
    /**
     * Log form open.
     * @param pmIncludePrefix include prefix
     * @param pmApplicationName application name
     * @param pmFormName form name
     * @param pmOpenMode open mode
     * @param pmSuccess <code>true</code> when form open was successful, <code>false</code> otherwise
     * @param pmCustomText custom text
     */
    public void logFormOpen(String pmIncludePrefix, String pmApplicationName, String pmFormName, OpenMode pmOpenMode, boolean pmSuccess, String pmCustomText) {
    }

    /**
     * Log form close.
     * @param pmIncludePrefix include prefix
     * @param pmApplicationName application name
     * @param pmFormNames form names
     * @param pmCustomText custom text
     */
    public void logFormClose(String pmIncludePrefix, String pmApplicationName, StringList pmFormNames, String pmCustomText) {
    }
    
    /**
     * Log custom info.
     * @param pmApplicationName application name
     * @param pmFormName form name
     * @param pmText text
     */
    public void logCustomInfo(String pmApplicationName, String pmFormName, String pmText) {
    }
    
    /**
     * Log user login.
     * @param pmUserLogin user login
     */
    public void logUserLogin(String pmUserLogin, boolean pmSuccess) {
    }

    /**
     * Log user logout.
     * @param pmUserLogin user login
     */
    public void logUserLogout(String pmUserLogin) {
    }
    
    /**
     * Log action.
     * @param pmIncludePrefix include prefix
     * @param pmApplicationName application name
     * @param pmFormName form name
     * @param pmControlName control name
     * @param pmCustomText custom text
     */
    public void logAction(String pmIncludePrefix, String pmApplicationName, String pmFormName, String pmControlName, String pmCustomText) {
    }
    
    /**
     * Load parameters.
     * @param pmApplicationName application name
     * @param pmParams parameters
     */
    public boolean loadParameters(String pmApplicationName, Params pmParams) {
        return false;
    }
    
    /**
     * Set parameter.
     * 
     * @param pmName parameter name
     * @param pmValue parameter value
     */
    protected final void setParameter(String pmName, Object pmValue) {
        Cache.setTraceBeanParameter(pmName, pmValue);
    }

    /**
     * Get parameter.
     * 
     * @param pmName parameter name
     * @return parameter value
     */
    protected final Object getParameter(String pmName) {
        return Cache.getTraceBeanParameter(pmName);
    }

    /**
     * Remove parameter.
     * 
     * @param pmName parameter name
     */
    protected final void removeParameter(String pmName) {
        Cache.removeTraceBeanParameter(pmName);
    }
    
    /**
     * Contains parameter.
     * 
     * @param pmName parameter name
     * @return <code>true</code> if parameter exists in cache, <code>false</code> otherwise
     */
    protected final boolean containsParameter(String pmName) {
        return Cache.containsTraceBeanParameter(pmName);
    }
    
    /**
     * Put all parameters.
     * 
     * @param pmMap map
     */
    protected final void putAllParameters(Map<String, Object> pmMap) {
        for (String lvKey : pmMap.keySet()) {
            Cache.setTraceBeanParameter(lvKey, pmMap.get(lvKey));
        }
    }
    
    /**
     * Perform Action, parameter class keys of method are used
     * 
     * @param pmMethodName method name
     * @param pmTypes type
     * @param pmParams method parameters
     * @return method result 
     */
    public Object[] performAction(String pmMethodName, Class<?>[] pmTypes, Object[] pmParams) 
            throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        Method lvMethod = null;
        try {
            lvMethod = this.getClass().getMethod(pmMethodName, pmTypes);
        } catch (SecurityException e) {
            Log.error(e);
            return null;
        } catch (NoSuchMethodException e) {
            Log.error(e);
            throw e;
        }
        
        try {
            Object[] lvResult = new Object[1];
            lvResult[0] = lvMethod.invoke(this, pmParams);
            return lvResult;
        } catch (IllegalArgumentException e) {
            Log.error(e);
            return null;
        } catch (IllegalAccessException e) {
            Log.error(e);
            throw e;
        } catch (InvocationTargetException e) {
            Log.error(e);
            throw e;
        } finally {
            cleanLocalDatasets();
        }
    }
}
