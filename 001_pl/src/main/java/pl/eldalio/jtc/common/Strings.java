package pl.eldalio.jtc.common;

import java.util.List;
import java.util.UUID;

/**
 * Funkcje pomocnicze dla ciągów znaków.
 */
public final class Strings {

	private Strings() {
	}

	public static boolean isEmpty(String pmValue) {
		return pmValue == null || pmValue.length() == 0;
	}

	public static String notNull(String pmValue) {
		return pmValue == null ? "" : pmValue;
	}

	public static String getLineSeparator() {
		return System.lineSeparator();
	}

	/**
	 * Obcina ciąg do podanej długości zostawiając jego lewą część.
	 */
	public static String truncLeft(String pmValue, int pmLength) {
		if (pmValue == null || pmValue.length() <= pmLength) {
			return pmValue;
		}
		return pmValue.substring(0, pmLength);
	}

	/**
	 * Dzieli ciąg według separatora i dopisuje elementy (bez białych znaków na brzegach) do listy.
	 */
	public static void parseStrings(String pmValue, String pmDelimiter, List<String> pmList) {
		if (isEmpty(pmValue)) {
			return;
		}
		int lvStart = 0;
		int lvPos;
		while ((lvPos = pmValue.indexOf(pmDelimiter, lvStart)) >= 0) {
			pmList.add(pmValue.substring(lvStart, lvPos).trim());
			lvStart = lvPos + pmDelimiter.length();
		}
		pmList.add(pmValue.substring(lvStart).trim());
	}

	/**
	 * Generuje unikalną nazwę.
	 */
	public static String generateName() {
		return UUID.randomUUID().toString().replace("-", "").toUpperCase();
	}
}
