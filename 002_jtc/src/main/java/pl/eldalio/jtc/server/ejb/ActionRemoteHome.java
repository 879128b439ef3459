/*
 * Remote EJB home whose create method returns a new ActionRemote, failing with CreateException or
 * RemoteException.
 */
package pl.eldalio.jtc.server.ejb;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface ActionRemoteHome extends EJBHome {

	public ActionRemote create () throws CreateException, RemoteException;

}
