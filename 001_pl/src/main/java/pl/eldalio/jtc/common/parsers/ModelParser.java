/*
 * SAX handler that builds a Model from an .mdx file: the root model element creates the Model, and
 * each dataset child adds an Item to it in document order.
 */
package pl.eldalio.jtc.common.parsers;

import org.xml.sax.SAXException;

import pl.eldalio.jtc.common.SaxParser;
import pl.eldalio.jtc.common.model.Model;

/**
 * Parsowanie modelu (plik .mdx):
 * <pre>
 * &lt;model name="zamowienia"&gt;
 *   &lt;dataset name="zamowienie"/&gt;
 *   &lt;dataset name="pozycja" master="zamowienie" masterColumns="id" detailColumns="id_zamowienia"/&gt;
 * &lt;/model&gt;
 * </pre>
 * masterColumns/detailColumns - listy kolumn rozdzielone przecinkami, tej samej długości.
 */
public class ModelParser extends SaxParser {

	private String mAppName = null;
	private Model mModel = null;

	public ModelParser(String pmAppName) {
		mAppName = pmAppName;
	}

	public Model getModel() {
		return mModel;
	}

	@Override
	protected void onStartElement() throws SAXException {
		if (pathEquals("/model")) {
			// Every /model/dataset element lies inside the root, so the Model exists before any
			// item is added to it.
			mModel = new Model(getRequiredString("name"), mAppName);
		} else if (pathEquals("/model/dataset")) {
			String lvMaster = getString("master");
			// Column lists are read only for a dataset with a master; splitting on commas with
			// surrounding whitespace turns "id, nr" into id and nr.
			String[] lvMasterColumns = lvMaster != null ? getRequiredString("masterColumns").split("\\s*,\\s*") : new String[0];
			String[] lvDetailColumns = lvMaster != null ? getRequiredString("detailColumns").split("\\s*,\\s*") : new String[0];
			// A dataset without a master has two empty arrays and always passes this check.
			if (lvMasterColumns.length != lvDetailColumns.length) {
				throw new SAXException("Różna liczba kolumn masterColumns i detailColumns w znaczniku '" + getPath() + "'.");
			}
			mModel.getItems().add(new Model.Item(getRequiredString("name"), lvMaster, lvMasterColumns, lvDetailColumns));
		}
	}
}
