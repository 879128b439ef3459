/*
 * Builds a Request from a SAX stream of an XML request. The /REQUEST start element creates
 * mRequest from the required type, systemName and appName attributes and the optional operation
 * and sessionId. Each /REQUEST/PARAMS/PARAM element then adds one typed parameter, and a closing
 * DATA or SDATA element sets the payload, so these later handlers rely on mRequest already being
 * set.
 */
package pl.eldalio.jtc.server.parsers;

import org.xml.sax.SAXException;

import pl.eldalio.jtc.common.SaxParser;
import pl.eldalio.jtc.common.Utils;
import pl.eldalio.jtc.common.XMLBuilder;
import pl.eldalio.jtc.common.connection.Request;

public class RequestParser extends SaxParser {
	private Request mRequest = null;

	public Request getRequest() {
		return mRequest;
	}

	private enum ParamClass {
		String("java.lang.String"), Integer("java.lang.Integer"), Long("java.lang.Long"), Boolean("java.lang.Boolean");

		private final String mName;

		private ParamClass(String pmName) {
			mName = pmName;
		}

		/**
		 * Compares against full class names, ignoring case, so "java.lang.long" gives Long; any
		 * other text returns null.
		 */
		public static ParamClass findByName(String pmName) {
			for (ParamClass lvParamClass : values()) {
				if (lvParamClass.mName.equalsIgnoreCase(pmName)) {
					return lvParamClass;
				}
			}
			return null;
		}
	}

	@Override
	protected void onStartElement() throws SAXException {
		if (pathEquals("/REQUEST")) {
			Request.Type lvType = Request.Type.findByName(getRequiredString("type"));
			if (lvType == null) {
				throw new SAXException("Nieznany typ żądania: " + getRequiredString("type"));
			}
			Request.Operation lvOperation = Request.Operation.findByName(getString("operation"));
			mRequest = new Request(lvType);
			if (lvOperation != null){
				mRequest.setOperation(lvOperation);
			}
			mRequest.setSessionId(getString("sessionId"));
			mRequest.setSystemName(getRequiredString("systemName"));
			mRequest.setAppName(getRequiredString("appName"));
		}
		if (pathEquals("/REQUEST/PARAMS/PARAM")) {
			Request.Param lvParam = null;
			// An unmatched class attribute yields null, and switching on null throws
			// NullPointerException.
			switch (ParamClass.findByName(getRequiredString("class"))) {
			case String:
				// String parameters keep the raw name, while the other cases first resolve the
				// name to a Request.Param.
				mRequest.setParameter(getRequiredString("name"), getRequiredString("value"));
				break;
			case Integer:
				lvParam = Request.Param.findByName(getRequiredString("name"));
				mRequest.setParameter(lvParam, Integer.parseInt(getRequiredString("value")));
				break;
			case Long:
				lvParam = Request.Param.findByName(getRequiredString("name"));
				mRequest.setParameter(lvParam, Long.parseLong(getRequiredString("value")));
				break;
			case Boolean:
				lvParam = Request.Param.findByName(getRequiredString("name"));
				mRequest.setParameter(lvParam, Boolean.parseBoolean(getRequiredString("value")));
				break;
			}
		}
	}

	@Override
	protected void onEndElement() throws SAXException {
		if (pathEquals("/REQUEST/DATA")) {
			// DATA text is decoded by Utils.hexToObject after CDATA unmapping, while SDATA keeps
			// the text as a string; both set the same data, so the last one closed wins.
			mRequest.setData(Utils.hexToObject(XMLBuilder.unmapCData(getContent())));
		}
		if (pathEquals("/REQUEST/SDATA")) {
			mRequest.setData(XMLBuilder.unmapCData(getContent()));
		}
	}

}
