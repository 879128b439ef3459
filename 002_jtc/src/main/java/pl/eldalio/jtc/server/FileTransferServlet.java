/*
 * Serves a chunked file upload and download protocol over HTTP POST, with both directions carried
 * as Java object serialization streams. doPost reads a fixed header (session id, system name,
 * application name, optional bean name and request type), checks the session and application data
 * in Cache, and then processRequest passes the streams to one handler, which reads the rest of the
 * request and writes the reply. An upload takes three calls in order: a description saved as
 * "<id>.0000" in the application's temporary directory, then the numbered parts, then buildFile,
 * which joins and checks them and hands the result to a file transfer EJB. A download asks for a
 * description, which copies the file to "<id>.dat", and then fetches it in 64 KiB parts.
 */
package pl.eldalio.jtc.server;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.WritableByteChannel;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import pl.eldalio.jtc.common.FileTransferRequestType;
import pl.eldalio.jtc.common.Session;
import pl.eldalio.jtc.common.Strings;
import pl.eldalio.jtc.common.Utils;
import pl.eldalio.jtc.common.api.Params;
import pl.eldalio.jtc.common.files.FileList;
import pl.eldalio.jtc.common.files.FileNameFilter;
import pl.eldalio.jtc.common.files.Files;
import pl.eldalio.jtc.server.ejb.FileTransferLocal;
import pl.eldalio.jtc.server.ejb.FileTransferLocalHome;

public class FileTransferServlet extends HttpServlet {
	private static final long serialVersionUID = 8678146423831630969L;
	
	/**
	 * Only logs a start banner that includes the JTCVersion servlet init parameter.
	 */
	public void init() {
		Log.consoleTopFrame();
		Log.console("JTC File Transfer Server started (ver. "+getInitParameter("JTCVersion")+"). Copyright(c) 2005-2008 Example Systems Ltd.");
		Log.consoleBottomFrame();
	}
	
	public void doPost(HttpServletRequest pmRequest, HttpServletResponse pmResponse)
			throws ServletException, IOException {
		ObjectInputStream lvObjectInputStream = null;
		ObjectOutputStream lvObjectOutputStream = null;
		// The header fields must be read in exactly the order the client wrote them, with the
		// request type last as a raw int.
		try {
			lvObjectInputStream = new ObjectInputStream(pmRequest.getInputStream());
			lvObjectInputStream.setObjectInputFilter(Utils.SERIAL_FILTER);
			String lvSessionId = (String)lvObjectInputStream.readObject();
			String lvSystemName = (String)lvObjectInputStream.readObject();
			String lvAppName = (String)lvObjectInputStream.readObject();
			String lvFileTransferBeanName = (String)lvObjectInputStream.readObject();
			FileTransferRequestType lvRequestType = FileTransferRequestType.findByValue(lvObjectInputStream.readInt());

			// Any failure up to the point where the output stream is created leaves
			// lvObjectOutputStream null, so the catch block logs the error but sends no reply
			// body.
			Session lvSession = Cache.getSession(lvSessionId);
			if (lvSession == null) throw new Exception("Brak aktywnej sesji dla u\u017cytkownika.");
			
			if (Strings.isEmpty(lvAppName)) throw new Exception("Brak nazwy aplikacji.");
			AppData lvAppData = Cache.getAppData(lvSystemName, lvAppName);
			if (lvAppData == null) throw new Exception("Brak danych aplikacji w bie\u017c\u0105cej sesji.");
			
			// Creating the ObjectOutputStream writes its stream header at once, so the content
			// type has to be set before it.
			pmResponse.setContentType("application/octet-stream");
			lvObjectOutputStream = new ObjectOutputStream(pmResponse.getOutputStream());
			
			processRequest(pmRequest,pmResponse,lvRequestType,lvObjectInputStream,lvObjectOutputStream,lvSession,lvAppData,lvFileTransferBeanName);

			lvObjectInputStream.close();
			lvObjectOutputStream.flush();
			lvObjectOutputStream.close();
		}
		catch (Exception e) {
			Log.error(e);
			if (lvObjectInputStream!=null) lvObjectInputStream.close();
			if (lvObjectOutputStream!=null) {
				lvObjectOutputStream.writeObject("ERROR: "+e.getMessage());
				lvObjectOutputStream.flush();
				lvObjectOutputStream.close();
			}
		}		
	}

