/*
 * Collects sort items from comma-separated text, and getSQL turns them into an ORDER BY list using
 * a map from column name to field expression.
 */
package pl.eldalio.jtc.common.condition;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Map;

/**
 * Warunek sortowania: lista "nazwa_kolumny [ASC|DESC]" rozdzielona przecinkami.
 */
public class SortCondition implements Serializable {
	private static final long serialVersionUID = 2010548786096526493L;

	private ArrayList<String> mItems = new ArrayList<String>();

	public SortCondition() {
	}

	/**
	 * Blank pieces are skipped and each piece is trimmed, so " a , ,b desc" yields the items "a"
	 * and "b desc".
	 */
	public void add(String pmSort) {
		if (pmSort != null) {
			for (String lvItem : pmSort.split(",")) {
				if (lvItem.trim().length() > 0) {
					mItems.add(lvItem.trim());
				}
			}
		}
	}

	public boolean hasCondition() {
		return !mItems.isEmpty();
	}

	public String getSortString() {
		return String.join(", ", mItems);
	}

	// tekst ORDER BY z nazwami kolumn zamienionymi na pola (pmNames jak w SearchCondition.getSQL); null gdy pusty
	public String getSQL(Map<String, String> pmNames) {
		if (!hasCondition()) {
			return null;
		}
		StringBuilder lvBuffer = new StringBuilder();
		for (String lvItem : mItems) {
			String[] lvParts = lvItem.split("\\s+");
			String lvField = pmNames.get(lvParts[0].toLowerCase());
			// Throws when the column is not in the map, when the item has more than two words, or
			// when the second word is anything other than ASC or DESC (in any case).
			if (lvField == null || lvParts.length > 2 || (lvParts.length == 2 && !lvParts[1].matches("(?i)ASC|DESC"))) {
				throw new IllegalArgumentException("Niepoprawny warunek sortowania '" + lvItem + "'.");
			}
			lvBuffer.append(lvBuffer.length() > 0 ? ", " : "").append(lvField);
			// Direction defaults to ASC; e.g. "Name desc, id" with name -> t.NAME and id -> t.ID
			// gives "t.NAME DESC, t.ID ASC".
			lvBuffer.append(lvParts.length == 2 && lvParts[1].equalsIgnoreCase("DESC") ? " DESC" : " ASC");
		}
		return lvBuffer.toString();
	}

	@Override
	public String toString() {
		return getSortString();
	}
}
