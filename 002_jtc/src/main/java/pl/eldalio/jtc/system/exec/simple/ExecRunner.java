package pl.eldalio.jtc.system.exec.simple;

import java.io.File;
import java.io.IOException;

import org.apache.log4j.Logger;

import pl.eldalio.jtc.common.log.Log;
import pl.eldalio.jtc.common.log.SimpleLog;

/**
 * Proste narzędzie do uruchamiania zewnętrznych programów
 */
public class ExecRunner implements Runnable {
	/** Logger na którym zapiszemy wyniki wykonania */
	private Log mLog = null;
	/** Wykonywany program */
	private String mProgram = null;
	/** Zmienne środowiskowe */
	private String[] mEnvVars = null;
	/** Bieżący katalog */
	private File mCurrentDir = null;
	/** Kod wyjściowy wywoływanego programu */
	private Integer mExitValue = null;
	
	/**
	 * Konsturktor
	 * @param pmLog obiekt logujący
	 * @param pmProgram polecenie do wykonania
	 * @param pmEnvVars lista zmiennych środowiskowych
	 * @param pmCurrentDir katalog bieżący
	 */
	public ExecRunner(Log pmLog, String pmProgram, String[] pmEnvVars, File pmCurrentDir) {
		mLog = pmLog;
		mProgram = pmProgram;
		mEnvVars = pmEnvVars;
		mCurrentDir = pmCurrentDir;
	}
	
	/**
	 * Konsturktor
	 * @param pmLogger obiekt logujący
	 * @param pmProgram polecenie do wykonania
	 * @param pmEnvVars lista zmiennych środowiskowych
	 * @param pmCurrentDir katalog bieżący
	 */
	public ExecRunner(Logger pmLogger, String pmProgram, String[] pmEnvVars, File pmCurrentDir) {
		mLog = new SimpleLog(pmLogger);
		mProgram = pmProgram;
		mEnvVars = pmEnvVars;
		mCurrentDir = pmCurrentDir;
	}
	
	/** Wątek, w którym program jest uruchamiany asynchronicznie */
	private Thread mUnblockedInvoke = null;

	/**
	 * Uruchomienie programu
	 * @param pmBlock czy oczekiwać na zakończenie programu
	 */
	public void execute(boolean pmBlock) {
		if(pmBlock) {
			// Runs on the caller's thread, so mUnblockedInvoke is not set and waitFor returns at
			// once.
			this.run();
		} else {
			mUnblockedInvoke = new Thread(this);
			mUnblockedInvoke.start();
		}
	}
	
	/**
	 * W zależności jak podano polecenia zostaną uruchomione synchronicznie
	 * albo asynchronicznie - ta metoda przydaje się do oczekiwania
	 * na wykonanie operacji asynchronicznej.
	 */
	public void waitFor() {
		Thread lvInvoke = mUnblockedInvoke;
		// Reads the field into a local once, because run may set it to null on the worker thread
		// between the check and the join.
		if(lvInvoke != null && lvInvoke.isAlive()) {
			try {
				lvInvoke.join();
			} catch (InterruptedException e) {
				mLog.error("", e);
			}
		}
	}
	
	/**
	 * Implementacja Runnable
	 */
	public void run() {
		try {
			Runtime lvRuntime = Runtime.getRuntime();
			Process lvProcess = lvRuntime.exec(mProgram, mEnvVars, mCurrentDir);
			
			// Standard output and standard error are each drained on their own thread. A process
			// that fills either pipe buffer would block, and waitFor would never return.
			ExecOutputLogger lvExecOut = new ExecOutputLogger(lvProcess.getInputStream(), mLog,ExecOutputLogger.ExecOutputType.OUT);
			Thread lvOutLogger = new Thread(lvExecOut);
			lvOutLogger.setPriority(Thread.MIN_PRIORITY);
			lvOutLogger.start();
			
			ExecOutputLogger lvExecErr = new ExecOutputLogger(lvProcess.getErrorStream(), mLog,ExecOutputLogger.ExecOutputType.ERR);
			Thread lvErrLogger = new Thread(lvExecErr);
			lvErrLogger.setPriority(Thread.MIN_PRIORITY);
			lvErrLogger.start();
			
			// The exit code is stored before the output threads are joined, so getExitValue can
			// already return a value while output is still being logged. Only the return of run
			// means all output has been written.
			setExitValue(lvProcess.waitFor());
			mLog.debug("Waiting for ExecOutputLoggers");
			// These joins make run return only after both streams are fully logged.
			lvOutLogger.join();
			lvErrLogger.join();
			// The field is cleared only on normal completion. After an IOException or an
			// interruption it keeps the finished thread, and waitFor relies on its isAlive check.
			mUnblockedInvoke = null;
		} catch (IOException e) {
			mLog.error("", e);
		} catch (InterruptedException e) {
			mLog.error("", e);
		}
	}

	/**
	 * Stays null until the process has ended, and stays null for good if exec failed or the wait
	 * was interrupted. Synchronized so a value set by the worker thread is visible to other
	 * threads.
	 */
	public synchronized Integer getExitValue() {
		return mExitValue;
	}

	private synchronized void setExitValue(Integer pmExitValue) {
		mExitValue = pmExitValue;
	}
	
}
