/*
 * Models one client request to the server and writes it as XML. A request holds a type fixed at
 * construction, an optional operation, session, system and application names, named parameters
 * kept in insertion order, and a single data object. Callers fill it through the setters, then
 * getAsXML produces the REQUEST element. appendBody writes the PARAMS and DATA or SDATA body and
 * is shared with Response, which calls it for its own element. The remote address is held only on
 * the object and is never written into the XML.
 */
package pl.eldalio.jtc.common.connection;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

import pl.eldalio.jtc.common.Utils;
import pl.eldalio.jtc.common.XMLBuilder;
import pl.eldalio.jtc.common.XMLSupport;

/**
 * Żądanie klienta do serwera JTC.
 * <p>
 * Postać XML (czytana przez RequestParser):
 * <pre>
 * &lt;REQUEST type="..." operation="..." sessionId="..." systemName="..." appName="..."&gt;
 *   &lt;PARAMS&gt;&lt;PARAM name="..." class="java.lang.String|Integer|Long|Boolean" value="..."/&gt;&lt;/PARAMS&gt;
 *   &lt;DATA&gt;obiekt zserializowany szesnastkowo&lt;/DATA&gt; albo &lt;SDATA&gt;&lt;![CDATA[tekst]]&gt;&lt;/SDATA&gt;
 * &lt;/REQUEST&gt;
 * </pre>
 * SDATA przenosi dane typu StringBuilder, DATA każde inne.
 */
public class Request implements Serializable, XMLSupport {

	private static final long serialVersionUID = 1L;

	/**
	 * Typ żądania; isInterrupting() mówi, czy żądanie jest obsługiwane w trakcie zamykania sesji
	 * (pozwala użytkownikowi zapisać dane i zakończyć pracę).
	 */
	public enum Type {
		/**
		 * The constructor flag marks types handled while a session is being closed: for example
		 * SESSION, LOGOUT and TRANSACTION are true, while LOGIN and MODEL are false, so a new type
		 * needs this flag chosen deliberately.
		 */
		SESSION(true), LOGIN(false), LOGOUT(true), ROLE(false), PASSWORD(false), VALIDATEPASSWORD(false), MAINFORM(false),
		THEME(false), WINDOW_PARAMS(false), MODEL(false), DATASET(false), TRANSACTION(true), ACTION(false), TRACE(true),
		LOG(true), GET_COMPUTER_DESC(false), GET_COMPUTER_ID(false), PROCESS_MANAGER(false), TRIGGER_MANAGER(false),
		DATE(true), UPLOADTREE(false), GET_PERMISSION(false), AGGREGATE(false), AUTONUMBER(true), CONFIG(false),
		SEMAPHOR(true), TEMPLIST(false), DICTIONARY(false), CLIENT_LOG(true), VERSION(false), SERVER_CONFIG(false),
		FOREIGN_KEYS(false), EXECUTE_STATEMENT(false);

		private final boolean mInterrupting;

		private Type(boolean pmInterrupting) {
			mInterrupting = pmInterrupting;
		}

		public boolean isInterrupting() {
			return mInterrupting;
		}

		/**
		 * Linear scan with an exact, case-sensitive match on the constant name; unlike valueOf it
		 * returns null for an unknown or null name instead of throwing, so callers must check for
		 * null.
		 */
		public static Type findByName(String pmName) {
			for (Type lvType : values()) {
				if (lvType.name().equals(pmName)) {
					return lvType;
				}
			}
			return null;
		}
	}

	/**
	 * Constants are grouped by the request type they belong to, as the inline comments show, but
	 * nothing here ties an operation to a type; the pairing is left to the code that builds and
	 * handles requests.
	 */
	public enum Operation {
		// SESSION
		CREATE_SESSION, LOAD_SESSIONS, INTERRUPT_SESSION, INTERRUPT_ALL_SESSIONS, KILL_SESSION, DELETE_SESSION,
		ADD_TO_SESSION_CONTAINER, GET_FROM_SESSION_CONTAINER, REMOVE_FROM_SESSION_CONTAINER, SET_SYSTEM_TIME, PING_ACTION,
		// ACTION
		EXECUTE_ACTION, EXECUTE_STATEFUL_ACTION, STOP_ACTION, CREATE_BEAN, DESTROY_BEAN,
		// DATASET
		LOAD_PACKET,
		// LOG
		FORM_OPEN, FORM_CLOSE, ACTION, CUSTOM_INFO, LOAD_TRACEBEAN_PARAMETERS,
		// PROCESS_MANAGER
		START_PROCESS, STOP_PROCESS, GET_INFO_PROCESS, GET_LOG_PROCESS, GET_PROCESS_LIST, DELETE_LOG,
		// DATE
		CURRENT_DATE, SERVER_TIMEZONE,
		// AUTONUMBER
		GET_NEXT_VALUE, CHECK_ACTIVATE,
		// SEMAPHOR
		LOCK_TABLE, RELEASE_TABLE, LOCK_INFO, LOCKS_INFO, LOCK_ACTION, RELEASE_ACTION, LOCK_ACTION_INFO,
		// SERVER_CONFIG
		SERVER_CONFIG_HOME_DIR, SERVER_CONFIG_LIBRARY_URL, SERVER_CONFIG_HOME_URL, SERVER_CONFIG_SERVER_BASE_DIR,
		SERVER_CONFIG_SERVER_BASE_URL, SERVER_CONFIG_SERVER_DATA_DIR, SERVER_CONFIG_SERVER_HOME_DIR, SERVER_CONFIG_SERVER_HOME_URL,
		SERVER_CONFIG_SERVER_LIBRARY_URL, SERVER_CONFIG_SERVER_NAME, SERVER_CONFIG_SERVER_TEMP_DIR,
		// TEMPLIST
		ADD_ITEMS, ADD_ALL_PACKETS, DELETE_ITEMS, DELETE_ALL_ITEMS, FIND_LIST, SAVE_LIST, DELETE_LIST, DELETE_TEMPLIST_OBJECT,
		LOAD_LIST, COUNT_ITEMS,
		// FOREIGN_KEYS
		ALL_FOREIGN_KEYS, FOREIGN_KEYS_FOR_TABLE;

