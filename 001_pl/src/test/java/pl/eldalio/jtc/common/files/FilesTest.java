/*
 * Tests Files helpers in a temporary folder. It covers unpacking JAR entries into a directory tree
 * and reading XML files back with non-ASCII text intact. It also checks that writeStream leaves
 * its input open, and that numbered part files are joined in order, with this id's parts gone
 * afterwards and an MD5 produced for the result.
 */
package pl.eldalio.jtc.common.files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;
import java.util.jar.JarOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FilesTest {

	@Rule
	public TemporaryFolder mFolder = new TemporaryFolder();

	/**
	 * Builds a JAR in memory from alternating name and content pairs. A null content writes an
	 * entry with no bytes, used here for the directory entry "ds/".
	 */
	private static byte[] jar(String... pmNamesAndTexts) throws IOException {
		ByteArrayOutputStream lvBytes = new ByteArrayOutputStream();
		JarOutputStream lvJar = new JarOutputStream(lvBytes);
		for (int i = 0; i < pmNamesAndTexts.length; i += 2) {
			lvJar.putNextEntry(new JarEntry(pmNamesAndTexts[i]));
			if (pmNamesAndTexts[i + 1] != null) {
				lvJar.write(pmNamesAndTexts[i + 1].getBytes(StandardCharsets.UTF_8));
			}
			lvJar.closeEntry();
		}
		lvJar.close();
		return lvBytes.toByteArray();
	}

	@Test
	public void unpackJarEntriesAsCacheDoes() throws IOException {
		File lvBase = mFolder.newFolder("app");
		JarInputStream lvJar = new JarInputStream(new ByteArrayInputStream(
				jar("ds/", null, "ds/a.dsx", "<DATASET name=\"ą\"/>", "m.mdx", "<MODEL/>")));
		FileList lvFiles = new FileList();
		JarEntry lvEntry;
		// Directory entries create folders. File entries are written from the same JarInputStream,
		// which has to stay open for the next getNextJarEntry.
		while ((lvEntry = lvJar.getNextJarEntry()) != null) {
			if (lvEntry.isDirectory()) {
				Files.createDirs(lvBase, lvEntry.getName());
			} else {
				File lvFile = new File(lvBase, lvEntry.getName());
				Files.writeStream(lvJar, lvFile);
				lvFiles.add(lvFile);
			}
		}
		// Only the two file entries are collected; the directory entry is not counted.
		assertEquals(2, lvFiles.size());
		assertEquals("<DATASET name=\"ą\"/>", Files.readXmlFile(new File(lvBase, "ds/a.dsx")).toString());
		assertEquals("<MODEL/>", Files.readXmlFile(new File(lvBase, "m.mdx")).toString());
		// A missing file yields null rather than an exception.
		assertNull(Files.readXmlFile(new File(lvBase, "missing.xml")));
	}

	@Test
	public void writeStreamLeavesStreamOpen() throws IOException {
		final boolean[] lvClosed = { false };
		InputStream lvStream = new ByteArrayInputStream("abc".getBytes()) {
			@Override
			public void close() {
				lvClosed[0] = true;
			}
		};
		// writeStream must not close its source, since the JAR loop above keeps reading entries
		// from the same stream.
		Files.writeStream(lvStream, new File(mFolder.getRoot(), "x.txt"));
		assertFalse(lvClosed[0]);
	}

	@Test
	public void buildFileFromSortedParts() throws IOException {
		File lvDir = mFolder.getRoot();
		String lvId = "d41d-0001";
		// Parts are written in reverse, 12 down to 1, with four-digit extensions from %04d such as
		// .0012 and .0001, so only sorting can put them in order.
		for (int i = 12; i >= 1; --i) {
			Files.writeStream(new ByteArrayInputStream(("p" + i + ",").getBytes()), new File(lvDir, String.format("%s.%04d", lvId, i)));
		}
		// A part with another id must neither match the filter nor be removed.
		Files.writeStream(new ByteArrayInputStream("other".getBytes()), new File(lvDir, "d41d-0002.0001"));
		FileList lvParts = Files.getFileList(lvDir, new FileNameFilter(lvId + ".*"));
		// The expected output "p1,...,p12," shows that after this call the parts run from .0001 to
		// .0012.
		lvParts.sortByExtension(false);
		assertEquals(12, lvParts.size());
		File lvOut = new File(lvDir, lvId + ".dat");
		Files.buildFile(lvOut, lvParts, true);

		StringBuilder lvExpected = new StringBuilder();
		for (int i = 1; i <= 12; ++i) {
			lvExpected.append("p").append(i).append(",");
		}
		assertEquals(lvExpected.toString(), Files.readXmlStreamClose(new FileInputStream(lvOut)).toString());
		// After buildFile with true, no part of this id remains, while the other id's part is
		// still there.
		assertTrue(Files.getFileList(lvDir, new FileNameFilter(lvId + ".0*")).isEmpty());
		assertTrue(new File(lvDir, "d41d-0002.0001").exists());
		assertNotNull(Files.getFileMD5(lvOut));
		// The MD5 is a 32-character string.
		assertEquals(32, Files.getFileMD5(lvOut).length());
	}
}
