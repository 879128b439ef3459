package pl.eldalio.jtc.common.changelog;

/**
 * Rodzaj operacji na rekordzie zestawu danych.
 */
public enum OperationType {
	INSERTED, MODIFIED, DELETED, READ
}
