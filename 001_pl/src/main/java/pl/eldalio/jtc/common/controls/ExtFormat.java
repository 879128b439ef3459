/*
 * Turns format specification strings into display settings for a column: mask, length, alignment,
 * rounding mode and an optional value-to-label list. recreate first resets every setting to the
 * defaults for the column type. It then applies each key=value item in order, so later items
 * override earlier ones, and malformed items are skipped instead of failing. The getters and the
 * two getFilterListValue lookups read the parsed state.
 */
package pl.eldalio.jtc.common.controls;

import java.math.BigDecimal;
import java.util.ArrayList;

import pl.eldalio.jtc.common.dataset.ColumnType;

/**
 * Format wyświetlania kolumny. Specyfikacja formatu to elementy "klucz=wartość" oddzielone ';':
 * mask=maska (DecimalFormat/SimpleDateFormat), length=n, align=LEFT|CENTER|RIGHT,
 * round=NONE|UP|DOWN|CEILING|FLOOR|HALF_UP|HALF_DOWN|HALF_EVEN,
 * list=wartość:etykieta|... (lista wartości) albo blist=prawda:etykieta|fałsz:etykieta (lista logiczna).
 * Nieznane elementy są pomijane.
 */
public class ExtFormat {

	/**
	 * The BigDecimal.ROUND_* int constants are deprecated, hence the suppression. NONE maps to -1,
	 * which is not a valid BigDecimal rounding constant, so callers must handle NONE before using
	 * getBDRoundingMode.
	 */
	@SuppressWarnings("deprecation")
	public enum NumericRoundingMode {
		NONE(-1), UP(BigDecimal.ROUND_UP), DOWN(BigDecimal.ROUND_DOWN), CEILING(BigDecimal.ROUND_CEILING),
		FLOOR(BigDecimal.ROUND_FLOOR), HALF_UP(BigDecimal.ROUND_HALF_UP), HALF_DOWN(BigDecimal.ROUND_HALF_DOWN),
		HALF_EVEN(BigDecimal.ROUND_HALF_EVEN);

		private final int mBDRoundingMode;

		private NumericRoundingMode(int pmBDRoundingMode) {
			mBDRoundingMode = pmBDRoundingMode;
		}

		/**
		 * Stała trybu zaokrąglania BigDecimal.ROUND_*.
		 */
		public int getBDRoundingMode() {
			return mBDRoundingMode;
		}
	}

	/**
	 * Wyrównanie; wartości jak wyrównanie poziome JasperReports.
	 */
	public enum Align {
		LEFT((byte) 1), CENTER((byte) 2), RIGHT((byte) 3);

		private final byte mReportAlignment;

		private Align(byte pmReportAlignment) {
			mReportAlignment = pmReportAlignment;
		}

		public byte getReportAlignment() {
			return mReportAlignment;
		}
	}

	private String mMaskFormat;
	private int mLength;
	private Align mAlign;
	private NumericRoundingMode mRoundingMode;
	private ArrayList<String[]> mList;
	private boolean mBooleanList;

	public ExtFormat() {
		recreate(ColumnType.VARCHAR, null);
	}

	/**
	 * Odtwarza format dla typu kolumny z podanych specyfikacji (stosowane po kolei).
	 */
	public void recreate(ColumnType pmColumnType, String[] pmFormats) {
		mMaskFormat = getDefaultMask(pmColumnType);
		mLength = 0;
		// Defaults: INTEGER and NUMERIC align right and every other type aligns left, with length
		// 0 and no list.
		mAlign = (pmColumnType == ColumnType.INTEGER || pmColumnType == ColumnType.NUMERIC) ? Align.RIGHT : Align.LEFT;
		mRoundingMode = NumericRoundingMode.NONE;
		mList = null;
		mBooleanList = false;
		if (pmFormats == null) {
			return;
		}
		// Formats apply in order; e.g. {"length=10", "length=20;align=center"} ends with length 20
		// and CENTER alignment.
		for (String lvFormat : pmFormats) {
			if (lvFormat == null) {
				continue;
			}
			for (String lvItem : lvFormat.split(";")) {
				// Items without '=' are ignored; only the key is trimmed here, so a mask keeps its
				// spaces.
				int lvPos = lvItem.indexOf('=');
				if (lvPos >= 0) {
					try {
						// NumberFormatException from length, and the exception valueOf throws for
						// an unknown align or round name, are both IllegalArgumentException.
						// Either way the catch below skips the item and the previous value stays.
						parseItem(lvItem.substring(0, lvPos).trim(), lvItem.substring(lvPos + 1));
					} catch (IllegalArgumentException e) {
						// błędny element formatu jest pomijany
					}
				}
			}
		}
	}

