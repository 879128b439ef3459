/*
 * Formats an Integer, Double or Date as text, using the mask as a DecimalFormat or
 * SimpleDateFormat pattern. A null or empty mask falls back to a plain form instead.
 */
package pl.eldalio.jtc.common;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Formatowanie wartości według maski (DecimalFormat dla liczb, SimpleDateFormat dla dat).
 */
public final class Converter {

	private static final String DEFAULT_DATE_MASK = "yyyy-MM-dd HH:mm:ss";

	private Converter() {
	}

	public static String formatInteger(Integer pmValue, String pmMask) {
		if (Strings.isEmpty(pmMask)) {
			return pmValue.toString();
		}
		return new DecimalFormat(pmMask).format(pmValue.longValue());
	}

	public static String formatDouble(Double pmValue, String pmMask) {
		if (Strings.isEmpty(pmMask)) {
			// BigDecimal.toPlainString avoids scientific notation: 1.0E-5 prints as "0.000010",
			// where Double.toString would give "1.0E-5".
			return BigDecimal.valueOf(pmValue).toPlainString();
		}
		return new DecimalFormat(pmMask).format(pmValue.doubleValue());
	}

	public static String formatDate(Date pmValue, String pmMask) {
		// Building a new formatter on every call means no SimpleDateFormat state is shared between
		// threads.
		return new SimpleDateFormat(Strings.isEmpty(pmMask) ? DEFAULT_DATE_MASK : pmMask).format(pmValue);
	}
}
