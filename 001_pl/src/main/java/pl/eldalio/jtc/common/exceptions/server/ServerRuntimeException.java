/*
 * Unchecked server error built on JtcRuntimeException.
 */
package pl.eldalio.jtc.common.exceptions.server;

import pl.eldalio.jtc.common.exceptions.JtcRuntimeException;

/**
 * Niekontrolowany błąd serwera.
 */
public class ServerRuntimeException extends JtcRuntimeException {

	private static final long serialVersionUID = 1L;

	public ServerRuntimeException(String pmMessage) {
		super(pmMessage);
	}

	public ServerRuntimeException(Throwable pmCause) {
		// The message is the cause's toString(); a null cause gives a null message instead of a
		// NullPointerException.
		super(pmCause == null ? null : pmCause.toString(), pmCause);
	}
}
