/*
 * Defines a base session bean whose public process-lifecycle methods (start, stop, begin,
 * progress, finish, info, listing, count, trigger name) each call a matching abstract hook and
 * rethrow any exception wrapped in EJBException. The string constants name map entries that
 * subclasses exchange through those hooks. A private inner serializer flattens a HashList into one
 * "#P#"/"#E#" delimited string and parses it back, and the protected
 * makeStringFromHashList/makeHashListFromString wrappers create a fresh serializer for each call.
 * A static helper builds a JNDI name from cached application data and creates a process-state
 * local bean from it.
 */
package pl.eldalio.jtc.server.ejb.process;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import pl.eldalio.jtc.common.HashList;
import pl.eldalio.jtc.common.Utils;
import pl.eldalio.jtc.common.process.ProcessInfo;
import pl.eldalio.jtc.common.process.ProcessInfoList;
import pl.eldalio.jtc.common.process.ProcessStatus;
import pl.eldalio.jtc.server.AppData;
import pl.eldalio.jtc.server.Cache;
import pl.eldalio.jtc.server.ejb.AbstractSessionBean;
import pl.eldalio.jtc.server.ejb.process.interfaces.ProcessStateLocal;
import pl.eldalio.jtc.server.ejb.process.interfaces.ProcessStateLocalHome;

public abstract class AbstractProcessStateBean extends AbstractSessionBean {

	private static final long serialVersionUID = 4508756001937738215L;
	/**
	 * Map key names for subclasses and callers; nothing inside this class reads them.
	 */
	public static final String LOGIN = "LOGIN";
	public static final String USER_ID = "USER_ID";
	public static final String CLIENT_DATA_PARAMS = "CLIENT_DATA_PARAMS";
	public static final String PROCESS_ID = "PROCESS_ID";
	public static final String PROCESS_LOG_ID = "PROCESS_LOG_ID";
	public static final String PROCESS_NAME = "PROCESS_NAME";
	public static final String PROCESS_STATUS = "PROCESS_STATUS";
	public static final String PROCESS_PROGRESS = "PROCESS_PROGRESS";
	public static final String PROCESS_IN_PARAMETERS = "PROCESS_IN_PARAMETERS";
	public static final String PROCESS_OUT_PARAMETERS = "PROCESS_OUT_PARAMETERS";
	public static final String PROCESS_LOG_FILE_NAME = "PROCESS_LOG_FILE_NAME";
	public static final String PROCESS_RETURN_FILE_NAME = "PROCESS_RETURN_FILE_NAME";
	public static final String PROCESS_TEMP_LIST_NAME = "PROCESS_TEMP_LIST_NAME";
	public static final String PROCESS_TEMP_LIST_TABLE_ID = "PROCESS_TEMP_LIST_TABLE_ID";

	/**
	 * Serializes a HashList into a flat string of parts (separated by "#P#"), each made of key, type and value
	 * elements (separated by "#E#"), and back.
	 */
	private class DBSerializer {
		/**
		 * Parsing splits on these sequences with no escaping, so keys, type text and string values
		 * must not contain "#E#" or "#P#". String.split treats them as regular expressions, but
		 * neither contains a metacharacter, so they match literally.
		 */
		private static final String ELEMENTS_SEPARATOR = "#E#";
		private static final String PARTS_SEPARATOR = "#P#";
		private static final String INTEGER_TYPE = "I";
		private static final String STRING_TYPE = "S";
		private static final String KEY = "K";
		private static final String TYPE = "T";
		private static final String VALUE = "V";
		/**
		 * Written in place of a null value and mapped back to null by the Part getters; a string
		 * whose text is exactly this marker also reads back as null.
		 */
		private static final String NULL_VALUE = "**NULL**";

		/**
		 * Non-String, non-Integer values are stored as Utils.objectToHex text and decoded on read
		 * by Utils.hexToObject.
		 */
		private StringBuffer addObjectValue(StringBuffer pmBuffer, Object pmValue) {

			if (pmValue == null) {
				pmBuffer.append(VALUE + "=" + NULL_VALUE);
				return pmBuffer;
			}

			pmBuffer.append(VALUE + "=" + Utils.objectToHex(pmValue));
			return pmBuffer;
		}

		private StringBuffer addIntegerValue(StringBuffer pmBuffer, Integer pmValue) {

			if (pmValue == null) {
				pmBuffer.append(VALUE + "=" + NULL_VALUE);
				return pmBuffer;
			}

			pmBuffer.append(VALUE + "=" + pmValue);
			return pmBuffer;
		}

		private StringBuffer addStringValue(StringBuffer pmBuffer, String pmValue) {

			if (pmValue == null) {
				pmBuffer.append(VALUE + "=" + NULL_VALUE);
				return pmBuffer;
			}

			pmBuffer.append(VALUE + "=" + pmValue);
			return pmBuffer;
		}

