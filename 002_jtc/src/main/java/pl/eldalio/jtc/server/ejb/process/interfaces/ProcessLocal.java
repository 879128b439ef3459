/*
 * Declares the in-JVM business view of the process bean: adding, updating and deleting triggers,
 * plus starting and stopping processes, all returning void and without RemoteException, mirroring
 * the remote interface.
 */
package pl.eldalio.jtc.server.ejb.process.interfaces;

import java.util.Date;
import java.util.HashMap;

import javax.ejb.EJBLocalObject;

public interface ProcessLocal extends EJBLocalObject {

    /**
     * Only add takes a parameter map; update carries the same fields without it.
     */
    public void addTrigger(String pmSystemName, String pmSessionId, String pmGroup, Integer pmExternalId, String pmName, String pmClassName, Integer pmInterval, String pmIntervalType, Date pmDate, HashMap<?, ?> pmParameters);
    public void updateTrigger(String pmSystemName, String pmSessionId, String pmGroup, Integer pmExternalId, String pmName, String pmClassName, Integer pmInterval, String pmIntervalType, Date pmDate);
    public void deleteTrigger(String pmSystemName, String pmSessionId, String pmName);
    
    public void startProcess(String pmSystemName, String pmSessionId, Integer pmId, String pmName, String pmClassName);
    public void stopProcess(String pmSystemName, Integer pmId);
	
}
