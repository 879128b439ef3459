/*
 * Local EJB view of an action bean: callers can set the session, process log id and temp list id,
 * then call performAction with a method name, parameter types and arguments, getting an Object
 * array back.
 */
package pl.eldalio.jtc.server.ejb;

import java.lang.reflect.InvocationTargetException;

import javax.ejb.EJBLocalObject;

import pl.eldalio.jtc.common.Session;
import pl.eldalio.jtc.common.templist.TempListId;

public interface ActionLocal extends EJBLocalObject {

	public void setSession (Session pmSession);

	public void setProcessLogId (String pmProcessLogId);

	public void setTempListId (TempListId pmTempListId);

	public boolean isStateful ();

	public Object [] performAction (String pmMethodName, Class<?> [] pmTypes, Object [] pmParams) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException;

	public void cleanLocalDatasets ();

}
