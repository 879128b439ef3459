package pl.eldalio.jtc.server.ejb;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

/**
 * Security session remote home interface.
 */
public interface SecurityRemoteHome extends EJBHome {
    
    /** Create remote reference.
     * @return create remote reference
     * @throws CreateException create exception
     * @throws RemoteException remote exception
     */
    SecurityRemote create() throws CreateException, RemoteException;

}
