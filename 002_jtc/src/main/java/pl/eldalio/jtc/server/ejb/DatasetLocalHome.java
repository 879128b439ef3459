/*
 * Local EJB home whose create method returns a new DatasetLocal.
 */
package pl.eldalio.jtc.server.ejb;

import javax.ejb.CreateException;
import javax.ejb.EJBLocalHome;

public interface DatasetLocalHome extends EJBLocalHome {

	public DatasetLocal create () throws CreateException;

}
