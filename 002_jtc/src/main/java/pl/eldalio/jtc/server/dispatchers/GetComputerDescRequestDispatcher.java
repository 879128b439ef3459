/*
 * Looks up the description of a computer by numeric id through the security bean and returns it as
 * the COMPUTER_ID response parameter.
 */
package pl.eldalio.jtc.server.dispatchers;

import pl.eldalio.jtc.common.connection.Request;
import pl.eldalio.jtc.common.connection.Response;
import pl.eldalio.jtc.server.ejb.ActionException;
import pl.eldalio.jtc.server.ejb.SecurityLocal;

 /**
 * Klasa zwraca opis komputera o podanym identyfikatorze.
 *
 */
public class GetComputerDescRequestDispatcher extends ServerRequestDispatcher {
  public GetComputerDescRequestDispatcher(String pmSessionId, String pmSystemName, String pmAppName) {
    super(pmSessionId, pmSystemName, pmAppName);
  } // public GetComputerDescRequestDispatcher(String pmSessionId, String pmSystemName, String pmAppName)

  public Response dispatch(Request pmRequest) {
    // The computer id is read from the PARAMS parameter, with -1 when it is absent.
    int lvComputerId = pmRequest.getParameter(Request.Param.PARAMS, -1);
    String lvComputerDesc = null;

      SecurityLocal lvSecurityBean = getSecurityBean();
      if (lvSecurityBean == null) {
        return Response.error("Invalid security bean.");
      } else {
        try {
          lvComputerDesc = lvSecurityBean.getComputerDesc(lvComputerId);
        } catch (ActionException e) {
          e.printStackTrace();
        } 
      }
    

    if (lvComputerDesc == null)
      return Response.error("Invalid computer id.");

    Response lvResponse = Response.sucess();
    lvResponse.setParameter(Response.Param.COMPUTER_ID, lvComputerDesc);
    return lvResponse;
  } // public Response dispatch(Request pmRequest)

} // public class GetComputerDescRequestDispatcher extends ServerRequestDispatcher
