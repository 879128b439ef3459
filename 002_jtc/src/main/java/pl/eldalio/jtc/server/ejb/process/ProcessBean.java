/*
 * Runs one process job as a bean and keeps its shared process-state record up to date. go() copies
 * the input map into the bean's fields. It then asks the process-state local bean through
 * beginProcess for the starting status, and runs the subclass goProcess only when that status is
 * AKTUALNIE_PRZETWARZANY. After that it removes the temp list, clears local datasets, reports the
 * result through finishProcess and removes the log container. While running, subclasses call
 * sendProgressInfo and isProcessStopped, and both wait through waitIfSuspended first.
 * getParameters exposes the subclass's parameter description after checking it.
 */
package pl.eldalio.jtc.server.ejb.process;

import java.io.File;
import java.util.Date;
import java.util.HashMap;

import javax.ejb.EJBException;
import javax.jms.JMSException;
import javax.naming.InitialContext;

import pl.eldalio.jtc.common.HashList;
import pl.eldalio.jtc.common.Session;
import pl.eldalio.jtc.common.Utils;
import pl.eldalio.jtc.common.dataset.Record;
import pl.eldalio.jtc.common.monitoring.CPUUsageMonitor;
import pl.eldalio.jtc.common.process.ProcessStatus;
import pl.eldalio.jtc.common.settings.BeanManagerConfig;
import pl.eldalio.jtc.common.settings.ConfigParams;
import pl.eldalio.jtc.server.Log;
import pl.eldalio.jtc.server.ejb.ManagedSessionBean;
import pl.eldalio.jtc.server.ejb.process.interfaces.ProcessStateLocal;

public abstract class ProcessBean extends ManagedSessionBean
{	
	private static final long serialVersionUID = 7575529025509648910L;

	/**
	 * Keys used inside each parameter's description map returned by parametersProcess;
	 * validateParams demands CLASS and FORMAT_INFO in every entry, and the others are optional
	 * here.
	 */
	public static class Params
    {
		public static final String CLASS = "CLASS";
		public static final String DEFAULT_STRING_VALUE = "DEFAULT_STRING_VALUE";
		public static final String REQUIRED = "REQUIRED";
		public static final String DONT_SHOW_IN_SCHEDULER = "DONT_SHOW_IN_SCHEDULER";
		public static final String DONT_SHOW_IN_SIMPLE = "DONT_SHOW_IN_SIMPLE";
		public static final String FORMAT_INFO = "FORMAT_INFO";
		public static final String FORMAT_DATE = "FORMAT_DATE";
		public static final String FORMAT_INTEGER_MAX = "FORMAT_INTEGER_MAX";
		public static final String FORMAT_INTEGER_MIN = "FORMAT_INTEGER_MIN";
		public static final String FORMAT_REGULAR_EXPRESSION = "FORMAT_REGULAR_EXPRESSION";
		public static final String GREATER_THAN = "GREATER_THAN";
		public static final String GREATER_OR_EQUAL_THAN = "GREATER_OR_EQUAL_THAN";
		public static final String LIST_BOX_VALUES = "LIST_BOX_VALUES";
		
		public static final String VALUE_BOOLEAN_STRING_TRUE = "Tak";
		public static final String VALUE_BOOLEAN_STRING_FALSE = "Nie";
		public static final Boolean VALUE_REQUIRED_TRUE = Boolean.TRUE;
		public static final Boolean VALUE_REQUIRED_FALSE = Boolean.FALSE;
		public static final Boolean VALUE_DONT_SHOW_IN_FALSE = Boolean.FALSE;
		public static final Boolean VALUE_DONT_SHOW_IN_TRUE = Boolean.TRUE;
    }
	
	/**
	 * Stays 0 until go copies PROCESS_ID; go later turns it into the string key of the temp list
	 * object it removes.
	 */
	private Integer mProcessId = 0;
	private String mProcessName;
	private Date mProcessStartTime;
	private Date mProcessEndTime;
	private HashList<String, Object> mProcessInParameters;
	/**
	 * One out-parameter map per bean instance, filled by subclasses during goProcess and handed
	 * back by finishProcess under PROCESS_OUT_PARAMETERS.
	 */
	private final HashList<String, Object> mProcessOutParameters = new HashList<String, Object>();
	private ProcessStatus mProcessStatus;
	private int mProcessProgress = 0;
	private String mProcessLogFileName;
	private String mProcessReturnValue;
	
