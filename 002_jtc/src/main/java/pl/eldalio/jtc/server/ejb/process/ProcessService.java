/*
 * Delegates process calls to a ProcessManager and trigger calls to a TriggerManager, filling in
 * the caller's login and user id from the current Session. The login falls back to a fixed
 * anonymous marker, one for process starts and another for trigger operations, and a session user
 * id of -1 is passed on as null. setSession must be called before any method that reads the
 * session, since getSession returns null until then; setSession also hands the session to both
 * managers. Most methods log failures and rethrow them as ProcessException, but startProcess and
 * deleteTrigger do not wrap.
 */
package pl.eldalio.jtc.server.ejb.process;

import java.util.Date;

import pl.eldalio.jtc.common.HashList;
import pl.eldalio.jtc.common.Session;
import pl.eldalio.jtc.common.exceptions.server.ProcessException;
import pl.eldalio.jtc.common.process.ProcessInfo;
import pl.eldalio.jtc.common.process.ProcessInfoList;
import pl.eldalio.jtc.common.templist.TempListId;
import pl.eldalio.jtc.server.Log;
import pl.eldalio.jtc.server.ServerLog;

public class ProcessService {

	// KOD I LOGIN DLA AUTOMATYCZNYCH URUCHOMIEN W TRYBIE ANONIMOWYM
	private static final String ANONYMOUS_PROCESS_INVOKER = "ANONYMOUS_PROCESS_INVOKER";
	private static final String ANONYMOUS_TRIGGER_INVOKER = "ANONYMOUS_TRIGGER_INVOKER";

	static final long serialVersionUID = 123456789L;

	/**
	 * Null until setSession, which also passes the same session to both managers.
	 */
	private Session mSession = null;
	/**
	 * Both managers belong to this service instance and keep request data in their fields between
	 * calls.
	 */
	private ProcessManager mProcessManager = new ProcessManager();
	private TriggerManager mTriggerManager = new TriggerManager();
	private ServerLog mLogger = new ServerLog();

	/**
	 * Returns the session login when it is non-null and the default otherwise, so a session login
	 * "u1" wins over ANONYMOUS_PROCESS_INVOKER. A session must already be set, because it is
	 * dereferenced here.
	 */
	private String getLogin(String pmDefaultLogin) {
		String lvLogin = pmDefaultLogin;
		String lvLoginFromSession = this.getSession().getLogin();
		if (lvLoginFromSession != null)
			lvLogin = lvLoginFromSession;
		return lvLogin;
	}

	/**
	 * 
	 * @param pmSystemName
	 * @param pmAppName
	 * @param pmClientDataParams
	 * @param pmProcessName
	 * @param pmProcessInputParameters
	 * @param pmTempListId
	 * @return processId
	 */
	public Integer startProcess(String pmProcessLogId, String pmSystemName, String pmAppName, String pmClientDataParams, String pmProcessName, HashList<String, Object> pmProcessInputParameters, TempListId pmTempListId) throws ProcessException {

		//
		// USTALENIE LOGINU
		//
		String lvLogin = this.getLogin(ANONYMOUS_PROCESS_INVOKER);

		//
		// USTALENIE USERA
		//
		int lvUserIdInt = this.getSession().getUserId();

		// A session user id of 42 becomes Integer 42, and -1 becomes null. No catch is needed
		// because ProcessManager.start already throws ProcessException.
		Integer lvUserId = null;
		if (lvUserIdInt != -1) {
			lvUserId = Integer.valueOf(lvUserIdInt);
		}

		//
		// START NOWEGO PROCESSU
		//
		return mProcessManager.start(pmProcessLogId, pmSystemName, pmAppName, lvLogin, lvUserId, pmClientDataParams, pmProcessName, pmProcessInputParameters, pmTempListId);
	}

	/**
	 * Any exception from the manager, including a ProcessException from the bean lookup, is logged
	 * and wrapped again in a new ProcessException.
	 */
	public void stopProcess(String pmSystemName, String pmAppName, Integer pmProcessId) throws ProcessException {
		try {
			mProcessManager.stop(pmSystemName, pmAppName, pmProcessId);
		} catch (Exception e) {
			mLogger.error("Problem podczas zatrzymywania procesu", e);
			throw new ProcessException(e);
		}
	}

	public ProcessInfo getInfoProcess(String pmSystemName, String pmAppName, Integer pmProcessId) throws ProcessException {
		try {
			return mProcessManager.getInfo(pmSystemName, pmAppName, pmProcessId);
		} catch (Exception e) {
			Log.error(e);
			throw new ProcessException(e);
		}
	}

	public ProcessInfoList getProcess(String pmSystemName, String pmAppName) throws ProcessException {
		try {
			// The session is read inside the try block, so a failure there is logged and wrapped
			// as well.
			int lvUserIdInt = this.getSession().getUserId();

			// USER ID -1 OZNACZA BRAK FILTROWANIA PO UZYTKOWNIKU
			Integer lvUserId = null;
			if (lvUserIdInt != -1) {
				lvUserId = Integer.valueOf(lvUserIdInt);
			}
			return mProcessManager.getProcess(pmSystemName, pmAppName, lvUserId);
		} catch (Exception e) {
			mLogger.error("Problem podczas pobrania informacji o procesach", e);
			throw new ProcessException(e);
		}
	}

