/*
 * Base class for the EJB session beans: it reads the application and system names from the JNDI
 * environment, and on creation it builds the helpers that every bean shares. Those helpers are the
 * server requester, the dataset cache, the process log, the action log and the server config.
 * Subclasses use it for cached and local datasets, change-log transactions, JDBC binding helpers,
 * sequences and autonumbers, and record locks sent through the requester. It also covers temp-list
 * state, statements run on the server, and calls to other local beans by JNDI name. The container
 * must call setSessionContext before ejbCreate, and ejbCreate must run before setSession or any
 * dataset, lock or statement method, because those use the requester and cache that ejbCreate
 * builds.
 */
package pl.eldalio.jtc.server.ejb;

import java.io.File;
import java.io.InputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.AnnotatedElement;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.net.URLClassLoader;
import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.UUID;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import pl.eldalio.jtc.common.HashList;
import pl.eldalio.jtc.common.SQL;
import pl.eldalio.jtc.common.ServerConfig;
import pl.eldalio.jtc.common.Session;
import pl.eldalio.jtc.common.Strings;
import pl.eldalio.jtc.common.Utils;
import pl.eldalio.jtc.common.annotation.sessionbean.StatefulBean;
import pl.eldalio.jtc.common.api.Params;
import pl.eldalio.jtc.common.condition.SearchCondition;
import pl.eldalio.jtc.common.condition.SortCondition;
import pl.eldalio.jtc.common.connection.Response;
import pl.eldalio.jtc.common.dao.Dao;
import pl.eldalio.jtc.common.dao.DatasetFactory;
import pl.eldalio.jtc.common.dataset.Dataset;
import pl.eldalio.jtc.common.dataset.DatasetCache;
import pl.eldalio.jtc.common.dataset.ExternalRecordSet;
import pl.eldalio.jtc.common.dataset.ExternalRecordSetPackage;
import pl.eldalio.jtc.common.dataset.Record;
import pl.eldalio.jtc.common.dataset.RecordId;
import pl.eldalio.jtc.common.exceptions.server.ActionException;
import pl.eldalio.jtc.common.log.Log;
import pl.eldalio.jtc.common.semaphore.LockInfo;
import pl.eldalio.jtc.common.semaphore.LocksInfo;
import pl.eldalio.jtc.common.settings.ConfigParams;
import pl.eldalio.jtc.common.templist.TempListId;
import pl.eldalio.jtc.common.templist.TempListService;
import pl.eldalio.jtc.server.AppData;
import pl.eldalio.jtc.server.Cache;
import pl.eldalio.jtc.server.IntServerConfig;
import pl.eldalio.jtc.server.JndiUtils;
import pl.eldalio.jtc.server.ServerRequester;
import pl.eldalio.jtc.server.autonumber.Autonumber;
import pl.eldalio.jtc.server.db.Database;
import pl.eldalio.jtc.server.db.Sequence;
import pl.eldalio.jtc.server.ejb.process.ProcessBean;
import pl.eldalio.jtc.server.ejb.process.ProcessLog;

public abstract class AbstractSessionBean implements SessionBean {


    private static final long serialVersionUID = 5008023253127193842L;
    /**
     * STATELESS is the default; only readAnnotation switches it to STATEFUL, and the value decides
     * whether activation and passivation clear the dataset cache.
     */
    protected enum SessionBeanType {STATELESS, STATEFUL};

    private SessionContext mSessionContext = null;

    /**
     * Stays null until setSession; the lock methods choose the lock owner depending on whether it
     * is set.
     */
    private Session mSession = null;
    protected String mSystemName = null;
    protected String mAppName = null;
    private AppData mAppData = null;

    private ServerRequester mServerRequester = null;
    private DatasetCache mDatasetCache = null;
    private ProcessLog mProcessLog = null;
    private TempListId mTempListId = null;
    protected Log mLog = null;
    protected ServerConfig mServerConfig = null;
    protected SessionBeanType mSessionBeanType = SessionBeanType.STATELESS;


    /**
     * Datasets fetched with pmLocal set, keyed by the random UUID they were registered under in
     * the dataset cache, so cleanLocalDatasets can remove exactly those entries.
     */
    private HashMap<UUID, Dataset> mLocalDatasetList = null;


