/*
 * Remote EJB home whose create method returns a new DictionaryRemote, or throws CreateException or
 * RemoteException.
 */
package pl.eldalio.jtc.server.ejb;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface DictionaryRemoteHome extends EJBHome {

	public DictionaryRemote create () throws CreateException, RemoteException;

}