	/**
	 * Created lazily on the first state-bean lookup and reused for every later one.
	 */
	private InitialContext mContext;
	
	private String mLogin;
	private Integer mUserId;
	private String mClientDataParams;
	
	/**
	 * Any exception, including a null map or an entry without CLASS or FORMAT_INFO, is printed and
	 * turned into a null return, so callers must handle null rather than an exception.
	 */
	public final HashList<String, Object> getParameters()
	{
		try
		{
			HashList<String, Object> lvParams = parametersProcess();
			validateParams(lvParams);
			return lvParams;
		}
		catch(Exception e)
		{			
			e.printStackTrace();		
			return null;
		}
	}
	
	/**
	 * The default describes no parameters. An override must put one map per parameter name,
	 * castable by castToHashList_String_Object and holding at least CLASS and FORMAT_INFO.
	 */
	public HashList<String, Object> parametersProcess()
	{
		return new HashList<String, Object>();
	}	
	
	/**
	 * A null map is rejected but an empty one passes. Each entry's value is cast to a map and
	 * checked; for example, an entry holding only CLASS fails with "FORMAT_INFO parameter is
	 * required".
	 */
	private void validateParams(HashList<String, Object> pmParams) throws Exception
	{
		if(pmParams == null)
			throw new Exception("Parametrs can't be null. Should be empty data container.");
		
		for(String lvKey : pmParams.keys())
		{
			HashList<String, Object> lvParamInfo = HashList.castToHashList_String_Object(pmParams.get(lvKey));
			
			if(lvParamInfo.get(Params.CLASS) == null)
				throw new Exception("CLASS parameter is required");
			
			if(lvParamInfo.get(Params.FORMAT_INFO) == null)
				throw new Exception("FORMAT_INFO parameter is required");
		}
	}
	
	/**
	 * Identity fields must be set before beginAndSetStatus, because beginProcess builds its
	 * request from them. pmWorkerId and pmMessageId are not read here.
	 */
	@SuppressWarnings("unchecked")
	public final HashMap<String, Object> go(String pmWorkerId, String pmMessageId, HashMap<String, Object> pmInputMap) throws EJBException
	{				
		setLogin((String)pmInputMap.get("LOGIN"));
		setUserId((Integer)pmInputMap.get("USER_ID"));
		setClientDataParams((String)pmInputMap.get("CLIENT_DATA_PARAMS"));			
		setProcessId((Integer)pmInputMap.get("PROCESS_ID"));
		setProcessName((String)pmInputMap.get("PROCESS_NAME"));
		setProcessInParameters(AbstractProcessStateBean.castToHashList((pmInputMap.get("PROCESS_IN_PARAMS"))));
		// The log id is set before any status change, because setProcessStatus writes the status
		// into this process log.
		getProcessLog().setLogId((String)pmInputMap.get("PROCESS_LOG_ID"));
		setTempListId((Integer)pmInputMap.get("PROCESS_TEMP_LIST_ID"), (String)pmInputMap.get("PROCESS_TEMP_LIST_NAME"), (String)pmInputMap.get("PROCESS_TEMP_LIST_TABLE_ID"));
		
		// Any status other than the three allowed ones throws IllegalStateException, which leaves
		// go before any cleanup runs.
		ProcessStatus lvProcessStatus = beginAndSetStatus();
		
		// On an immediate error status, go returns null at once. The temp list, local datasets,
		// finishProcess and log-container removal are all skipped.
		if(lvProcessStatus == ProcessStatus.ZAKONCZONY_Z_BLEDEM)
			return null;
		
		try
		{
			// ZATRZYMANY_PRZEZ_UZYTKOWNIKA skips goProcess but still falls through to cleanup and
			// finishProcess, so a stopped process is still reported as finished.
			if(getProcessStatus() == ProcessStatus.AKTUALNIE_PRZETWARZANY)
				goAndSetStatus();
		}
		catch(Exception e)
		{
			e.printStackTrace();
			setProcessStatus(ProcessStatus.ZAKONCZONY_Z_BLEDEM);
		}

		// The temp list object is keyed by the process id in decimal, e.g. id 42 gives "42".
		if(isTempList())		
			removeTempListObject(Integer.toString(mProcessId));
		
		cleanLocalDatasets();		
		// finishProcess reports the final status before the log container is dropped, and its map
		// becomes go's return value.
		HashMap<String, Object> lvReturn = finishProcess();
		removeLogContainer((String)pmInputMap.get("PROCESS_LOG_ID"));
		return lvReturn;
	}

