/*
 * A list of aggregates filled from comma-separated text.
 */
package pl.eldalio.jtc.common.aggregate;

import java.util.ArrayList;

/**
 * Lista agregatów; postać tekstowa: "SUM(kolumna),COUNT(kolumna),...".
 */
public class AggregateList extends ArrayList<Aggregate> {
	private static final long serialVersionUID = -5815925431302426331L;

	public void set(String pmList) {
		// Replaces the contents. Null leaves the list empty, and blank items between commas are
		// skipped.
		clear();
		if (pmList == null) {
			return;
		}
		for (String lvItem : pmList.split(",")) {
			lvItem = lvItem.trim();
			if (lvItem.length() > 0) {
				// Accepts a word, then one space-free token in parentheses, such as "sum ( price
				// )". "SUM(a b)" is rejected.
				if (!lvItem.matches("\\w+\\s*\\(\\s*[^()\\s]+\\s*\\)")) {
					throw new IllegalArgumentException("Niepoprawny agregat '" + lvItem + "'.");
				}
				int lvOpen = lvItem.indexOf('(');
				// The name is upper-cased first, so "sum" becomes SUM. An unknown name makes
				// valueOf throw IllegalArgumentException.
				Aggregate.Function lvFunction = Aggregate.Function.valueOf(lvItem.substring(0, lvOpen).trim().toUpperCase());
				add(new Aggregate(lvFunction, lvItem.substring(lvOpen + 1, lvItem.length() - 1).trim()));
			}
		}
	}
}
