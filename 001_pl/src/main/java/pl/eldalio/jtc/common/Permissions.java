package pl.eldalio.jtc.common;

import java.io.Serializable;

/**
 * Uprawnienia użytkownika przekazywane klientowi (wypełniane przez komponent bezpieczeństwa aplikacji).
 */
public class Permissions implements Serializable {

	private static final long serialVersionUID = 1L;
}