	private void parseItem(String pmKey, String pmValue) {
		if (pmKey.equals("mask")) {
			mMaskFormat = pmValue;
		} else if (pmKey.equals("length")) {
			mLength = Integer.parseInt(pmValue.trim());
		} else if (pmKey.equals("align")) {
			mAlign = Align.valueOf(pmValue.trim().toUpperCase());
		} else if (pmKey.equals("round")) {
			mRoundingMode = NumericRoundingMode.valueOf(pmValue.trim().toUpperCase());
		} else if (pmKey.equals("list") || pmKey.equals("blist")) {
			// A later list or blist item replaces the whole earlier list. Example: list=1:Yes|0:No
			// gives [1,Yes] and [0,No]; an entry with no colon, such as 2, gets an empty label.
			mList = new ArrayList<String[]>();
			mBooleanList = pmKey.equals("blist");
			for (String lvEntry : pmValue.split("\\|")) {
				int lvColon = lvEntry.indexOf(':');
				mList.add(lvColon < 0 ? new String[] { lvEntry, "" }
						: new String[] { lvEntry.substring(0, lvColon), lvEntry.substring(lvColon + 1) });
			}
		}
	}

	private static String getDefaultMask(ColumnType pmColumnType) {
		if (pmColumnType == null) {
			return null;
		}
		switch (pmColumnType) {
		case DATE:
			return "yyyy-MM-dd";
		case TIME:
			return "HH:mm:ss";
		case TIMESTAMP:
			return "yyyy-MM-dd HH:mm:ss";
		default:
			return null;
		}
	}

	public String getMaskFormat() {
		return mMaskFormat;
	}

	public NumericRoundingMode getRoundingMode() {
		return mRoundingMode;
	}

	public boolean hasList() {
		return mList != null;
	}

	public boolean hasBooleanList() {
		return mBooleanList;
	}

	/**
	 * Czy lista logiczna ma zdefiniowane etykiety.
	 */
	public boolean isDefineFilterBooleanList() {
		// True only for a blist in which at least one entry has a non-empty label.
		if (!mBooleanList) {
			return false;
		}
		for (String[] lvEntry : mList) {
			if (lvEntry[1].length() > 0) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Etykieta wartości z listy; wartość, gdy jej nie ma na liście.
	 */
	public String getFilterListValue(String pmValue) {
		if (mList != null) {
			for (String[] lvEntry : mList) {
				// The first exact match wins, and its label is returned even when it is empty.
				if (lvEntry[0].equals(pmValue)) {
					return lvEntry[1];
				}
			}
		}
		return pmValue;
	}

	/**
	 * Etykieta wartości logicznej: pierwsza pozycja listy to prawda, druga fałsz.
	 */
	public String getFilterListValue(Boolean pmValue) {
		// Chooses by position, not by stored value: entry 0 for true and entry 1 for false,
		// falling back to T or N when the list is absent or too short.
		int lvIndex = pmValue.booleanValue() ? 0 : 1;
		if (mList != null && mList.size() > lvIndex) {
			return mList.get(lvIndex)[1];
		}
		return pmValue.booleanValue() ? "T" : "N";
	}

	public int getLength() {
		return mLength;
	}

	public Align getAlign() {
		return mAlign;
	}
}
