/*
 * Local home for the ProcessImplementationLocal bean; callers obtain each instance through create.
 */
package pl.eldalio.jtc.server.ejb.process.interfaces;

import javax.ejb.CreateException;
import javax.ejb.EJBLocalHome;

public interface ProcessImplementationLocalHome extends EJBLocalHome {
	
	public ProcessImplementationLocal create() throws CreateException;
	
}
