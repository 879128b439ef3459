package pl.eldalio.jtc.common;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Calendar;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import pl.eldalio.jtc.common.api.Params;
import pl.eldalio.jtc.common.dataset.Record;

/**
 * Funkcje pomocnicze. Kodowanie "hex" to zapis szesnastkowy (małe litery) bajtów serializacji Javy.
 */
public final class Utils {

	/**
	 * Encoding always writes lowercase digits, but hexToBytes accepts either case through
	 * Character.digit, so upper-cased input also decodes.
	 */
	private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();
	/**
	 * Starts from the low 32 bits of the start time, so the first number depends on when the
	 * server started. incrementAndGet is atomic and wraps to negative after Integer.MAX_VALUE.
	 */
	private static final AtomicInteger mUID = new AtomicInteger((int) System.currentTimeMillis());

	/**
	 * Klasy, które serwer odczytuje z serializacji przysłanej przez klienta (właściwość systemowa jtc.serialFilter
	 * zastępuje wzorzec, np. dla klas aplikacji spoza pakietu pl.eldalio).
	 */
	public static final ObjectInputFilter SERIAL_FILTER = ObjectInputFilter.Config.createFilter(System.getProperty("jtc.serialFilter",
			"java.lang.*;java.util.*;java.math.*;java.sql.*;sun.util.calendar.ZoneInfo;pl.eldalio.**;!*"));

	private Utils() {
	}

	public static Calendar getCurrentDate() {
		return Calendar.getInstance();
	}

	/**
	 * Kalendarz z wyczyszczonymi polami.
	 */
	public static Calendar getEmptyDate() {
		Calendar lvCalendar = Calendar.getInstance();
		// clear() leaves every field unset, time of day included, so unset fields read as their
		// defaults instead of the current moment.
		lvCalendar.clear();
		return lvCalendar;
	}

	/**
	 * Odkodowuje obiekt zapisany przez objectToHex (tylko klasy dopuszczone przez SERIAL_FILTER); dla pustego ciągu null.
	 */
	@SuppressWarnings("unchecked")
	public static <T> T hexToObject(StringBuilder pmHex) {
		// Trimmed so surrounding whitespace or newlines neither count towards the even-length
		// check nor fail as bad digits. Input of only whitespace gives null.
		String lvHex = pmHex.toString().trim();
		if (lvHex.length() == 0) {
			return null;
		}
		try {
			ObjectInputStream lvInputStream = new ObjectInputStream(new ByteArrayInputStream(hexToBytes(lvHex)));
			// The filter has to be set before readObject. A class outside SERIAL_FILTER then fails
			// with InvalidClassException, which ends up as the cause of the
			// IllegalArgumentException below.
			lvInputStream.setObjectInputFilter(SERIAL_FILTER);
			try {
				return (T) lvInputStream.readObject();
			} finally {
				lvInputStream.close();
			}
		} catch (IOException e) {
			// Covers a malformed stream as well as a class rejected by the filter
			// (InvalidClassException is an IOException).
			throw new IllegalArgumentException("Nie można odkodować obiektu", e);
		} catch (ClassNotFoundException e) {
			throw new IllegalArgumentException("Nie można odkodować obiektu", e);
		}
	}

	public static Object[] hexToObjects(StringBuilder pmHex) {
		// The cast is unchecked in hexToObject. A decoded value that is not an Object[] fails here
		// with ClassCastException, not IllegalArgumentException.
		return Utils.<Object[]>hexToObject(pmHex);
	}

	/**
	 * Typy parametrów metody: zserializowana tablica Class[].
	 */
	public static Class<?>[] hexToTypes(StringBuilder pmHex) {
		return Utils.<Class<?>[]>hexToObject(pmHex);
	}

	public static StringBuilder objectsToHex(Object[] pmObjects) {
		return new StringBuilder(objectToHex(pmObjects));
	}

	public static String objectToHex(Object pmObject) {
		try {
			ByteArrayOutputStream lvBytes = new ByteArrayOutputStream();
			ObjectOutputStream lvOutputStream = new ObjectOutputStream(lvBytes);
			lvOutputStream.writeObject(pmObject);
			// close() flushes the stream's buffered block data. Without it, toByteArray would
			// return an incomplete stream.
			lvOutputStream.close();
			StringBuilder lvHex = new StringBuilder();
			for (byte lvByte : lvBytes.toByteArray()) {
				// High nibble first, two characters per byte. The & 0x0f drops sign extension:
				// byte -1 >> 4 is still -1, masked to 15, so the result is "ff".
				lvHex.append(HEX_DIGITS[(lvByte >> 4) & 0x0f]).append(HEX_DIGITS[lvByte & 0x0f]);
			}
			return lvHex.toString();
		} catch (IOException e) {
			throw new IllegalArgumentException("Nie można zakodować obiektu", e);
		}
	}

	private static byte[] hexToBytes(String pmHex) {
		// Rejected before allocation. "abc" would otherwise lose its last digit.
		if (pmHex.length() % 2 != 0) {
			throw new IllegalArgumentException("Nieparzysta długość ciągu szesnastkowego");
		}
		byte[] lvBytes = new byte[pmHex.length() / 2];
		for (int i = 0; i < lvBytes.length; ++i) {
			int lvHigh = Character.digit(pmHex.charAt(2 * i), 16);
			int lvLow = Character.digit(pmHex.charAt(2 * i + 1), 16);
			if (lvHigh < 0 || lvLow < 0) {
				throw new IllegalArgumentException("Niepoprawny znak szesnastkowy na pozycji " + 2 * i);
			}
			// Example: "7f" gives 7 << 4 | 15 = 127. "ff" gives 255, which the byte cast turns
			// into -1.
			lvBytes[i] = (byte) ((lvHigh << 4) | lvLow);
		}
		return lvBytes;
	}

	/**
	 * Kolejny unikalny (w ramach działania serwera) numer.
	 */
	public static int getUID() {
		return mUID.incrementAndGet();
	}

	/**
	 * Ścieżka z separatorami '/' (bez powtórzeń).
	 */
	public static String normalizeFilePath(String pmPath) {
		// Backslashes are replaced first so that runs of mixed separators also collapse: "a\\/b"
		// becomes "a//b" and then "a/b". A leading "//" is collapsed too.
		return pmPath.replace('\\', '/').replaceAll("/{2,}", "/");
	}

	public static String normalizeFilePath(File pmFile) {
		return normalizeFilePath(pmFile.getPath());
	}

	/**
	 * Identyfikator logu procesu dla podanej nazwy.
	 */
	public static String getProcessLogId(String pmName) {
		return "PROCESS_LOG_" + pmName;
	}

	/**
	 * Rekord z wartościami parametrów (nazwa parametru = nazwa pola); null dla null.
	 */
	public static Record paramsToRecord(Params pmParams) {
		if (pmParams == null) {
			return null;
		}
		Record lvRecord = new Record();
		// Null values are copied as they are, so the field exists in the record with a null value.
		for (Map.Entry<String, Object> lvEntry : pmParams.entrySet()) {
			lvRecord.setValue(lvEntry.getKey(), lvEntry.getValue());
		}
		return lvRecord;
	}

	/**
	 * Usypia wątek; przerwanie jest ignorowane (flaga przerwania zostaje ustawiona).
	 */
	public static void sleep(long pmMillis) {
		try {
			Thread.sleep(pmMillis);
		} catch (InterruptedException e) {
			// The interrupt flag is restored so callers can still see the interruption. The sleep
			// simply ends early.
			Thread.currentThread().interrupt();
		}
	}
}
