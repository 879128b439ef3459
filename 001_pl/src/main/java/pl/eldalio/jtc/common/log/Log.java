/*
 * Instance logging contract with debug, info, warn and error, where warn and error also accept a
 * Throwable.
 */
package pl.eldalio.jtc.common.log;

/**
 * Logger instancyjny.
 */
public interface Log {

	void debug(String pmMessage);

	void info(String pmMessage);

	void warn(String pmMessage);

	void warn(String pmMessage, Throwable pmThrowable);

	void error(String pmMessage);

	void error(String pmMessage, Throwable pmThrowable);
}
