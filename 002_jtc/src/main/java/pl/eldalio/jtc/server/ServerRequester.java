/*
 * Serves the server side of the client–server protocol: each public method answers one client
 * request by looking up a model, dataset factory or configuration in Cache, running the work
 * through DatasetFactory, Dao or SemaphoreController, and wrapping the outcome in a Response or
 * package object. Dataset requests share one pattern: resolve the factory for the current system
 * name, create a Dataset with the session and dynamic parameters, let the factory fill it, then
 * copy dialect, packet size and the requested parts into a DatasetPackage. The system name and
 * session are mutable instance state used by every dataset call, so they must be set before
 * requests are served. Failures from the data layer mostly become Response.error, while lock
 * methods return plain booleans or lock descriptions.
 */
package pl.eldalio.jtc.server;

import java.io.IOException;

import pl.eldalio.jtc.common.HashList;
import pl.eldalio.jtc.common.Requester;
import pl.eldalio.jtc.common.SQL;
import pl.eldalio.jtc.common.Session;
import pl.eldalio.jtc.common.aggregate.AggregateList;
import pl.eldalio.jtc.common.changelog.Transaction;
import pl.eldalio.jtc.common.condition.SearchCondition;
import pl.eldalio.jtc.common.condition.SortCondition;
import pl.eldalio.jtc.common.connection.Response;
import pl.eldalio.jtc.common.dao.Dao;
import pl.eldalio.jtc.common.dao.DatasetFactory;
import pl.eldalio.jtc.common.dataset.ColumnList;
import pl.eldalio.jtc.common.dataset.DataType;
import pl.eldalio.jtc.common.dataset.Dataset;
import pl.eldalio.jtc.common.dataset.DatasetPackage;
import pl.eldalio.jtc.common.dataset.ExternalRecordSetPackage;
import pl.eldalio.jtc.common.dataset.FieldKey;
import pl.eldalio.jtc.common.exceptions.server.DaoException;
import pl.eldalio.jtc.common.model.Model;
import pl.eldalio.jtc.common.semaphore.LockInfo;
import pl.eldalio.jtc.common.semaphore.LocksInfo;
import pl.eldalio.jtc.common.settings.ConfigParams;
import pl.eldalio.jtc.common.settings.JtcConfig;
import pl.eldalio.jtc.common.templist.TempListId;
import pl.eldalio.jtc.server.semaphore.SemaphoreController;

/**
 * Implements the server variant of Requester; one shared instance can be obtained through
 * getServerRequester, but further instances can also be built directly with their own system name
 * and session.
 */
public class ServerRequester extends Requester {
  // współdzielona instancja requester'a serwera (tworzona przy pierwszym użyciu)
  private static ServerRequester mServerRequester = null;
  
  // nazwa systemu
  private String mSystemName = null;
  // uchwyt sesji
  private Session mSession = null;

  // konstruktor domyślny
  public ServerRequester() {
    // Delegates with a null system name, so Cache lookups keyed by system name use null until
    // setSystemName is called.
    this(null);
  }

  // konstruktor z parametrem
  public ServerRequester(String pmSystemName) {
    mSystemName = pmSystemName;
    mSession = null;
    // Every construction marks the process-wide JtcConfig as running on the server side, so
    // creating a requester also changes that global setting.
    JtcConfig.getInstance().setSide(JtcConfig.Side.SERVER);
  }

  // metoda zwraca uchwyt do requester'a serwera
  public static synchronized ServerRequester getServerRequester() {
    // Lazy creation is guarded by the class lock, so concurrent first calls still produce a single
    // instance; that instance starts with a null system name and a null session.
    if (mServerRequester == null)
      mServerRequester = new ServerRequester();
    return mServerRequester;
  }

  // metoda zwraca nazwę systemu
  public String getSystemName() {
    return mSystemName;
  }

  // metoda ustawia nazwę systemu
  public void setSystemName(String pmSystemName) {
    mSystemName = pmSystemName;
  }

  // metoda zwraca uchwyt sesji
  public Session getSession() {
    return mSession;
  }

  // metoda ustawia uchwyt sesji
  public void setSession(Session pmSession) {
    mSession = pmSession;
  }

