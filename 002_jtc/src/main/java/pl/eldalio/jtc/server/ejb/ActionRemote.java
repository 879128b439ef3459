/*
 * Remote EJB view of an action bean, offering the local view's setters and performAction but not
 * isStateful or cleanLocalDatasets, each also able to throw RemoteException.
 */
package pl.eldalio.jtc.server.ejb;

import java.lang.reflect.InvocationTargetException;
import java.rmi.RemoteException;

import javax.ejb.EJBObject;

import pl.eldalio.jtc.common.Session;
import pl.eldalio.jtc.common.templist.TempListId;

public interface ActionRemote extends EJBObject {

	public void setSession (Session pmSession) throws RemoteException;

	public void setProcessLogId (String pmProcessLogId) throws RemoteException;

	public void setTempListId (TempListId pmTempListId) throws RemoteException;

	public Object [] performAction (String pmMethodName, Class<?> [] pmTypes, Object [] pmParams) throws RemoteException, NoSuchMethodException, IllegalAccessException, InvocationTargetException;

}
