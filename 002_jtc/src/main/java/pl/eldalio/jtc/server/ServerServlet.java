/*
 * Serves the client protocol over HTTP POST: each request body is decoded into a Request, checked
 * against the caller's session, passed to a dispatcher chosen by request type, and the Response is
 * written back in the same wire format. Two JtcConfig flags pick that format, compressed or not
 * and binary serialization or XML, and both sides of doPost read them. init must run first: it
 * registers the server requester, creates the JNLP files, starts the session and CPU monitors and
 * only then raises the static started flag.
 */
package pl.eldalio.jtc.server;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.rmi.Naming;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import pl.eldalio.jtc.common.Session;
import pl.eldalio.jtc.common.Strings;
import pl.eldalio.jtc.common.Utils;
import pl.eldalio.jtc.common.connection.Request;
import pl.eldalio.jtc.common.connection.Response;
import pl.eldalio.jtc.common.files.Files;
import pl.eldalio.jtc.common.monitoring.CPUUsageMonitor;
import pl.eldalio.jtc.common.settings.JtcConfig;
import pl.eldalio.jtc.server.dispatchers.ActionRequestDispatcher;
import pl.eldalio.jtc.server.dispatchers.AggregateRequestDispatcher;
import pl.eldalio.jtc.server.dispatchers.AutonumberRequestDispatcher;
import pl.eldalio.jtc.server.dispatchers.ClientLogRequestDispatcher;
import pl.eldalio.jtc.server.dispatchers.ConfigRequestDispatcher;
import pl.eldalio.jtc.server.dispatchers.DatasetRequestDispatcher;
import pl.eldalio.jtc.server.dispatchers.DateRequestDispatcher;
import pl.eldalio.jtc.server.dispatchers.DictionaryRequestDispatcher;
import pl.eldalio.jtc.server.dispatchers.ExecuteStatementRequestDispatcher;
import pl.eldalio.jtc.server.dispatchers.ForeignKeysRequestDispatcher;
import pl.eldalio.jtc.server.dispatchers.GetComputerDescRequestDispatcher;
import pl.eldalio.jtc.server.dispatchers.GetComputerIdRequestDispatcher;
import pl.eldalio.jtc.server.dispatchers.LogRequestDispatcher;
import pl.eldalio.jtc.server.dispatchers.LoginRequestDispatcher;
import pl.eldalio.jtc.server.dispatchers.LogoutRequestDispatcher;
import pl.eldalio.jtc.server.dispatchers.MainFormRequestDispatcher;
import pl.eldalio.jtc.server.dispatchers.ModelRequestDispatcher;
import pl.eldalio.jtc.server.dispatchers.PasswordRequestDispatcher;
import pl.eldalio.jtc.server.dispatchers.PermissionRequestDispatcher;
import pl.eldalio.jtc.server.dispatchers.ProcessRequestDispatcher;
import pl.eldalio.jtc.server.dispatchers.RoleRequestDispatcher;
import pl.eldalio.jtc.server.dispatchers.SemaphorRequestDispatcher;
import pl.eldalio.jtc.server.dispatchers.ServerConfigRequestDispatcher;
import pl.eldalio.jtc.server.dispatchers.ServerRequestDispatcher;
import pl.eldalio.jtc.server.dispatchers.SessionRequestDispatcher;
import pl.eldalio.jtc.server.dispatchers.TempListRequestDispatcher;
import pl.eldalio.jtc.server.dispatchers.ThemeRequestDispatcher;
import pl.eldalio.jtc.server.dispatchers.TraceRequestDispatcher;
import pl.eldalio.jtc.server.dispatchers.TransactionRequestDispatcher;
import pl.eldalio.jtc.server.dispatchers.TriggerRequestDispatcher;
import pl.eldalio.jtc.server.dispatchers.UploadTreeRecordsRequestDispatcher;
import pl.eldalio.jtc.server.dispatchers.ValidatePasswordRequestDispatcher;
import pl.eldalio.jtc.server.dispatchers.VersionRequestDispatcher;
import pl.eldalio.jtc.server.dispatchers.WindowParamsRequestDispatcher;
import pl.eldalio.jtc.server.monitoring.SessionMonitor;
import pl.eldalio.jtc.server.parsers.RequestParser;
import pl.eldalio.jtc.system.manager.SystemManagerRemote;