  // zawsze zwraca null
  public byte[] getClass(String pmClassName) {
    return null;
  }

  // metoda udostępnia klientowi plik model w postaci obiektu
  public Model uploadModel(String pmAppName, String pmModelName) {
    // The model is resolved from the cache using the current system name together with the
    // application and model names.
    return Cache.getModel(mSystemName, pmAppName, pmModelName);
  }

  // metoda udostępnia klientowi zestaw danych (pobiera odpowiednią komendę 
  // przesyłaną od klienta)
  
  public Response uploadDataset(String pmAppName, String pmDatasetName, boolean pmUploadColumns, boolean pmUploadRecords, 
      boolean pmCountRecords, boolean pmUploadStatement,
      SearchCondition pmSearchCondition, SortCondition pmSortCondition, HashList<String, String> pmFilterParameters, 
      String pmSQL, String pmSQLVariant, int pmOffset, int pmLimit, 
      ColumnList pmColumnList, String pmDynamicParams) {
    // The factory is found by the triple of system name, application name and dataset name; when
    // it is absent the client gets an error naming the dataset.
    DatasetFactory lvDatasetFactory = Cache.getDatasetFactory(mSystemName, pmAppName, pmDatasetName);
    
    if (lvDatasetFactory == null) {
      return Response.error("Nie odnaleziono zestawu danych o nazwie '" + pmDatasetName + "'.");
    }
    // count records
    if (pmCountRecords) {
      // Counting takes precedence over every other flag: when pmCountRecords is true, only the
      // count is computed and sent as text, for example 42 records become the string "42", and no
      // dataset is created.
      try {
        int lvCount = lvDatasetFactory.getRecordCount(mSession, pmSearchCondition, pmFilterParameters, pmSQL, pmSQLVariant, pmOffset, pmLimit, pmDynamicParams);
        return Response.sucess(String.valueOf(lvCount));
      } catch (DaoException e) {
        return Response.error(e);
      }
    }

    // A fresh Dataset is built on each request using the session and dynamic parameters; it stays
    // empty until a factory call fills it.
    Dataset lvDataset = lvDatasetFactory.createDataset(mSession, pmDynamicParams);
    
    // Branches are tried in a fixed order: records, then SQL statement, otherwise the column
    // description, so a request with both records and statement set receives only records.
    if (pmUploadRecords) {
      // pobieranie rekordów
      try {
        // getRecords fills lvDataset in place; only afterwards can its records, dialect and packet
        // size be copied into the package sent back.
        lvDatasetFactory.getRecords(mSession, lvDataset, pmSearchCondition, pmSortCondition, pmFilterParameters, pmSQL, pmSQLVariant, pmOffset, pmLimit, pmColumnList, pmDynamicParams);
        DatasetPackage lvDatasetPackage = new DatasetPackage();
        lvDatasetPackage.setDialect(lvDataset.getDialect());
        lvDatasetPackage.setPacketSize(lvDataset.getPacketSize());
        lvDatasetPackage.setRecords(lvDataset.getRecords());
        lvDatasetPackage.setTableName(lvDataset.getTable());
        lvDatasetPackage.setTableAlias(lvDataset.getTableAlias());
        return Response.sucess(lvDatasetPackage);
      } catch (DaoException e) {
        return Response.error(e);
      }
    } else if (pmUploadStatement) {
      // przeslanie statement'su
      
      try {
        DatasetPackage lvDatasetPackage = new DatasetPackage();
        // This package carries only the SQL text the factory builds from the conditions,
        // parameters, offset and limit, with no dialect, columns or records.
        lvDatasetPackage.setSQLStatement(lvDatasetFactory.getSQLStatement(mSession, lvDataset, pmSearchCondition, pmSortCondition, pmFilterParameters, pmSQL, pmSQLVariant, pmOffset, pmLimit, pmDynamicParams));
        return Response.sucess(lvDatasetPackage);
      } catch (DaoException e) {
        return Response.error(e);
      }
    } else {
      // przeslanie pol 
      DatasetPackage lvDatasetPackage = new DatasetPackage();
      // The column branch sends dialect, packet size, columns and table name, but unlike
      // uploadDatasetColumnns it sets no table alias or query variants.
      lvDatasetPackage.setDialect(lvDataset.getDialect());
      lvDatasetPackage.setPacketSize(lvDataset.getPacketSize());
      lvDatasetPackage.setColumns(lvDataset.getColumns());
      lvDatasetPackage.setTableName(lvDataset.getTable());
      return Response.sucess(lvDatasetPackage);
    }
  }

