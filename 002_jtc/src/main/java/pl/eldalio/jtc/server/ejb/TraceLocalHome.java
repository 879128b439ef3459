package pl.eldalio.jtc.server.ejb;

import javax.ejb.CreateException;
import javax.ejb.EJBLocalHome;

/**
 * Trace session local home interface.
 */
public interface TraceLocalHome extends EJBLocalHome {
    
    /** Create local reference.
     * @return create local reference
     */
    TraceLocal create() throws CreateException;

}
