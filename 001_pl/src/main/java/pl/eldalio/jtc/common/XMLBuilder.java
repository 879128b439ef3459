package pl.eldalio.jtc.common;

/**
 * Budowanie tekstu XML. Zawartość sekcji CDATA jest "mapowana": każde "]]>" zapisuje się jako "]]&gt;".
 */
public class XMLBuilder {

	private static final String CDATA_END = "]]>";
	private static final String CDATA_END_MAPPED = "]]&gt;";

	private StringBuilder mBuffer;

	public XMLBuilder() {
		mBuffer = new StringBuilder();
	}

	public XMLBuilder header(String pmVersion, String pmEncoding) {
		mBuffer.append("<?xml version=\"").append(pmVersion).append("\" encoding=\"").append(pmEncoding).append("\"?>\n");
		return this;
	}

	public XMLBuilder append(String pmText) {
		mBuffer.append(pmText);
		return this;
	}

	/**
	 * Dopisuje atrybut ' nazwa="wartość"' (wartość null zapisywana jako pusta).
	 */
	public XMLBuilder addAttribute(String pmName, String pmValue) {
		mBuffer.append(' ').append(pmName).append("=\"").append(escape(pmValue)).append('"');
		return this;
	}

	public static String escape(String pmValue) {
		if (pmValue == null) {
			return "";
		}
		StringBuilder lvResult = new StringBuilder(pmValue.length());
		for (int i = 0; i < pmValue.length(); ++i) {
			char lvChar = pmValue.charAt(i);
			switch (lvChar) {
			case '&':
				lvResult.append("&amp;");
				break;
			case '<':
				lvResult.append("&lt;");
				break;
			case '>':
				lvResult.append("&gt;");
				break;
			case '"':
				lvResult.append("&quot;");
				break;
			// końce wiersza i tabulacje jako odwołania: parser XML zamieniłby je w atrybucie na spacje
			case '\t':
				lvResult.append("&#9;");
				break;
			case '\n':
				lvResult.append("&#10;");
				break;
			case '\r':
				lvResult.append("&#13;");
				break;
			default:
				lvResult.append(lvChar);
			}
		}
		return lvResult.toString();
	}

	/**
	 * Przygotowuje tekst do umieszczenia w sekcji CDATA.
	 */
	public static StringBuilder mapCData(CharSequence pmText) {
		return replace(pmText, CDATA_END, CDATA_END_MAPPED);
	}

	/**
	 * Odwraca mapCData.
	 */
	public static StringBuilder unmapCData(StringBuilder pmText) {
		return replace(pmText, CDATA_END_MAPPED, CDATA_END);
	}

	private static StringBuilder replace(CharSequence pmText, String pmFrom, String pmTo) {
		return new StringBuilder(pmText.toString().replace(pmFrom, pmTo));
	}

	@Override
	public String toString() {
		return mBuffer.toString();
	}
}
