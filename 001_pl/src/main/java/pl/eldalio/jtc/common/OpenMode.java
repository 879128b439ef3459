package pl.eldalio.jtc.common;

/**
 * Sposób otwarcia formatki po stronie klienta.
 */
public enum OpenMode {
	NORMAL(0), MODAL(1), DIALOG(2);

	private final int mValue;

	private OpenMode(int pmValue) {
		mValue = pmValue;
	}

	public int getValue() {
		return mValue;
	}

	/**
	 * Zwraca tryb o podanej wartości; dla nieznanej wartości NORMAL.
	 */
	public static OpenMode findByValue(int pmValue) {
		for (OpenMode lvMode : values()) {
			if (lvMode.mValue == pmValue) {
				return lvMode;
			}
		}
		return NORMAL;
	}
}