	public void processRequest(HttpServletRequest pmRequest, HttpServletResponse pmResponse, 
			FileTransferRequestType pmRequestType, ObjectInputStream pmObjectInputStream, 
			ObjectOutputStream pmObjectOutputStream, Session pmSession, AppData pmAppData, 
			String pmFileTransferBeanName) throws Exception {
		
		// Any request type not listed ends in the default branch's exception, which doPost turns
		// into an ERROR reply.
		switch (pmRequestType) {
		case RECV_FILE_DESC :
			Log.debug("receiving file description...");
			receiveFileDescription(pmObjectInputStream,pmObjectOutputStream,pmAppData);
			break;

		case RECV_FILE_PARTS :
			Log.debug("receiving file part...");
			receiveFilePart(pmObjectInputStream,pmObjectOutputStream,pmAppData);
			break;
			
		case BUILD_FILE :
			Log.debug("building file...");
			buildFile(pmObjectInputStream,pmObjectOutputStream,pmSession,pmAppData,pmFileTransferBeanName);
			break;

		case DOWN_FILE_DESC :
			Log.debug("processing file description request...");
			processFileDescriptionRequest(pmObjectInputStream,pmObjectOutputStream,pmSession,pmAppData,pmFileTransferBeanName);
			break;
			
		case DOWN_FILE_PARTS :		
			Log.debug("processing file part request...");
			processFilePartRequest(pmObjectInputStream,pmObjectOutputStream,pmAppData);
			break;

		case DEL_TEMP_FILES :
			Log.debug("processing rollback request...");
			clean(pmObjectInputStream, pmObjectOutputStream, pmAppData);
			break;
			
		case DELETE_FILE:
			Log.debug("deleting fle");
			deleteFile(pmObjectInputStream, pmObjectOutputStream, pmAppData);
			break;
		default :
			throw new Exception("Unknown file transfer command.");	
		}
	}
	
	private void receiveFileDescription(ObjectInputStream pmObjectInputStream,
			ObjectOutputStream pmObjectOutputStream, AppData pmAppData)
			throws IOException, ClassNotFoundException {
		Params lvParams = (Params)pmObjectInputStream.readObject();
		String lvMD5 = (String)pmObjectInputStream.readObject();
		long lvFileSize = pmObjectInputStream.readLong();
		long lvFilePartCount = pmObjectInputStream.readLong();
		
			// The id is the client's MD5 followed by a unique number in hex, space-padded to width
			// 8, so repeated uploads of the same content get separate ids.
			String lvFileId = String.format("%s-%8x",lvMD5,Utils.getUID());
			// The header is saved as part ".0000" so that buildFile can later check the part
			// count, size and MD5; a part sent with number 0 would overwrite it.
			File lvFile = new File(pmAppData.getTemporaryDir(),lvFileId+".0000");
			ObjectOutputStream lvObjectOutputStream = new ObjectOutputStream(new FileOutputStream(lvFile));
			lvObjectOutputStream.writeObject(lvParams);
			lvObjectOutputStream.writeObject(lvMD5);
			lvObjectOutputStream.writeLong(lvFileSize);
			lvObjectOutputStream.writeLong(lvFilePartCount);
			lvObjectOutputStream.close();
			
			pmObjectOutputStream.writeObject(lvFileId);
			pmObjectOutputStream.writeObject("OK");
	}	

	private void receiveFilePart(ObjectInputStream pmObjectInputStream,
			ObjectOutputStream pmObjectOutputStream, AppData pmAppData)
			throws IOException, ClassNotFoundException {
		String lvFileId = (String)pmObjectInputStream.readObject();
		long lvFilePartNumber = pmObjectInputStream.readLong();
		
		// Copies everything left in the request body into the part file until read reports end of
		// stream.
		byte[] lvBuffer = new byte[8192];
		int lvCount = 0;
		// The part number is zero-padded to four digits: id "x" and part 3 give "x.0003"; numbers
		// above 9999 get more digits.
		File lvFile = getFile(pmAppData.getTemporaryDir(),String.format("%s.%04d",lvFileId,lvFilePartNumber));
		FileOutputStream lvFileOutputStream = new FileOutputStream(lvFile);
		DataInputStream lvDataInputStream = new DataInputStream(pmObjectInputStream);
		while ((lvCount = lvDataInputStream.read(lvBuffer,0,8192)) > 0) {
		  lvFileOutputStream.write(lvBuffer,0,lvCount);
		}
		lvFileOutputStream.close();
		pmObjectOutputStream.writeObject("OK");		
	}

