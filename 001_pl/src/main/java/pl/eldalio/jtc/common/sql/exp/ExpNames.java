package pl.eldalio.jtc.common.sql.exp;

import java.util.HashMap;

/**
 * Odwzorowanie nazw używanych w wyrażeniach warunków na nazwy kolumn.
 */
public class ExpNames extends HashMap<String, String> {

	private static final long serialVersionUID = 1L;
}
