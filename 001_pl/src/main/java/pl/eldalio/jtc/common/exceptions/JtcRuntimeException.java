/*
 * Unchecked base exception for the JTC classes; the autonumber and mapping exceptions extend it,
 * so callers can catch them together.
 */
package pl.eldalio.jtc.common.exceptions;

/**
 * Bazowy wyjątek niekontrolowany JTC.
 */
public class JtcRuntimeException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public JtcRuntimeException(String pmMessage) {
		super(pmMessage);
	}

	public JtcRuntimeException(String pmMessage, Throwable pmCause) {
		super(pmMessage, pmCause);
	}
}
