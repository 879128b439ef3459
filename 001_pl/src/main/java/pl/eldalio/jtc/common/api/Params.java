package pl.eldalio.jtc.common.api;

import java.util.LinkedHashMap;

/**
 * Nazwane parametry przekazywane między klientem a serwerem.
 */
public class Params extends LinkedHashMap<String, Object> {

	private static final long serialVersionUID = 1L;
}