		private StringBuffer addKeyElement(StringBuffer pmBuffer, String pmKeyValue) {
			pmBuffer.append(KEY + "=" + pmKeyValue);
			return pmBuffer;
		}

		private StringBuffer addTypeElement(StringBuffer pmBuffer, String pmKeyValue) {
			pmBuffer.append(TYPE + "=" + pmKeyValue);
			return pmBuffer;
		}

		/**
		 * Writes one part per key in the order pmHashList.keys() yields them, each as
		 * "K=key#E#T=type#E#V=value". For example "A"->"x'y" then "N"->5 gives
		 * "K=A#E#T=S#E#V=x''y#P#K=N#E#T=I#E#V=5". Null or empty input yields "".
		 */
		protected String makeStringFromHashList(HashList<String, Object> pmHashList) {
			if (pmHashList == null || pmHashList.isEmpty())
				return "";

			StringBuffer lvStringBuffer = new StringBuffer();
			String lvKey;

			for (final Iterator<String> vIterator = pmHashList.keys().iterator(); vIterator.hasNext();) {
				lvKey = vIterator.next();

				// Separator goes only between parts, so the result has no leading or trailing
				// "#P#" and splits back into exactly one string per key.
				if (lvStringBuffer.length() > 0)
					lvStringBuffer.append(PARTS_SEPARATOR);

				Object lvValue = pmHashList.get(lvKey);

				// instanceof is false for null, so a null value falls through to the last branch
				// and is written with type "void" and the null marker.
				if (lvValue instanceof String) {
					addKeyElement(lvStringBuffer, lvKey);

					lvStringBuffer.append(ELEMENTS_SEPARATOR);

					addTypeElement(lvStringBuffer, STRING_TYPE);

					lvStringBuffer.append(ELEMENTS_SEPARATOR);

					// Single quotes are doubled and backslashes doubled; makeHashListFromString
					// reverses both in the same order.
					addStringValue(lvStringBuffer,
							lvValue == null ? null : ((String) pmHashList.get(lvKey)).replace("'", "''").replace("\\",
									"\\\\"));
				} else if (lvValue instanceof Integer) {
					addKeyElement(lvStringBuffer, lvKey);

					lvStringBuffer.append(ELEMENTS_SEPARATOR);

					addTypeElement(lvStringBuffer, INTEGER_TYPE);

					lvStringBuffer.append(ELEMENTS_SEPARATOR);

					addIntegerValue(lvStringBuffer, (Integer) lvValue);
				} else {
					addKeyElement(lvStringBuffer, lvKey);

					lvStringBuffer.append(ELEMENTS_SEPARATOR);

					// Class.toString() gives text such as "class java.lang.Long"; the reader
					// treats any type other than "S" or "I" as hex-encoded, so this text only has
					// to be present.
					addTypeElement(lvStringBuffer, lvValue == null ? "void" : lvValue.getClass().toString());

					lvStringBuffer.append(ELEMENTS_SEPARATOR);

					addObjectValue(lvStringBuffer, lvValue);
				}
			}

			return lvStringBuffer.toString();
		}

		/**
		 * Holds one raw part in mAll; parse() fills key, type and raw value text, and the typed
		 * getters convert the value according to the type chosen by the caller.
		 */
		private class Part {
			private String mAll;
			private String mKey;
			private String mType;
			private String mValue;

			protected String getValueAsString() {
				if (NULL_VALUE.equals(mValue))
					return null;

				return mValue;
			}

			protected Integer getValueAsInteger() {
				if (NULL_VALUE.equals(mValue))
					return null;

				// Non-numeric text throws NumberFormatException, which the outer
				// makeHashListFromString wrapper catches and turns into a null result.
				return Integer.valueOf(mValue);
			}

			protected Object getValueAsObject() {
				if (NULL_VALUE.equals(mValue))
					return null;

				return Utils.hexToObject(new StringBuilder(mValue));
			}

			/**
			 * Each "#E#"-separated element is routed by the text before its first '=', so element
			 * order does not matter, unknown prefixes are ignored and a repeated prefix keeps the
			 * last value. An element with no '=' or an empty prefix throws.
			 */
			protected void parse() throws Exception {
				String lvElementsAsString[] = getElementsAsString(mAll);
				int lvCount = lvElementsAsString.length;

				for (int i = 0; i < lvCount; i++) {
					String lvElementAsString = lvElementsAsString[i];

					if (KEY.equals(getStringBeforeEqSign(lvElementAsString)))
						setKey(getStringAfterEqSign(lvElementAsString));

					if (TYPE.equals(getStringBeforeEqSign(lvElementAsString)))
						setType(getStringAfterEqSign(lvElementAsString));

					if (VALUE.equals(getStringBeforeEqSign(lvElementAsString)))
						setValue(getStringAfterEqSign(lvElementAsString));
				}
			}