  /**
   * Pobiera kolumny zestawu danych.
   * Dla zestawu dynamicznego jako nazwa i alias tabeli zwracana jest nazwa zestawu,
   * w przeciwnym wypadku nazwa i alias tabeli.
   */
  public DatasetPackage uploadDatasetColumnns(String pmAppName, String pmDatasetName, String pmDynamicParams) {
    // pobierz fabrykę zestawu danych
    DatasetFactory lvDatasetFactory = Cache.getDatasetFactory(mSystemName, pmAppName, pmDatasetName);
    // jeśli nie istnieje - zwraca null
    if (lvDatasetFactory == null)
      return null;
    
    // tworze dataset
    Dataset lvDataset = lvDatasetFactory.createDataset(mSession, null);
    
    // tworze pakiet
    DatasetPackage lvDatasetPackage = new DatasetPackage();
    
    //-sql dialekt
    lvDatasetPackage.setDialect(lvDataset.getDialect());
    //-wielkość paczki rekordów do pobrania
    lvDatasetPackage.setPacketSize(lvDataset.getPacketSize());
    //-kolumny
    lvDatasetPackage.setColumns(lvDataset.getColumns());
    //-warianty zapytań
    lvDatasetPackage.setQueryVariants(lvDataset.getQueryVariants());

    // For a dynamic factory the dataset's own name stands in for both table name and alias;
    // otherwise the real table and its alias are reported.
    if (lvDatasetFactory.isDynamic()) {
      // zestaw danych jest dynamiczny wiec wstawiam nazwe datasetu
      lvDatasetPackage.setTableName(lvDataset.getName());
      lvDatasetPackage.setTableAlias(lvDataset.getName());
    } else {
      // dataset nie jest dynamiczny
      // zwróć nazwę tabeli i alias tabeli
      lvDatasetPackage.setTableName(lvDataset.getTable());
      lvDatasetPackage.setTableAlias(lvDataset.getTableAlias());
    }
    
    return lvDatasetPackage;
  }

  // metoda zatwierdza zmiany w bazie danych (INSERT/UPDATE/DELETE)
  public Response commitTransaction(Transaction pmTransaction) {
    // inicjalizacja obiektu transakcji używanej w celu pobrania danych 
    // o zmienionych rekordach
    Transaction lvResponseTransaction = new Transaction(null);
    // Dao commits the client transaction and records data about changed rows in
    // lvResponseTransaction, which is returned to the client so it can update its local copies.
    try {
      // wykonaj transakcje
      Dao.commitTransaction(getSystemName(), mSession, pmTransaction, lvResponseTransaction);
      return Response.sucess(lvResponseTransaction);
    } catch (Exception e) {
      // Any exception, not only DaoException, ends the commit attempt; the client receives only
      // the exception message text.
      return Response.error(e.getMessage());
    }
  }

  // metoda pobiera rekordy drzewa z bazy danych
  public Response uploadTreeRecords(String pmAppName, String pmDatasetName, 
      SearchCondition pmFilterCondition, SearchCondition pmColumnCondition, 
      SortCondition pmSortCondition, HashList<String, String> pmFilterParameters, 
      String pmSQLVariant, int pmOffset, int pmLimit, String pmDynamicParams,
      String pmNodeIdColumnName, String pmParentIdColumnName) {
    
    // pobierz fabrykę zestawu danych
    DatasetFactory lvDatasetFactory = Cache.getDatasetFactory(mSystemName, pmAppName, pmDatasetName);
    // jeżeli obiekt nie istnieje zwracany jest błąd
    if (lvDatasetFactory == null)
      return Response.error("Nie odnaleziono zestawu danych o nazwie '" + pmDatasetName + "'.");

    // The dataset is created with the dynamic parameters before the tree query so the factory can
    // fill it with records.
    Dataset lvDataset = lvDatasetFactory.createDataset(mSession, pmDynamicParams);
    // pobranie rekordów
    try {
      // Two separate conditions are passed: one for filtering and one for columns, plus the node
      // id and parent id column names that define the tree's parent-child links.
      lvDatasetFactory.getTreeRecords(mSession, lvDataset, pmFilterCondition, pmColumnCondition, 
          pmSortCondition, pmFilterParameters, pmSQLVariant, pmOffset, pmLimit, pmDynamicParams,
          pmNodeIdColumnName, pmParentIdColumnName);
    } catch (DaoException e) {
      return Response.error(e);
    }

    // The tree package holds only dialect, packet size and records; no table name or alias is set.
    DatasetPackage lvDatasetPackage = new DatasetPackage();
    lvDatasetPackage.setDialect(lvDataset.getDialect());
    lvDatasetPackage.setPacketSize(lvDataset.getPacketSize());
    lvDatasetPackage.setRecords(lvDataset.getRecords());
    return Response.sucess(lvDatasetPackage);
  }

