/*
 * Drives the file-transfer servlet end to end on a session from DemoServer. A random file is
 * uploaded as a descriptor plus numbered parts and then built. Its download descriptor is fetched,
 * and the downloaded parts are compared byte for byte with the data. Finally the temporary
 * download copy and the built file are deleted. Every request goes through transfer, which writes
 * one fixed header before each body, and each answer is read as serialized objects in the order
 * the servlet writes them. A second test checks that a name climbing out of the temporary folder
 * is answered with an error and leaves the file there.
 */
package pl.eldalio.demo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectInputStream;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Random;

import org.junit.Test;

import pl.eldalio.jtc.common.FileTransferRequestType;
import pl.eldalio.jtc.common.api.Params;
import pl.eldalio.jtc.server.Cache;

/** Job 16: FileTransferServlet uploads a file in parts to the file-transfer bean (JtcFileTransfer) and downloads it back. */
public class FileTransferTest {
	/**
	 * Part length used to slice the upload; the test data is sized from it so the last part is
	 * short.
	 */
	private static final int PART_SIZE = 65536;

	@Test
	public void uploadAndDownload() throws Exception {
		String lvSessionId = DemoServer.createSession();
		// Two full parts plus 1000 bytes is 132072 bytes, so the upload needs three parts with the
		// third only 1000 bytes long, which is why lvPartCount is 3.
		byte[] lvData = new byte[2 * PART_SIZE + 1000];
		new Random().nextBytes(lvData);
		Params lvParams = new Params();
		// nanoTime gives each run its own file name, so a file left from an earlier run is not
		// read back by mistake.
		lvParams.put("FileName", "transfer-" + System.nanoTime() + ".bin");
		long lvPartCount = 3;

		// The upload descriptor sends parameters, MD5 hex digest, total length and part count; the
		// answer is the upload id and then OK, read in that order.
		ObjectInputStream lvIn = transfer(lvSessionId, FileTransferRequestType.RECV_FILE_DESC, o -> {
			o.writeObject(lvParams);
			o.writeObject(md5(lvData));
			o.writeLong(lvData.length);
			o.writeLong(lvPartCount);
		});
		String lvUploadId = (String) lvIn.readObject();
		assertEquals("OK", lvIn.readObject());
		// Upload parts are numbered from 1.
		for (int i = 1; i <= lvPartCount; i++) {
			int lvPart = i;
			assertEquals("OK", transfer(lvSessionId, FileTransferRequestType.RECV_FILE_PARTS, o -> {
				o.writeObject(lvUploadId);
				o.writeLong(lvPart);
				// The slice starts at offset (part-1)*PART_SIZE, and its length is capped by what
				// remains: part 3 starts at 131072 and writes min(65536, 1000) = 1000 bytes.
				o.write(lvData, (lvPart - 1) * PART_SIZE, Math.min(PART_SIZE, lvData.length - (lvPart - 1) * PART_SIZE));
			}).readObject());
		}
		// The build comes only after every part is sent; the download below finds the file again
		// by the same parameters.
		assertEquals("OK", transfer(lvSessionId, FileTransferRequestType.BUILD_FILE, o -> o.writeObject(lvUploadId)).readObject());

		// The download descriptor answers in another order: digest, length, part count, download
		// id, then OK.
		lvIn = transfer(lvSessionId, FileTransferRequestType.DOWN_FILE_DESC, o -> o.writeObject(lvParams));
		assertEquals(md5(lvData), lvIn.readObject());
		assertEquals(lvData.length, lvIn.readLong());
		long lvDownloadParts = lvIn.readLong();
		String lvDownloadId = (String) lvIn.readObject();
		assertEquals("OK", lvIn.readObject());
		ByteArrayOutputStream lvDownloaded = new ByteArrayOutputStream();
		// Download parts are numbered from 0, unlike upload parts; each answer's remaining raw
		// bytes are appended in part order.
		for (long i = 0; i < lvDownloadParts; i++) {
			long lvPart = i;
			lvDownloaded.write(transfer(lvSessionId, FileTransferRequestType.DOWN_FILE_PARTS, o -> {
				o.writeObject(lvDownloadId);
				o.writeLong(lvPart);
			}).readAllBytes());
		}
		assertArrayEquals(lvData, lvDownloaded.toByteArray());

		// DEL_TEMP_FILES takes the download id and DELETE_FILE the file name; the check below
		// expects neither the file nor the download's .dat file in the temporary folder.
		assertEquals("OK", transfer(lvSessionId, FileTransferRequestType.DEL_TEMP_FILES, o -> o.writeObject(lvDownloadId)).readObject());
		assertEquals("OK", transfer(lvSessionId, FileTransferRequestType.DELETE_FILE, o -> o.writeObject(lvParams.get("FileName"))).readObject());
		File lvDir = Cache.getAppData(DemoServer.SYSTEM, DemoServer.APP).getTemporaryDir();
		assertFalse(new File(lvDir, (String) lvParams.get("FileName")).exists() || new File(lvDir, lvDownloadId + ".dat").exists());
	}

	@Test
	public void fileNameStaysInTheTemporaryFolder() throws Exception {
		String lvSessionId = DemoServer.createSession();
		// The file lies in the parent of the application's temporary folder, so it is one "../"
		// away from names resolved in that folder.
		File lvOutside = new File(Cache.getAppData(DemoServer.SYSTEM, DemoServer.APP).getTemporaryDir().getParentFile(), "outside-" + System.nanoTime() + ".txt");
		Files.write(lvOutside.toPath(), new byte[] { 1 });
		try {
			// The answer must be a text starting with ERROR, and the file outside must still
			// exist.
			Object lvAnswer = transfer(lvSessionId, FileTransferRequestType.DELETE_FILE, o -> o.writeObject("../" + lvOutside.getName())).readObject();
			assertTrue(String.valueOf(lvAnswer), String.valueOf(lvAnswer).startsWith("ERROR"));
			assertTrue(lvOutside.exists());
		} finally {
			lvOutside.delete();
		}
	}

	/** One file-transfer request: session, system, application, bean (the application's), request type, then the body. */
	private static ObjectInputStream transfer(String pmSessionId, FileTransferRequestType pmType, DemoServer.ObjectBody pmBody) throws Exception {
		// The header is written in a fixed order before every body: session, system, application,
		// a null bean slot, then the request type's int value.
		return DemoServer.postObjects("/jtc/filetransfer", o -> {
			o.writeObject(pmSessionId);
			o.writeObject(DemoServer.SYSTEM);
			o.writeObject(DemoServer.APP);
			o.writeObject(null);
			o.writeInt(pmType.getValue());
			pmBody.write(o);
		});
	}

	/**
	 * Builds the lowercase hex of the MD5 digest, two digits per byte; & 0xff stops negative bytes
	 * from sign-extending, so byte -1 gives "ff".
	 */
	private static String md5(byte[] pmData) throws Exception {
		StringBuilder lvHex = new StringBuilder();
		for (byte lvByte : MessageDigest.getInstance("MD5").digest(pmData)) {
			lvHex.append(String.format("%02x", lvByte & 0xff));
		}
		return lvHex.toString();
	}
}