	/**
	 * Must return exactly ZAKONCZONY_POPRAWNIE, ZAKONCZONY_Z_BLEDEM or
	 * ZATRZYMANY_PRZEZ_UZYTKOWNIKA; any other value makes go end with ZAKONCZONY_Z_BLEDEM.
	 */
	protected abstract ProcessStatus goProcess() throws JMSException;
	
	/**
	 * Blocks while the bean is suspended, then stores the progress. It pushes the progress to the
	 * state bean only while the status is AKTUALNIE_PRZETWARZANY or DO_ZATRZYMANIA.
	 */
	public final void sendProgressInfo(int pmProgress) throws JMSException
	{
		waitIfSuspended();
		setProcessProgress(pmProgress);
		inProgressProcess();
	}
	
	/**
	 * Asks the state bean on every call, so a stop requested elsewhere is seen at the next poll;
	 * goProcess is expected to react by returning ZATRZYMANY_PRZEZ_UZYTKOWNIKA.
	 */
	public final boolean isProcessStopped()
	{
		waitIfSuspended();
		Boolean lvIsprocessStoppedByUser = getEntityProcessStateInterface().isProcessStopped(new Integer(getProcessId()));
		return lvIsprocessStoppedByUser.booleanValue();
	}
	
	private final void goAndSetStatus() throws JMSException
	{
		// The thread is registered for CPU usage monitoring only when the bean manager is enabled.
		// The finally block removes the listener under the same check, even when goProcess throws.
		if(BeanManagerConfig.getInstance().isEnabled())
		{
			setManagedThread(Thread.currentThread());
			CPUUsageMonitor.getInstance().addListener(this);
		}
		
		try
		{
			ProcessStatus lvProcessStatusAfterGo = goProcess();
			
			if(lvProcessStatusAfterGo != ProcessStatus.ZAKONCZONY_POPRAWNIE && lvProcessStatusAfterGo != ProcessStatus.ZAKONCZONY_Z_BLEDEM && lvProcessStatusAfterGo != ProcessStatus.ZATRZYMANY_PRZEZ_UZYTKOWNIKA)
				throw new IllegalStateException("Process return incorect status. Should be: ZAKONCZONY_POPRAWNIE or ZAKONCZONY_Z_BLEDEM or ZATRZYMANY_PRZEZ_UZYTKOWNIKA");
			
			setProcessStatus(lvProcessStatusAfterGo);
		}
		finally
		{
			// Even a failing run does not leave this method while the bean is suspended.
			waitIfSuspended();
			if(BeanManagerConfig.getInstance().isEnabled())
				CPUUsageMonitor.getInstance().removeListener(this);
		}
	}
	
	private final ProcessStatus beginAndSetStatus()
	{
		ProcessStatus lvProcessStatus = beginProcess();
		if(lvProcessStatus != ProcessStatus.AKTUALNIE_PRZETWARZANY && lvProcessStatus != ProcessStatus.ZATRZYMANY_PRZEZ_UZYTKOWNIKA && lvProcessStatus != ProcessStatus.ZAKONCZONY_Z_BLEDEM)
			throw new IllegalStateException("Process return incorect status. Should be: AKTUALNIE_PRZETWARZANY or ZATRZYMANY_PRZEZ_UZYTKOWNIKA or ZAKONCZONY_Z_BLEDEM");
		
		setProcessStatus(lvProcessStatus);
		return lvProcessStatus;
	}