  // metoda pobiera agregaty z bazy
  public Response uploadAggregates(String pmAppName, String pmDatasetName, AggregateList pmAggregateList, 
      SearchCondition pmSearchCondition, HashList<String, String> pmFilterParameters, 
      String pmSQLVariant, int pmOffset, int pmLimit, String pmDynamicParams) {
    
    // pobierz fabrykę zestawu danych    
    DatasetFactory lvDatasetFactory = Cache.getDatasetFactory(mSystemName, pmAppName, pmDatasetName);
    // jezeli obiekt nie istnieje zwracany jest błąd
    if (lvDatasetFactory == null)
      return Response.error("Nie odnaleziono zestawu danych o nazwie '" + pmDatasetName + "'.");

    // A dataset is needed here only as the container in which the factory stores the computed
    // aggregate record.
    Dataset lvDataset = lvDatasetFactory.createDataset(mSession, pmDynamicParams);
    
    // pobranie agregatów
    try {
      // The aggregate list is computed over the rows selected by the search condition, filter
      // parameters, SQL variant, offset and limit.
      lvDatasetFactory.getRecordAggregate(mSession, lvDataset, pmAggregateList, pmSearchCondition, 
          pmFilterParameters, pmSQLVariant, pmOffset, pmLimit, pmDynamicParams);
    } catch (DaoException e) {
      // A data-layer failure is passed to the client as an error response built from the exception
      // itself.
      return Response.error(e);
    }
    
    // zwraca rekord agregatów
    return Response.sucess(lvDataset.getAggregateRecord());
  }

  // metoda pobiera wartości globalne z konfiguracji
  public Response uploadConfigParams(String pmConfigName) {
    // pobierz żądaną konfiguracje z cache'a
    ConfigParams<?, ?> lvConfigParams = Cache.getConfig(pmConfigName);
    
    // jeżeli nie istnieje zwróć błąd
    if (lvConfigParams == null)
      return Response.error("Nie odnaleziono konfiguracji o nazwie '" + pmConfigName + "'.");

    // Configuration sets are looked up by name alone, independent of the system name held by this
    // requester.
    return Response.sucess(lvConfigParams);
  }

  // metoda blokuje rekord
  public boolean blockRecord(String pmSystemName, String pmSessionId, String pmProcessId, String pmProcessSysName, String pmProcessAppName, int pmUserId, 
      String pmTableName, String pmRecordId, Long pmTimeOut, Integer pmRepeatCount) {
    // Arguments are reordered for the semaphore controller: system and application names of the
    // process come before the process id, and an extra argument is passed as null; the boolean
    // result from the controller is returned unchanged.
    return SemaphoreController.lockTable(pmSystemName, pmSessionId, pmProcessSysName, pmProcessAppName, pmProcessId, pmUserId, pmTableName, pmRecordId, null, pmTimeOut, pmRepeatCount);
  }

  // metoda zwalnia rekord
  public boolean releaseRecord(String pmSystemName, String pmSessionId, String pmProcessId, String pmProcessSysName, String pmProcessAppName, 
      int pmUserId, String pmTableName, String pmRecordId) {
    // The release result from the controller is not checked, so the method always reports true.
    SemaphoreController.releaseTable(pmSystemName, pmTableName, pmRecordId, pmSessionId, pmProcessId, pmProcessSysName, pmProcessAppName, pmUserId);
    return true;
  }

