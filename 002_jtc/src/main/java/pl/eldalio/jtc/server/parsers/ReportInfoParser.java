/*
 * Captures the required name attribute of the root jasperReport element during SAX parsing;
 * getReportName returns null until that element is reached.
 */
package pl.eldalio.jtc.server.parsers;

import org.xml.sax.SAXException;

import pl.eldalio.jtc.common.SaxParser;

public class ReportInfoParser extends SaxParser {

	private String mReportName = null;

	public ReportInfoParser() {
		mReportName = null;
	}

	public String getReportName() {
		return mReportName;
	}

	@Override
	protected void onStartElement() throws SAXException {
		if (pathEquals("/jasperReport")) {
			mReportName = getRequiredString("name");
		}
	}
}
