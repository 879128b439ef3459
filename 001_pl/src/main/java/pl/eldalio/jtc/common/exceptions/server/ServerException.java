/*
 * Checked exception for server-side failures in handling a request; each of the three constructors
 * passes its message, its cause or both unchanged to Exception.
 */
package pl.eldalio.jtc.common.exceptions.server;

/**
 * Błąd obsługi żądania po stronie serwera.
 */
public class ServerException extends Exception {

	private static final long serialVersionUID = 1L;

	public ServerException(String pmMessage) {
		super(pmMessage);
	}

	public ServerException(String pmMessage, Throwable pmCause) {
		super(pmMessage, pmCause);
	}

	public ServerException(Throwable pmCause) {
		super(pmCause);
	}
}