/**
 * Implementacja Java Servletu obsługująca żądania użytkowników
 */
public class ServerServlet extends HttpServlet {

	/**
	 * Fixed serialization id required because HttpServlet is Serializable.
	 */
	private static final long serialVersionUID = 220606966292472015L;

	/**
	 * Static, so it is shared by every instance of the servlet in the class loader; it is only set
	 * to true, by the last step of init.
	 */
	private static boolean mStarted = false;

	@Override
	public void init() {		
		// Registers the server-side requester before any other JtcConfig call in this method.
		JtcConfig.setRequester(ServerRequester.getServerRequester());
		// The version comes from the servlet init parameter JTCVersion and is stored in JtcConfig
		// as well as printed in the banner below.
		JtcConfig.getInstance().setVersion(getInitParameter("JTCVersion"));
		Log.consoleTopFrame();
		Log.console("JTC Server started (ver. " + getInitParameter("JTCVersion") + "). Copyright(c) 2005-2008 Example Software.");
		Log.consoleBottomFrame();
		Log.console("JTC JNLP Creator...... started");
		JnlpCreator.CreateFiles();
		Log.console("JTC JNLP Creator...... done");
		Log.consoleBottomFrame();

		// Both monitors are started before the started flag is set, so isStarted returning true
		// implies they are already running.
		SessionMonitor.getInstance().start();
		CPUUsageMonitor.getInstance().start();

		// Done last, so the flag is raised only after the JNLP files and monitors are in place;
		// this call also notifies the remote system manager.
		setStarted(true);
	}

