/*
 * Exception for a failed action, with constructors for a message alone or a message with a cause.
 */
package pl.eldalio.jtc.common.exceptions.server;

/**
 * Błąd wykonania akcji.
 */
public class ActionException extends ServerException {

	private static final long serialVersionUID = 1L;

	public ActionException(String pmMessage) {
		super(pmMessage);
	}

	public ActionException(String pmMessage, Throwable pmCause) {
		super(pmMessage, pmCause);
	}
}
