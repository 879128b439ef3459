/*
 * Base for action beans that build JasperReports output: subclasses supply getData, and the
 * helpers turn row vectors into a data source, load a report design or a saved print, and package
 * a print as a zip file. loadJasperDesign and loadJasperPrint print any exception they catch and
 * return null, and createZipFile returns null on I/O failure, so callers must check for null.
 */
package pl.eldalio.jtc.server.ejb;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStreamWriter;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.data.JRTableModelDataSource;
import net.sf.jasperreports.engine.design.JasperDesign;
import net.sf.jasperreports.engine.xml.JRPrintXmlLoader;
import net.sf.jasperreports.engine.xml.JRXmlLoader;

public abstract class ReportActionBean extends ActionBean {
	private static final long serialVersionUID = -5855458079710874834L;


	public abstract String getData (HashMap<String, Serializable> params, HashMap<String, Object> pmStatistics);

	/**
	 * Wraps the rows in a VectorTableModel because JRTableModelDataSource reads its rows through
	 * the Swing TableModel interface.
	 */
	public JRTableModelDataSource makeDataSource (Vector<Object[]> data) {
			VectorTableModel vectorTableModel = new VectorTableModel(data);
			return new JRTableModelDataSource(vectorTableModel);
	}

	public JasperDesign loadJasperDesign (String nazwa) {
		JasperDesign jd = null;
		try {
			// JRXmlLoader is handed a file here, so the report text from getReport(nazwa) is first
			// written to a temporary .jrxml file in ISO-8859-2, then the file is deleted after
			// loading.
			File plik=File.createTempFile("abc", ".jrxml");
			FileOutputStream fos=new FileOutputStream(plik);
			OutputStreamWriter osw = new OutputStreamWriter(fos,"ISO-8859-2");
			osw.write(getReport(nazwa).toString());
			osw.close();
			fos.close();
			jd = JRXmlLoader.load(plik);
			plik.delete();
		} catch(Exception e) {
			e.printStackTrace();
		}
		return jd;
	}

	public JasperPrint loadJasperPrint (String plik) {
		JasperPrint jp = null;
		try {
			jp = JRPrintXmlLoader.load(plik);
		} catch (JRException e) {
			e.printStackTrace();
		}
		return jp;
	}

	public String createZipFile (JasperPrint jp) {
		try {
			// The print is Java-serialized to a temp file in getTemporaryDir, then copied in
			// 1024-byte chunks into one zip entry named after that temp file; the serialized file
			// is deleted and only the zip's file name, not its path, is returned.
			File tempFile = File.createTempFile("raport", "tmp", getTemporaryDir());
			FileOutputStream lvFileOutStream = new FileOutputStream(tempFile);
			ObjectOutputStream lvObjOutStream = new ObjectOutputStream(lvFileOutStream);
			lvObjOutStream.writeObject(jp);
			lvObjOutStream.close();
			lvFileOutStream.close();
			byte[] buf = new byte[1024];
			File zipFile = File.createTempFile("raport", "zip", getTemporaryDir());
			ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipFile));
			FileInputStream in = new FileInputStream(tempFile.getAbsolutePath());
	        out.putNextEntry(new ZipEntry(tempFile.getName()));
	        int len;
	        // read returns -1 at end of stream, which ends the copy; a 2500-byte file takes three
	        // reads of 1024, 1024 and 452 bytes.
	        while ((len = in.read(buf)) > 0) {
	            out.write(buf, 0, len);
	        }
	        out.closeEntry();
	        in.close();
	        out.close();
	        tempFile.delete();
	        return zipFile.getName();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return null;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}
}
