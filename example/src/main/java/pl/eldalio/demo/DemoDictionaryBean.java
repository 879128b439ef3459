/*
 * Adds an entry to the kategorie dictionary. It takes a new id from the demo_id sequence, inserts
 * the row, and returns a Record holding the id under the key column and the value under the
 * display column.
 */
package pl.eldalio.demo;

import java.sql.SQLException;

import pl.eldalio.jtc.common.dataset.Record;
import pl.eldalio.jtc.server.Log;
import pl.eldalio.jtc.server.ejb.DictionaryBean;

/**
 * Komponent słowników aplikacji demo: dodaje pozycję do słownika "kategorie"
 * (tabela demo_kategoria).
 */
public class DemoDictionaryBean extends DictionaryBean {

	private static final long serialVersionUID = -3391385618367431420L;

	@Override
	public Record addPosition(String pmDictionaryName, String pmKeyColumnName, String pmDisplayColumnName, Object pmValue) {
		// Other dictionaries and non-String values are declined with null, as is any SQL failure,
		// which is only logged.
		if (!"kategorie".equals(pmDictionaryName) || !(pmValue instanceof String)) {
			return null;
		}
		try {
			Integer lvId = DemoDb.nextId(this);
			DemoDb.update(this, "INSERT INTO demo_kategoria (id, nazwa) VALUES (?, ?)", lvId, pmValue);
			Record lvRecord = new Record();
			lvRecord.setValue(pmKeyColumnName, lvId);
			lvRecord.setValue(pmDisplayColumnName, pmValue);
			return lvRecord;
		} catch (SQLException e) {
			Log.error(e);
			return null;
		}
	}
}
