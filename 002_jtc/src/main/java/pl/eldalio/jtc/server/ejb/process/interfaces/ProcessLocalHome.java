/*
 * Local home whose create hands back a ProcessLocal view or throws CreateException.
 */
package pl.eldalio.jtc.server.ejb.process.interfaces;

import javax.ejb.CreateException;
import javax.ejb.EJBLocalHome;

public interface ProcessLocalHome extends EJBLocalHome {
	
	public ProcessLocal create() throws CreateException ;
	
}
