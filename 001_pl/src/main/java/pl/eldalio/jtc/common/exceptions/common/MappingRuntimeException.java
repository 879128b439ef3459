/*
 * Unchecked name-mapping error with a message and detail values; getDetails returns the varargs
 * array as passed, which is empty when none were given.
 */
package pl.eldalio.jtc.common.exceptions.common;

import pl.eldalio.jtc.common.exceptions.JtcRuntimeException;

/**
 * Błąd mapowania nazw obiektów systemowych.
 */
public class MappingRuntimeException extends JtcRuntimeException {

	private static final long serialVersionUID = 1L;

	private Object[] mDetails;

	public MappingRuntimeException(String pmMessage, Object... pmDetails) {
		super(pmMessage);
		mDetails = pmDetails;
	}

	public Object[] getDetails() {
		return mDetails;
	}
}
