/*
 * Declares the local EJB view of a process implementation: go runs work for a worker and message
 * id and returns a result map.
 */
package pl.eldalio.jtc.server.ejb.process.interfaces;

import java.util.HashMap;

import javax.ejb.EJBException;
import javax.ejb.EJBLocalObject;

import pl.eldalio.jtc.common.HashList;

public interface ProcessImplementationLocal extends EJBLocalObject {
	
	public HashMap<String, Object> go(String pmWorkerId, String pmMessageId, HashMap<String, Object> pmParameters) throws EJBException;
	
	public HashList<String, Object> getParameters() throws EJBException;
	
}
