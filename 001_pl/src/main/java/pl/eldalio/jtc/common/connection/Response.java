package pl.eldalio.jtc.common.connection;

import java.io.Serializable;
import java.util.LinkedHashMap;

import pl.eldalio.jtc.common.XMLBuilder;
import pl.eldalio.jtc.common.XMLSupport;

/**
 * Odpowiedź serwera JTC.
 * <p>
 * Postać XML odpowiada żądaniu:
 * <pre>
 * &lt;RESPONSE error="true|false" errorMessage="..." sessionAlive="true|false" sessionInfo="..." lastDeployedTime="..."&gt;
 *   &lt;PARAMS&gt;&lt;PARAM name="..." class="..." value="..."/&gt;&lt;/PARAMS&gt;
 *   &lt;DATA&gt;...&lt;/DATA&gt; albo &lt;SDATA&gt;&lt;![CDATA[...]]&gt;&lt;/SDATA&gt;
 * &lt;/RESPONSE&gt;
 * </pre>
 * Atrybuty errorMessage, sessionAlive, sessionInfo i lastDeployedTime pojawiają się tylko, gdy są ustawione.
 */
public class Response implements Serializable, XMLSupport {

	private static final long serialVersionUID = 1L;

	public enum Param {
		ACCOUNT_LOCKED, PASSWORD_EXPIRED, DEFAULT_PERMISSION, USER_ID, LIST_ID, CLIENT_WINDOW_WIDTH, CLIENT_WINDOW_HEIGHT,
		ROLE_NAMES, SESSION_ID, CLIENT_WINDOW_MODE, TEMP_LIST_LOAD_FRAME, TEMP_LIST_SAVE_FRAME, FILTER_LOAD_FRAME,
		FILTER_SAVE_FRAME, REPORT_LOAD_FRAME, REPORT_SAVE_FRAME, PERMISSIONS, CURRENT_DATE, CLIENT_SENT_TIME, SERVER_RECV_TIME,
		SERVER_SENT_TIME, COMPUTER_ID
	}

	private final boolean mError;
	private String mErrorMessage = null;
	private final LinkedHashMap<String, Object> mParameters = new LinkedHashMap<String, Object>();
	private Object mData = null;
	/** Informacja o sesji: null - brak; sesja istnieje (jest zamykana) albo nie istnieje (została zamknięta). */
	private String mSessionInfo = null;
	private boolean mSessionAlive = false;
	private long mLastDeployedTime = 0;

	public Response(boolean pmError) {
		mError = pmError;
	}

	public static Response sucess() {
		return new Response(false);
	}

	public static Response sucess(Object pmData) {
		Response lvResponse = new Response(false);
		lvResponse.setData(pmData);
		return lvResponse;
	}

	/**
	 * Błąd z komunikatem przekazanym bez formatowania.
	 */
	public static Response error(String pmMessage) {
		Response lvResponse = new Response(true);
		lvResponse.mErrorMessage = pmMessage;
		return lvResponse;
	}

	/**
	 * Błąd z komunikatem String.format(pmFormat, pmArgs).
	 */
	public static Response error(String pmFormat, Object... pmArgs) {
		return error(String.format(pmFormat, pmArgs));
	}

	/**
	 * Błąd z komunikatem wyjątku; wyjątek przekazywany jest jako dane.
	 */
	public static Response error(Throwable pmThrowable) {
		Response lvResponse = error(pmThrowable.getMessage());
		lvResponse.setData(pmThrowable);
		return lvResponse;
	}

	public boolean isError() {
		return mError;
	}

	public String getErrorMessage() {
		return mErrorMessage;
	}

	public Object getData() {
		return mData;
	}

	public void setData(Object pmData) {
		mData = pmData;
	}

	public void setParameter(Param pmParam, Object pmValue) {
		mParameters.put(pmParam.name(), pmValue);
	}

	/**
	 * Zapisuje w parametrze bieżący czas (ms).
	 */
	public void addTimeStamp(Param pmParam) {
		setParameter(pmParam, Long.valueOf(System.currentTimeMillis()));
	}

	/**
	 * @param pmSessionAlive true - sesja istnieje, ale jest zamykana; false - sesji nie ma lub została zamknięta
	 * @param pmSessionInfo komunikat dla użytkownika
	 */
	public void setSessionInfo(boolean pmSessionAlive, String pmSessionInfo) {
		mSessionAlive = pmSessionAlive;
		mSessionInfo = pmSessionInfo;
	}

	public void setLastDeployedTime(long pmLastDeployedTime) {
		mLastDeployedTime = pmLastDeployedTime;
	}

	@Override
	public StringBuilder getAsXML() {
		XMLBuilder lvXml = new XMLBuilder();
		lvXml.header("1.0", "UTF-8");
		lvXml.append("<RESPONSE");
		lvXml.addAttribute("error", String.valueOf(mError));
		if (mErrorMessage != null) {
			lvXml.addAttribute("errorMessage", mErrorMessage);
		}
		if (mSessionInfo != null) {
			lvXml.addAttribute("sessionAlive", String.valueOf(mSessionAlive));
			lvXml.addAttribute("sessionInfo", mSessionInfo);
		}
		if (mLastDeployedTime != 0) {
			lvXml.addAttribute("lastDeployedTime", String.valueOf(mLastDeployedTime));
		}
		lvXml.append(">");
		Request.appendBody(lvXml, mParameters, mData);
		lvXml.append("</RESPONSE>");
		return new StringBuilder(lvXml.toString());
	}
}
