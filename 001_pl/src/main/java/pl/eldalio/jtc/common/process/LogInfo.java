/*
 * Serializable reply describing a process: its status, its progress against a maximum, and the log
 * items gathered since the last read.
 */
package pl.eldalio.jtc.common.process;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Stan procesu wraz z komunikatami zebranymi od ostatniego odczytu (odpowiedź GET_LOG_PROCESS).
 */
public class LogInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Starts empty; callers add entries through getLogItems, while the status stays null and both
	 * progress values stay 0 until set.
	 */
	private ArrayList<LogItem> mLogItems = new ArrayList<LogItem>();
	private ProcessStatus mStatus = null;
	private int mMaxProgress = 0;
	private int mProgress = 0;

	public LogInfo() {
	}

	public ArrayList<LogItem> getLogItems() {
		return mLogItems;
	}

	public void setStatus(ProcessStatus pmStatus) {
		mStatus = pmStatus;
	}

	public void setMaxProgress(int pmMaxProgress) {
		mMaxProgress = pmMaxProgress;
	}

	public void setProgress(int pmProgress) {
		mProgress = pmProgress;
	}
}