			protected String getKey() {
				return mKey;
			}

			protected void setKey(String pmKey) {
				this.mKey = pmKey;
			}

			protected String getType() {
				return mType;
			}

			protected void setType(String pmType) {
				this.mType = pmType;
			}

			protected void setValue(String pmValue) {
				this.mValue = pmValue;
			}

			protected String getAll() {
				return mAll;
			}

			protected void setAll(String pmAll) {
				this.mAll = pmAll;
			}
		}

		/**
		 * String.split drops trailing empty strings, so a source ending in the separator gives no
		 * empty final token.
		 */
		private String[] tokenize(String pmSource, String pmSeperator) {
			return pmSource.split(pmSeperator);
		}

		private String[] getPartsAsString(String pmSource) {
			return tokenize(pmSource, PARTS_SEPARATOR);
		}

		private String[] getElementsAsString(String pmSource) {
			return tokenize(pmSource, ELEMENTS_SEPARATOR);
		}

		/**
		 * Cuts at the first '=' only, so "K=a=b" yields "K".
		 */
		private String getStringBeforeEqSign(String pmSource) throws Exception {
			int lvIndex = pmSource.indexOf("=");

			if (lvIndex < 0 || lvIndex >= pmSource.length())
				throw new Exception("No '=' sign fond in: " + pmSource);

			String lvBeforeSign = pmSource.substring(0, lvIndex);

			if (lvBeforeSign == null || lvBeforeSign.length() == 0)
				throw new Exception("Wrong key for element: " + pmSource);

			return pmSource.substring(0, lvIndex);
		}

		/**
		 * Everything after the first '=' is kept, so values may contain '='; "V=" yields an empty
		 * string rather than null.
		 */
		private String getStringAfterEqSign(String pmSource) throws Exception {
			int lvIndex = pmSource.indexOf("=");

			if (lvIndex < 0 || lvIndex >= pmSource.length())
				throw new Exception("No '=' sign fond in: " + pmSource);

			String lvAfterSign = pmSource.substring(lvIndex + 1);

			if (lvAfterSign == null)
				lvAfterSign = NULL_VALUE;

			return lvAfterSign;
		}

		/**
		 * Each part is parsed as soon as it is created, so the first malformed part aborts the
		 * whole read with an exception.
		 */
		private ArrayList<Part> getParts(String pmSource) throws Exception {
			ArrayList<Part> lvParts = new ArrayList<Part>();
			String lvPartsAsString[] = getPartsAsString(pmSource);
			int lvCount = lvPartsAsString.length;

			for (int i = 0; i < lvCount; i++) {
				String lvPartStr = lvPartsAsString[i];
				Part lvPart = new Part();

				lvParts.add(lvPart);
				lvPart.setAll(lvPartStr);
				lvPart.parse();
			}

			return lvParts;
		}

		@SuppressWarnings("unchecked")
		protected HashList<String, Object> makeHashListFromString(String pmString) throws Exception {
			if (pmString == null || pmString.length() == 0)
				return new HashList();

			HashList lvHashList = new HashList();
			String lvKey;
			String lvStringValue;
			Object lvObjectValue;
			Integer lvIntegerValue;

			ArrayList<Part> lvParts = getParts(pmString);

			for (final Iterator<Part> vIterator = lvParts.iterator(); vIterator.hasNext();) {
				Part lvPart = vIterator.next();

				if (lvPart.getType() == null)
					throw new Exception("Can't read type for part: " + lvPart.getAll());

				if (STRING_TYPE.equals(lvPart.getType())) {
					lvKey = lvPart.getKey();
					lvStringValue = lvPart.getValueAsString();

					lvHashList.add(lvKey, lvStringValue == null ? null : lvStringValue.replace("''", "'").replace(
							"\\\\", "\\"));
				} else if (INTEGER_TYPE.equals(lvPart.getType())) {
					lvKey = lvPart.getKey();
					lvIntegerValue = lvPart.getValueAsInteger();

					lvHashList.add(lvKey, lvIntegerValue);
				} else {
					lvKey = lvPart.getKey();
					lvObjectValue = lvPart.getValueAsObject();

					lvHashList.add(lvKey, lvObjectValue);
				}
			}
			return lvHashList;
		}
	}

