/*
 * Remote EJB home whose create method returns a new DatasetRemote, or throws CreateException or
 * RemoteException.
 */
package pl.eldalio.jtc.server.ejb;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface DatasetRemoteHome extends EJBHome {

	public DatasetRemote create () throws CreateException, RemoteException;

}
