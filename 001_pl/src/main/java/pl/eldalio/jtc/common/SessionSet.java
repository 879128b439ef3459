package pl.eldalio.jtc.common;

import java.util.ArrayList;

/**
 * Zbiór sesji (lista sesji serwera).
 */
public class SessionSet extends ArrayList<Session> {

	private static final long serialVersionUID = 1L;
}
