/*
 * Serializable reply holding an error flag fixed at construction and values keyed by Param, whose
 * constants share names with Request.Type. Values are plain Objects, so the reader must cast each
 * to the type the sender stored, and getParameter gives null for a key never set.
 */
package pl.eldalio.jtc.update.connection.servlet;

import java.io.Serializable;
import java.util.HashMap;

/**
 * Odpowiedź UpdateServlet dla narzędzia aktualizacji; error = true oznacza błąd lub nieobsługiwane żądanie.
 */
public class Response implements Serializable {
	private static final long serialVersionUID = 6064317512950376012L;

	public enum Param {
		IS_USER_LOGED_IN,
		PROCESS_ACTIVITY
	}

	private boolean mError = false;
	private final HashMap<Param, Object> mParameters = new HashMap<Param, Object>();

	public Response(boolean pmError) {
		mError = pmError;
	}

	public boolean isError() {
		return mError;
	}

	public void setParameter(Param pmParam, Object pmValue) {
		mParameters.put(pmParam, pmValue);
	}

	public Object getParameter(Param pmParam) {
		return mParameters.get(pmParam);
	}
}