		/**
		 * Same lookup rule as Type.findByName: exact name match, null when nothing matches.
		 */
		public static Operation findByName(String pmName) {
			for (Operation lvOperation : values()) {
				if (lvOperation.name().equals(pmName)) {
					return lvOperation;
				}
			}
			return null;
		}
	}

	/**
	 * Parameters are stored under Param.name() strings, so renaming a constant changes the name
	 * written to the XML.
	 */
	public enum Param {
		ACTION_NAME, AGGREGATE_LIST, APPLICATION_NAME, AUTONUMBER_NAME, CHECK_OBJECT, CLIENT_DATA_PARAMS, CLIENT_SENT_TIME,
		COLUMN_CONDITION, COLUMN_LIST, COMPUTER_ID, CONFIG_NAME, CONFIG_PARAM, CONFIG_PARAM_VALUE, CONTROL_NAME, COUNT_RECORDS,
		DATASET_NAME, DATASOURCE_NAME, DICTIONARY_DISPLAY_COLUMN, DICTIONARY_DS, DICTIONARY_KEY_COLUMN, EJB_NAME, FIELD_KEY,
		FILTER_PARAMETERS, FORM_NAME, FORM_OPEN_TYPE, FUNCTION_STATEMENT, GET_COLUMNS, GET_RECORDS, ID_COLUMN, INCLUDE_PREFIX,
		INTERVAL, KEY, LIMIT, LIST_DESCRIPTION, LIST_ID, LIST_NAME, LIST_NAME_ID, LIST_TABLE_ID, METHOD_NAME, MODEL_NAME, OFFSET,
		PARAMS, PARAM_TYPES, PARAM_VALUES, PARENT_COLUMN, PRIMARY_KEY, PROCESS_ID, PROCESS_INPUT_VALUES, PROCESS_LOG_ID,
		PROCESS_NAME, QUERY_STATEMENT, RECORD, RECORD_ID, RETURN_TYPE, SEARCH_CONDITION, SEARCH_CONDITION_OPERATOR,
		SEMAPHORE_LOCK_REPEAT, SEMAPHORE_LOCK_TIMEOUT, SERVER_RECV_TIME, SESSION_ID, SORT_CONDITION, SQL_STATEMENT, SQL_VARIANT,
		SUCCESS, SYSTEM_NAME, SYSTEM_TIME, TABLE_NAME, TEXT, TRIGGER_DESCRIPTION, TRIGGER_MODE, TRIGGER_MODE_VALUE, TRIGGER_NAME,
		TRIGGER_PREV_NAME, TRIGGER_START_DATE, TRIGGER_SYSTEM_FLAG, UPDATE_STATEMENT, UPLOAD_STATEMENT, USER_ID, USER_LOGIN,
		USER_PASSWORD, USER_ROLE;

		public static Param findByName(String pmName) {
			for (Param lvParam : values()) {
				if (lvParam.name().equals(pmName)) {
					return lvParam;
				}
			}
			return null;
		}
	}

	/**
	 * The only field fixed at construction; getAsXML calls mType.name(), so a null type fails
	 * there.
	 */
	private final Type mType;
	private Operation mOperation = null;
	private String mSessionId = null;
	private String mSystemName = null;
	private String mAppName = null;
	private String mRemoteAddress = null;
	/** Parametry według nazwy (Param.name()); wartości: String, Integer, Long lub Boolean. */
	private final LinkedHashMap<String, Object> mParameters = new LinkedHashMap<String, Object>();
	private Object mData = null;

	public Request(Type pmType) {
		mType = pmType;
	}

	public Type getType() {
		return mType;
	}

	public Operation getOperation() {
		return mOperation;
	}

	public void setOperation(Operation pmOperation) {
		mOperation = pmOperation;
	}