	private void clean(ObjectInputStream pmInStream, ObjectOutputStream pmObjectOutputStream, AppData pmAppData) throws Exception {
		String lvFileId = (String)pmInStream.readObject();
		// Removes every temporary file matching "<id>.*", which can include the header, the parts
		// and a built ".dat" file.
		FileList lvFileList = Files.getFileList(pmAppData.getTemporaryDir(),new FileNameFilter(lvFileId+".*"));
		lvFileList.deleteFiles();
		pmObjectOutputStream.writeObject("OK");
	}
	
	private void deleteFile(ObjectInputStream pmInStream, ObjectOutputStream pmObjectOutputStream, AppData pmAppData) 
		throws Exception {
		String lvFileName = (String)pmInStream.readObject();
		// getFile refuses names that resolve outside the temporary directory; the result of delete
		// is ignored, and the reply is "OK" whether or not a file was removed.
		File lvFile = getFile(pmAppData.getTemporaryDir(),lvFileName);
		lvFile.delete();
		pmObjectOutputStream.writeObject("OK");
	}
	
	private void processFileDescriptionRequest(ObjectInputStream pmObjectInputStream,
			ObjectOutputStream pmObjectOutputStream, Session pmSession, 
			AppData pmAppData, String pmFileTransferBeanName) throws Exception {
		
		Params lvParams = (Params)pmObjectInputStream.readObject();
		// If no bean can be found or it returns no file, the method returns without writing a
		// reply.
		FileTransferLocal lvFileTransferLocal = getFileTransferBean(pmSession,pmAppData,pmFileTransferBeanName);
		if (lvFileTransferLocal==null) return;
		File lvFile = lvFileTransferLocal.fileRequest(lvParams);
		if (lvFile == null) return;
		long lvFileSize = lvFile.length();
		// Ceiling division into 64 KiB parts: 150000 bytes give 150000/65536 = 2 with a remainder
		// of 18928, so 3 parts.
		long lvFilePartCount = lvFileSize/65536L;
		if (lvFileSize%65536L!=0) {
			lvFilePartCount++;
		}
		String lvMD5 = Files.getFileMD5(lvFile);
		String lvFileId = String.format("%s-%8x",lvMD5,Utils.getUID());
		// Later part requests read this copy in the temporary directory, found through the id, and
		// not the bean's file.
		Files.copyFile(lvFile, new File(pmAppData.getTemporaryDir(),lvFileId+".dat"));
		
		pmObjectOutputStream.writeObject(lvMD5);
		pmObjectOutputStream.writeLong(lvFileSize);
		pmObjectOutputStream.writeLong(lvFilePartCount);
		pmObjectOutputStream.writeObject(lvFileId);
		pmObjectOutputStream.writeObject("OK");
	}	

	private void processFilePartRequest(ObjectInputStream pmObjectInputStream,
			ObjectOutputStream pmObjectOutputStream, AppData pmAppData) throws Exception {
		String lvFileId = (String)pmObjectInputStream.readObject();
		long lvFilePartNumber = pmObjectInputStream.readLong();

		File lvFile = getFile(pmAppData.getTemporaryDir(),String.format("%s.dat",lvFileId));
		FileChannel lvInputChannel = new FileInputStream(lvFile).getChannel();
		WritableByteChannel lvOutputChannel = Channels.newChannel(new DataOutputStream(pmObjectOutputStream));
		// Part n covers bytes from n*65536 onward, up to 65536 of them, so parts are numbered from
		// 0; for the 150000-byte file, part 2 starts at 131072 and sends 18928 bytes. No "OK"
		// follows the raw bytes.
		lvInputChannel.transferTo(lvFilePartNumber*65536L,65536L,lvOutputChannel);
		lvInputChannel.close();
	}
	