	/**
	 * Uses the four combinations of the compression and binary flags both for reading and for
	 * writing, so client and server must agree on them; read and parse errors are logged and
	 * answered with an error response instead of being thrown.
	 */
	public void doPost(HttpServletRequest pmHttpRequest, HttpServletResponse pmHttpResponse) throws ServletException {

		String lvSessionId = null;
		String lvSystemName = null;
		String lvSenderAppName = null;
		Request lvRequest = null;

		ObjectInputStream lvInObject = null;
		ObjectOutputStream lvOutObject = null;
		OutputStream lvOut = null;
		try {
			// Odczytujemy żądanie, skąd odczytywane zależnie od danych jest bezpośrednio oraz jak reprezentowane
			StringBuilder lvInputBuffer = null;
			// With compression the body is read as a ZIP stream whose first entry holds the whole
			// payload, either a serialized Request or XML text.
			if (JtcConfig.getInstance().isTransmissionCompressed()) {
				ZipInputStream lvInputStream = new ZipInputStream(pmHttpRequest.getInputStream());
				// Positions the stream at the data of the first entry; without it nothing would be
				// read from the archive.
				lvInputStream.getNextEntry();
				if (JtcConfig.getInstance().isBinaryTransmission()) {
					lvInObject = new ObjectInputStream(lvInputStream);
					// The filter is set before the first readObject so it applies to every object
					// in the incoming graph.
					lvInObject.setObjectInputFilter(Utils.SERIAL_FILTER);
					lvRequest = (Request) lvInObject.readObject();
				} else {
					lvInputBuffer = Files.readXmlStreamClose(lvInputStream);
				}
			} else if (JtcConfig.getInstance().isBinaryTransmission()) {
				lvInObject = new ObjectInputStream(pmHttpRequest.getInputStream());
				lvInObject.setObjectInputFilter(Utils.SERIAL_FILTER);
				lvRequest = (Request) lvInObject.readObject();
			} else {
				// Plain XML mode: the raw body is read into a buffer for the parser below.
				lvInputBuffer = Files.readXmlStreamClose(pmHttpRequest.getInputStream());
			}

			// XML buffers from both the compressed and the plain path are parsed here; binary mode
			// already produced the Request.
			if (!JtcConfig.getInstance().isBinaryTransmission()) {
				// Tworzymy i wykorzystujemy parser zawartości żądania (XML)
				RequestParser lvRequestParser = new RequestParser();
				// When parsing fails lvRequest stays null, the next dereference throws, the catch
				// logs it, and the null request later yields the read-error response.
				if (lvRequestParser.parse(lvInputBuffer)) {
					lvRequest = lvRequestParser.getRequest();
				}
			}

			lvSessionId = lvRequest.getSessionId();
			lvSystemName = lvRequest.getSystemName();
			lvSenderAppName = lvRequest.getAppName();
		} catch (Exception e) {
			// Session and application names are cleared so no partial values reach processing;
			// lvRequest decides whether processing happens at all.
			Log.error(e);
			lvSessionId = null;
			lvSenderAppName = null;
		}

		// Wysyłamy żądanie do obsługi (nieodczytane żądanie: odpowiedź z błędem)
		Response lvResponse = lvRequest == null ? Response.error("Nie udało się odczytać żądania.") : processRequest(pmHttpRequest.getRemoteAddr(),
				lvSessionId, lvSystemName, lvSenderAppName, lvRequest);

		// Wysyłamy odpowiedź do servletu
		try {
			// The reply mirrors the request format; in compressed mode it is a single ZIP entry
			// named response.
			if (JtcConfig.getInstance().isTransmissionCompressed()) {
				lvOut = new ZipOutputStream(pmHttpResponse.getOutputStream());
				((ZipOutputStream) lvOut).putNextEntry(new ZipEntry("response"));
				// Binary mode writes the Response object itself; XML mode writes its getAsXML
				// text.
				if (JtcConfig.getInstance().isBinaryTransmission()) {
					lvOutObject = new ObjectOutputStream(lvOut);
					lvOutObject.writeObject(lvResponse);
				} else {
					Files.writeXmlStreamClose(lvOut, lvResponse.getAsXML());
				}
			} else if (JtcConfig.getInstance().isBinaryTransmission()) {
				lvOutObject = new ObjectOutputStream(pmHttpResponse.getOutputStream());
				lvOutObject.writeObject(lvResponse);
			} else {
				// The XML content type is set only for uncompressed XML; the other three modes
				// send no explicit type.
				pmHttpResponse.setContentType("text/xml");
				Files.writeXmlStreamClose(pmHttpResponse.getOutputStream(), lvResponse.getAsXML());
			}
		} catch (Exception e) {
			// Write errors are only printed, since the response can no longer carry an error
			// message at this point.
			e.printStackTrace();
		} finally {			
			try {
				// lvOut is assigned only in compressed mode; closing the ZipOutputStream finishes
				// the archive and closes the underlying response stream.
				if(lvOut != null) lvOut.close();
			} catch (Exception e) { 
				e.printStackTrace();
			}
		}
	}

