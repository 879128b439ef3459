package pl.eldalio.jtc.common.dataset;

import java.util.LinkedHashMap;

/**
 * Klucz wyszukiwania rekordu: wartości według nazw kolumn.
 */
public class FieldKey extends LinkedHashMap<String, Object> {
	private static final long serialVersionUID = 5525407791216329120L;
}
