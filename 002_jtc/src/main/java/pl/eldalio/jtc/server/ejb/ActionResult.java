/*
 * Holds either a result object or a throwable from an action; each constructor sets at most one
 * field, and the no-argument form leaves both null.
 */
package pl.eldalio.jtc.server.ejb;

public class ActionResult {
	private Object mResult;

	private Throwable mException;

	public ActionResult () {
		mResult = null;
		mException = null;
	}

	public ActionResult (Object pmResult) {
		mResult = pmResult;
		mException = null;
	}

	public ActionResult (Throwable pmException) {
		mResult = null;
		mException = pmException;
	}

	public Object getResult () {
		return mResult;
	}

	public Throwable getException () {
		return mException;
	}

}
