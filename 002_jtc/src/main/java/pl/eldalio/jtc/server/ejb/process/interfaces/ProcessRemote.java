/*
 * Remote counterpart of the local process view, exposing the same five operations with identical
 * parameters; each also declares RemoteException, as EJB remote interfaces require for calls that
 * can fail in transport.
 */
package pl.eldalio.jtc.server.ejb.process.interfaces;

import java.rmi.RemoteException;
import java.util.Date;
import java.util.HashMap;

import javax.ejb.EJBObject;

public interface ProcessRemote extends EJBObject {
	
    /**
     * Arguments cross the remote boundary by value, so the Date and the HashMap contents must be
     * serializable.
     */
    public void addTrigger(String pmSystemName, String pmSessionId, String pmGroup, Integer pmExternalId, String pmName, String pmClassName, Integer pmInterval, String pmIntervalType, Date pmDate, HashMap<?, ?> pmParameters) throws RemoteException;
    public void updateTrigger(String pmSystemName, String pmSessionId, String pmGroup, Integer pmExternalId, String pmName, String pmClassName, Integer pmInterval, String pmIntervalType, Date pmDate) throws RemoteException;
    public void deleteTrigger(String pmSystemName, String pmSessionId, String pmName) throws RemoteException;
    
    public void startProcess(String pmSystemName, String pmSessionId, Integer pmId, String pmName, String pmClassName) throws RemoteException;
    public void stopProcess(String pmSystemName, Integer pmId) throws RemoteException;
	
}
