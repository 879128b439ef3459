/*
 * Local EJB home whose create method yields a new ActionLocal.
 */
package pl.eldalio.jtc.server.ejb;

import javax.ejb.CreateException;
import javax.ejb.EJBLocalHome;

public interface ActionLocalHome extends EJBLocalHome {

	public ActionLocal create () throws CreateException;

}