	private void buildFile(ObjectInputStream pmObjectInputStream,
			ObjectOutputStream pmObjectOutputStream, Session pmSession, AppData pmAppData, 
			String pmFileTransferBeanName) throws Exception {
		String lvFileId = (String)pmObjectInputStream.readObject();
		File lvWorkDir = pmAppData.getTemporaryDir();
		File lvFile = getFile(lvWorkDir,lvFileId+".0000");
		ObjectInputStream lvObjectInputStream = new ObjectInputStream(new FileInputStream(lvFile));
		lvObjectInputStream.setObjectInputFilter(Utils.SERIAL_FILTER);
		Params lvParams = (Params)lvObjectInputStream.readObject();
		String lvMD5 = (String)lvObjectInputStream.readObject();
		long lvFileSize = lvObjectInputStream.readLong();
		long lvFilePartCount = lvObjectInputStream.readLong();
		lvObjectInputStream.close();
		// The header file is deleted before the directory listing so that "<id>.*" then matches
		// only the data parts.
		lvFile.delete();
			
		FileList lvFileList = Files.getFileList(lvWorkDir,new FileNameFilter(lvFileId+".*"));
		lvFileList.sortByExtension(false);
		
		// The checks run in order: count, size, then MD5. If the header declared 3 parts but only
		// 2 arrived, the client gets "ERROR: File part count mismatch!".
		if (lvFilePartCount!=lvFileList.size()) throw new Exception("File part count mismatch!");
		File lvOutputFile = getFile(lvWorkDir,lvFileId+".dat");
		Files.buildFile(lvOutputFile, lvFileList, true);
		if (lvOutputFile.length()!=lvFileSize) throw new Exception("File size mismatch!");
		if (!lvMD5.equals(Files.getFileMD5(lvOutputFile))) throw new Exception("MD5 mismatch!");
		
		Log.debug("File successfully built...");
		
		FileTransferLocal lvFileTransferLocal = getFileTransferBean(pmSession,pmAppData,pmFileTransferBeanName);
		// With no bean available, the built file stays in the temporary directory and the reply is
		// still "OK".
		if (lvFileTransferLocal!=null) lvFileTransferLocal.fileReceived(lvParams, lvOutputFile);			

		pmObjectOutputStream.writeObject("OK");		
	}

	/** The file pmFileName inside pmDir; a name leading outside pmDir is refused. */
	private static File getFile(File pmDir, String pmFileName) throws IOException {
		// Canonical paths resolve ".." and links, and the added separator stops a sibling such as
		// "tmp2" from passing for "tmp"; with dir /srv/tmp, the name "../x" resolves to /srv/x and
		// is refused.
		File lvFile = new File(pmDir,pmFileName);
		if (!lvFile.getCanonicalPath().startsWith(pmDir.getCanonicalPath()+File.separator)) throw new IOException("Niedozwolona nazwa pliku: "+pmFileName);
		return lvFile;
	}

	/**
	 * The bean name comes from the request, or from the application's default when the request
	 * gives null. A name without "/" is prefixed with the application name, so system S, app A and
	 * bean "Ft" are looked up as "ejbLocal/jtc/S/A/Ft". Creation errors are logged and give null,
	 * which the callers treat as nothing to do.
	 */
	public FileTransferLocal getFileTransferBean(Session pmSession, AppData pmAppData, String pmFileTransferBeanName) {
		String lvFileTransferBeanName = pmFileTransferBeanName==null?
			pmAppData.getFileTransferBeanName():pmFileTransferBeanName;
		if (!lvFileTransferBeanName.contains("/")) {
			lvFileTransferBeanName = pmAppData.getAppName()+"/"+lvFileTransferBeanName;
		}
		Object lvObject = JndiUtils.get("ejbLocal/jtc/"+pmAppData.getSystemName()+"/"+lvFileTransferBeanName);
		if (lvObject!=null) {
			try {
				FileTransferLocal lvFileTransferLocal = ((FileTransferLocalHome)lvObject).create();
				if (lvFileTransferLocal!=null) {
					lvFileTransferLocal.setSession(pmSession);
				}
				return lvFileTransferLocal;
			} catch (Exception e) {
				Log.error(e);
				return null;
			}
		}
		return null;
	}
	
}