	/**
	 * Metoda obsługująca bezpośrednio żądanie klienta.
	 * 
	 * @param pmRemoteAddress
	 *            adres IP komputera wysyłającego żądanie
	 * @param pmSessionId
	 *            identyfikator sesji zawarty w żądaniu
	 * @param pmSystemName
	 * 		 nazwa systemu, którego dotyczy żądanie zawarta w żądaniu
	 * @param pmAppName
	 *            nazwa aplikacji wysyłającej żądanie, zawrta w żądaniu
	 * @param pmRequest
	 *            żądanie (jako obiekt)
	 * @return odpowiedź
	 */
	private Response processRequest(String pmRemoteAddress, String pmSessionId, String pmSystemName, String pmAppName, Request pmRequest) {
		// Adds remote address, optional timing stamps and debug logging around dispatchRequest,
		// which does the session checks and the real work.
		Request lvRequest = null;
		Response lvResponse = null;

		// Wysyłamy żądanie do obsługi
		lvRequest = pmRequest;

		// In performance-test mode the receive time is stamped on the request before dispatching
		// so it can be echoed back below.
		if (JtcConfig.getInstance().isPerformanceTest()) {
			lvRequest.addTimeStamp(Request.Param.SERVER_RECV_TIME);
		}

		// Logged after the receive stamp but before the remote address is set.
		Log.debugXML(lvRequest);

		// The remote address is stored on the request before dispatching so dispatchers can read
		// it from the request.
		lvRequest.setRemoteAddress(pmRemoteAddress);
		lvResponse = dispatchRequest(pmSessionId, pmSystemName, pmAppName, lvRequest);

		// Copies the client send time and server receive time from the request into the response,
		// 0 when absent, then stamps the server send time, so the client gets all timing points in
		// one reply.
		if (JtcConfig.getInstance().isPerformanceTest()) {
			lvResponse.setParameter(Response.Param.CLIENT_SENT_TIME, lvRequest.getParameter(
							Request.Param.CLIENT_SENT_TIME, 0L));
			lvResponse.setParameter(Response.Param.SERVER_RECV_TIME, lvRequest.getParameter(
							Request.Param.SERVER_RECV_TIME, 0L));
			lvResponse.addTimeStamp(Response.Param.SERVER_SENT_TIME);
		}

		Log.debugXML(lvResponse);

		return lvResponse;
	}

	/**
	 * Metoda odpowiada za wywołanie metody obsługującej żądanie o określonym typie.
	 * 
	 * @param pmSessionId
	 *            identyfikator sesji, w ramach której obsługiwane jest żądanie
	 * @param pmSystemName
	 *            nazwa systemu zawarta w żądaniu
	 * @param pmAppName
	 *            nazwa aplikacji składającej żądanie
	 * @param pmRequest
	 *            żądanie (jako obiekt)
	 * @return odpowiedź
	 */
	public Response dispatchRequest(String pmSessionId, String pmSystemName, String pmAppName, Request pmRequest) {
		// An APPLICATION_NAME parameter overrides the sender's name; e.g. a request sent by app A
		// with APPLICATION_NAME B gets a dispatcher built for B, while an empty or missing
		// parameter keeps A.
		String lvTargetAppName = pmRequest.getParameter(Request.Param.APPLICATION_NAME);
		if (Strings.isEmpty(lvTargetAppName)) {
			lvTargetAppName = pmAppName;
		}

		// uzyskaj dyspozytor zależnie od typu żądania
		ServerRequestDispatcher lvDispatcher = getDispatcher(pmSessionId, pmSystemName, lvTargetAppName, pmRequest);
		// getDispatcher returns null for types it does not list; this check precedes the session
		// checks, so an unknown type gets this error even without a session id.
		if (lvDispatcher == null) {
			return Response.error("Nie udało się utworzyć obiektu przetwarzania żądania.");
		}

		// Jeżeli brak jest id sesji, tzn. że jest to żądanie pierwsze w ramach nowej sesji lub,
		// że z innych powodów żądanie nie może być obsłużone
		if (pmSessionId == null) {
			// Without a session id only session-type requests or CREATE_SESSION pass; e.g. a
			// DATASET request with no id gets an error and never reaches its dispatcher.
			if (pmRequest.getType() == Request.Type.SESSION
					|| pmRequest.getOperation() == Request.Operation.CREATE_SESSION) {
				return lvDispatcher.dispatch(pmRequest);
			} else {
				return Response.error("Nie można obsłużyć tego żądania.");
			}
		} else {
			// The session must be found in the cache; an unknown or expired id yields an error
			// carrying session info false and the last deployment time.
			Session lvSession = Cache.getSession(pmSessionId);
			if (lvSession == null) {
				Response lvResponse = Response.error("Brak aktywnej sesji dla użytkownika.");
				lvResponse.setSessionInfo(false, "Brak aktywnej sesji dla użytkownika.");
				lvResponse.setLastDeployedTime(MainDeployerProxy.getLastDeployedTime());
				return lvResponse;
			} else {
				// DELETE_SESSION is dispatched before the interrupting and active checks and
				// before touch, so a closing or inactive session can still be removed without
				// being refreshed.
				if (pmRequest.getType() == Request.Type.SESSION) {
					if (pmRequest.getOperation() == Request.Operation.DELETE_SESSION) {
						return lvDispatcher.dispatch(pmRequest);
					}
				}
				// While a session is being shut down, only request types marked as interrupting
				// are still served; others get an error with session info true.
				if (lvSession.isInterrupting() && !pmRequest.getType().isInterrupting()) {
					Response lvResponse = Response.error("Sesja dla użytkownika jest zamykana.");
					lvResponse.setSessionInfo(true,
							"Sesja dla użytkownika jest w trakcie zamykania.\nNie można obsłużyć żądania.");
					return lvResponse;
				}

				// A cached but inactive session is refused like a missing one, again with session
				// info false and the last deployment time.
				if (!lvSession.isActive()) {
					Response lvResponse = Response.error("Sesja dla użytkownika jest nieaktywna.");
					lvResponse.setSessionInfo(false, "Sesja dla użytkownika została zamknięta.");
					lvResponse.setLastDeployedTime(MainDeployerProxy.getLastDeployedTime());
					return lvResponse;
				}

				// Touching before dispatch records the activity even if the dispatcher fails.
				lvSession.touch();

				Response lvResponse = lvDispatcher.dispatch(pmRequest);
				// When the session is scheduled to close, the normal response also carries a
				// warning with the time left until closing.
				if (lvSession.shouldSendMessage()) {
					lvResponse.setSessionInfo(true, String
							.format(
									"Sesja dla użytkownika jest w trakcie zamykania.\nDo zamknięcia sesji pozostało: %s",
									lvSession.getLeftInterruptTime()));
				}

				return lvResponse;
			}
		}
	}

