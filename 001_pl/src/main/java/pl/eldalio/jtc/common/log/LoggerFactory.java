/*
 * Static access to log4j loggers by name or by an object's class.
 */
package pl.eldalio.jtc.common.log;

import org.apache.log4j.Logger;

/**
 * Dostarcza loggery log4j.
 */
public final class LoggerFactory {

	private LoggerFactory() {
	}

	public static Logger getInstance(String pmName) {
		return Logger.getLogger(pmName);
	}

	/**
	 * Logger nazwany klasą obiektu.
	 */
	public static Logger getInstance(Object pmOwner) {
		// The logger is named after the runtime class of pmOwner, so an instance of a subclass
		// gets the subclass's logger.
		return Logger.getLogger(pmOwner.getClass());
	}
}
