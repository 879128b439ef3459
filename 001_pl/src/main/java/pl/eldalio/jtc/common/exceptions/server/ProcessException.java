/*
 * Checked exception for failures in starting or handling a process; it extends ServerException, so
 * any handler for that type also catches it.
 */
package pl.eldalio.jtc.common.exceptions.server;

/**
 * Błąd uruchomienia lub obsługi procesu.
 */
public class ProcessException extends ServerException {

	private static final long serialVersionUID = 1L;

	public ProcessException(String pmMessage) {
		super(pmMessage);
	}

	public ProcessException(Throwable pmCause) {
		super(pmCause);
	}
}
