/*
 * Static helpers for reading and writing UTF-8 text, listing, hashing, copying, joining and
 * deleting files. The byte-copying methods share the private copy loop with an 8192-byte buffer.
 * Methods whose names end in Close close the stream they are given, while writeStream leaves its
 * input open for the caller. copyFile and buildFile open their own input streams and close them in
 * finally blocks.
 */
package pl.eldalio.jtc.common.files;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Funkcje pomocnicze dla plików i strumieni.
 */
public final class Files {

	/**
	 * The private constructor prevents instances; every member is static.
	 */
	private Files() {
	}

	/**
	 * Czyta cały strumień jako tekst UTF-8 i zamyka go.
	 */
	public static StringBuilder readXmlStreamClose(InputStream pmInputStream) throws IOException {
		StringBuilder lvResult = new StringBuilder();
		Reader lvReader = new InputStreamReader(pmInputStream, StandardCharsets.UTF_8);
		try {
			char[] lvBuffer = new char[8192];
			int lvCount;
			// read returns -1 at the end of the stream, and the loop stops on any count that is
			// not positive.
			while ((lvCount = lvReader.read(lvBuffer)) > 0) {
				lvResult.append(lvBuffer, 0, lvCount);
			}
		} finally {
			// Closing the reader also closes pmInputStream.
			lvReader.close();
		}
		return lvResult;
	}

	/**
	 * Zapisuje tekst XML w UTF-8 i zamyka strumień.
	 */
	public static void writeXmlStreamClose(OutputStream pmOutputStream, StringBuilder pmXml) throws IOException {
		Writer lvWriter = new OutputStreamWriter(pmOutputStream, StandardCharsets.UTF_8);
		try {
			lvWriter.append(pmXml);
		} finally {
			// close flushes the encoder's buffered characters before it closes pmOutputStream;
			// without it the tail of the text could be lost.
			lvWriter.close();
		}
	}

	/**
	 * Czyta plik XML (UTF-8); zwraca null w przypadku błędu.
	 */
	public static StringBuilder readXmlFile(File pmFile) {
		try {
			return readXmlStreamClose(new FileInputStream(pmFile));
		} catch (IOException e) {
			// Any IOException, including a missing file, becomes null, so callers check for null
			// instead of catching an exception.
			return null;
		}
	}

	public static FileList getFileList(File pmDir, FileNameFilter pmFilter) {
		FileList lvResult = new FileList();
		// listFiles returns null when pmDir is not a directory or cannot be read; the method then
		// returns an empty list, never null.
		File[] lvFiles = pmDir.listFiles(pmFilter);
		if (lvFiles != null) {
			for (File lvFile : lvFiles) {
				lvResult.add(lvFile);
			}
		}
		return lvResult;
	}

	/**
	 * Zwraca skrót MD5 pliku jako 32 małe znaki szesnastkowe.
	 */
	public static String getFileMD5(File pmFile) throws IOException {
		MessageDigest lvDigest;
		try {
			lvDigest = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			// A missing MD5 algorithm is rethrown as IOException, so callers handle only one
			// exception type.
			throw new IOException(e);
		}
		InputStream lvInputStream = new FileInputStream(pmFile);
		try {
			byte[] lvBuffer = new byte[8192];
			int lvCount;
			while ((lvCount = lvInputStream.read(lvBuffer)) > 0) {
				lvDigest.update(lvBuffer, 0, lvCount);
			}
		} finally {
			lvInputStream.close();
		}
		StringBuilder lvResult = new StringBuilder();
		for (byte lvByte : lvDigest.digest()) {
			// Masking with 0xff maps a negative byte to 0-255, so -1 prints as ff and not as a
			// sign-extended value; the 16 digest bytes give 32 characters.
			lvResult.append(String.format("%02x", lvByte & 0xff));
		}
		return lvResult.toString();
	}

	public static void copyFile(File pmSource, File pmTarget) throws IOException {
		InputStream lvInputStream = new FileInputStream(pmSource);
		try {
			writeStream(lvInputStream, pmTarget);
		} finally {
			lvInputStream.close();
		}
	}

	/**
	 * Łączy części (w kolejności listy) w jeden plik; pmDeleteParts usuwa potem części.
	 */
	public static void buildFile(File pmOutputFile, FileList pmParts, boolean pmDeleteParts) throws IOException {
		// The output file is created or truncated before any part is read, so an exception partway
		// through leaves a partial file.
		OutputStream lvOutputStream = new FileOutputStream(pmOutputFile);
		try {
			for (File lvPart : pmParts) {
				InputStream lvInputStream = new FileInputStream(lvPart);
				try {
					copy(lvInputStream, lvOutputStream);
				} finally {
					lvInputStream.close();
				}
			}
		} finally {
			lvOutputStream.close();
		}
		// Parts are deleted only after every part was copied and the output stream closed without
		// an exception.
		if (pmDeleteParts) {
			pmParts.deleteFiles();
		}
	}

	/**
	 * Usuwa katalog razem z zawartością.
	 */
	public static void deleteDirectory(File pmDir) {
		File[] lvFiles = pmDir.listFiles();
		if (lvFiles != null) {
			for (File lvFile : lvFiles) {
				if (lvFile.isDirectory()) {
					// Subdirectories are emptied recursively first, because File.delete cannot
					// remove a directory that still has entries.
					deleteDirectory(lvFile);
				} else {
					lvFile.delete();
				}
			}
		}
		// Failures are ignored; the directory stays if any entry inside it could not be deleted.
		pmDir.delete();
	}

	/**
	 * Tworzy katalog pmPath (ścieżka względna) w katalogu pmBaseDir.
	 */
	public static void createDirs(File pmBaseDir, String pmPath) throws IOException {
		File lvDir = new File(pmBaseDir, pmPath);
		// An existing directory is accepted as is; mkdirs also creates any missing parent
		// directories.
		if (!lvDir.isDirectory() && !lvDir.mkdirs()) {
			throw new IOException("Nie można utworzyć katalogu " + lvDir);
		}
	}

	/**
	 * Zapisuje zawartość strumienia do pliku; strumień wejściowy pozostaje otwarty.
	 */
	public static void writeStream(InputStream pmInputStream, File pmFile) throws IOException {
		File lvParent = pmFile.getParentFile();
		// Missing parent directories are created first; if mkdirs fails, opening the
		// FileOutputStream throws instead.
		if (lvParent != null && !lvParent.isDirectory()) {
			lvParent.mkdirs();
		}
		OutputStream lvOutputStream = new FileOutputStream(pmFile);
		try {
			copy(pmInputStream, lvOutputStream);
		} finally {
			lvOutputStream.close();
		}
	}

	private static void copy(InputStream pmInputStream, OutputStream pmOutputStream) throws IOException {
		byte[] lvBuffer = new byte[8192];
		int lvCount;
		while ((lvCount = pmInputStream.read(lvBuffer)) > 0) {
			pmOutputStream.write(lvBuffer, 0, lvCount);
		}
	}
}
