package pl.eldalio.jtc.common.process;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;

import pl.eldalio.jtc.common.log.Log;

/**
 * Podstawa logu procesu: log komponentu oraz opcjonalny plik, do którego dopisywane są komunikaty.
 */
public abstract class AbstractProcessLog {

	private Log mLog = null;
	private File mLogFile = null;

	public Log getLog() {
		return mLog;
	}

	public void setLog(Log pmLog) {
		mLog = pmLog;
	}

	/**
	 * Ustawia plik logu w katalogu pmDir: &lt;nazwa procesu&gt;_&lt;data i czas&gt;.log
	 */
	public void setLogFile(File pmDir, String pmProcessName) {
		mLogFile = new File(pmDir, pmProcessName + "_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + ".log");
	}

	public File getLogFile() {
		return mLogFile;
	}

	/**
	 * Dopisuje wiersz do pliku logu; bez pliku nic nie robi.
	 */
	protected void writeToFile(String pmLine) {
		if (mLogFile == null) {
			return;
		}
		try {
			Writer lvWriter = new OutputStreamWriter(new FileOutputStream(mLogFile, true), StandardCharsets.UTF_8);
			try {
				lvWriter.write(pmLine);
				lvWriter.write(System.lineSeparator());
			} finally {
				lvWriter.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	protected String stackTraceToString(Exception pmException) {
		StringWriter lvWriter = new StringWriter();
		pmException.printStackTrace(new PrintWriter(lvWriter));
		return lvWriter.toString();
	}
}
