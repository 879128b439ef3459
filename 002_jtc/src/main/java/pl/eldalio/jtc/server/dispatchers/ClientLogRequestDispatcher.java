/*
 * Writes log entries sent by a client into the server's log, tagged with this dispatcher's session
 * id. dispatch casts the request data to a ClientLogPackage and hands it to log, which picks the
 * level from the package's log type. For error, fatal and warn entries, log passes along the
 * client's stack trace when one is present. The inner ClientLog joins message and trace into one
 * text, and dispatch returns Response.sucess() once logging returns.
 */
package pl.eldalio.jtc.server.dispatchers;

import pl.eldalio.jtc.common.connection.Request;
import pl.eldalio.jtc.common.connection.Response;
import pl.eldalio.jtc.common.log.AbstractLog;
import pl.eldalio.jtc.common.log.ClientLogPackage;
import pl.eldalio.jtc.common.log.LoggerFactory;

/**
 * Zapisuje w logu serwera wpisy przeslane przez klienta.
 */
public class ClientLogRequestDispatcher extends ServerRequestDispatcher {
  public ClientLogRequestDispatcher(String pmSessionId, String pmSystemName, String pmAppName) {
    super(pmSessionId, pmSystemName, pmAppName);
  }

  public Response dispatch(Request pmRequest) {
    // The cast assumes the payload is a ClientLogPackage; any other data throws ClassCastException
    // before anything is logged.
    ClientLogPackage lvClientLogPackage = (ClientLogPackage) pmRequest.getData();
    log(lvClientLogPackage);
    return Response.sucess();
  } // public Response dispatch(Request pmRequest)

  private void log(ClientLogPackage pmClientLogPackage) {
    // A fresh ClientLog is built for each entry, so the session id set here applies only to this
    // one message.
    ClientLog lvLog = new ClientLog();
    lvLog.setSessionId(getSessionId());
    // Debug and info entries never carry a stack trace to the log; only error, fatal and warn pass
    // it on.
    switch (pmClientLogPackage.getLogType()) {
      case DEBUG:
        lvLog.debug(pmClientLogPackage.getMessage());
        break;
      case ERROR:
        if (pmClientLogPackage.hasStakTrace()) {
          lvLog.error(pmClientLogPackage.getMessage(), pmClientLogPackage.getStackTrace());
        } else {
          lvLog.error(pmClientLogPackage.getMessage());
        }
        break;
      case FATAL:
        if (pmClientLogPackage.hasStakTrace()) {
          lvLog.fatal(pmClientLogPackage.getMessage(), pmClientLogPackage.getStackTrace());
        } else {
          lvLog.fatal(pmClientLogPackage.getMessage());
        }
        break;
      case INFO:
        lvLog.info(pmClientLogPackage.getMessage());
        break;
      case WARN:
        if (pmClientLogPackage.hasStakTrace()) {
          lvLog.warn(pmClientLogPackage.getMessage(), pmClientLogPackage.getStackTrace());
        } else {
          lvLog.warn(pmClientLogPackage.getMessage());
        }
        break;
    }
  } // private void log(ClientLogPackage pmClientLogPackage)

  private class ClientLog extends AbstractLog {
    public ClientLog() {
      // Sets the inherited mLogger to the logger named for the client package, so every entry
      // written through this class goes there.
      mLogger = LoggerFactory.getInstance("pl.eldalio.jtc.client");
    }

    public void error(String pmMessage, String pmStackTrace) {
      mLogger.error(getFulleMessage(pmMessage, pmStackTrace));
    } // public void error(String pmMessage, String pmStackTrace)

    public void fatal(String pmMessage, String pmStackTrace) {
      mLogger.fatal(getFulleMessage(pmMessage, pmStackTrace));
    } // public void fatal(String pmMessage, String pmStackTrace)

    public void warn(String pmMessage, String pmStackTrace) {
      mLogger.warn(getFulleMessage(pmMessage, pmStackTrace));
    } // public void warn(String pmMessage, String pmStackTrace)

    /**
     * For example, message "Failed" and trace "at A.b" become "Failed", a platform line separator,
     * then "at A.b"; StringBuilder appends a null argument as the text "null".
     */
    public String getFulleMessage(String pmMessage, String pmStackTrace) {
      StringBuilder lvFullMessage = new StringBuilder();
      lvFullMessage.append(pmMessage);
      lvFullMessage.append(System.getProperty("line.separator"));
      lvFullMessage.append(pmStackTrace);

      return lvFullMessage.toString();
    } // public String getFulleMessage(String pmMessage, String pmStackTrace)

  }

} // public class ClientLogRequestDispatcher extends ServerRequestDispatcher
