package pl.eldalio.jtc.common.templist;

import java.util.HashSet;

/**
 * Identyfikatory akcji i procesów korzystających z listy tymczasowej.
 */
public class TempListObjectItems extends HashSet<String> {

	private static final long serialVersionUID = 1L;
}
