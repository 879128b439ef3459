package pl.eldalio.jtc.common.log;

import org.apache.log4j.Logger;

/**
 * Logger opakowujący podany logger log4j.
 */
public class SimpleLog extends AbstractLog {

	public SimpleLog(Logger pmLogger) {
		mLogger = pmLogger;
	}
}
