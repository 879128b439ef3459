/*
 * Authenticates users against demo_uzytkownik, reads their names, id and roles, changes passwords
 * and looks up computers in demo_komputer, all through DemoDb. Passwords are stored as
 * "iterations:salt:hash" strings built by hash, and matches recomputes a stored string from its
 * own iterations and salt. SQL errors become ActionException in the user methods, while the
 * computer lookups log them and return -1 or null.
 */
package pl.eldalio.demo;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HexFormat;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import pl.eldalio.jtc.server.Log;
import pl.eldalio.jtc.server.ejb.ActionException;
import pl.eldalio.jtc.server.ejb.SecurityBean;

/**
 * Komponent bezpieczeństwa aplikacji demo: użytkownicy, role, hasła (PBKDF2 z solą)
 * i komputery pochodzą z tabel demo_uzytkownik, demo_rola_uzytkownika i demo_komputer.
 */
public class DemoSecurityBean extends SecurityBean {

	private static final long serialVersionUID = 4410386620128571741L;

	/**
	 * Used only for new hashes; stored ones are checked with the count written in them, so
	 * changing this keeps existing passwords valid.
	 */
	private static final int ITERATIONS = 600000;

	@Override
	public void loginUser(String pmLogin, String pmPassword, String pmParams) throws ActionException {
		Object lvHash = getUserValue(pmLogin, "haslo");
		// An unknown login and a wrong password give the same message, and a null password is
		// rejected before matches would need its characters.
		if (pmPassword == null || lvHash == null || !matches(pmPassword, (String) lvHash)) {
			throw new ActionException("Nieprawidłowy login lub hasło.");
		}
	}

	@Override
	public String[] getUserRoleNames(String pmLogin, String pmParams) throws ActionException {
		try {
			// A login with no roles gives an empty array; the names come sorted.
			ArrayList<Object[]> lvRows = DemoDb.query(this, "SELECT rola FROM demo_rola_uzytkownika WHERE login = ? ORDER BY rola", pmLogin);
			String[] lvRoles = new String[lvRows.size()];
			for (int i = 0; i < lvRoles.length; i++) {
				lvRoles[i] = (String) lvRows.get(i)[0];
			}
			return lvRoles;
		} catch (SQLException e) {
			throw new ActionException(e.getMessage());
		}
	}

	@Override
	public String getUserFirstName(String pmLogin, String pmParams) throws ActionException {
		return (String) getUserValue(pmLogin, "imie");
	}

	@Override
	public String getUserLastName(String pmLogin, String pmParams) throws ActionException {
		return (String) getUserValue(pmLogin, "nazwisko");
	}

	@Override
	public int getUserId(String pmLogin, String pmParams) throws ActionException {
		return (Integer) getUserValue(pmLogin, "id");
	}

	@Override
	public void setUserPassword(String pmLogin, String pmPassword, String pmNewPassword, String pmParams) throws ActionException {
		// The current password is checked first and the new one validated next, so either failure
		// leaves the stored hash untouched.
		loginUser(pmLogin, pmPassword, pmParams);
		validatePassword(pmNewPassword);
		try {
			DemoDb.update(this, "UPDATE demo_uzytkownik SET haslo = ? WHERE login = ?", hash(pmNewPassword), pmLogin);
		} catch (SQLException e) {
			throw new ActionException(e.getMessage());
		}
	}

	@Override
	public void validatePassword(String pmPassword) throws ActionException {
		// Five characters fail, six pass.
		if (pmPassword == null || pmPassword.length() < 6) {
			throw new ActionException("Hasło musi mieć co najmniej 6 znaków.");
		}
	}

	@Override
	public int getComputerId(String pmParams) {
		try {
			Object lvId = DemoDb.value(this, "SELECT id FROM demo_komputer WHERE nazwa = ?", pmParams);
			// An unknown computer name yields -1, as an SQL error does below.
			return lvId != null ? (Integer) lvId : -1;
		} catch (SQLException e) {
			Log.error(e);
			return -1;
		}
	}

	@Override
	public String getComputerDesc(int pmComputerId) {
		try {
			return (String) DemoDb.value(this, "SELECT opis FROM demo_komputer WHERE id = ?", pmComputerId);
		} catch (SQLException e) {
			Log.error(e);
			return null;
		}
	}

	private Object getUserValue(String pmLogin, String pmColumn) throws ActionException {
		try {
			// The column name becomes part of the SQL text; every caller in this class passes a
			// literal column of demo_uzytkownik.
			return DemoDb.value(this, "SELECT " + pmColumn + " FROM demo_uzytkownik WHERE login = ?", pmLogin);
		} catch (SQLException e) {
			throw new ActionException(e.getMessage());
		}
	}

	/** Skrót hasła z nową losową solą w postaci "iteracje:sól:skrót" (szesnastkowo). */
	private static String hash(String pmPassword) throws ActionException {
		byte[] lvSalt = new byte[16];
		// A new salt per call makes the same password hash to a different string each time, which
		// is why matches recomputes with the stored salt instead of comparing with
		// hash(pmPassword).
		new SecureRandom().nextBytes(lvSalt);
		return hash(pmPassword, ITERATIONS, lvSalt);
	}

	private static String hash(String pmPassword, int pmIterations, byte[] pmSalt) throws ActionException {
		try {
			PBEKeySpec lvSpec = new PBEKeySpec(pmPassword.toCharArray(), pmSalt, pmIterations, 256);
			byte[] lvHash = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(lvSpec).getEncoded();
			// A 16-byte salt and a 256-bit key give 32 and 64 hex characters, e.g. "600000:" then
			// 32 hex digits, a colon and 64 more.
			return pmIterations + ":" + HexFormat.of().formatHex(pmSalt) + ":" + HexFormat.of().formatHex(lvHash);
		} catch (NoSuchAlgorithmException | InvalidKeySpecException e) {
			throw new ActionException(e.getMessage());
		}
	}

	/** Czy hasło odpowiada zapisanemu skrótowi (liczone z jego liczbą iteracji i solą). */
	private static boolean matches(String pmPassword, String pmStored) throws ActionException {
		String[] lvParts = pmStored.split(":");
		// The length check keeps a value without exactly two colons from reaching parseInt;
		// MessageDigest.isEqual compares the whole strings without stopping at the first differing
		// byte.
		return lvParts.length == 3 && MessageDigest.isEqual(pmStored.getBytes(StandardCharsets.UTF_8),
				hash(pmPassword, Integer.parseInt(lvParts[0]), HexFormat.of().parseHex(lvParts[1])).getBytes(StandardCharsets.UTF_8));
	}
}
