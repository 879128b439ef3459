/*
 * Serializable log entry sent by a client: a level, a message and an optional stack trace held as
 * text.
 */
package pl.eldalio.jtc.common.log;

import java.io.Serializable;

/**
 * Wpis logu przesłany przez klienta.
 */
public class ClientLogPackage implements Serializable {

	private static final long serialVersionUID = 1L;

	public enum LogType {
		DEBUG, INFO, WARN, ERROR, FATAL
	}

	private LogType mLogType;
	private String mMessage;
	private String mStackTrace;

	public ClientLogPackage(LogType pmLogType, String pmMessage, String pmStackTrace) {
		mLogType = pmLogType;
		mMessage = pmMessage;
		mStackTrace = pmStackTrace;
	}

	public LogType getLogType() {
		return mLogType;
	}

	public String getMessage() {
		return mMessage;
	}

	public boolean hasStakTrace() {
		// True whenever a stack trace string was given, even if that string is empty.
		return mStackTrace != null;
	}

	public String getStackTrace() {
		return mStackTrace;
	}
}