    /**
     * Only the local dataset map is created here; the names come from setSessionContext and the
     * helpers from ejbCreate, so methods using the requester or cache require ejbCreate to have
     * run.
     */
    public AbstractSessionBean() {

        mSessionContext = null;
        mSession = null;
        mAppName = null;
        mAppData = null;
        mServerRequester = null;
        mDatasetCache = null;
        mProcessLog = null;
        mTempListId = null;
        mLocalDatasetList = new HashMap<UUID, Dataset>();
    }


    /**
     * Both names are read from the component environment; a missing entry or a value that is not a
     * String leaves the field null and raises EJBException, so a bean cannot be set up without
     * both, and the application name is checked first.
     */
    public void setSessionContext(SessionContext pmSessionContext) throws EJBException {
        mSessionContext = pmSessionContext;
        mAppName = null;
        Object lvObject = JndiUtils.get("java:comp/env/jtc/AppName");
        if (lvObject != null && (lvObject instanceof String))
            mAppName = (String) lvObject;
        if (mAppName == null)
            throw new EJBException("Application name not set.");
        mSystemName = null;
        lvObject = JndiUtils.get("java:comp/env/jtc/SystemName");
        if (lvObject != null && (lvObject instanceof String))
            mSystemName = (String) lvObject;
        if (mSystemName == null)
            throw new EJBException("System name not set.");
    }


    public SessionContext getSessionContext() {
        return mSessionContext;
    }


    public void ejbCreate() throws CreateException {
        // The cache lookup is keyed by the system and application names set in setSessionContext,
        // which is why that call must come first.
        mAppData = Cache.getAppData(mSystemName, mAppName);
        if (mAppData == null)
           throw new CreateException("Application data not set.");
        // One requester per bean, shared by the dataset cache, the lock methods and the statement
        // methods; setSession later gives it the session.
        mServerRequester = new ServerRequester(mSystemName);
        mDatasetCache = new DatasetCache(mServerRequester);
        mProcessLog = new ProcessLog();
        // The log is created as an ActionLog, and setSession relies on that by casting mLog back
        // to ActionLog.
        mLog = new ActionLog(this);
        mProcessLog.setLog(mLog);
        mServerConfig = new IntServerConfig();
        // Uses the runtime class, so annotations on the concrete subclass decide whether the bean
        // counts as stateful.
        readAnnotation(this.getClass());


    }

    /**
     * Any StatefulBean annotation sets the type to STATEFUL; nothing here sets it back, and an
     * exception is only printed, leaving the type as it was.
     */
    private void readAnnotation(AnnotatedElement element){

      try {
          Annotation[] classAnnotations = element.getAnnotations();

          for (Annotation annotation : classAnnotations){

              if(annotation instanceof StatefulBean){
                  mSessionBeanType = SessionBeanType.STATEFUL;

              }

          }

      } catch (Exception e) {
          e.printStackTrace();
      }
    }


    public void ejbRemove() throws EJBException, RemoteException {
        // Unlike activation and passivation, removal clears the dataset cache for both bean types.
        mDatasetCache.clear();
    }


    /**
     * A stateless bean drops its cached datasets on activation and passivation, while a stateful
     * one keeps them; the activate and passivate hooks below are not called from here.
     */
    public void ejbActivate() throws EJBException, RemoteException {
      if(!isStateful())
          mDatasetCache.clear();
    }

    /**
     * Empty hook for subclasses; no method in this class calls it.
     */
    public void activate(){
        // Additional code to override
    }

    public void ejbPassivate() throws EJBException, RemoteException {
        if(!isStateful())
            mDatasetCache.clear();
    }

    /**
     * Empty hook for subclasses, matching activate; no method in this class calls it.
     */
    public void passivate(){
        // Additional code to override
    }


    /**
     * The requester receives the session even when it is null, but the log's session id changes
     * only for a non-null session, so clearing the session leaves the old id in the log.
     */
    public void setSession(Session pmSession) {
        mSession = pmSession;
        mServerRequester.setSession(mSession);
        if (pmSession != null)
            ((ActionLog) mLog).setSessionId(pmSession.getId());
    }


    public Session getSession() {
        return mSession;
    }


    /**
     * Has no effect before ejbCreate, when no process log exists yet.
     */
    public void setProcessLogId(String pmLogId) {
        if (mProcessLog != null)
            mProcessLog.setLogId(pmLogId);
    }

