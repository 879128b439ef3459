/*
 * Unchecked autonumber error carrying a message and extra detail values; the varargs array is kept
 * as passed and returned by getDetails.
 */
package pl.eldalio.jtc.common.exceptions.common;

import pl.eldalio.jtc.common.exceptions.JtcRuntimeException;

/**
 * Błąd autonumeru (blokada, przekroczenie wartości maksymalnej).
 */
public class AutonumberRuntimeException extends JtcRuntimeException {

	private static final long serialVersionUID = 1L;

	private Object[] mDetails;

	public AutonumberRuntimeException(String pmMessage, Object... pmDetails) {
		super(pmMessage);
		mDetails = pmDetails;
	}

	public Object[] getDetails() {
		return mDetails;
	}
}
