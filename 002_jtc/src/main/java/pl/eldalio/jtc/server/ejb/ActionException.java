/*
 * Remote exception for failed actions; the varargs constructor builds its message with
 * String.format from a format and arguments.
 */
package pl.eldalio.jtc.server.ejb;

import java.rmi.RemoteException;

public class ActionException extends RemoteException {
	private static final long serialVersionUID = -5795923694573572957L;

	public ActionException (String pmMessage) {
		super(pmMessage);
	}

	public ActionException (String pmFormat, Object ... pmArgs) {
		super(String.format(pmFormat, pmArgs));
	}
}
