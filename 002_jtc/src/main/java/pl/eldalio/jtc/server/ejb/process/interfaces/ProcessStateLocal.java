/*
 * Declares the local EJB view of process state. Processes are started from parameter maps,
 * stopped, checked and listed by id or by user id. Parameter maps also drive the begin,
 * in-progress and finish steps.
 */
package pl.eldalio.jtc.server.ejb.process.interfaces;

import java.util.HashMap;

import javax.ejb.EJBLocalObject;

import pl.eldalio.jtc.common.Session;
import pl.eldalio.jtc.common.process.ProcessInfo;
import pl.eldalio.jtc.common.process.ProcessInfoList;
import pl.eldalio.jtc.common.process.ProcessStatus;

public interface ProcessStateLocal extends EJBLocalObject {

    public Integer startProcess(HashMap<String, Object> pmParameters);
    public void stopProcess(Integer pmId);

    public ProcessInfo getInfoProcess(Integer pmId);
    public ProcessInfoList getProcess(Integer pmUserId);
    public Integer countProcess();
    public Boolean isProcessStopped(Integer pmId);
    
    /**
     * Of the three step methods, only the begin step returns a status; the in-progress and finish
     * steps return nothing.
     */
    public ProcessStatus beginProcess(HashMap<String, Object> pmParameters);
    public void inProgressProcess(HashMap<String, Object> pmParameters);
    public void finishProcess(HashMap<String, Object> pmParameters);
    
    public String getNewTriggerName();

    public void setSession(Session pmSession);
}
