/*
 * Adds one entry to a dictionary dataset through a local EJB. The dataset name, key column and
 * display column come from request parameters, the new values come from the request data, and the
 * record the bean creates is sent back. The bean is looked up through JNDI on every request by
 * getDictionaryBean. Failing to obtain the bean and addPosition returning null both produce the
 * same error response.
 */
package pl.eldalio.jtc.server.dispatchers;

import pl.eldalio.jtc.common.Session;
import pl.eldalio.jtc.common.connection.Request;
import pl.eldalio.jtc.common.connection.Response;
import pl.eldalio.jtc.common.dataset.Record;
import pl.eldalio.jtc.server.AppData;
import pl.eldalio.jtc.server.Cache;
import pl.eldalio.jtc.server.JndiUtils;
import pl.eldalio.jtc.server.Log;
import pl.eldalio.jtc.server.ejb.DictionaryLocal;
import pl.eldalio.jtc.server.ejb.DictionaryLocalHome;

 public class DictionaryRequestDispatcher extends ServerRequestDispatcher {
  public DictionaryRequestDispatcher(String pmSessionId, String pmSystemName, String pmAppName) {
    super(pmSessionId, pmSystemName, pmAppName);
  } // public DictionaryRequestDispatcher(String pmSessionId, String pmSystemName, String pmAppName)

  public Response dispatch(Request pmRequest) {
    String lvDictionaryDatasetName = pmRequest.getParameter(Request.Param.DICTIONARY_DS);
    String lvKeyColumnName = pmRequest.getParameter(Request.Param.DICTIONARY_KEY_COLUMN);
    String lvDisplayColumnName = pmRequest.getParameter(Request.Param.DICTIONARY_DISPLAY_COLUMN);
    DictionaryLocal lvDictionaryLocal = getDictionaryBean(getSystemName(), getAppName(), getSession());
    if (lvDictionaryLocal == null)
      return Response.error("Rekord nie został dodany.");
    Record lvRecord =  lvDictionaryLocal.addPosition(lvDictionaryDatasetName, lvKeyColumnName, lvDisplayColumnName,  
        pmRequest.getData());
    if (lvRecord != null)
      return Response.sucess(lvRecord); 
    else
      return Response.error("Rekord nie został dodany."); 
    
    
  } // public Response dispatch(Request pmRequest)
  
  /**
   * Metoda sluzy wyciagnieciu referencji do obiektu typu DictionaryLocal
   * @return Referencja do obiektu DictionaryLocal.
   */
  private static DictionaryLocal getDictionaryBean(String pmSystemName, String pmAppName, Session pmSession) {
    // Each missing prerequisite, namely application name, cached AppData, session or configured
    // bean name, yields null, and dispatch turns that null into an error response.
    if (pmAppName == null) {
      return null;
    } 

    AppData lvAppData = Cache.getAppData(pmSystemName, pmAppName);
 
    if (lvAppData == null) {
      return null;
    }

    if (pmSession == null) {
      return null;
    }

    if (lvAppData.getDictionaryBeanName() != null) {
      String lvDictionaryName = lvAppData.getDictionaryBeanName();

      // A bean name without a slash is prefixed with the application name. For system S,
      // application A and bean name D the lookup key becomes ejbLocal/jtc/S/A/D. A name containing
      // a slash is appended after the system segment unchanged.
      if (!lvDictionaryName.contains("/")) {
        lvDictionaryName = lvAppData.getAppName() + "/" + lvDictionaryName;
      }

      Object lvObject = JndiUtils.get("ejbLocal/jtc/" + lvAppData.getSystemName() + "/" + lvDictionaryName);
      if (lvObject != null) {
        try {
          // If the JNDI object is not a DictionaryLocalHome or create fails, the exception is
          // logged and the method falls through to return null.
          return ((DictionaryLocalHome) lvObject).create();
        } catch (Exception pmE) {
          Log.error(pmE);
        }
      }
    } // if (lvAppData.getDictionaryBeanName() != null) 
    return null;
  }

} // public class DictionaryRequestDispatcher extends ServerRequestDispatcher
