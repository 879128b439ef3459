/*
 * Database connection failure; because it subclasses DaoException, handlers for data access errors
 * also catch it.
 */
package pl.eldalio.jtc.common.exceptions.server;

/**
 * Błąd połączenia z bazą danych.
 */
public class DaoConnectionException extends DaoException {

	private static final long serialVersionUID = 1L;

	public DaoConnectionException(String pmMessage, Throwable pmCause) {
		super(pmMessage, pmCause);
	}
}
