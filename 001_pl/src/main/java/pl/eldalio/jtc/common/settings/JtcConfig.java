/*
 * Loads jtc.properties once into a Properties object held by a lazily created singleton. The
 * package helpers getString, getInt and getBoolean trim values and apply defaults, and
 * BeanManagerConfig uses them too. Only the version is read at construction; every other getter
 * reads the properties each time it is called.
 */
package pl.eldalio.jtc.common.settings;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import pl.eldalio.jtc.common.Requester;

/**
 * Ustawienia JTC czytane z pliku jtc.properties w ścieżce klas (brak pliku lub klucza: wartości domyślne,
 * transmisja XML bez kompresji).
 */
public class JtcConfig {

	public static final String FILE_NAME = "jtc.properties";

	public enum Side {
		SERVER
	}

	private static JtcConfig mInstance = null;
	private static Requester mRequester = null;

	private final Properties mProperties;
	private Side mSide = null;
	private String mVersion = null;

	private JtcConfig() {
		mProperties = loadProperties();
		// The version is copied once, so setVersion can replace it in memory without touching the
		// file.
		mVersion = getString(mProperties, "version");
	}

	/**
	 * synchronized so that concurrent first calls still create a single instance.
	 */
	public static synchronized JtcConfig getInstance() {
		if (mInstance == null) {
			mInstance = new JtcConfig();
		}
		return mInstance;
	}

	public static void setRequester(Requester pmRequester) {
		mRequester = pmRequester;
	}

	static Properties loadProperties() {
		Properties lvProperties = new Properties();
		// The context class loader is tried first and this class's own loader second, so the file
		// is found on either classpath.
		ClassLoader lvLoader = Thread.currentThread().getContextClassLoader();
		InputStream lvStream = lvLoader != null ? lvLoader.getResourceAsStream(FILE_NAME) : null;
		if (lvStream == null) {
			lvStream = JtcConfig.class.getClassLoader().getResourceAsStream(FILE_NAME);
		}
		// When the file is missing the properties stay empty, and every getter returns its
		// default.
		if (lvStream != null) {
			try {
				try {
					lvProperties.load(lvStream);
				} finally {
					lvStream.close();
				}
			} catch (IOException e) {
				// A read error is printed, and the properties loaded before the failure are
				// returned.
				e.printStackTrace();
			}
		}
		return lvProperties;
	}

	static String getString(Properties pmProperties, String pmKey) {
		String lvValue = pmProperties.getProperty(pmKey);
		// Blank or whitespace-only values count as absent; for example "  5 " gives "5" and "   "
		// gives null.
		return lvValue == null || lvValue.trim().length() == 0 ? null : lvValue.trim();
	}

	static int getInt(Properties pmProperties, String pmKey, int pmDefault) {
		String lvValue = getString(pmProperties, pmKey);
		// A non-numeric value throws NumberFormatException instead of falling back to pmDefault.
		return lvValue == null ? pmDefault : Integer.parseInt(lvValue);
	}

	static boolean getBoolean(Properties pmProperties, String pmKey, boolean pmDefault) {
		String lvValue = getString(pmProperties, pmKey);
		// parseBoolean is true only for "true" in any letter case, so "yes" reads as false, not as
		// the default.
		return lvValue == null ? pmDefault : Boolean.parseBoolean(lvValue);
	}

	public void setSide(Side pmSide) {
		mSide = pmSide;
	}

	public String getVersion() {
		return mVersion;
	}

	public void setVersion(String pmVersion) {
		mVersion = pmVersion;
	}

	public boolean isTransmissionCompressed() {
		return getBoolean(mProperties, "transmission.compressed", false);
	}

	public boolean isBinaryTransmission() {
		return getBoolean(mProperties, "transmission.binary", false);
	}

	public boolean isPerformanceTest() {
		return getBoolean(mProperties, "performanceTest", false);
	}

	/**
	 * @return odstęp (w minutach) między pingami klienta
	 */
	public int getPingInterval() {
		// Defaults to 5 when the key is absent or blank.
		return getInt(mProperties, "pingInterval", 5);
	}

	/**
	 * @return adres serwera dla plików JNLP (np. http://localhost:8080) lub null
	 */
	public String getServerName() {
		return getString(mProperties, "serverName");
	}

	public int getReportRecordsLimit() {
		return getInt(mProperties, "reportRecordsLimit", 5000);
	}

	/**
	 * @return dodatkowe biblioteki klienta oddzielone ';' lub null
	 */
	public String getExternalJars() {
		return getString(mProperties, "externalJars");
	}

	public String getJavaVersion() {
		return getString(mProperties, "javaVersion");
	}

	/**
	 * @return początkowy rozmiar sterty (MB) klienta Java Web Start
	 */
	public int getJwsInitialHeapSize() {
		return getInt(mProperties, "jws.initialHeapSize", 64);
	}

	/**
	 * @return maksymalny rozmiar sterty (MB) klienta Java Web Start
	 */
	public int getJwsMaxHeapSize() {
		return getInt(mProperties, "jws.maxHeapSize", 256);
	}

	public String getJavaVmArgs() {
		return getString(mProperties, "javaVmArgs");
	}
}
