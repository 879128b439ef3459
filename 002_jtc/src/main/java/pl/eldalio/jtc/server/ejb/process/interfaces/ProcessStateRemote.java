/*
 * Declares the remote EJB view of process state, with the same operations as the local view.
 */
package pl.eldalio.jtc.server.ejb.process.interfaces;

import java.rmi.RemoteException;
import java.util.HashMap;

import javax.ejb.EJBObject;

import pl.eldalio.jtc.common.Session;
import pl.eldalio.jtc.common.process.ProcessInfo;
import pl.eldalio.jtc.common.process.ProcessInfoList;
import pl.eldalio.jtc.common.process.ProcessStatus;

/**
 * Matches the local interface method for method, but every call declares RemoteException because
 * the bean is reached across the EJB remote boundary. Callers must handle that checked exception
 * even for simple queries such as countProcess.
 */
public interface ProcessStateRemote extends EJBObject {
    
    public Integer startProcess(HashMap<String, Object> pmParameters) throws RemoteException;
    public void stopProcess(Integer pmId) throws RemoteException;
    
    public ProcessInfo getInfoProcess(Integer pmId) throws RemoteException;
    public ProcessInfoList getProcess(Integer pmUserId) throws RemoteException;
    public Integer countProcess() throws RemoteException;
    public Boolean isProcessStopped(Integer pmId) throws RemoteException;

    public ProcessStatus beginProcess(HashMap<String, Object> pmParameters) throws RemoteException;
    public void inProgressProcess(HashMap<String, Object> pmParameters) throws RemoteException;
    public void finishProcess(HashMap<String, Object> pmParameters) throws RemoteException;
    
    public String getNewTriggerName() throws RemoteException;

    /**
     * Takes the caller's session so that the bean holds it for later calls made through this
     * remote reference.
     */
    public void setSession(Session pmSession) throws RemoteException;    
}
