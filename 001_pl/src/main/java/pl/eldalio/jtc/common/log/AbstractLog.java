/*
 * Base for Log implementations that forward each level to a log4j Logger and put the session id,
 * when set, in front of every message. mLogger starts as null, so a subclass must assign it before
 * any logging call, or that call throws NullPointerException.
 */
package pl.eldalio.jtc.common.log;

import org.apache.log4j.Logger;

/**
 * Bazowa implementacja loggera opartego o log4j. Podklasy ustawiają mLogger w konstruktorze.
 */
public abstract class AbstractLog implements Log {

	protected Logger mLogger;
	private String mSessionId;

	public AbstractLog() {
		mLogger = null;
		mSessionId = null;
	}

	/**
	 * Ustawia identyfikator sesji dopisywany na początku komunikatów.
	 */
	public void setSessionId(String pmSessionId) {
		mSessionId = pmSessionId;
	}

	protected String format(String pmMessage) {
		// Example: session abc and message Start give "[abc] Start"; a null session leaves the
		// message unchanged.
		return mSessionId == null ? pmMessage : "[" + mSessionId + "] " + pmMessage;
	}

	public void debug(String pmMessage) {
		mLogger.debug(format(pmMessage));
	}

	public void info(String pmMessage) {
		mLogger.info(format(pmMessage));
	}

	public void warn(String pmMessage) {
		mLogger.warn(format(pmMessage));
	}

	public void warn(String pmMessage, Throwable pmThrowable) {
		mLogger.warn(format(pmMessage), pmThrowable);
	}

	public void error(String pmMessage) {
		mLogger.error(format(pmMessage));
	}

	public void error(String pmMessage, Throwable pmThrowable) {
		mLogger.error(format(pmMessage), pmThrowable);
	}

	/**
	 * fatal is not declared in Log, so it can be called only through AbstractLog or a subclass.
	 */
	public void fatal(String pmMessage) {
		mLogger.fatal(format(pmMessage));
	}
}
