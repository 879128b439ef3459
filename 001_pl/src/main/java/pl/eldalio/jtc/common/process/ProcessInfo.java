/*
 * Serializable snapshot of one process: a login, a status and an integer progress, which are null,
 * null and 0 until set.
 */
package pl.eldalio.jtc.common.process;

import java.io.Serializable;

/**
 * Informacja o procesie, tworzona przez komponent stanu procesów aplikacji.
 */
public class ProcessInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private String mLogin = null;
	private ProcessStatus mStatus = null;
	private int mProgress = 0;

	public ProcessInfo() {
	}

	public String getLogin() {
		return mLogin;
	}

	public void setLogin(String pmLogin) {
		mLogin = pmLogin;
	}

	public ProcessStatus getStatus() {
		return mStatus;
	}

	public void setStatus(ProcessStatus pmStatus) {
		mStatus = pmStatus;
	}

	public int getProgress() {
		return mProgress;
	}

	public void setProgress(int pmProgress) {
		mProgress = pmProgress;
	}
}