  // metoda zwalnia wszystkie rekordy procesu i użytkownika
  public boolean releaseAllRecord(String pmSystemName, String pmProcessId, int pmUserId) {
    // Releases every lock held by the process id and user id pair, and always reports true.
    SemaphoreController.releaseAllTables(pmProcessId, pmUserId);
    return true;
  }

  // metoda pobiera informacje o aktywnej blokadzie rekordu
  public LockInfo getLockTableInfo(String pmSystemName, String pmTableName, String pmRecordId) {
    // Returns the active lock description for a single record identified by system, table and
    // record id.
    return SemaphoreController.getLockTableInfo(pmSystemName, pmTableName, pmRecordId);
  }

  // metoda pobiera listę aktywnych blokad rekordów
  public LocksInfo getLocksTableInfo(String pmSystemName, String pmTableName) {
    // Returns descriptions of all active record locks on one table of the given system.
    return SemaphoreController.getLocksTableInfo(pmSystemName, pmTableName);
  }

  // metoda pobiera rekordy używając listy tymczasowej
  public Response uploadTempListRecords(String pmAppName, String pmDatasetName, TempListId pmTempListId, 
      String pmListName, String pmSQLVariant, int pmOffset, int pmLimit, ColumnList pmColumnList, String pmDynamicParams) {
    
    // pobierz fabryke zestawu danych
    DatasetFactory lvDatasetFactory = Cache.getDatasetFactory(mSystemName, pmAppName, pmDatasetName);
    // jeżeli obiekt nie istnieje zwracany jest błąd
    if (lvDatasetFactory == null)
      return Response.error("Nie odnaleziono zestawu danych o nazwie '" + pmDatasetName + "'.");

    // The temp-list variant creates the dataset the same way as the other record queries, so
    // dynamic parameters still shape it.
    Dataset lvDataset = lvDatasetFactory.createDataset(mSession, pmDynamicParams);
    try {
      // pobranie rekordów
      lvDatasetFactory.getTempListRecords(mSession, lvDataset, pmTempListId, pmSQLVariant, pmOffset, pmLimit, pmColumnList, pmDynamicParams);
      // The package is built only after getTempListRecords succeeds, so a failed query never
      // returns partial records.
      DatasetPackage lvDatasetPackage = new DatasetPackage();
      lvDatasetPackage.setDialect(lvDataset.getDialect());
      lvDatasetPackage.setPacketSize(lvDataset.getPacketSize());
      lvDatasetPackage.setRecords(lvDataset.getRecords());
      return Response.sucess(lvDatasetPackage);
    } catch (DaoException e) {
      return Response.error(e);
    }
  }

  // metoda pobiera ilość rekordów używając listy tymczasowej
  public Response countTempListRecords(String pmAppName, String pmDatasetName, TempListId pmTempListId, 
      String pmSQLVariant, String pmDynamicParams) {
    
    // pobierz fabrykę zestawu danych    
    DatasetFactory lvDatasetFactory = Cache.getDatasetFactory(mSystemName, pmAppName, pmDatasetName);
    // jeżeli obiekt nie istnieje zwracany jest błąd
    if (lvDatasetFactory == null)
      return Response.error("Nie odnaleziono zestawu danych o nazwie '" + pmDatasetName + "'.");

    try {
      // wykonanie polecenia
      int lvCount = lvDatasetFactory.getTempListRecordCount(mSession, pmTempListId, pmSQLVariant, pmDynamicParams);
      return Response.sucess(String.valueOf(lvCount));
    } catch (DaoException e) {
      return Response.error(e);
    }
  }

  // metoda pobiera wersje aplikacji
  public String getVersion() {
    // The version comes from the shared JtcConfig instance rather than from any state of this
    // requester.
    return JtcConfig.getInstance().getVersion();
  }

