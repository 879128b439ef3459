/*
 * Remote EJB view of the dictionary service; addPosition matches the local view's signature but
 * may also throw RemoteException.
 */
package pl.eldalio.jtc.server.ejb;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

import pl.eldalio.jtc.common.dataset.Record;

public interface DictionaryRemote extends EJBObject {

    public Record addPosition (String pmDictionaryName, String pmDictionaryGroup, String pmPositionIdColumnName, Object pmDictionaryGroupName) throws RemoteException;

}
