/*
 * Remote home for the state bean; create yields ProcessStateRemote or throws CreateException or
 * RemoteException.
 */
package pl.eldalio.jtc.server.ejb.process.interfaces;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface ProcessStateRemoteHome extends EJBHome {
	
	public ProcessStateRemote create() throws CreateException , RemoteException ;
	
}