	public String getSessionId() {
		return mSessionId;
	}

	public void setSessionId(String pmSessionId) {
		mSessionId = pmSessionId;
	}

	public String getSystemName() {
		return mSystemName;
	}

	public void setSystemName(String pmSystemName) {
		mSystemName = pmSystemName;
	}

	public String getAppName() {
		return mAppName;
	}

	public void setAppName(String pmAppName) {
		mAppName = pmAppName;
	}

	public String getRemoteAddress() {
		return mRemoteAddress;
	}

	public void setRemoteAddress(String pmRemoteAddress) {
		mRemoteAddress = pmRemoteAddress;
	}

	/**
	 * @return wartość parametru lub null, gdy go nie ma
	 */
	@SuppressWarnings("unchecked")
	public <T> T getParameter(Param pmParam) {
		// Unchecked cast with the type inferred from the caller, so a mismatch, such as reading a
		// Long parameter into an Integer, surfaces as ClassCastException at the call site, not
		// here.
		return (T) mParameters.get(pmParam.name());
	}

	/**
	 * @return wartość parametru lub pmDefault, gdy go nie ma
	 */
	@SuppressWarnings("unchecked")
	public <T> T getParameter(Param pmParam, T pmDefault) {
		Object lvValue = mParameters.get(pmParam.name());
		// A parameter stored with a null value counts as absent, so the default is returned for it
		// as well.
		return lvValue != null ? (T) lvValue : pmDefault;
	}

	public void setParameter(Param pmParam, Object pmValue) {
		mParameters.put(pmParam.name(), pmValue);
	}

	/**
	 * Accepts any key, including names with no Param constant; getParameter can only read keys
	 * equal to a Param name, so such entries are reached only through the XML.
	 */
	public void setParameter(String pmName, String pmValue) {
		mParameters.put(pmName, pmValue);
	}

	/**
	 * Zapisuje w parametrze bieżący czas (ms).
	 */
	public void addTimeStamp(Param pmParam) {
		// Stores a Long, so the XML class attribute becomes java.lang.Long and readers must fetch
		// it as Long.
		setParameter(pmParam, Long.valueOf(System.currentTimeMillis()));
	}

	public Object getData() {
		return mData;
	}

	public void setData(Object pmData) {
		mData = pmData;
	}

	public boolean hasData() {
		return mData != null;
	}

	@Override
	public StringBuilder getAsXML() {
		XMLBuilder lvXml = new XMLBuilder();
		lvXml.header("1.0", "UTF-8");
		lvXml.append("<REQUEST");
		lvXml.addAttribute("type", mType.name());
		// Operation and sessionId are omitted when null, while systemName and appName are always
		// passed to addAttribute.
		if (mOperation != null) {
			lvXml.addAttribute("operation", mOperation.name());
		}
		if (mSessionId != null) {
			lvXml.addAttribute("sessionId", mSessionId);
		}
		lvXml.addAttribute("systemName", mSystemName);
		lvXml.addAttribute("appName", mAppName);
		lvXml.append(">");
		appendBody(lvXml, mParameters, mData);
		lvXml.append("</REQUEST>");
		// Returns a new StringBuilder built from the finished text, so editing the result does not
		// affect the builder.
		return new StringBuilder(lvXml.toString());
	}

	/**
	 * Dopisuje PARAMS oraz DATA/SDATA (wspólne dla żądania i odpowiedzi).
	 */
	static void appendBody(XMLBuilder pmXml, Map<String, Object> pmParameters, Object pmData) {
		// PARAMS is opened whenever the map has entries, so a map holding only null or empty
		// values still yields an empty PARAMS element.
		if (!pmParameters.isEmpty()) {
			pmXml.append("<PARAMS>");
			for (Map.Entry<String, Object> lvEntry : pmParameters.entrySet()) {
				// Values that are null or whose toString is empty are not written, so an empty
				// String parameter is not carried in the XML.
				if (lvEntry.getValue() != null && lvEntry.getValue().toString().length() > 0) {
					pmXml.append("<PARAM");
					pmXml.addAttribute("name", lvEntry.getKey());
					// The class attribute holds the runtime class name and value holds toString;
					// e.g. Integer.valueOf(5) gives class java.lang.Integer and value 5.
					pmXml.addAttribute("class", lvEntry.getValue().getClass().getName());
					pmXml.addAttribute("value", lvEntry.getValue().toString());
					pmXml.append("/>");
				}
			}
			pmXml.append("</PARAMS>");
		}
		// A StringBuilder goes in as text inside CDATA after mapCData; any other non-null object
		// goes through Utils.objectToHex into DATA; null data writes neither element.
		if (pmData instanceof StringBuilder) {
			pmXml.append("<SDATA><![CDATA[").append(XMLBuilder.mapCData((StringBuilder) pmData).toString()).append("]]></SDATA>");
		} else if (pmData != null) {
			pmXml.append("<DATA>").append(Utils.objectToHex(pmData)).append("</DATA>");
		}
	}
}
