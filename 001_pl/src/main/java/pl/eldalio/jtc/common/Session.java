package pl.eldalio.jtc.common;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.UUID;

/**
 * Sesja użytkownika na serwerze JTC.
 * <p>
 * Zamykanie sesji przez administratora: {@link #interrupt(int)} ustawia czas zamknięcia za podaną liczbę minut.
 * Od tej chwili sesja jest w trakcie zamykania (obsługiwane są tylko żądania pozwalające ją zakończyć, a klient
 * dostaje informację o pozostałym czasie), a po upływie tego czasu staje się nieaktywna.
 */
public class Session implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String mId;
	private String mLocalIP = null;
	private String mSystemName = null;
	private String mApplicationName = null;
	private String mLogin = null;
	private String mFirstName = null;
	private String mLastName = null;
	private int mUserId = -1;
	private StringList mRoleNames = new StringList();
	private String mRoleName = null;
	private String mParams = null;
	private int mComputer = -1;
	private Date mSystemTime = null;
	private Date mLastAccessTime = null;
	private Date mInterruptTime = null;
	private HashMap<String, Object> mSessionContainer = new HashMap<String, Object>();

	public Session() {
		mId = UUID.randomUUID().toString();
		mLastAccessTime = new Date();
	}

	public String getId() {
		return mId;
	}

	public void setLocalIP(String pmLocalIP) {
		mLocalIP = pmLocalIP;
	}

	public String getSystemName() {
		return mSystemName;
	}

	public void setSystemName(String pmSystemName) {
		mSystemName = pmSystemName;
	}

	public String getApplicationName() {
		return mApplicationName;
	}

	public void setApplicationName(String pmApplicationName) {
		mApplicationName = pmApplicationName;
	}

	public String getLogin() {
		return mLogin;
	}

	public void setLogin(String pmLogin) {
		mLogin = pmLogin;
	}

	public String getFirstName() {
		return mFirstName;
	}

	public void setFirstName(String pmFirstName) {
		mFirstName = pmFirstName;
	}

	public String getLastName() {
		return mLastName;
	}

	public void setLastName(String pmLastName) {
		mLastName = pmLastName;
	}

	public int getUserId() {
		return mUserId;
	}

	/**
	 * @param pmUserId identyfikator użytkownika; null (proces anonimowy) oznacza -1, czyli brak użytkownika
	 */
	public void setUserId(Integer pmUserId) {
		mUserId = pmUserId != null ? pmUserId : -1;
	}

	public StringList getRoleNames() {
		return mRoleNames;
	}

	/**
	 * @param pmRoleNames role użytkownika; null czyści listę
	 */
	public void setRoleNames(String[] pmRoleNames) {
		mRoleNames = new StringList();
		if (pmRoleNames != null) {
			for (String lvRoleName : pmRoleNames) {
				mRoleNames.add(lvRoleName);
			}
		}
	}

	public String getRoleName() {
		return mRoleName;
	}

	public void setRoleName(String pmRoleName) {
		mRoleName = pmRoleName;
	}

	public String getParams() {
		return mParams;
	}

	public void setParams(String pmParams) {
		mParams = pmParams;
	}

	public void setComputer(int pmComputer) {
		mComputer = pmComputer;
	}

	/**
	 * @return data systemowa ustawiona dla sesji (zastępuje datę bieżącą) lub null
	 */
	public Date getSystemTime() {
		return mSystemTime;
	}

	public void setSystemTime(Date pmSystemTime) {
		mSystemTime = pmSystemTime;
	}

	public Date getLastAccessTime() {
		return mLastAccessTime;
	}

	/**
	 * Odnotowuje dostęp do sesji.
	 */
	public void touch() {
		mLastAccessTime = new Date();
	}

	/**
	 * Zamyka sesję natychmiast.
	 */
	public void interrupt() {
		interrupt(0);
	}

	/**
	 * Zamyka sesję za pmInterval minut.
	 */
	public void interrupt(int pmInterval) {
		mInterruptTime = new Date(System.currentTimeMillis() + pmInterval * 60000L);
	}

	/**
	 * @return true, gdy sesja jest zamykana, ale jeszcze aktywna
	 */
	public boolean isInterrupting() {
		return mInterruptTime != null && isActive();
	}

	/**
	 * @return false, gdy minął czas zamknięcia sesji
	 */
	public boolean isActive() {
		return mInterruptTime == null || System.currentTimeMillis() < mInterruptTime.getTime();
	}

	/**
	 * @return true, gdy sesja jest zamykana: klient dostaje informację o pozostałym czasie
	 */
	public boolean shouldSendMessage() {
		return isInterrupting();
	}

	/**
	 * @return czas pozostały do zamknięcia sesji jako "mm:ss"
	 */
	public String getLeftInterruptTime() {
		long lvSeconds = mInterruptTime == null ? 0 : Math.max(0, (mInterruptTime.getTime() - System.currentTimeMillis() + 999) / 1000);
		return String.format("%02d:%02d", lvSeconds / 60, lvSeconds % 60);
	}

	public void addToSessionContainer(String pmKey, Object pmValue) {
		mSessionContainer.put(pmKey, pmValue);
	}

	public Object getFromSessionContainer(String pmKey) {
		return mSessionContainer.get(pmKey);
	}

	public void removeFromSessionContainer(String pmKey) {
		mSessionContainer.remove(pmKey);
	}
}
