/*
 * Serializable description of one lock: the lock time, process, record, session and table ids, a
 * user id, a login and a first and last name. Only the lock time and the login have getters.
 */
package pl.eldalio.jtc.common.semaphore;

import java.io.Serializable;
import java.util.Date;

/**
 * Informacja o blokadzie rekordu (tabeli) lub akcji.
 */
public class LockInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private Date mLockTime = null;
	private String mProcessId = null;
	private String mRecordId = null;
	private String mSessionId = null;
	private String mTableName = null;
	/**
	 * -1 until setUserId is called.
	 */
	private int mUserId = -1;
	private String mLogin = null;
	private String mFirstName = null;
	private String mLastName = null;

	public LockInfo() {
	}

	public Date getLockTime() {
		return mLockTime;
	}

	public void setLockTime(Date pmLockTime) {
		mLockTime = pmLockTime;
	}

	public void setProcessId(String pmProcessId) {
		mProcessId = pmProcessId;
	}

	public void setRecordId(String pmRecordId) {
		mRecordId = pmRecordId;
	}

	public void setSessionId(String pmSessionId) {
		mSessionId = pmSessionId;
	}

	public void setTableName(String pmTableName) {
		mTableName = pmTableName;
	}

	public void setUserId(int pmUserId) {
		mUserId = pmUserId;
	}

	public String getLogin() {
		return mLogin;
	}

	public void setLogin(String pmLogin) {
		mLogin = pmLogin;
	}

	public void setFirstName(String pmFirstName) {
		mFirstName = pmFirstName;
	}

	public void setLastName(String pmLastName) {
		mLastName = pmLastName;
	}
}
