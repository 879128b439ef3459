package pl.eldalio.jtc.common.parsers;

import org.xml.sax.SAXException;

import pl.eldalio.jtc.common.SaxParser;

/**
 * Czyta nazwę modelu z pliku .mdx (atrybut name elementu model, zob. ModelParser).
 */
public class ModelInfoParser extends SaxParser {

	private String mModelName = null;

	public String getModelName() {
		return mModelName;
	}

	@Override
	protected void onStartElement() throws SAXException {
		if (pathEquals("/model")) {
			mModelName = getRequiredString("name");
		}
	}
}
