/*
 * Keeps one process's log items in a blocking queue together with its status and progress
 * counters. setStatus also sets a deadline INTERVAL ms ahead. isInactive is true only after that
 * deadline has passed and the status is one of the three finished states, so a finished process's
 * output stays readable for about six seconds.
 */
package pl.eldalio.jtc.server;

import java.util.Date;
import java.util.concurrent.LinkedBlockingQueue;

import pl.eldalio.jtc.common.Utils;
import pl.eldalio.jtc.common.process.LogItem;
import pl.eldalio.jtc.common.process.ProcessStatus;

/**
 * Klasa zawiera status procesu oraz kolejkę komunikatów, które można przechowywać przez
 * 6 sekund po zakończeniu procesu.
 */
public class LogContainer extends LinkedBlockingQueue<LogItem> {
	
	private static final long serialVersionUID = -1675799931135717600L;

	/**
	 * Czas w milisekundach jak długo trzymane są komunikaty wyjściowe procesu na serwerze.
	 */
	private static final long INTERVAL = 6000;
	
	private ProcessStatus mStatus = ProcessStatus.OCZEKUJE_W_KOLEJCE;
	private Date mTime = null;
	private int mMaxProgress = 100;
    private int mProgress = 0;

	
	public LogContainer() {
		mStatus = ProcessStatus.OCZEKUJE_W_KOLEJCE;
		// Epoch zero makes the time check in isInactive pass at once, but the container still
		// counts as active until a finished status is set.
		mTime = new Date(0);
		mMaxProgress = 100;
        mProgress = 0;
	}
	
	public boolean isInactive() {
 		return (Utils.getCurrentDate().getTimeInMillis() > mTime.getTime()) &&
				(mStatus == ProcessStatus.ZAKONCZONY_POPRAWNIE ||
				 mStatus == ProcessStatus.ZAKONCZONY_Z_BLEDEM ||
				 mStatus == ProcessStatus.ZATRZYMANY_PRZEZ_UZYTKOWNIKA
                 );
	}
	
	public void setStatus(ProcessStatus pmStatus) {
		// Every status change, final or not, restarts the window: a call at 10000 ms gives a
		// deadline of 16000 ms.
		mTime = new Date(Utils.getCurrentDate().getTimeInMillis() + INTERVAL);
		mStatus = pmStatus;
	}
	
	public ProcessStatus getStatus() {
		return mStatus;
	}
	
	public void setMaxProgress(int pmMaxProgress) {
		mMaxProgress = pmMaxProgress;
	}
	
	public int getMaxProgress() {
		return mMaxProgress;
	}
	
	public void setProgress(int pmProgress) {
		mProgress = pmProgress;
	}
	
	public int getProgress() {
		return mProgress;
	}
	
	@Override
	public String toString() {
		StringBuilder lvBuffer = new StringBuilder();
		lvBuffer.append(String.format("Status: %s Max: %d Postęp: %d\n", mStatus, mMaxProgress, mProgress));
		// Appends the queued log items after the status line.
		lvBuffer.append(super.toString());
		return lvBuffer.toString();
	}
	
}
