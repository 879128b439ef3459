/*
 * An ArrayList of strings that can be built by splitting text on a separator and joined back with
 * commas.
 */
package pl.eldalio.jtc.common;

import java.util.ArrayList;

/**
 * Lista ciągów znaków.
 */
public class StringList extends ArrayList<String> {

	private static final long serialVersionUID = 1L;

	public StringList() {
	}

	/**
	 * Tworzy listę z tekstu podzielonego separatorem.
	 */
	public StringList(String pmText, String pmSeparator) {
		// Null text gives an empty list, while "" gives one empty element.
		if (pmText == null) {
			return;
		}
		int lvStart = 0;
		int lvPos;
		// Each separator ends one item, so "a,,b" split on "," gives "a", "", "b". A trailing
		// separator adds a final empty item.
		while ((lvPos = pmText.indexOf(pmSeparator, lvStart)) >= 0) {
			add(pmText.substring(lvStart, lvPos));
			lvStart = lvPos + pmSeparator.length();
		}
		add(pmText.substring(lvStart));
	}

	/**
	 * Zwraca elementy listy oddzielone przecinkami.
	 */
	public String getCommaList() {
		StringBuilder lvResult = new StringBuilder();
		for (String lvItem : this) {
			if (lvResult.length() > 0) {
				lvResult.append(",");
			}
			lvResult.append(lvItem);
		}
		return lvResult.toString();
	}
}
