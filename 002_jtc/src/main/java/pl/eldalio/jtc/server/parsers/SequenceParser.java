/*
 * Collects one Sequence per /SEQUENCES/SEQUENCE element, in document order, as the SAX parse
 * reaches each one, into the list that getSequences returns.
 */
package pl.eldalio.jtc.server.parsers;

import java.util.ArrayList;

import org.xml.sax.SAXException;

import pl.eldalio.jtc.common.SQL;
import pl.eldalio.jtc.common.SaxParser;
import pl.eldalio.jtc.common.Strings;
import pl.eldalio.jtc.server.db.Sequence;

/**
 * Parsowanie klasy {@link Sequence}
 *
 */
public class SequenceParser extends SaxParser {

	private ArrayList<Sequence> mSequences = null;

	public SequenceParser() {
		mSequences = new ArrayList<Sequence>();
	}

	public ArrayList<Sequence> getSequences() {
		return mSequences;
	}

	@Override
	protected void onStartElement() throws SAXException {
		if (pathEquals("/SEQUENCES/SEQUENCE")) {
			String lvName = getRequiredString("name");
			String lvFunctionName = getString("function", null);
			String lvProcedureName = getString("procedure", null);
			String lvValueType = getString("type", null);
			SQL.Dialect lvDialect = SQL.Dialect.findByName(getString("dialect", null));

			// A sequence needs a function name or a procedure name; if both are empty, the whole
			// parse stops with a SAXException.
			if (Strings.isEmpty(lvFunctionName) && Strings.isEmpty(lvProcedureName)) {
				throw new SAXException("Nie podano nazwy funkcji lub procedury w definicji sekwencji.");
			}

			// A missing or empty type attribute falls back to INTEGER.
			if (Strings.isEmpty(lvValueType)) {
				lvValueType = "INTEGER";
			}

			mSequences.add(new Sequence(lvDialect, lvName, lvFunctionName, lvProcedureName, lvValueType));
		}
	}
}
