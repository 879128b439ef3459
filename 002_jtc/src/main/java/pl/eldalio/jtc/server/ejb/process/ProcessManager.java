/*
 * Registers a new process run with a process-state local bean and then queues it as a JMS object
 * message; stop, info, list and count requests go to the same bean. Each public operation first
 * copies its arguments into instance fields, and the private helpers read those fields rather than
 * their own parameters, so the values persist on the instance until the next call overwrites them.
 * In start, the id returned by the bean is stored before the message map is built, so the queued
 * message carries it. Naming, JMS and EJB failures in start are logged and rethrown wrapped in
 * ProcessException.
 */
package pl.eldalio.jtc.server.ejb.process;

import java.util.HashMap;

import javax.ejb.EJBException;
import javax.jms.JMSException;
import javax.jms.ObjectMessage;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import pl.eldalio.jtc.common.HashList;
import pl.eldalio.jtc.common.Session;
import pl.eldalio.jtc.common.Utils;
import pl.eldalio.jtc.common.exceptions.server.ProcessException;
import pl.eldalio.jtc.common.process.ProcessInfo;
import pl.eldalio.jtc.common.process.ProcessInfoList;
import pl.eldalio.jtc.common.templist.TempListId;
import pl.eldalio.jtc.server.Log;
import pl.eldalio.jtc.server.ejb.process.interfaces.ProcessStateLocal;

public class ProcessManager {

	static final long serialVersionUID = 123456789L;

	/**
	 * These two drive the retry in send: with 5 and 100, a sender that keeps failing is tried five
	 * times, with four pauses of TIMEOUT between attempts, before the last JMSException is thrown.
	 */
	private static int REPEATCOUNT = 5;
	private static int TIMEOUT = 100;

	/**
	 * Queue names are this prefix followed by system, application and process name, so system S,
	 * app A and process P give "queue/jtc/queue/S/A/P".
	 */
	private final String PREFIX_QUEUE_NAME = "queue/jtc/queue";

	/**
	 * Created on the first state-bean lookup and reused by later lookups on this instance;
	 * sendMessage builds a separate context of its own.
	 */
	private InitialContext mContext;

	private String mSystemName;
	private String mAppName;
	private String mLogin;
	private Integer mUserId;
	private String mClientDataParams;
	private Integer mProcessId;
	private String mProcessLogId;
	private String mProcessName;
	private HashList<String, Object> mProcessInParams;
	/**
	 * Handed to every looked-up state bean before it is used; it stays null until setSession is
	 * called.
	 */
	private Session mSession = null;
	private TempListId mTempListId;

	/**
	 * Order matters here: all fields must be set before startProcess, which reads them to build
	 * the registration map, and the new id must be stored before sendMessage, because fillData
	 * puts it under PROCESS_ID. If sending fails after registration succeeded, the process stays
	 * registered and the failure still reaches the caller as ProcessException.
	 */
	public Integer start(String pmProcessLogId, String pmSystemName, String pmAppName, String pmLogin, Integer pmUserId, String pmClientDataParams, String pmNazwaProcesu, HashList<String, Object> pmWeParametry, TempListId pmTempListId) throws ProcessException {
		// START STAN PROCESU
		Integer lvNewProcessId = null;
		try {
			setProcessName(pmNazwaProcesu);
			setClientDataParams(pmClientDataParams);
			setProcessInParams(pmWeParametry);
			setSystemName(pmSystemName);
			setAppName(pmAppName);
			setLogin(pmLogin);
			setUserId(pmUserId);
			setProcessLogId(pmProcessLogId);
			setTempListId(pmTempListId);
			lvNewProcessId = startProcess();
			setProcessId(lvNewProcessId);
			// WYSYLAM DO KOLEJKI
			sendMessage();
			// ZWRACAM ID PROCESSU
			return lvNewProcessId;
		} catch (NamingException e) {
			Log.error(e);
			throw new ProcessException(e);
		} catch (JMSException e) {
			Log.error(e);
			throw new ProcessException(e);
		} catch (EJBException e) {
			Log.error(e);
			throw new ProcessException(e);
		}
	}

	/**
	 * The fields are set first because getEntityProcessStateInterface reads the system and
	 * application names from the fields, not from its own parameters.
	 */
	public void stop(String pmSystemName, String pmAppName, Integer pmProcessId) throws Exception {
		// INICJALIZACJA
		setSystemName(pmSystemName);
		setAppName(pmAppName);
		setProcessId(pmProcessId);
		getEntityProcessStateInterface(pmSystemName, pmAppName).stopProcess(pmProcessId);

	}