    /**
     * @return ProcessLog logs object
     */
    public ProcessLog getProcessLog() {
        return mProcessLog;
    }


    public String getSystemName() {
        return mSystemName;
    }


    public String getAppName() {
        return mAppName;
    }


    /**
     * Returns null before ejbCreate or when no application data was cached; getDialect and
     * getTemporaryDir below follow the same rule.
     */
    public String getDataSourceName() {
        return mAppData != null ? mAppData.getDefaultDataSourceName() : null;
    }

    
    public SQL.Dialect getDialect() {
        return mAppData != null ? mAppData.getDefaultDialect() : null;
    }


	public File getTemporaryDir() {
		return mAppData != null ? mAppData.getTemporaryDir() : null;
	}


    public DatasetCache getDatasetCache() {
	   return mDatasetCache;
    }


    /**
     * Returns the shared cache entry for this bean's application, keyed only by application and
     * dataset name.
     */
    public Dataset getDataset(String pmDatasetName) {

        return mDatasetCache.get(mAppName, pmDatasetName);
    }

    /**
     * Each local call uses a fresh random UUID, so two calls for "Orders" give two separate cache
     * entries; both stay tracked until cleanLocalDatasets removes them.
     */
    public Dataset getDataset(String pmDatasetName, boolean pmLocal) {
        if(pmLocal){
            UUID lvUUID = UUID.randomUUID();
            Dataset lvDataset =  mDatasetCache.get(mAppName, pmDatasetName, lvUUID);
            mLocalDatasetList.put(lvUUID, lvDataset);
            return lvDataset;
        }
        return getDataset(pmDatasetName);
    }

    public Dataset getDataset(String pmApplicationName, String pmDatasetName) {
        return mDatasetCache.get(pmApplicationName, pmDatasetName);
    }

    /**
     * Same as the two-argument local variant, but for a dataset of another application; the UUID
     * is still tracked in this bean's local list.
     */
    public Dataset getDataset(String pmApplicationName, String pmDatasetName, boolean pmLocal) {

        if(pmLocal){
            UUID lvUUID = UUID.randomUUID();
            Dataset lvDataset =  mDatasetCache.get(pmApplicationName, pmDatasetName, lvUUID);
            mLocalDatasetList.put(lvUUID, lvDataset);
            return lvDataset;
        }

        return getDataset(pmApplicationName, pmDatasetName);
    }

    /**
     * All transaction calls delegate to the dataset cache's change log, tagging a new transaction
     * with this bean's class name; before ejbCreate they do nothing, and isActiveTransaction
     * reports false.
     */
    public void beginTransaction() {
        if (mDatasetCache != null)
            mDatasetCache.getChangeLog().beginTransaction(this.getClass().getName());
    }


    public void commitTransaction() throws Exception {
        if (mDatasetCache != null)
            mDatasetCache.getChangeLog().commitTransaction();
    }


    public void commitRetainTransaction() throws Exception {
        if (mDatasetCache != null)
            mDatasetCache.getChangeLog().commitRetainTransaction();
    }


    public void rollbackTransaction() {
        if (mDatasetCache != null)
            mDatasetCache.getChangeLog().rollbackTransaction();
    }


    public void rollbackRetainTransaction() {
        if (mDatasetCache != null)
            mDatasetCache.getChangeLog().rollbackRetainTransaction();
    }


