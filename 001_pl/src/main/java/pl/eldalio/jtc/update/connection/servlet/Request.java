/*
 * Serializable request holding a Type fixed at construction plus optional string parameters keyed
 * by Param. Setting a parameter again replaces its value, and getParameter returns null for one
 * never set.
 */
package pl.eldalio.jtc.update.connection.servlet;

import java.io.Serializable;
import java.util.HashMap;

/**
 * Żądanie narzędzia aktualizacji do UpdateServlet (serializowany obiekt).
 */
public class Request implements Serializable {
	private static final long serialVersionUID = -2213805405771434690L;

	public enum Type {
		IS_USER_LOGED_IN,
		PROCESS_ACTIVITY
	}

	public enum Param {
		SYSTEM_NAME
	}

	private Type mType = null;
	private final HashMap<Param, String> mParameters = new HashMap<Param, String>();

	public Request(Type pmType) {
		mType = pmType;
	}

	public Type getType() {
		return mType;
	}

	public void setParameter(Param pmParam, String pmValue) {
		mParameters.put(pmParam, pmValue);
	}

	public String getParameter(Param pmParam) {
		return mParameters.get(pmParam);
	}
}
