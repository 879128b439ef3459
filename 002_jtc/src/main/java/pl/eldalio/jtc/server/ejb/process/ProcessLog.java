/*
 * Records a process's status, progress and messages in a shared cache keyed by a log id, and
 * echoes each message to a logger. Until setLogId gives a non-null id, every cache and file write
 * is skipped, though the logger calls in the add methods still run. Each message becomes a
 * timestamped LogItem that is stored in the cache and passed to writeToFile. An exception yields
 * two items: its message at the requested level, then its stack trace at DEBUG.
 */
package pl.eldalio.jtc.server.ejb.process;

import java.util.Date;

import pl.eldalio.jtc.common.Utils;
import pl.eldalio.jtc.common.process.AbstractProcessLog;
import pl.eldalio.jtc.common.process.LogItem;
import pl.eldalio.jtc.common.process.LogItem.Level;
import pl.eldalio.jtc.common.process.ProcessStatus;
import pl.eldalio.jtc.server.Cache;

public class ProcessLog extends AbstractProcessLog {

	/**
	 * Null means no cache entry is used, so every cache and file write is skipped and getStatus
	 * returns null.
	 */
	private String mLogId = null;

	public ProcessLog() {
		mLogId = null;
	}

	public void setLogId(String pmLogId) {
		this.mLogId = pmLogId;
	}


	public void setStatus(ProcessStatus pmStatus) {
		if (mLogId != null) {
			// Reuses the log-item call with no item, carrying only the new status.
			Cache.setLogItem(mLogId, null, pmStatus);
		}
	}

	public ProcessStatus getStatus() {
		if (mLogId != null) {
			return Cache.getProcessStatus(mLogId);
		}
		return null;
	}

	public void setProgress(int pmProgress) {
		if (mLogId != null) {
			Cache.setProgress(mLogId, pmProgress);
		}
	}

	public void setMaxProgress(int pmMaxProgress) {
		if (mLogId != null) {
			Cache.setMaxProgress(mLogId, pmMaxProgress);
		}
	}

	public void addInfo(String pmMessage) {
		addLogItem(Level.INFO, pmMessage);
		getLog().info(pmMessage);
	}

	public void addWarning(String pmMessage) {
		addLogItem(Level.WARN, pmMessage);
		getLog().warn(pmMessage);
	}

	public void addError(String pmMessage) {
		addLogItem(Level.ERROR, pmMessage);
		getLog().error(pmMessage);
	}

	public void addDebug(String pmMessage) {
		addLogItem(Level.DEBUG, pmMessage);
		getLog().debug(pmMessage);
	}


	public void addInfo(Exception pmException) {
		addLogItem(Level.INFO, pmException);
		// Info and debug send only the message text to the logger, while warning and error also
		// pass the exception.
		getLog().info(pmException.getLocalizedMessage());
	}

	public void addWarning(Exception pmException) {
		addLogItem(Level.WARN, pmException);
		getLog().warn(pmException.getLocalizedMessage(), pmException);
	}

	public void addError(Exception pmException) {
		addLogItem(Level.ERROR, pmException);
		getLog().error(pmException.getLocalizedMessage(), pmException);
	}

	public void addDebug(Exception pmException) {
		addLogItem(Level.DEBUG, pmException);
		getLog().debug(pmException.getLocalizedMessage());
	}

	private void addLogItem(Level pmLevel, String pmMessage) {
		if (mLogId != null) {
			LogItem lvLogItem = new LogItem();
			lvLogItem.setLevel(pmLevel);
			lvLogItem.setTime(Utils.getCurrentDate().getTime());
			lvLogItem.setMessage(pmMessage);
			Cache.setLogItem(mLogId, lvLogItem, null);
			writeToFile(lvLogItem.toString());
		}
	}

	private void addLogItem(Level pmLevel, Exception pmException) {
		if (mLogId != null) {
			Date lvTime = Utils.getCurrentDate().getTime();
			LogItem lvLogItem = new LogItem();
			lvLogItem.setLevel(pmLevel);
			lvLogItem.setTime(lvTime);
			lvLogItem.setMessage(pmException.getLocalizedMessage());
			Cache.setLogItem(mLogId, lvLogItem, null);
			writeToFile(lvLogItem.toString());

			// The stack-trace item keeps the first item's timestamp and is always DEBUG, whatever
			// pmLevel was.
			lvLogItem = new LogItem();
			lvLogItem.setLevel(Level.DEBUG);
			lvLogItem.setTime(lvTime);
			lvLogItem.setMessage(stackTraceToString(pmException));
			Cache.setLogItem(mLogId, lvLogItem, null);
			writeToFile(lvLogItem.toString());
		}
	}

}
