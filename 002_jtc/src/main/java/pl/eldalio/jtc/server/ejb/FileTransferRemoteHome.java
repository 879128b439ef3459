/*
 * Remote EJB home whose create method returns a new FileTransferRemote, or throws CreateException
 * or RemoteException.
 */
package pl.eldalio.jtc.server.ejb;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface FileTransferRemoteHome extends EJBHome {

	public FileTransferRemote create () throws CreateException, RemoteException;

}
