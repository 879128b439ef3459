/*
 * Remote home; create returns a ProcessRemote stub and may fail with CreateException or
 * RemoteException.
 */
package pl.eldalio.jtc.server.ejb.process.interfaces;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface ProcessRemoteHome extends EJBHome {
	
	public ProcessRemote create() throws CreateException , RemoteException ;
	
}