	/**
	 * The status sent here is the one held before this run, which is null on a new instance; the
	 * state bean's answer decides whether the run goes ahead.
	 */
	private final ProcessStatus beginProcess() throws EJBException
	{
		HashMap<String, Object> lvProcessBeginMap = new HashMap<String, Object>();
		lvProcessBeginMap.put("LOGIN", getLogin());
		lvProcessBeginMap.put("USER_ID", getUserId());
		lvProcessBeginMap.put("PROCESS_ID", getProcessId());
		lvProcessBeginMap.put("PROCESS_STATUS", getProcessStatus());
		
		return getEntityProcessStateInterface().beginProcess(lvProcessBeginMap);
	}

	/**
	 * For any other status nothing is sent. The log file name goes along so the state record can
	 * show it during the run.
	 */
	private final void inProgressProcess() throws EJBException
	{
		ProcessStatus lvStatusProcesu = getProcessStatus();
		HashMap<String, Object> lvProgressMap = new HashMap<String, Object>();
		
		if(lvStatusProcesu == ProcessStatus.AKTUALNIE_PRZETWARZANY || lvStatusProcesu == ProcessStatus.DO_ZATRZYMANIA)
		{
			lvProgressMap.put("LOGIN", getLogin());	
			lvProgressMap.put("USER_ID", getUserId());	
			lvProgressMap.put("PROCESS_ID", getProcessId());
			lvProgressMap.put("PROCESS_STATUS", getProcessStatus());
			lvProgressMap.put("PROCESS_PROGRESS", getProcessProgress());
			lvProgressMap.put("PROCESS_LOG_FILE_NAME", getProcessLogFileName());
			
			getEntityProcessStateInterface().inProgressProcess(lvProgressMap);
		}
	}
	