    /**
     * Unlike the commit methods, which pass exceptions to the caller, a failure here is only
     * printed.
     */
    public void acceptTransaction() {
        try {
            if (mDatasetCache != null)
                mDatasetCache.getChangeLog().acceptTransaction();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public void endTransaction() {
        if (mDatasetCache != null)
            mDatasetCache.getChangeLog().endTransaction();
    }

    public boolean isActiveTransaction() {
        return (mDatasetCache != null ? mDatasetCache.getChangeLog().inTransaction() : false);
    }


    /**
     * Takes the system name from the cached application data rather than mSystemName; the overload
     * below does the same for another application's report.
     */
    public StringBuilder getReport(String pmReportName) {
        return Cache.getReport(mAppData.getSystemName(), mAppName, pmReportName);
    }


    public StringBuilder getReport(String pmReportName, String pmAppName) {
        return Cache.getReport(mAppData.getSystemName(), pmAppName, pmReportName);
    }

    public ConfigParams<String, String > getConfigParams(String pmConfigName) {
        return Cache.getConfig(pmConfigName);
    }


    /**
     * Connects to the application's default data source; the static overload connects to the named
     * one.
     */
    public Connection dbConnect() throws SQLException {
        return Database.connect(mAppData.getDefaultDataSourceName());
    }


    public static Connection dbConnect(String pmDataSourceName) throws SQLException {
        return Database.connect(pmDataSourceName);
    }


    /**
     * The last argument passed to Database.closeConnection chooses the ending: true here for
     * commit, false in dbRollback, null in dbClose for a plain close.
     */
    public static void dbCommit(Connection pmConnection, PreparedStatement pmStatement, ResultSet pmResultSet) throws SQLException {
        Database.closeConnection(pmConnection, pmStatement, pmResultSet, true);
    }


    public static void dbRollback(Connection pmConnection, PreparedStatement pmStatement, ResultSet pmResultSet) throws SQLException {
        Database.closeConnection(pmConnection, pmStatement, pmResultSet, false);
    }


    public static void dbClose(Connection pmConnection, PreparedStatement pmStatement, ResultSet pmResultSet) throws SQLException {
        Database.closeConnection(pmConnection, pmStatement, pmResultSet, null);
    }


    /**
     * The format string has one letter per argument: s String, i Integer, b Boolean, n Double, c
     * Timestamp, d Date, t Time. For example "sin" with ("a", 5, 1.5) binds setString(1,"a"),
     * setInt(2,5) and setDouble(3,1.5). A length mismatch throws before anything is bound.
     */
    public static void dbSetValues(PreparedStatement pmStatement, String pmFormat, Object... pmArgs) throws SQLException {
        if (pmFormat.length() != pmArgs.length)
            throw new SQLException(String.format("Got %d arguments for a format string of length %d", pmArgs.length, pmFormat.length()));

        // JDBC parameter indexes start at 1, hence i + 1; the 'i', 'b' and 'n' cases unbox, so
        // their arguments must not be null.
        for (int i = 0; i < pmArgs.length; i++) {
            switch (pmFormat.charAt(i)) {
                case 's':
                    pmStatement.setString(i + 1, (String) pmArgs[i]);
                    break;

                case 'i':
                    pmStatement.setInt(i + 1, (Integer) pmArgs[i]);
                    break;

                case 'b':
                    pmStatement.setBoolean(i + 1, (Boolean) pmArgs[i]);
                    break;

                case 'n':
                    pmStatement.setDouble(i + 1, (Double) pmArgs[i]);
                    break;

                case 'c':
                    pmStatement.setTimestamp(i + 1, (Timestamp) pmArgs[i]);
                    break;

                case 'd':
                    pmStatement.setDate(i + 1, (Date) pmArgs[i]);
                    break;

                case 't':
                    pmStatement.setTime(i + 1, (Time) pmArgs[i]);
                    break;

                // An unknown letter throws after the earlier parameters have already been bound.
                default:
                    throw new SQLException(String.format("Invalid character '%c' in the format string \"%s\" at position %d", pmFormat.charAt(i), pmFormat, i));
            }
        }
    }


    /**
     * Every '#' becomes a double quote, so "select #Id# from #T#" is prepared as select "Id" from
     * "T"; a '#' inside a string literal is replaced as well.
     */
    public static PreparedStatement dbPrepareStatement(Connection pmConnection, String pmStatement) throws SQLException {
        return pmConnection.prepareStatement(pmStatement.replace('#', '"'));
    }


    /**
     * Binds with dbSetValues and then runs the query; the caller owns and must close the returned
     * ResultSet.
     */
    public static ResultSet dbSetValuesExecuteQuery(PreparedStatement pmStatement, String pmFormat, Object... pmArgs) throws SQLException {
        dbSetValues(pmStatement, pmFormat, pmArgs);
        return pmStatement.executeQuery();
    }


    public static void dbSetValuesExecuteUpdate(PreparedStatement pmStatement, String pmFormat, Object... pmArgs) throws SQLException {
        dbSetValues(pmStatement, pmFormat, pmArgs);
        pmStatement.executeUpdate();
    }


    /**
     * Returns null when no sequence of that name is cached for this system and application;
     * otherwise the next value comes from the default dialect on the caller's connection.
     */
    public Object dbNextSequenceValue(Connection pmConnection, String pmSequenceName) throws SQLException {
        Sequence lvSequence = Cache.getSequence(mSystemName, mAppName, pmSequenceName);
        if (lvSequence != null)
            return lvSequence.getNextValue(mAppData.getDefaultDialect(), pmConnection);
        return null;
    }


    /**
     * Same lookup as above, but the caller chooses the dialect.
     */
    public Object dbNextSequenceValue(Connection pmConnection, String pmSequenceName, SQL.Dialect pmDialect) throws SQLException {
        Sequence lvSequence = Cache.getSequence(mSystemName, mAppName, pmSequenceName);
        if (lvSequence != null)
            return lvSequence.getNextValue(pmDialect, pmConnection);
        return null;
    }


    /**
     * Turns the params into a Record for the autonumber; this overload and the next two all use
     * the current session.
     */
    public String getNextAutonumberValue(String pmAutonumberName, Params pmParams, boolean pmInsideUserTransaction) {
        Record lvRecord = Utils.paramsToRecord(pmParams);
	   return getNextAutonumberValue(pmAutonumberName, getSession(), lvRecord, pmInsideUserTransaction);
    }


    public String getNextAutonumberValue(String pmAutonumberName, Record pmRecord, boolean pmInsideUserTransaction) {
	   return getNextAutonumberValue(pmAutonumberName, getSession(), pmRecord, pmInsideUserTransaction);
    }


    public String getNextAutonumberValue(String pmAutonumberName, boolean pmInsideUserTransaction) {
       return getNextAutonumberValue(pmAutonumberName, getSession(), null, pmInsideUserTransaction);
    }


    /**
     * The connection flag passed to Database.connect is the negation of pmInsideUserTransaction.
     * The finally block runs even after the return, closing plainly inside a user transaction and
     * with an extra true argument otherwise. Any exception is logged at debug level and gives
     * null.
     */
    protected String getNextAutonumberValue(String pmAutonumberName, Session pmSession, Record pmRecord, boolean pmInsideUserTransaction) {
        Connection lvConnection = null;

        try {
            lvConnection = Database.connect(getDataSourceName(), !pmInsideUserTransaction);
            if (lvConnection != null) {
               Autonumber lvAutonumber = new Autonumber(getSystemName(), getAppName(), pmSession, lvConnection, pmRecord, getDialect());
               return lvAutonumber.getNextValue(pmAutonumberName);
            } else
               pl.eldalio.jtc.server.Log.debug("Connection is null.");
        } catch (Exception lvException) {
            pl.eldalio.jtc.server.Log.debug(lvException);
        } finally {
            if (pmInsideUserTransaction)
               Database.close(lvConnection, null, null);
            else
               Database.close(lvConnection, null, null, true);
        }

        return null;
    }


    /**
     * @param pmSearchString
     * @param pmFilterString
     * @param pmSortString
     * @return String - instrukcja SQL
     */
    public String getIdSelectStatement(String pmAppName, String pmDatasetName, String pmSearchString, String pmFilterString, String pmSortString) {
        // Joins the search and filter strings with AND into one condition, then delegates with no
        // filter parameters or SQL variant.
        SearchCondition lvSearchCondition = new SearchCondition();
        lvSearchCondition.and(pmSearchString);
        lvSearchCondition.and(pmFilterString);
        return getIdSelectStatement(pmAppName, pmDatasetName, lvSearchCondition.getSearchString(), pmSortString, null, null);
    }


    /**
     * @param pmSearchString
     * @param pmSortString
     * @return String - instrukcja SQL
     */
    public String getIdSelectStatement(String pmAppName, String pmDatasetName, String pmSearchString, String pmSortString) {
        return getIdSelectStatement(pmAppName, pmDatasetName, pmSearchString, pmSortString, null, null);
    }


    /**
     * @param pmSearchString
     * @param pmSortString
     * @param pmFilterParameters
     * @param pmSQLVariant
     * @return String - instrukcja SQL lub null, gdy nie znaleziono zbioru danych
     */
    public String getIdSelectStatement(String pmAppName, String pmDatasetName, String pmSearchString, String pmSortString, HashList<String, String> pmFilterParameters, String pmSQLVariant){

        // Returns null when no dataset factory is cached for the application and dataset; the
        // search and sort strings are wrapped into condition objects before Dao builds the
        // statement.
        DatasetFactory lvDatasetFactory = Cache.getDatasetFactory(getSystemName(), pmAppName, pmDatasetName);
        if (lvDatasetFactory != null) {
            SearchCondition lvSearchCondition = new SearchCondition();
            lvSearchCondition.and(pmSearchString);
            SortCondition lvSortCondition = new SortCondition();
            lvSortCondition.add(pmSortString);
            return Dao.getIdSelectStatement(lvDatasetFactory, lvSearchCondition, lvSortCondition,
                    pmFilterParameters, pmSQLVariant, null);
        }

        return null;
    }



    public boolean lockTable(String pmTableName, String pmRecordId) {
       return lockTable(pmTableName, pmRecordId, null, null);
    }

    /**
     * With no session and a ProcessBean, the lock owner is the process: its process id, system and
     * application names, and user id, with a null session id. Otherwise a session must be set, and
     * the owner is its id with the process fields null and user -1. Null timeout and repeat count
     * are passed on unchanged.
     */
    public boolean lockTable(String pmTableName, String pmRecordId, Long pmTimeOut, Integer pmRepeatCount) {

        if (getSession() == null && this instanceof ProcessBean) {

            String lvProccessId = String.valueOf(((ProcessBean) this).getProcessId());
            String lvProcessSysName = String.valueOf(getSystemName());
            String lvProcessAppName = String.valueOf(getAppName());
            int lvUserId = ((ProcessBean) this).getUserId();
            return (mServerRequester.blockRecord(mAppData.getSystemName(), null, lvProccessId, lvProcessSysName, lvProcessAppName, lvUserId, pmTableName, pmRecordId, pmTimeOut, pmRepeatCount));
        } else
        	return (mServerRequester.blockRecord(mAppData.getSystemName(), getSession().getId(), null, null, null, -1, pmTableName, pmRecordId, pmTimeOut, pmRepeatCount));
    }

    /**
     * The record ids are joined into one string by RecordId.tableToString, so the lock covers them
     * as one key.
     */
    public boolean lockTable(String pmTableName, RecordId[] pmRecordIds, Long pmTimeOut, Integer pmRepeatCount) {
    	return lockTable(pmTableName, RecordId.tableToString(pmRecordIds), pmTimeOut, pmRepeatCount);
    }



    /**
     * Chooses the owner exactly as lockTable does, so a release matches the lock taken by the same
     * bean.
     */
    public void releaseTable(String pmTableName, String pmRecordId) {

        if (getSession() == null && this instanceof ProcessBean) {

            String lvProccessId = String.valueOf(((ProcessBean) this).getProcessId());
            String lvProcessSysName = String.valueOf(getSystemName());
            String lvProcessAppName = String.valueOf(getAppName());
            int lvUserId = ((ProcessBean) this).getUserId();
            mServerRequester.releaseRecord(mAppData.getSystemName(), null, lvProccessId, lvProcessSysName, lvProcessAppName, lvUserId, pmTableName, pmRecordId);
        } else
            mServerRequester.releaseRecord(mAppData.getSystemName(), getSession().getId(), null, null, null, -1, pmTableName, pmRecordId);

    }

    public void releaseTable(String pmTableName, RecordId[] pmRecordIds) {
        releaseTable(pmTableName, RecordId.tableToString(pmRecordIds));
    }

    /**
     * Lock queries need no owner, only the system name, table and record id.
     */
    public LockInfo getLockTableInfo(String pmTableName, String pmRecordId) {
        return (mServerRequester.getLockTableInfo(mAppData.getSystemName(), pmTableName, pmRecordId));
    }

    public LocksInfo getLocksTableInfo(String pmTableName) {
        return (mServerRequester.getLocksTableInfo(mAppData.getSystemName(), pmTableName));
    }


    public TempListId getTempListId() {
        return mTempListId;
    }


    public void setTempListId(TempListId pmTempListId) {
        mTempListId = pmTempListId;
    }

    /**
     * Replaces the temp-list id only when both name and table id are non-empty; otherwise the
     * previous id, possibly null, stays.
     */
    public void setTempListId(int pmListId, String pmListName, String pmTableId) {

        if (!Strings.isEmpty(pmListName) && !Strings.isEmpty(pmTableId)) {
            mTempListId = new TempListId();
            mTempListId.setListName(pmListName);
            mTempListId.setTableId(pmTableId);
            mTempListId.setListId(pmListId);
        }
    }


    public boolean isTempList() {
        return (mTempListId != null && mTempListId.isSet());
    }


    /**
     * Does nothing unless a temp list is set and reports itself set; the object id is stored under
     * the list's cache id.
     */
    protected void saveTempListObject(String pmObjectId) {
        if (isTempList())
            Cache.setTempListObject(mTempListId.getCacheId(), pmObjectId);
    }


    /**
     * Deletion errors are swallowed, so a failed removal is silent to the caller.
     */
    protected void removeTempListObject(String pmObjectId) {
        if (isTempList()) {
            TempListService lvTempListService = new TempListService(mAppData);
            try {
                lvTempListService.delete(mTempListId.getListName(), mTempListId.getTableId(), pmObjectId, true);
            } catch (Exception ignored) {}
        }
    }


    /**
     * Blocks the calling thread for 1.2 seconds before removing the log container.
     */
    protected void removeLogContainer(String pmObjectId) {
        Utils.sleep(1200L);
        Cache.removeLogContainer(pmObjectId);
    }


    /**
     * @return ActionLog - obiekt logu
     */
    public Log getLog() {
        return mLog;
    }


    /**
     * @return ServerConfig obiekt zawierający konfigurację serwera
     */
    public ServerConfig getServerConfig() {
        return mServerConfig;
    }


    /**
     * @return True jeżeli session bean jest stanowowy
     */
    public boolean isStateful(){
        return mSessionBeanType == SessionBeanType.STATEFUL;
    }

    /**
    * Method executes specified SQL statement and returns result.
    *
    * @param pmSQLStatement String representation of SQL statement
     * @param pmDataSourceName Name of the data source
    * @return Object instance of ExternalRecordSetPackage, or null on error
    */
    public ExternalRecordSet executeQuery(String pmSQLStatement, String pmDataSourceName) {
        // A null data source falls back to the default, looked up fresh from Cache rather than
        // from mAppData. The flag triple (true, false, false) asks the requester for a query, and
        // an error response gives null.
        String lvDataSourceName = (pmDataSourceName != null ? pmDataSourceName : Cache.getAppData(getSystemName(), getAppName()).getDefaultDataSourceName());
        Response lvResponse = mServerRequester.executeStatement(pmSQLStatement, lvDataSourceName, true, false, false, null, null);

        if (!lvResponse.isError()) {
            return (ExternalRecordSetPackage) lvResponse.getData();
        }
        return null;

    }

    /**
     * Metoda uruchamia podane zapytanie w aplikacji serwerowej i zwraca
     * ilosc zmodyfikowanych rekordow.
     *
     * @param pmSQLStatement String representation of SQL statement
     * @param pmDataSourceName Name of the data source
     * @return ilosc zmodyfikowanych rekordow lub -1 w przypadku bledu.
     */
    public int executeUpdate(String pmSQLStatement, String pmDataSourceName) {
        // The flags (false, true, false) ask for an update; the response data is the modified-row
        // count, and an error gives -1.
        String lvDataSourceName = (pmDataSourceName != null ? pmDataSourceName : Cache.getAppData(getSystemName(), getAppName()).getDefaultDataSourceName());
        Response lvResponse = mServerRequester.executeStatement(pmSQLStatement, lvDataSourceName, false, true, false, null, null);

        if (!lvResponse.isError()) {
            return (Integer) lvResponse.getData();
        }
        return -1;

    }

    /**
     * Method executes specified stored procedure and returns result.
     *
     * @param pmFunctionName String representation of stored procedure
     * @param pmDataSourceName Name of the data source
     * @param pmResultType String representation of returned value
     * @param pmParams Parameters used by stored procedure
     * @return Object instance, or null on error
     */
    public Object executeFunction(String pmFunctionName, String pmDataSourceName, String pmResultType, Object[] pmParams) {
        // The flags (false, false, true) ask for a function call with the given result type and
        // parameters; the raw response data is returned, or null on error.
        String lvDataSourceName = (pmDataSourceName != null ? pmDataSourceName : Cache.getAppData(getSystemName(), getAppName()).getDefaultDataSourceName());
        Response lvResponse = mServerRequester.executeStatement(pmFunctionName, lvDataSourceName, false, false, true, pmResultType, pmParams);

        if (!lvResponse.isError()) {
            return lvResponse.getData();
        }
        return null;

    }


    /**
     * Removes each local dataset from the cache under its own application, name and UUID, then
     * empties the list; shared datasets fetched without pmLocal are left alone.
     */
    public void cleanLocalDatasets() {

        for (UUID lvUUID : mLocalDatasetList.keySet()) {
            Dataset lvDataset = mLocalDatasetList.get(lvUUID);
            mDatasetCache.remove(lvDataset.getAppName(), lvDataset.getName(), lvUUID);
        }
        mLocalDatasetList.clear();
    }

    /**
     * Calls a bean in this bean's own system and application.
     */
    protected Object execute(String pmEjbName, String pmMethodName, Class<?>[] pmTypes, Object[] pmParams) throws ActionException {

        return execute(getSystemName(), getAppName(), pmEjbName, pmMethodName, pmTypes, pmParams);
    }

    protected Object execute(String pmSystemName, String pmAppName, String pmEjbName, String pmMethodName, Class<?>[] pmTypes, Object[] pmParams) throws ActionException{

        // For system "S", application "A" and bean "Orders" the lookup name is
        // "ejbLocal/jtc/S/A/Orders".
        String lvJndiName = "ejbLocal/jtc/" + pmSystemName + "/" + pmAppName + "/" + pmEjbName;

        InitialContext lvContext = null;
        ActionLocalHome lvLocalHome = null;
        ActionLocal lvLocal = null;

        try {
            lvContext = new InitialContext();
        } catch (NamingException e) {
            throw new ActionException("Nie udało się pobrać kontekstu JNDI.", e);
        }

        try {
            lvLocalHome = (ActionLocalHome) lvContext.lookup(lvJndiName);
        } catch (NamingException e) {
            throw new ActionException(String.format("Komponent EJB o nazwie '%s' nie istnieje w JNDI.", lvJndiName), e);
        }

        try {
            lvLocal = lvLocalHome.create();

            // A null local object is turned into CreateException so the handler below reports it
            // with the same message as a failed create.
            if (lvLocal == null)
                throw new CreateException("Nie udało sie utworzyć obiektu lokalnego.");

            // The called bean gets this bean's session and temp-list id, so locks and temp-list
            // entries made there belong to the same user context.
            lvLocal.setSession(getSession());
            lvLocal.setTempListId(getTempListId());
            Object[] lvResult = lvLocal.performAction(pmMethodName, pmTypes, pmParams);

            // Only the first element of the result array is returned; an empty or null array gives
            // null.
            return (lvResult != null && lvResult.length > 0 ? lvResult[0] : null);

        } catch (CreateException e) {
            throw new ActionException("Nie udało się utworzyć obiektu lokalnego.", e);
        } catch (NoSuchMethodException e) {
            throw new ActionException("Nie odnaleziono metody: '" + pmMethodName + "'", e);
        } catch (IllegalAccessException e) {
            throw new ActionException("Brak dostępu do klasy: '" + pmEjbName + "'", e);
        } catch (InvocationTargetException e) {
            throw new ActionException("Błąd wywoałania metody: '" + pmMethodName + "'", e);
        }
    }


    /**
     * Looks for "Resources/<name>" with the thread's context class loader first. If that fails, it
     * looks for "<app>-res.jar" as a resource and reads the same path from it through a new
     * URLClassLoader. For app "crm" and "x.xml" it tries "Resources/x.xml" and then crm-res.jar.
     * The result is null if neither holds it.
     */
    protected InputStream getResourceAsStream(String pmAppName, String pmResource) {
        String lvResource = "Resources/" + pmResource;
        ClassLoader lvLoader = Thread.currentThread().getContextClassLoader();

        InputStream lvStream = lvLoader.getResourceAsStream(lvResource);
        if (lvStream == null) {

           // Fall back to the application's resource jar
           URL lvResourcesUrl = lvLoader.getResource(pmAppName + "-res.jar");

           if (lvResourcesUrl != null) {
               lvLoader = new URLClassLoader(new URL[] { lvResourcesUrl });
               lvStream = lvLoader.getResourceAsStream(lvResource);
           }
        }

        return lvStream;
    }
}
