/*
 * Local EJB home whose create method returns a new DictionaryLocal.
 */
package pl.eldalio.jtc.server.ejb;

import javax.ejb.CreateException;
import javax.ejb.EJBLocalHome;

public interface DictionaryLocalHome extends EJBLocalHome {

	public DictionaryLocal create () throws CreateException;

}