	/**
	 * A failure to report to the state bean is printed and swallowed, so go still gets the filled
	 * map. The return value travels under PROCESS_RETURN_FILE_NAME.
	 */
	private final HashMap<String, Object> finishProcess()
	{
		HashMap<String, Object> lvReturnMap = new HashMap<String, Object>();
		try
		{
			lvReturnMap.put("LOGIN", getLogin());
			lvReturnMap.put("USER_ID", getUserId());
			lvReturnMap.put("CLIENT_DATA_PARAMS", getClientDataParams());
			lvReturnMap.put("PROCESS_ID", getProcessId());
			lvReturnMap.put("PROCESS_NAME", getProcessName());
			lvReturnMap.put("PROCESS_STATUS", getProcessStatus());
			lvReturnMap.put("PROCESS_OUT_PARAMETERS", getProcessOutParameters());
			lvReturnMap.put("PROCESS_LOG_FILE_NAME", getProcessLogFileName());
			lvReturnMap.put("PROCESS_RETURN_FILE_NAME", getProcessReturnValue());
			
			getEntityProcessStateInterface().finishProcess(lvReturnMap);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

		return lvReturnMap;
	}
	
	/**
	 * Looked up on every call by system and application name. A naming failure is wrapped in
	 * EJBException.
	 */
	private final ProcessStateLocal getEntityProcessStateInterface()
	{
		try
		{
			if(mContext == null)
				mContext = new InitialContext();
			
			return AbstractProcessStateBean.getProcessStateEjbLocalInterface(mContext, getSystemName(), getAppName());
		}
		catch(Exception e)
		{
			throw new EJBException(e);
		}
	}
	
	public final Date getProcessEndTime() {
		return mProcessEndTime;
	}
	void setProcessEndTime(Date pmProcessEndTime) {
		mProcessEndTime = pmProcessEndTime;
	}

	public final int getProcessId() {
		return mProcessId;
	}
	void setProcessId(int pmProcessId) {
		mProcessId = pmProcessId;
	}

	public final HashList<String, Object> getProcessInParameters() {
		return mProcessInParameters;
	}
	void setProcessInParameters(HashList<String, Object> pmProcessInParameters) {
		mProcessInParameters = pmProcessInParameters;
	}	
	
	public final String getProcessLogFileName() {
		return mProcessLogFileName;
	}
	protected void setProcessLogFileName(String pmProcessLogFileName)
	{
		mProcessLogFileName = pmProcessLogFileName;
	}

	public final String getProcessName() {
		return mProcessName;
	}
	void setProcessName(String pmProcessName) {
		mProcessName = pmProcessName;
	}

	/**
	 * Returns the bean's own map, so entries subclasses add are the ones finishProcess reports.
	 */
	public final HashList<String, Object> getProcessOutParameters() {
		return mProcessOutParameters == null ? new HashList<String, Object>() : mProcessOutParameters;
	}

	public final int getProcessProgress() {
		return mProcessProgress;
	}
	protected void setProcessProgress(int pmProcessProgress) {
		mProcessProgress = pmProcessProgress;
	}

	public final String getProcessReturnValue() {
		return mProcessReturnValue;
	}
	public void setProcessReturnValue(String pmProcessReturnValue) {
		this.mProcessReturnValue = pmProcessReturnValue;
	}

	public final Date getProcessStartTime() {
		return mProcessStartTime;
	}
	void setProcessStartTime(Date pmProcessStartTime) {
		mProcessStartTime = pmProcessStartTime;
	}

	public final ProcessStatus getProcessStatus() {
		return mProcessStatus;
	}
	/**
	 * Each status change is also copied into the process log, so getProcessLog must work before
	 * the first status is set in go.
	 */
	void setProcessStatus(ProcessStatus pmProcessStatus) {
		mProcessStatus = pmProcessStatus;
		getProcessLog().setStatus(mProcessStatus);
	}
	
	public final String getClientDataParams()
	{
		return mClientDataParams;
	}	
	void setClientDataParams(String pmClientDataParams)
	{
		mClientDataParams = pmClientDataParams;
	}

	public final String getLogin()
	{
		return mLogin;
	}	
	void setLogin(String pmLogin)
	{
		mLogin = pmLogin;
	}

	public final Integer getUserId()
	{
		return mUserId;
	}
	void setUserId(Integer pmUserId)
	{
		mUserId = pmUserId;
	}
	
	/**
	 * This overload passes getSession() as it is, while the other two go through createSession to
	 * get a fallback session.
	 */
	@Override
	public String getNextAutonumberValue(String pmAutonumberName, pl.eldalio.jtc.common.api.Params pmParams, boolean pmInsideUserTransaction)
	{
		Record lvRecord = Utils.paramsToRecord(pmParams);
		return getNextAutonumberValue(pmAutonumberName, getSession(), lvRecord, pmInsideUserTransaction);
	}
	
	@Override
	public String getNextAutonumberValue(String pmAutonumberName, Record pmRecord, boolean pmInsideUserTransaction)
	{
		return getNextAutonumberValue(pmAutonumberName, createSession(), pmRecord, pmInsideUserTransaction);
	}
	
	@Override
	public String getNextAutonumberValue(String pmAutonumberName, boolean pmInsideUserTransaction)
	{
		return getNextAutonumberValue(pmAutonumberName, createSession(), null, pmInsideUserTransaction);
	}
	
	/**
	 * Reuses the current session if there is one. Otherwise it builds a session from the login and
	 * user id copied in go, so autonumbering during a run carries the run's user.
	 */
	private Session createSession()
	{
		Session lvSession = getSession();
		if(lvSession == null)
		{
			lvSession = new Session();
			lvSession.setLogin(getLogin());
			lvSession.setUserId(getUserId());
		}
		
		return lvSession;
	}

	/**
	 * Reads the log directory from the "StdConfig" parameters and creates it if missing. It names
	 * the log file after mProcessName and records its absolute path, which inProgressProcess and
	 * finishProcess then report. Without the setting it only logs an error and the file name stays
	 * unchanged.
	 */
	protected void saveLogFile()
	{
		ConfigParams<String, String> lvConfigParams = getConfigParams("StdConfig");
		if(lvConfigParams != null && lvConfigParams.get("KartotekaSTDProcesyLog") != null)
		{
			File lvDir = new File(lvConfigParams.get("KartotekaSTDProcesyLog"));
			
			if(!lvDir.exists())
				lvDir.mkdirs();
			
 			getProcessLog().setLogFile(new File(lvConfigParams.get("KartotekaSTDProcesyLog")), mProcessName);
 	   	 	setProcessLogFileName(getProcessLog().getLogFile().getAbsolutePath());
		}
		else
			Log.error("Brak parametru 'KartotekaSTDProcesyLog' w 'StdConfig'");
	}
	
}
