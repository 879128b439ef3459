/*
 * Serializable permission holder whose nested Type enum has no constants.
 */
package pl.eldalio.jtc.common;

import java.io.Serializable;

/**
 * Uprawnienie do elementu formularza.
 */
public class Permission implements Serializable {

	private static final long serialVersionUID = 1L;

	public enum Type {
	}
}