  // metoda pobiera paczkę rekordów
  public Response uploadPacket(String pmAppName, String pmDatasetName, 
      SearchCondition pmSearchCondition, FieldKey pmSearchKey, FieldKey pmPrimaryKey, 
      SortCondition pmSortCondition, HashList<String, String> pmFilterParameters, 
      String pmSQLVariant, int pmOffset, int pmLimit, String pmDynamicParams) {
    
    // pobierz fabrykę zestawu danych    
    DatasetFactory lvDatasetFactory = Cache.getDatasetFactory(mSystemName, pmAppName, pmDatasetName);
    // jeżeli obiekt nie istnieje zwracany jest błąd
    if (lvDatasetFactory == null)
      return Response.error("Nie odnaleziono zestawu danych o nazwie '" + pmDatasetName + "'.");

    // Packet fetching takes a search key and a primary key in addition to the usual conditions,
    // and the factory fills the dataset with that packet.
    Dataset lvDataset = lvDatasetFactory.createDataset(mSession, pmDynamicParams);
    try {
      // pobranie rekordów
      lvDatasetFactory.getPacketRecords(mSession, lvDataset, pmSearchCondition, pmSearchKey, pmPrimaryKey, pmSortCondition, pmFilterParameters, pmSQLVariant, pmOffset, pmLimit, pmDynamicParams);
      DatasetPackage lvDatasetPackage = new DatasetPackage();
      lvDatasetPackage.setDialect(lvDataset.getDialect());
      lvDatasetPackage.setPacketSize(lvDataset.getPacketSize());
      // The requested offset is echoed back in the package so the client knows where this packet
      // starts.
      lvDatasetPackage.setOffset(pmOffset);
      lvDatasetPackage.setRecords(lvDataset.getRecords());
      return Response.sucess(lvDatasetPackage);
    } catch (DaoException e) {
      return Response.error(e);
    }
  }

  // zawsze zwraca null
  public Response getForeignKey(String pmTable) {
    return null;
  }

  // metoda wykonuje zapytanie, aktualizację lub funkcję; przy błędzie zwraca null
  public Response executeStatement(String pmSQLStatement, String pmDataSourceName, 
      boolean pmQueryStatement, boolean pmUpdateStatement, boolean pmFunctionStatement, 
      String pmResultType, Object[] pmParams) {
    
    // Statement kinds are tested in order query, update, function; if no flag is set the result is
    // null, and unlike most methods here any exception is printed and also yields null rather than
    // an error response.
    try {
      if (pmQueryStatement) {
        // pobierz recordsety        
        ExternalRecordSetPackage lvExternalRecordSetPackage = new ExternalRecordSetPackage();
        // The query result sets are collected into lvExternalRecordSetPackage, which Dao fills,
        // using the named data source.
        Dao.executeQuery(getSession(), lvExternalRecordSetPackage, pmSQLStatement, pmDataSourceName);
        return Response.sucess(lvExternalRecordSetPackage);
      } else if (pmUpdateStatement) {
        // update
        int lvUpdateCount = Dao.executeUpdate(getSession(), pmSQLStatement, pmDataSourceName);
        // The row count from the update, for example 3 changed rows, is returned directly as the
        // response payload.
        return Response.sucess(lvUpdateCount);
      } else if (pmFunctionStatement) {
        // wykonaj funkcje     
        int lvReturnType = pmResultType != null ? DataType.findByName(pmResultType).getSQLType() : 0;
        // Functions are always executed with the SQL92 dialect, whatever the data source's own
        // dialect is.
        Object lvFunctionResult = Dao.executeFunction(getSession(), pmSQLStatement, 
            pmDataSourceName, SQL.Dialect.SQL92, 
            lvReturnType, pmParams);
        
        return Response.sucess(lvFunctionResult);
      } else {
        // nieokreślony typ polecenia
        return null;
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    return null;
  }

  // metoda ustawiająca parametry globalne
  public Response setConfigParam(String pmConfigName, String pmParamName, String pmValue) {
    // Both the configuration name and the parameter name must be non-null; otherwise no change is
    // made and null is returned.
    if (pmConfigName != null && pmParamName != null) {
      try {
        Cache.setConfigParam(pmConfigName, pmParamName, pmValue);
        return Response.sucess();
      } catch (IOException e) {
        e.printStackTrace();
        // An IOException from the cache is reported to the client as a missing-configuration
        // error, after the stack trace is printed.
        return Response.error("Nie odnaleziono konfiguracji o nazwie '" + pmConfigName + "'.");
      }
    }
    return null;
  }
}
