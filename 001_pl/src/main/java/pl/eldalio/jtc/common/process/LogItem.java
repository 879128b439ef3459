/*
 * Serializable process log message with a level, a time and a text, written to the log file as one
 * line.
 */
package pl.eldalio.jtc.common.process;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Pojedynczy komunikat logu procesu.
 */
public class LogItem implements Serializable {

	private static final long serialVersionUID = 1L;

	public enum Level {
		INFO, WARN, ERROR, DEBUG
	}

	/**
	 * INFO unless setLevel is called.
	 */
	private Level mLevel = Level.INFO;
	private Date mTime = null;
	private String mMessage = null;

	public LogItem() {
	}

	public void setLevel(Level pmLevel) {
		mLevel = pmLevel;
	}

	public void setTime(Date pmTime) {
		mTime = pmTime;
	}

	public void setMessage(String pmMessage) {
		mMessage = pmMessage;
	}

	/**
	 * Wiersz zapisywany do pliku logu procesu.
	 */
	@Override
	public String toString() {
		String lvTime = mTime != null ? new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(mTime) : "";
		// %-5s pads the level to five characters so the messages line up: INFO and WARN get one
		// trailing space, DEBUG and ERROR none. A null time leaves an empty first column.
		return String.format("%s %-5s %s", lvTime, mLevel, mMessage);
	}
}
