/*
 * Local home whose create returns a ProcessStateLocal view or throws CreateException.
 */
package pl.eldalio.jtc.server.ejb.process.interfaces;

import javax.ejb.CreateException;
import javax.ejb.EJBLocalHome;

public interface ProcessStateLocalHome extends EJBLocalHome {
	
	public ProcessStateLocal create() throws CreateException ;
	
}
