/*
 * Local EJB home whose create method returns a new FileTransferLocal.
 */
package pl.eldalio.jtc.server.ejb;

import javax.ejb.CreateException;
import javax.ejb.EJBLocalHome;

public interface FileTransferLocalHome extends EJBLocalHome {

	public FileTransferLocal create () throws CreateException;

}
