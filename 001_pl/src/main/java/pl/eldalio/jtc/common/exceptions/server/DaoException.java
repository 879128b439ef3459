/*
 * Data access error under ServerException, with constructors for a message alone or a message with
 * a cause.
 */
package pl.eldalio.jtc.common.exceptions.server;

/**
 * Błąd dostępu do danych.
 */
public class DaoException extends ServerException {

	private static final long serialVersionUID = 1L;

	public DaoException(String pmMessage) {
		super(pmMessage);
	}

	public DaoException(String pmMessage, Throwable pmCause) {
		super(pmMessage, pmCause);
	}
}
