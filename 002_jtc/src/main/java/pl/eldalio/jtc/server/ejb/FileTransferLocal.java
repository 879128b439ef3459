/*
 * Local EJB view of file transfer: a session setter plus fileReceived and fileRequest, matching
 * FileTransferBean's abstract methods.
 */
package pl.eldalio.jtc.server.ejb;

import java.io.File;

import javax.ejb.EJBLocalObject;

import pl.eldalio.jtc.common.Session;
import pl.eldalio.jtc.common.api.Params;

public interface FileTransferLocal extends EJBLocalObject {

	public void setSession (Session pmSession);

	public void fileReceived (Params pmParams, File pmFile);

	public File fileRequest (Params pmParams);

}
