package pl.eldalio.jtc.server.ejb;

import javax.ejb.CreateException;
import javax.ejb.EJBLocalHome;

/**
 * Security session local home interface.
 */
public interface SecurityLocalHome extends EJBLocalHome {
    
    /** Create local reference.
     * @return create local reference
     */
    SecurityLocal create() throws CreateException;

}
