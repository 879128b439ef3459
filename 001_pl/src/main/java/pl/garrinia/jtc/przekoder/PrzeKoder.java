/*
 * Runs a packaged SQL conversion script against up to three local Firebird databases, guarded by
 * the configuration that PrxParser reads. main parses the configuration resource and, if every
 * configured system is known, calls updateSystem for each name in a fixed order. For each
 * database, updateSystem checks a registry table for earlier runs, verifies location and versions,
 * may zip the database file, registers the run, executes the script chunks with a console progress
 * bar, and then records the run's stop time. The connection password is kept XOR-encoded and
 * decoded at connection time.
 */
package pl.garrinia.jtc.przekoder;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class PrzeKoder {

	static final String key = String.valueOf(new char[] { });

	public static final String SYSTEM = "";

	public static final String SYSTEM_ARCH = "ARCH";
	public static final String SYSTEM_PUB = "";

	public static final int BUFFER = 2048;

	/**
	 * XORs each character with the key character at the same position modulo the key length; with
	 * a three-character key, characters 0..4 use key positions 0,1,2,0,1. Applying it twice
	 * restores the input, which is why decryptString simply calls it again.
	 */
	private static String encryptString(String str) {
		// StringBuffer to store the encrypted result
		StringBuffer result = new StringBuffer(str);

		// The loop retrieves each character of the string and performs
		// an XOR operation on them and stores it into StringBuffer
		int j = 0;
		int lenStr = str.length();
		int lenKey = key.length();

		for (int i = 0; i < lenStr; i++) {
			// The 'j' keeps track of variable 'key' length.
			// If j >= key.length, we set it to 0
			if (j >= lenKey) {
				j = 0;
			}

			// XOR operation on each character
			result.setCharAt(i, (char) (str.charAt(i) ^ key.charAt(j)));

			// incrementing j
			j++;
		}

		return result.toString();
	}

	private static String decryptString(String str) {
		return encryptString(str);
	}

	public static void main(String[] args) {

		System.out.println("Sprawdzanie wersji");

		PrxParser prxParser = new PrxParser();
		try {
			prxParser.parse(PrzeKoder.class.getClassLoader().getResourceAsStream("Config.prx"), "Windows-1250");
		} catch (Exception e1) {
			System.err.println("Parsowanie pliku konfiguracyjnego nie powiodło się:");
			e1.printStackTrace();
			return;
		}

		// Stops before any database is opened if the configuration names a system outside the
		// three known ones.
		if (!prxParser.isConfigCorrect(SYSTEM, SYSTEM_ARCH, SYSTEM_PUB)) {
			System.out.println("");
			return;
		}

		// Each call opens and closes its own connection, so a failure in one system does not stop
		// the later ones from being tried.
		updateSystem(SYSTEM, prxParser);
		updateSystem(SYSTEM_ARCH, prxParser);
		updateSystem(SYSTEM_PUB, prxParser);

	}

	/**
	 * Returns at once when the configuration does not list this system. Every early return inside
	 * the try still passes through the finally block, which closes the last result set, the shared
	 * statement and the connection and ignores errors while closing.
	 */
	private static void updateSystem(String pmSystem, PrxParser prxParser) {

		if (!prxParser.isSystemCorrect(pmSystem)) {
			return;
		}

		System.out.println("Przekod bazy " + pmSystem);
		File lvPlikGdb = null;
		File lvZipFile = null;

		String guid = null;
		boolean backup = false;
		boolean single = false;
		String description = null;

		try {
			// getGuid and isBackup throw when no GUID was parsed, which ends processing of this
			// system before it connects.
			guid = prxParser.getGuid();
			backup = prxParser.isBackup();
			single = prxParser.isSingle();
			description = prxParser.getDecription();

		} catch (Exception e1) {
			e1.printStackTrace();
			return;
		}

		Connection lvConnection = getConnection(pmSystem);
		Statement lvStatement = null;
		ResultSet lvRS = null;

		try {

			if (lvConnection != null) {

				System.out.println("Polaczenie z baza utworzone");

				lvStatement = lvConnection.createStatement();

				// Looks up an earlier registration of this GUID for this system; a row found
				// either stops a single-run procedure or supplies the last counter, so the new run
				// is registered with that counter plus one.
				PreparedStatement lvRegQuery = lvConnection.prepareStatement(
						"SELECT LICZNIK FROM AD_PROC_REG WHERE GUID = ? and SYSTEM = ?");
				lvRegQuery.setString(1, guid);
				lvRegQuery.setString(2, pmSystem);
				lvRS = lvRegQuery.executeQuery();
				int lvLicznik = 0;
				if (lvRS.next()) {
					if (single) {
						System.out.println("Procedura została już wykonana.");
						return;
					}
					lvLicznik = lvRS.getInt("LICZNIK");
				}

				lvRS.close();
				lvRegQuery.close();

				String lvLocationId = null;
				// The location check applies only to systems other than SYSTEM and SYSTEM_ARCH; a
				// missing row, or a location that some configured system rejects, ends processing.
				if (!SYSTEM.equals(pmSystem) && !SYSTEM_ARCH.equals(pmSystem)) {
					lvRS = lvStatement.executeQuery("");
					if (lvRS.next()) {
						lvLocationId = lvRS.getString("KESO");
					} else {
						System.out.println("Brak informacji o systemie.");
						return;
					}

					if (!prxParser.isLocationsCorrect(lvLocationId)) {
						System.out.println("");
						return;
					}
					
					lvRS.close();
				}
				// Builds a name-to-version map from the rows so that isVersionsCorrect can look up
				// each configured system by name.
				HashMap<String, String> lvSystems = new HashMap<>();
				lvRS = lvStatement.executeQuery("");
				while (lvRS.next()) {
					lvSystems.put(lvRS.getString(""), lvRS.getString("WARTOSC"));
				}
				if (!prxParser.isVersionsCorrect(lvSystems)) {
					System.out.println("");
					return;
				}

				// The backup runs before anything is written: the database file path comes from
				// the Firebird monitoring table, and the file is compressed into SR.ZIP in the
				// same directory, read in BUFFER-sized chunks.
				if (backup) {
					System.out.println("Trwa tworzenie kopii bazy danych");

					Statement stmt = lvConnection.createStatement();
					String sql = "select MON$DATABASE_NAME AS DATABASE_NAME from mon$database;";
					ResultSet rs = stmt.executeQuery(sql);

					if (rs.next()) {
						lvPlikGdb = new File(rs.getString("DATABASE_NAME"));

						// lvZipFile stays set so that the failure message further down can point
						// to the backup.
						lvZipFile = new File(lvPlikGdb.getParent(), "SR.ZIP");
						BufferedInputStream origin = null;
						FileOutputStream dest = new FileOutputStream(lvZipFile);
						ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(dest));
						byte data[] = new byte[BUFFER];
						try {

						File[] files = new File[] { lvPlikGdb };

						for (int i = 0; i < files.length; i++) {
							if (files[i] == null) {
								continue;
						}

						System.out.println("" + files[i]);
						FileInputStream fi = new FileInputStream(files[i]);
						origin = new BufferedInputStream(fi, BUFFER);
						ZipEntry entry = new ZipEntry(files[i].getName());
						out.putNextEntry(entry);
						int count;

						while ((count = origin.read(data, 0, BUFFER)) != -1) {
							out.write(data, 0, count);
						}
							origin.close();
						}
						out.close();
						} finally {
							if (origin != null) {
								origin.close();
							}
							dest.close();
						}

						System.out.println("Tworzenie kopii bazy danych - OK");

					}

					rs.close();
					stmt.close();
				}

				// The registry insert binds the GUID, the new counter, the system name and the
				// description to its four placeholders in that order; with auto-commit on, this
				// row is committed before the script runs.
				lvLicznik++;

				System.out.println("");

				String sql = new StringBuilder()

						.append("INSERT INTO AD_PROC_REG (PROC_REG_ID, GUID, LICZNIK, CZY_POJEDYNCZA, ID_SYS_LOG, TYP_OPERACJI, SYSTEM, DO_WERSJI, UZYTKOWNIK, CZAS_STARTU, CZAS_STOPU, OPIS) ")
						.append("VALUES (GEN_ID(SEK_AD_PROC_REG,1),?,?")
						.append(",").append(single ? "" : "").append(",").append("null,'SQL',?")
						.append(",null,'Przekoder',CURRENT_TIMESTAMP,CURRENT_TIMESTAMP,?)")

						.toString();

				execute(lvConnection, sql, guid, String.valueOf(lvLicznik), pmSystem, description);

				System.out.println("Parsowanie pliku przekodu");

				// The script is read line by line as Windows-1250 and rejoined with the platform
				// line separator; a read error keeps whatever was collected, and an empty result
				// skips execution.
				StringBuilder lvPrzekodCommands = new StringBuilder();

				String str;
				try {
					InputStream inStream = PrzeKoder.class.getClassLoader().getResourceAsStream("sql/przekod.sql");
					BufferedReader in = new BufferedReader(new InputStreamReader(inStream, "WINDOWS-1250"));
					while ((str = in.readLine()) != null) {
						lvPrzekodCommands.append(str).append(System.getProperty("line.separator"));
					}
					in.close();
				} catch (IOException e) {
				}

				if (lvPrzekodCommands.length() > 0) {
					System.out.println("");
					// Chunks are separated by "@@@" markers, and each chunk between markers is
					// sent as one statement.
					if (wykonajPrzekod(lvPrzekodCommands.toString().split("@@@"), lvConnection)) {
						System.out.println("Procedura przekodowujaca zakonczona powodzeniem");
					} else {
						System.out.println("Procedura przekodowujaca zakonczona bledem!");
						if (backup && lvZipFile != null) {
							System.out.println("Należy odzyskać bazę danych z lokalizacji " + lvZipFile.getAbsolutePath());
						}
					}
				} else {
					System.out.println("");
				}

				// Runs whether the script succeeded or not, recording the stop time with a
				// statement built from this GUID and counter.
				sql = new StringBuilder("UPDATE AD_PROC_REG SET CZAS_STOPU = CURRENT_TIMESTAMP WHERE GUID = '")
						.append(guid).append("").append(lvLicznik).toString();

				lvStatement.executeUpdate(sql);
			} else {
				System.out.println("Nie udalo sie nawiazac polaczenia z baza");
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (lvRS != null) {
					lvRS.close();
				}
				lvRS = null;
			} catch (SQLException e) {
			}

			try {
				if (lvStatement != null) {
					lvStatement.close();
				}
				lvStatement = null;
			} catch (SQLException e) {
			}

			try {
				if (lvConnection != null) {
					lvConnection.close();
				}
				lvConnection = null;
			} catch (SQLException e) {
			}
		}

	}

	/**
	 * Prints the error and returns null when the Firebird driver class cannot be loaded or the
	 * connection fails; the caller treats null as no connection. The database name after host and
	 * port is the system name itself.
	 */
	public static Connection getConnection(String pmSystem) {
		Properties lvConnectProperty = new Properties();
		lvConnectProperty.put("lc_ctype", "WIN1250");
		lvConnectProperty.put("user", "SOSUSER");
		lvConnectProperty.put("password", decryptString(String.valueOf(new char[] { })));

		Connection lvCon = null;

		String lvUrl = "jdbc:firebirdsql:localhost/3050:" + pmSystem;

		try {
			Class.forName("org.firebirdsql.jdbc.FBDriver");
		} catch (ClassNotFoundException e) {
			System.err.println(e.getMessage());
			return null;
		}

		try {
			lvCon = DriverManager.getConnection(lvUrl, lvConnectProperty);
			// With auto-commit each statement is committed on its own, so a script that fails
			// midway leaves its earlier statements applied.
			lvCon.setAutoCommit(true);
		} catch (Exception e) {
			System.err.println(e.getMessage());
		}
		return lvCon;

	}

	/**
	 * Executes the chunks in order and stops at the first SQLException, printing the message and
	 * the failing chunk and returning false. Chunks of three characters or fewer are skipped, such
	 * as the line breaks left around a separator. Progress is i*100/max, so after 3 of 8 chunks
	 * the bar shows 37%.
	 */
	public static boolean wykonajPrzekod(String[] pmPrzekodCommands, Connection pmConnection) {
		int max = pmPrzekodCommands.length;
		int i = 0;
		printProgBar(0);

		if (pmPrzekodCommands != null && pmPrzekodCommands.length > 0) {
			for (String lvCommand : pmPrzekodCommands) {

				if (!lvCommand.isEmpty() && lvCommand.length() > 3) {

					try {
						execute(pmConnection, lvCommand);
					} catch (SQLException e) {
						System.err.println();
						System.err.println(e.getMessage());
						System.err.println("Komenda: " + lvCommand);
						return false;
					}

				}

				i++;
				printProgBar((i * 100 / max));
			}
			printProgBar(100);
			System.out.println();
		}
		return true;
	}

	public static void execute(Connection pmConnection, String pmStatement) throws SQLException {
		if (pmConnection == null) {
			throw new SQLException("Connection is NULL.");
		}
		PreparedStatement lvPreparedStatement = pmConnection.prepareStatement(pmStatement);
		lvPreparedStatement.execute();
		lvPreparedStatement.close();
	}

	/**
	 * Binds the parameters as strings to placeholders 1, 2, 3 and onward, in argument order.
	 */
	public static void execute(Connection pmConnection, String pmStatement, String... pmParams) throws SQLException {
		if (pmConnection == null) {
			throw new SQLException("Connection is NULL.");
		}
		PreparedStatement lvPreparedStatement = pmConnection.prepareStatement(pmStatement);
		if (pmParams != null) {
			int i = 1;
			for (String lvParam : pmParams) {
				lvPreparedStatement.setString(i++, lvParam);
			}
		}
		lvPreparedStatement.execute();
		lvPreparedStatement.close();
	}

	/**
	 * Draws 50 cells, one per two percent: for 37, cells 0..17 are "=", cell 18 is ">" and the
	 * rest are blank; at 100 all 50 cells are "=" with no ">". The leading carriage return redraws
	 * the bar on the same console line.
	 */
	public static void printProgBar(int percent) {
		StringBuilder bar = new StringBuilder("[");

		for (int i = 0; i < 50; i++) {
			if (i < (percent / 2)) {
				bar.append("=");
			} else if (i == (percent / 2)) {
				bar.append(">");
			} else {
				bar.append(" ");
			}
		}

		bar.append("]   " + percent + "%     ");
		System.out.print("\r" + bar.toString());
	}
}
