/*
 * Generic parameter map from names to values; it adds nothing to HashList except a
 * serialVersionUID.
 */
package pl.eldalio.jtc.common.settings;

import pl.eldalio.jtc.common.HashList;

/**
 * Parametry konfiguracji (nazwa = wartość).
 */
public class ConfigParams<K, V> extends HashList<K, V> {

	private static final long serialVersionUID = 1L;
}
