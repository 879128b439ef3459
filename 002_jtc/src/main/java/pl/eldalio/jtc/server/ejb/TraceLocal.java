package pl.eldalio.jtc.server.ejb;

import java.lang.reflect.InvocationTargetException;

import javax.ejb.EJBLocalObject;

import pl.eldalio.jtc.common.OpenMode;
import pl.eldalio.jtc.common.Session;
import pl.eldalio.jtc.common.StringList;
import pl.eldalio.jtc.common.api.Params;
import pl.eldalio.jtc.common.changelog.OperationType;
import pl.eldalio.jtc.common.dataset.Record;

/**
 * Trace session interface.
 */
public interface TraceLocal extends EJBLocalObject {

    /**
     * Set session.
     * @param pmSession session
     */
    void setSession(Session pmSession);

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
    void trace(String pmIncludePrefix, String pmApplicationName, String pmFormName, String[] pmControlNames, 
            OperationType pmOperationType, Record pmOldRecord, Record pmNewRecord);
    
    /**
     * Load configuration.
     */
    void loadConfig();
    
    /**
     * Log form open.
     * @param pmIncludePrefix include prefix
     * @param pmApplicationName application name
     * @param pmFormName form name
     * @param pmOpenMode open mode
     * @param pmSuccess <code>true</code> when form open was successful, <code>false</code> otherwise
     * @param pmCustomText custom text
     */
    void logFormOpen(String pmIncludePrefix, String pmApplicationName, String pmFormName, OpenMode pmOpenMode, boolean pmSuccess, String pmCustomText);
    
    /**
     * Log form close.
     * @param pmIncludePrefix include prefix
     * @param pmApplicationName application name
     * @param pmFormNames form names
     * @param pmCustomText custom text
     */
    void logFormClose(String pmIncludePrefix, String pmApplicationName, StringList pmFormNames, String pmCustomText);
    
    /**
     * Log custom info.
     * @param pmApplicationName application name
     * @param pmFormName form name
     * @param pmText text
     */
    void logCustomInfo(String pmApplicationName, String pmFormName, String pmText);
    
    /**
     * Log user login.
     * @param pmUserLogin user login
     */
    void logUserLogin(String pmUserLogin, boolean pmSuccess);
    
    /**
     * Log user logout.
     * @param pmUserLogin user login
     */
    void logUserLogout(String pmUserLogin);
    
    /**
     * Log action.
     * @param pmIncludePrefix include prefix
     * @param pmApplicationName application name
     * @param pmFormName form name
     * @param pmControlName control name
     * @param pmCustomText custom text
     */
    void logAction(String pmIncludePrefix, String pmApplicationName, String pmFormName, String pmControlName, String pmCustomText);

    /**
     * Load parameters.
     * @param pmApplicationName application name
     * @param pmParams parameters
     */
    boolean loadParameters(String pmApplicationName, Params pmParams);

    
    /**
     * Perform Action
     * 
     * @param pmMethodName method name
     * @param pmTypes type
     * @param pmParams method parameters
     * @return method result
     */
    Object[] performAction(String pmMethodName, Class<?>[] pmTypes, Object[] pmParams)
            throws NoSuchMethodException, IllegalAccessException, InvocationTargetException;
}
