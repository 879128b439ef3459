package pl.eldalio.jtc.server.trace;

import java.util.HashMap;
import java.util.Map;

import javax.ejb.CreateException;

import pl.eldalio.jtc.common.Session;
import pl.eldalio.jtc.common.changelog.Operation;
import pl.eldalio.jtc.common.changelog.OperationType;
import pl.eldalio.jtc.common.changelog.Transaction;
import pl.eldalio.jtc.common.dao.DatasetFactory;
import pl.eldalio.jtc.common.dataset.Dataset;
import pl.eldalio.jtc.common.dataset.Record;
import pl.eldalio.jtc.server.AppData;
import pl.eldalio.jtc.server.Cache;
import pl.eldalio.jtc.server.JndiUtils;
import pl.eldalio.jtc.server.Log;
import pl.eldalio.jtc.server.ejb.TraceLocal;
import pl.eldalio.jtc.server.ejb.TraceLocalHome;

/**
 * Klasa odpowiedzialna za obsługę traceing'u
 *
 */
public class Tracer
{
  /**
   * Metoda odpowiedzialna za wykonywanie tracingu.
   * @param pmSession obiekt typu Session przechowujący informacje sesyjne;
   * @param pmRequestTransaction obiekt typu Transaction przechowujący informację o transakcji żądania;
   * @param pmResponseTransaction obiekt typu Transaction przechowujący informację o transakcji odpowiedzi;
   */
  public static void trace(String pmSystemName, Session pmSession, Transaction pmRequestTransaction, Transaction pmResponseTransaction)
  {
    Record         lvRecordAfterChange  = null;
    Record         lvRecordBeforeChange = null;
    DatasetFactory lvDatasetFactory     = null;

    Map<String, TraceLocal> lvTraceLocalBeansMap = new HashMap<String, TraceLocal>();
    TraceLocal              lvTraceLocal         = null;

    for (Operation lvOperation : pmRequestTransaction)
    {
      lvRecordAfterChange  = null;
      lvRecordBeforeChange = null;
      switch(lvOperation.getOperationType())
      {
        case INSERTED:
          if (pmResponseTransaction != null)
            lvRecordAfterChange  = pmResponseTransaction.findAfterChangeRecordById(lvOperation.getRecordAfterChange().getRecid());
          if (lvRecordAfterChange == null)
            lvRecordAfterChange  = lvOperation.getRecordAfterChange();
          break;
        case MODIFIED:
          if (pmResponseTransaction != null)
            lvRecordAfterChange  = pmResponseTransaction.findAfterChangeRecordById(lvOperation.getRecordAfterChange().getRecid());
          if (lvRecordAfterChange == null)
            lvRecordAfterChange  = lvOperation.getRecordAfterChange();
          lvRecordBeforeChange = lvOperation.getRecordBeforeChange();
          break;
        case DELETED:
          if (pmResponseTransaction != null)
            lvRecordBeforeChange = pmResponseTransaction.findBeforeChangeRecordById(lvOperation.getRecordBeforeChange().getRecid());
          if (lvRecordBeforeChange == null)
            lvRecordBeforeChange = lvOperation.getRecordBeforeChange();
          break;
        case READ:
          lvRecordAfterChange  = lvOperation.getRecordAfterChange();
          break;
      }
      lvTraceLocal = lvTraceLocalBeansMap.get(lvOperation.getDatasetAppName());
      if (lvTraceLocal == null)
        lvTraceLocal = getTraceBean(pmSystemName, lvOperation.getDatasetAppName(), pmSession);
      if (lvTraceLocal != null)
      {
        lvTraceLocalBeansMap.put(lvOperation.getDatasetAppName(), lvTraceLocal);
        String[] lvTableNames = { "Brak nazwy" };
        lvDatasetFactory = Cache.getDatasetFactory(pmSystemName, lvOperation.getDatasetAppName(), lvOperation.getDatasetName());
        if (lvDatasetFactory != null)
          lvTableNames[0] = lvDatasetFactory.getTable().getName();
        lvTraceLocal.trace(pmSession.getLogin(), pmSession.getRoleName(), pmSession.getParams(), lvTableNames, lvOperation.getOperationType(), lvRecordAfterChange, lvRecordBeforeChange);
      }
    }
  }

  /**
   * Metoda odpowiedzialna za wykonywanie tracingu.
   * @param pmSession obiekt typu Session przechowujący informacje sesyjne;
   * @param pmDataset obiekt typu Dataset, którego zawartość jest przedmiotem tracingu;
   */
  public static void trace(String pmSystemName, Session pmSession, Dataset pmDataset, String pmSQLVariant)
  {
    TraceLocal lvTraceLocal = getTraceBean(pmSystemName, pmDataset.getAppName(), pmSession);
    if (lvTraceLocal != null)
    {
      for (Record lvRecord : pmDataset.getRecords())
      {
        lvTraceLocal.trace(pmSession.getLogin(), pmSession.getRoleName(), pmSession.getParams(),
                           pmDataset.getColumns().getTableNames(pmSQLVariant),
                           OperationType.READ, lvRecord, null);
      }
    }
  }

  /**
   * Metoda pomocnicza, której zadaniem jest pozyskanie referencji na obiekt bean
   * odpowiedzialny za wykonanie tracingu.
   * @param pmAppName nazwa aplikacji, w kontekście której wykonywana jest operacja tracingu;
   * @param pmSession obiekt przechowujący informację sesyjne;
   * @return referencja do obiektu bean (lub <code>null</code> wskazująca na to, że dla zadanych parametrów
   *         referencja do obiektu bean nie istnieje).
   */
  private static TraceLocal getTraceBean(String pmSystemName, String pmAppName, Session pmSession)
  {
    if (pmAppName == null)
      return null;
    AppData lvAppData = Cache.getAppData(pmSystemName, pmAppName);
    if (lvAppData == null)
      return null;
    if (pmSession == null)
      return null;

    if (lvAppData.getTraceBeanName() != null)
    {
      String lvTraceBeanName = lvAppData.getTraceBeanName();
      if (!lvTraceBeanName.contains("/"))
        lvTraceBeanName = lvAppData.getAppName() + "/" + lvTraceBeanName;
      Object lvObject = JndiUtils.get("ejbLocal/jtc/" + lvAppData.getSystemName() + "/" + lvTraceBeanName);
      if (lvObject != null)
      {
        try
        {
          TraceLocal lvTraceLocal = ((TraceLocalHome)lvObject).create();
          if (lvTraceLocal != null)
            lvTraceLocal.setSession(pmSession);
          return lvTraceLocal;
        }
        catch (CreateException ex)
        {
          Log.error(ex);
          return null;
        }
      }
    }
    return null;
  }
}