	public ProcessInfo getInfo(String pmSystemName, String pmAppName, Integer pmProcessId) throws Exception {
		// INICJALIZACJA
		setSystemName(pmSystemName);
		setAppName(pmAppName);
		setProcessId(pmProcessId);
		return getEntityProcessStateInterface(pmSystemName, pmAppName).getInfoProcess(pmProcessId);
	}

	public ProcessInfoList getProcess(String pmSystemName, String pmAppName, Integer pmUserId) throws Exception {
		// INICJALIZACJA
		setSystemName(pmSystemName);
		setAppName(pmAppName);
		setUserId(pmUserId);
		return getEntityProcessStateInterface(pmSystemName, pmAppName).getProcess(pmUserId);
	}

	/**
	 * The user id field is reset to null, and the bean's countProcess takes no user argument.
	 */
	public Integer countProcess(String pmSystemName, String pmAppName) throws Exception {
		// INICJALIZACJA
		setSystemName(pmSystemName);
		setAppName(pmAppName);
		setUserId(null);
		return getEntityProcessStateInterface(pmSystemName, pmAppName).countProcess();
	}

	// PRIVATE FUNCTION
	private Integer startProcess() throws ProcessException {
		// The input parameters go under PROCESS_IN_PARAMETERS here but under PROCESS_IN_PARAMS in
		// the queued map; temp-list name and table id are null when no TempListId was given.
		HashMap<String, Object> lvProcessNewMap = new HashMap<String, Object>();
		lvProcessNewMap.put("LOGIN", this.getLogin());
		lvProcessNewMap.put("USER_ID", this.getUserId());
		lvProcessNewMap.put("CLIENT_DATA_PARAMS", this.getClientDataParams());
		lvProcessNewMap.put("PROCESS_NAME", this.getProcessName());
		lvProcessNewMap.put("PROCESS_IN_PARAMETERS", this.getProcessInParams());
		lvProcessNewMap.put("PROCESS_LOG_ID", this.getProcessLogId());
		lvProcessNewMap.put("PROCESS_TEMP_LIST_NAME", ((mTempListId != null) ? this.getTempListId().getListName() : null));
		lvProcessNewMap.put("PROCESS_TEMP_LIST_TABLE_ID", ((mTempListId != null) ? this.getTempListId().getTableId() : null));
		ProcessStateLocal lvProcessStateLocal = this.getEntityProcessStateInterface(this.getSystemName(), this.getAppName());
		if (lvProcessStateLocal != null)
			return lvProcessStateLocal.startProcess(lvProcessNewMap);
		return null;
	}

	private void sendMessage() throws NamingException, JMSException {
		QueueConnectionFactory lvQueueConnectionFactory = null;
		QueueConnection lvQueueConnection = null;
		QueueSession lvQueueSession = null;
		Queue lvQueue = null;
		QueueSender lvQueueSender = null;
		ObjectMessage lvMessage = null;

		try {
			// This context is built from the JVM system properties, and both the connection
			// factory and the per-process queue are looked up through it.
			Context lvContext = new InitialContext(System.getProperties());
			lvQueueConnectionFactory = (QueueConnectionFactory) lvContext.lookup("ConnectionFactory");
			lvQueueConnection = lvQueueConnectionFactory.createQueueConnection();
			// The session is not transacted and uses auto acknowledge, so each send takes effect
			// without a commit.
			lvQueueSession = lvQueueConnection.createQueueSession(false, javax.jms.Session.AUTO_ACKNOWLEDGE);
			lvQueue = (Queue) lvContext.lookup(PREFIX_QUEUE_NAME + "/" + this.getSystemName() + "/" + this.getAppName() + "/" + this.getProcessName());
			lvQueueSender = lvQueueSession.createSender(lvQueue);
			lvMessage = lvQueueSession.createObjectMessage();
			HashMap<String, Object> lvMap = new HashMap<String, Object>();
			fillData(lvMap);
			lvMessage.setObject(lvMap);
			send(lvQueueSender, lvMessage);
		} finally {
			// Session and connection are closed whether or not the send succeeded. Close failures
			// are printed and swallowed, so they don't replace an exception from the try block,
			// but a JMSException from stop still propagates.
			if (lvQueueConnection != null) {
				lvQueueConnection.stop();
			}
			if (lvQueueSession != null) {
				try {
					lvQueueSession.close();
				} catch (JMSException e) {
					e.printStackTrace();
				}
			}
			if (lvQueueConnection != null) {
				try {
					lvQueueConnection.close();
				} catch (JMSException e) {
					e.printStackTrace();
				}
			}
		}
	}

