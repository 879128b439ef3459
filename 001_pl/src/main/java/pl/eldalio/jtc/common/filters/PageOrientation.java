/*
 * A4 report page orientations, each with its page size in points and a fixed 20-point margin on
 * every side. The Sub getters describe a subreport that fills the area inside those margins: its
 * own margins are zero and its size is the page minus both margins.
 */
package pl.eldalio.jtc.common.filters;

/**
 * Orientacja strony raportu A4 (wymiary w punktach). Podraport wypełnia obszar strony między marginesami.
 */
public enum PageOrientation {
	// orientacja jak JRReport.ORIENTATION_PORTRAIT / ORIENTATION_LANDSCAPE
	PORTRAIT((byte) 1, 595, 842), LANDSCAPE((byte) 2, 842, 595);

	private static final int MARGIN = 20;

	private byte mOrientation;
	private int mPageWidth;
	private int mPageHeight;

	PageOrientation(byte pmOrientation, int pmPageWidth, int pmPageHeight) {
		mOrientation = pmOrientation;
		mPageWidth = pmPageWidth;
		mPageHeight = pmPageHeight;
	}

	/**
	 * A byte code: 1 for portrait and 2 for landscape.
	 */
	public byte getOrientation() {
		return mOrientation;
	}

	public int getTopMarigin() {
		return MARGIN;
	}

	public int getBottomMargin() {
		return MARGIN;
	}

	public int getLeftMargin() {
		return MARGIN;
	}

	public int getRightMargin() {
		return MARGIN;
	}

	public int getPageWidth() {
		return mPageWidth;
	}

	public int getPageHeight() {
		return mPageHeight;
	}

	public int getSubTopMarigin() {
		return 0;
	}

	public int getSubBottomMargin() {
		return 0;
	}

	public int getSubLeftMargin() {
		return 0;
	}

	public int getSubRightMargin() {
		return 0;
	}

	public int getSubPageWidth() {
		// Example: portrait gives 595 - 2*20 = 555 points; landscape gives 842 - 40 = 802.
		return mPageWidth - 2 * MARGIN;
	}

	public int getSubPageHeight() {
		return mPageHeight - 2 * MARGIN;
	}
}