	/**
	 * Resolves names from the cached AppData, not from the raw arguments. With system "S", app "A"
	 * and bean "PS" the name is "ejbLocal/jtc/S/A/PS"; a bean name that already has a '/', such as
	 * "B/PS", is used as given, giving "ejbLocal/jtc/S/B/PS". Each call creates a new local
	 * reference via the home.
	 */
	protected static ProcessStateLocal getProcessStateEjbLocalInterface(InitialContext pmInitialEjbContext,
			String pmSystemName, String pmAppName) throws NamingException, CreateException {
		AppData lvAppData = Cache.getAppData(pmSystemName, pmAppName);

		String lvProcessStateBeanName = lvAppData.getProcessStateBeanName();

		if (!lvProcessStateBeanName.contains("/"))
			lvProcessStateBeanName = lvAppData.getAppName() + "/" + lvProcessStateBeanName;

		String lvJNDIName = "ejbLocal/jtc/" + lvAppData.getSystemName() + "/" + lvProcessStateBeanName;
		ProcessStateLocalHome lvEntityProcessStateLocalHome = (ProcessStateLocalHome) pmInitialEjbContext
				.lookup(lvJNDIName);

		return lvEntityProcessStateLocalHome.create();
	}

	/**
	 * Same pattern for every public method below: delegate to the abstract hook and wrap any
	 * Exception, including an EJBException from the hook, in a new EJBException.
	 */
	public Integer startProcess(HashMap<String, Object> pmProcessNewMap) {
		try {
			return startUserProcess(pmProcessNewMap);
		} catch (Exception e) {
			throw new EJBException(e);
		}
	}

	protected abstract Integer startUserProcess(HashMap<String, Object> pmProcessNewMap) throws Exception;

	public void stopProcess(Integer pmProcessId) {
		try {
			stopUserProcess(pmProcessId);
		} catch (Exception e) {
			throw new EJBException(e);
		}
	}

	protected abstract void stopUserProcess(Integer pmProcessId) throws Exception;

	public ProcessInfo getInfoProcess(Integer pmProcessId) {
		try {
			return getInfoUserProcess(pmProcessId);
		} catch (Exception e) {
			throw new EJBException(e);
		}
	}

	protected abstract ProcessInfo getInfoUserProcess(Integer pmProcessId) throws Exception;

	public ProcessStatus beginProcess(HashMap<String, Object> pmProcessBeginMap) {
		try {
			return beginUserProcess(pmProcessBeginMap);
		} catch (Exception e) {
			throw new EJBException(e);
		}
	}

	protected abstract ProcessStatus beginUserProcess(HashMap<String, Object> pmProcessBeginMap) throws Exception;

	public Boolean isProcessStopped(Integer pmProcessId) {
		try {
			return isUserProcessStopped(pmProcessId);
		} catch (Exception e) {
			throw new EJBException(e);
		}
	}

	protected abstract Boolean isUserProcessStopped(Integer pmProcessId) throws Exception;

	public void inProgressProcess(HashMap<String, Object> pmProcessProgressMap) {
		try {
			inProgressUserProcess(pmProcessProgressMap);
		} catch (Exception e) {
			throw new EJBException(e);
		}
	}

	protected abstract void inProgressUserProcess(HashMap<String, Object> pmProcessProgressMap) throws Exception;

	public void finishProcess(HashMap<String, Object> pmProcessReturnMap) {
		try {
			finishUserProcess(pmProcessReturnMap);
		} catch (Exception e) {
			throw new EJBException(e);
		}
	}

	protected abstract void finishUserProcess(HashMap<String, Object> pmProcessReturnMap) throws Exception;

	public ProcessInfoList getProcess(Integer pmUserId) {
		try {
			return getUserProcess(pmUserId);
		} catch (Exception e) {
			throw new EJBException(e);
		}
	}

	protected abstract ProcessInfoList getUserProcess(Integer pmUserId) throws Exception;

	/**
	 * The hook returns a primitive int, autoboxed here to Integer.
	 */
	public Integer countProcess() {
		try {
			return countUserProcess();
		} catch (Exception e) {
			throw new EJBException(e);
		}
	}

	protected abstract int countUserProcess() throws Exception;

	public String getNewTriggerName() {
		try {
			return getUserNewTriggerName();
		} catch (Exception e) {
			throw new EJBException(e);
		}
	}

	protected abstract String getUserNewTriggerName() throws Exception;

	/**
	 * Keeps no serializer state between calls; a new instance is made each time.
	 */
	protected String makeStringFromHashList(HashList<String, Object> pmHashList) {
		DBSerializer lvSerializer = new DBSerializer();
		return lvSerializer.makeStringFromHashList(pmHashList);
	}

	/**
	 * Parse failures are printed and give null, while null or empty input gives an empty HashList,
	 * so callers must treat null as a failed read.
	 */
	protected HashList<String, Object> makeHashListFromString(String pmString) {
		try {
			DBSerializer lvSerializer = new DBSerializer();
			return lvSerializer.makeHashListFromString(pmString);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Delegates to HashList.castToHashList_String_Object.
	 */
	public static HashList<String, Object> castToHashList(Object pmHashListStringObject) {
		return HashList.castToHashList_String_Object(pmHashListStringObject);
	}

}
