/*
 * Reads the system-status table name and its column names from a properties file. load must run
 * before the getters, which return null until then, and each getter also returns null for a key
 * the file lacks.
 */
package pl.eldalio.jtc.update.connection.db.mapping;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Mapowanie nazw tabeli stanu systemów i jej kolumn, czytane z pliku properties
 * (klucze TN_sys_info, CN_SI_name, CN_SI_status, CN_SI_version, CN_SI_notes).
 */
public class SysInfoMapping {
	private String mMapFile = null;
	private final Properties mNames = new Properties();

	public SysInfoMapping(String pmMapFile) {
		mMapFile = pmMapFile;
	}

	public void load() throws IOException {
		// A missing file fails here with FileNotFoundException, before the try. The finally closes
		// the stream even when parsing fails.
		InputStream lvIn = new FileInputStream(mMapFile);
		try {
			mNames.load(lvIn);
		} finally {
			lvIn.close();
		}
	}

	public String getTN_sys_info() {
		return mNames.getProperty("TN_sys_info");
	}

	public String getCN_SI_name() {
		return mNames.getProperty("CN_SI_name");
	}

	public String getCN_SI_status() {
		return mNames.getProperty("CN_SI_status");
	}

	public String getCN_SI_version() {
		return mNames.getProperty("CN_SI_version");
	}

	public String getCN_SI_notes() {
		return mNames.getProperty("CN_SI_notes");
	}
}
