package pl.eldalio.jtc.server.ejb;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

/**
 * Trace session remote home interface.
 */
public interface TraceRemoteHome extends EJBHome {
    
    /** Create remote reference.
     * @return create remote reference
     * @throws CreateException create exception
     * @throws RemoteException remote exception
     */
    TraceRemote create() throws CreateException, RemoteException;

}