	// Retries sending up to REPEATCOUNT times, pausing TIMEOUT ms between attempts
	private void send(QueueSender pmQueueSender, ObjectMessage pmMessage) throws JMSException {
		for (int i = 1; i <= REPEATCOUNT; i++) {
			try {
				pmQueueSender.send(pmMessage);
				return;
			} catch (JMSException e) {
				// Only the last attempt's exception reaches the caller; earlier ones are dropped
				// after the pause, and the same message object is resent each time.
				if (i == REPEATCOUNT)
					throw e;
				Utils.sleep(TIMEOUT);
			}
		}
	}

	/**
	 * SYSTEM_NAME and APP_NAME form the key part of the message, and the remaining entries are
	 * values read from the fields set by start.
	 */
	private void fillData(HashMap<String, Object> pmMap) {
		// KEY
		pmMap.put("SYSTEM_NAME", this.getSystemName());
		pmMap.put("APP_NAME", this.getAppName());
		// VALUES
		pmMap.put("LOGIN", this.getLogin());
		pmMap.put("USER_ID", this.getUserId());
		pmMap.put("CLIENT_DATA_PARAMS", this.getClientDataParams());
		pmMap.put("PROCESS_NAME", this.getProcessName());
		pmMap.put("PROCESS_ID", this.getProcessId());
		pmMap.put("PROCESS_LOG_ID", this.getProcessLogId());
		pmMap.put("PROCESS_TEMP_LIST_NAME", ((mTempListId != null) ? this.getTempListId().getListName() : null));
		pmMap.put("PROCESS_TEMP_LIST_TABLE_ID", ((mTempListId != null) ? this.getTempListId().getTableId() : null));
		// With no TempListId the list id becomes -1, while the list name and table id above fall
		// back to null.
		pmMap.put("PROCESS_TEMP_LIST_ID", ((mTempListId != null) ? this.getTempListId().getListId() : -1));
		pmMap.put("PROCESS_IN_PARAMS", this.getProcessInParams());
	}

	/**
	 * Any failure, including creating the InitialContext, is logged and wrapped in
	 * ProcessException. The session passed to the bean is this manager's session, which is null if
	 * setSession was never called.
	 */
	private ProcessStateLocal getEntityProcessStateInterface(String pmSystemName, String pmAppName) throws ProcessException {
		try {
			if (this.mContext == null)
				this.mContext = new InitialContext();
			ProcessStateLocal lvProcessStateLocal = AbstractProcessStateBean.getProcessStateEjbLocalInterface(this.mContext, this.getSystemName(), this.getAppName());
			lvProcessStateLocal.setSession(this.getSession());
			return lvProcessStateLocal;
		} catch (Exception e) {
			Log.error(e);
			throw new ProcessException(e);
		}
	}

	public String getAppName() {
		return mAppName;
	}

	public void setAppName(String pmAppName) {
		mAppName = pmAppName;
	}

	public Integer getProcessId() {
		return mProcessId;
	}

	public void setProcessId(Integer pmProcessId) {
		mProcessId = pmProcessId;
	}

	public String getProcessLogId() {
		return mProcessLogId;
	}

	public void setProcessLogId(String pmProcessLogId) {
		this.mProcessLogId = pmProcessLogId;
	}

	public TempListId getTempListId() {
		return mTempListId;
	}

	public void setTempListId(TempListId pmTempListId) {
		mTempListId = pmTempListId;
	}

	public HashList<String, Object> getProcessInParams() {
		return mProcessInParams;
	}

	public void setProcessInParams(HashList<String, Object> pmProcessInParams) {
		this.mProcessInParams = pmProcessInParams;
	}

	public String getProcessName() {
		return mProcessName;
	}

	public void setProcessName(String pmProcessName) {
		this.mProcessName = pmProcessName;
	}

	public String getSystemName() {
		return mSystemName;
	}

	public void setSystemName(String pmSystemName) {
		this.mSystemName = pmSystemName;
	}

	public String getClientDataParams() {
		return mClientDataParams;
	}

	public void setClientDataParams(String pmClientDataParams) {
		this.mClientDataParams = pmClientDataParams;
	}

	public Session getSession() {
		return mSession;
	}

	public void setSession(Session pmSession) {
		mSession = pmSession;
	}

	public String getLogin() {
		return mLogin;
	}

	public void setLogin(String pmLogin) {
		mLogin = pmLogin;
	}

	public Integer getUserId() {
		return mUserId;
	}

	public void setUserId(Integer pmUserId) {
		mUserId = pmUserId;
	}

}