	/**
	 * Uzyskuje dyspozytor żądań, odpowiedzialny za obsługę żądań rządnego typu.
	 * 
	 * @param pmSessionId
	 *            identyfikator sesji, w ramach której obsługiwane jest żądanie
	 * @param pmSystemName
	 *            nazwa systemu zawarta w żądaniu
	 * @param pmAppName
	 *            nazwa aplikacji składającej żądanie
	 * @param pmRequest
	 *            żądanie (jako obiekt)
	 * @return dyspozytor żądań
	 */
	private ServerRequestDispatcher getDispatcher(String pmSessionId, String pmSystemName, String pmAppName, Request pmRequest) {
		// Builds a new dispatcher per request, each bound to the session id, system name and
		// target application; the types not listed fall to the default and return null.
		switch (pmRequest.getType()) {
			case SESSION:
				return new SessionRequestDispatcher(pmSessionId, pmSystemName, pmAppName);
			case LOGIN:
				return new LoginRequestDispatcher(pmSessionId, pmSystemName, pmAppName);
			case LOGOUT:
				return new LogoutRequestDispatcher(pmSessionId, pmSystemName, pmAppName);
			case ROLE:
				return new RoleRequestDispatcher(pmSessionId, pmSystemName, pmAppName);
			case PASSWORD:
				return new PasswordRequestDispatcher(pmSessionId, pmSystemName, pmAppName);
			case VALIDATEPASSWORD:
				return new ValidatePasswordRequestDispatcher(pmSessionId, pmSystemName, pmAppName);
			case MAINFORM:
				return new MainFormRequestDispatcher(pmSessionId, pmSystemName, pmAppName);
			case THEME:
				return new ThemeRequestDispatcher(pmSessionId, pmSystemName, pmAppName);
			case WINDOW_PARAMS:
				return new WindowParamsRequestDispatcher(pmSessionId, pmSystemName, pmAppName);
			case MODEL:
				return new ModelRequestDispatcher(pmSessionId, pmSystemName, pmAppName);
			case DATASET:
				return new DatasetRequestDispatcher(pmSessionId, pmSystemName, pmAppName);
			case TRANSACTION:
				return new TransactionRequestDispatcher(pmSessionId, pmSystemName, pmAppName);
			case ACTION:
				return new ActionRequestDispatcher(pmSessionId, pmSystemName, pmAppName);
			case TRACE:
				return new TraceRequestDispatcher(pmSessionId, pmSystemName, pmAppName);
			case LOG:
				return new LogRequestDispatcher(pmSessionId, pmSystemName, pmAppName);
			case GET_COMPUTER_DESC:
				return new GetComputerDescRequestDispatcher(pmSessionId, pmSystemName, pmAppName);
			case GET_COMPUTER_ID:
				return new GetComputerIdRequestDispatcher(pmSessionId, pmSystemName, pmAppName);
			case PROCESS_MANAGER:
				return new ProcessRequestDispatcher(pmSessionId, pmSystemName, pmAppName);
			case TRIGGER_MANAGER:
				return new TriggerRequestDispatcher(pmSessionId, pmSystemName, pmAppName);
			case DATE:
				return new DateRequestDispatcher(pmSessionId, pmSystemName, pmAppName);
			case UPLOADTREE:
				return new UploadTreeRecordsRequestDispatcher(pmSessionId, pmSystemName, pmAppName);
			case GET_PERMISSION:
				return new PermissionRequestDispatcher(pmSessionId, pmSystemName, pmAppName);
			case AGGREGATE:
				return new AggregateRequestDispatcher(pmSessionId, pmSystemName, pmAppName);
			case AUTONUMBER:
				return new AutonumberRequestDispatcher(pmSessionId, pmSystemName, pmAppName);
			case CONFIG:
				return new ConfigRequestDispatcher(pmSessionId, pmSystemName, pmAppName);
			case SEMAPHOR:
				return new SemaphorRequestDispatcher(pmSessionId, pmSystemName, pmAppName);
			case TEMPLIST:
				return new TempListRequestDispatcher(pmSessionId, pmSystemName, pmAppName);
			case DICTIONARY:
				return new DictionaryRequestDispatcher(pmSessionId, pmSystemName, pmAppName);
			case CLIENT_LOG:
				return new ClientLogRequestDispatcher(pmSessionId, pmSystemName, pmAppName);
			case VERSION:
				return new VersionRequestDispatcher(pmSessionId, pmSystemName, pmAppName);
			case SERVER_CONFIG:
				return new ServerConfigRequestDispatcher(pmSessionId, pmSystemName, pmAppName);
			case FOREIGN_KEYS:
				return new ForeignKeysRequestDispatcher(pmSessionId, pmSystemName, pmAppName);
			case EXECUTE_STATEMENT:
				return new ExecuteStatementRequestDispatcher(pmSessionId, pmSystemName, pmAppName);
			// The null result is turned into an error response by dispatchRequest.
			default:
				return null;
		}
	}

	/**
	 * Lets other code check whether init has completed.
	 */
	public static boolean isStarted() {
		return mStarted;
	}

	private static void setStarted(boolean pmStarted) {
		// The flag is set before the remote notification, so a failed lookup leaves the servlet
		// marked as started.
		ServerServlet.mStarted = pmStarted;
				
		try {
		      // Looks up the system manager by its fixed RMI name on the local host and reports
		      // that the server has started.
		      SystemManagerRemote lvSystemManager = (SystemManagerRemote) Naming.lookup("rmi://127.0.0.1:10666/JTCSystemManager");
		      lvSystemManager.setJBossStarted();
		} catch (MalformedURLException mue) {
		    	// Each lookup or remote failure is only logged, so init always finishes.
		    	Log.error(mue);
		} catch (RemoteException re) {
		    	Log.error("Unable to connect to JTCSystemManager");
		} catch (NotBoundException nbe) {
		    	Log.error("Unable to connect to JTCSystemManager");
		}
	}

}