	/**
	 * Dodaje trigger
	 * <p>
	 * Ta metoda dodaje trigger o domyslnych wartosciach parametrow wejsciowych
	 * procesu.
	 * </p>
	 * 
	 * @param pmSystemName
	 * @param pmAppName
	 * @param pmClientDataParams
	 * @param pmProcessName
	 * @param pmMode
	 * @param pmModeValue
	 * @param pmProcessDescription
	 * @param pmStart
	 * @param pmSystemFlag
	 * @return nazwe triggera
	 */
	public String addTrigger(String pmSystemName, String pmAppName, String pmClientDataParams, String pmProcessName, String pmMode, Integer pmModeValue, String pmProcessDescription, Date pmStart, Boolean pmSystemFlag) throws ProcessException {
		// Passes null as the input parameter map to the full overload.
		return addTrigger(pmSystemName, pmAppName, pmClientDataParams, pmProcessName, pmMode, pmModeValue, pmProcessDescription, pmStart, pmSystemFlag, null);
	}

	/**
	 * Dodaje trigger
	 * 
	 * @param pmSystemName
	 * @param pmAppName
	 * @param pmClientDataParams
	 * @param pmProcessName
	 * @param pmMode
	 * @param pmModeValue
	 * @param pmProcessDescription
	 * @param pmStart
	 * @param pmSystemFlag
	 * @param pmProcessParamIn
	 * @return nazwe triggera
	 */
	public String addTrigger(String pmSystemName, String pmAppName, String pmClientDataParams, String pmProcessName, String pmMode, Integer pmModeValue, String pmProcessDescription, Date pmStart, Boolean pmSystemFlag, HashList<String, Object> pmProcessParamIn) throws ProcessException {
		try {
			String lvLogin = this.getLogin(ANONYMOUS_TRIGGER_INVOKER);
			int lvUserIdInt = this.getSession().getUserId();
			Integer lvUserId = null;
			if (lvUserIdInt != -1) {
				lvUserId = Integer.valueOf(lvUserIdInt);
			}
			// Login and user id are inserted after the application name, ahead of the caller's
			// remaining arguments.
			return mTriggerManager.addTrigger(pmSystemName, pmAppName, lvLogin, lvUserId, pmClientDataParams, pmProcessName, pmMode, pmModeValue, pmProcessDescription, pmStart, pmSystemFlag, pmProcessParamIn);
		} catch (Exception e) {
			mLogger.error("Problem podczas dodawania triggera", e);
			throw new ProcessException(e);
		}
	}

	public String updateTrigger(String pmSystemName, String pmAppName, String pmClientDataParams, String pmProcesName, String pmPrevTriggerName, String pmMode, Integer pmModeValue, String pmProcessDescription, Date pmStart, Boolean pmSystemFlag) throws ProcessException {

		try {
			String lvLogin = this.getLogin(ANONYMOUS_TRIGGER_INVOKER);
			int lvUserIdInt = this.getSession().getUserId();
			Integer lvUserId = null;
			if (lvUserIdInt != -1) {
				lvUserId = Integer.valueOf(lvUserIdInt);
			}
			// The previous trigger name is passed after pmStart, not in its position in this
			// method's signature.
			return mTriggerManager.updateTrigger(pmSystemName, pmAppName, lvLogin, lvUserId, pmClientDataParams, pmProcesName, pmMode, pmModeValue, pmProcessDescription, pmStart, pmPrevTriggerName, pmSystemFlag);
		} catch (Exception e) {
			mLogger.error("Problem podczas modyfikacji triggera", e);
			throw new ProcessException(e);
		}
	}

	/**
	 * UAKTUALNIENIE PARAMETROW PROCESU
	 * 
	 * @param pmSystemName
	 * @param pmAppName
	 * @param pmClientDataParams
	 * @param pmTriggerName
	 * @param pmProcessParamIn
	 */
	public void updateJobDataMap(String pmSystemName, String pmAppName, String pmClientDataParams, String pmTriggerName, HashList<String, Object> pmProcessParamIn) throws ProcessException {
		try {

			String lvLogin = this.getLogin(ANONYMOUS_TRIGGER_INVOKER);

			int lvUserIdInt = this.getSession().getUserId();
			Integer lvUserId = null;
			if (lvUserIdInt != -1) {
				lvUserId = Integer.valueOf(lvUserIdInt);
			}

			mTriggerManager.updateJobDataMap(pmSystemName, pmAppName, lvLogin, lvUserId, pmClientDataParams, pmTriggerName, pmProcessParamIn);
		} catch (Exception e) {
			mLogger.error("Problem podczas ustawiania parametrów procesu", e);
			throw new ProcessException(e);
		}
	}

	/**
	 * There is no try block and no session lookup here, so anything TriggerManager throws reaches
	 * the caller unwrapped.
	 */
	public Boolean deleteTrigger(String pmSystemName, String pmTriggerName) {
		return mTriggerManager.deleteTrigger(pmSystemName, pmTriggerName);
	}

	/**
	 * No login or user id is resolved for firing; only the names and client data parameters are
	 * passed on.
	 */
	public void fireTrigger(String pmSystemName, String pmAppName, String pmClientDataParams, String pmTriggerName) throws ProcessException {
		try {
			mTriggerManager.fireTrigger(pmSystemName, pmAppName, pmClientDataParams, pmTriggerName);
		} catch (Exception e) {
			mLogger.error("Problem podczas uruchamiania triggera", e);
			throw new ProcessException(e);
		}
	}

	public Session getSession() {
		return mSession;
	}

	/**
	 * Hands the same session to both managers, so their later bean lookups and trigger calls use
	 * it; calling this again replaces the session in all three objects.
	 */
	public void setSession(Session pmSession) {
		this.mSession = pmSession;
		this.mTriggerManager.setSession(pmSession);
		this.mProcessManager.setSession(pmSession);
	}

}
