/*
 * Remote EJB view of file transfer, with the same session setter, fileReceived and fileRequest as
 * the local view, each also able to throw RemoteException.
 */
package pl.eldalio.jtc.server.ejb;

import java.io.File;
import java.rmi.RemoteException;

import javax.ejb.EJBObject;

import pl.eldalio.jtc.common.Session;
import pl.eldalio.jtc.common.api.Params;

public interface FileTransferRemote extends EJBObject {

	public void setSession (Session pmSession) throws RemoteException;

	public void fileReceived (Params pmParams, File pmFile) throws RemoteException;

	public File fileRequest (Params pmParams) throws RemoteException;

}
