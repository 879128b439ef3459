/*
 * Queries the demo datasets through the server's XML protocol and checks the answers against the
 * example's own rows. One session, created before the tests, serves all of them. Requests are
 * built from name, value parameter pairs, and names turns a record set into a comma-separated list
 * of nazwa for compact assertions.
 */
package pl.eldalio.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import pl.eldalio.jtc.common.Utils;
import pl.eldalio.jtc.common.connection.Request;
import pl.eldalio.jtc.common.connection.Request.Param;
import pl.eldalio.jtc.common.dataset.DatasetPackage;
import pl.eldalio.jtc.common.dataset.FieldKey;
import pl.eldalio.jtc.common.dataset.Record;
import pl.eldalio.jtc.common.dataset.RecordSet;
import pl.eldalio.jtc.common.db.ForeignKeys;
import pl.eldalio.jtc.common.model.Model;

/**
 * Jobs 5 and 6 on the example's tables: MODEL, DATASET (columns, records, packet, count, SQL text), AGGREGATE,
 * FOREIGN_KEYS, UPLOADTREE. Queries keep to the example's own rows (id &lt;= 4), as other tests add rows.
 */
public class DatasetTest {

	/**
	 * Created once in setUpClass and shared by every test.
	 */
	private static String sSessionId;

	@BeforeClass
	public static void setUpClass() throws Exception {
		sSessionId = DemoServer.createSession();
	}

	static String names(RecordSet pmRecords) {
		StringBuilder lvBuffer = new StringBuilder();
		for (Record lvRecord : pmRecords) {
			// A comma goes before every name but the first; an empty set gives "".
			lvBuffer.append(lvBuffer.length() > 0 ? "," : "").append(lvRecord.getValue("nazwa"));
		}
		return lvBuffer.toString();
	}

	@Test
	public void model() throws Exception {
		Model lvModel = (Model) DemoServer.send(Request.Type.MODEL, null, sSessionId, Param.MODEL_NAME, "produkty").result();
		assertEquals("produkty", lvModel.getItems().get(0).getDatasetName());
	}

	@Test
	public void datasetColumnsRecordsPacketCountAndSQL() throws Exception {
		DatasetPackage lvColumns = (DatasetPackage) DemoServer.send(Request.Type.DATASET, null, sSessionId, Param.DATASET_NAME, "produkty",
				Param.GET_COLUMNS, true).result();
		assertEquals("id", lvColumns.getColumns().get(0).getName());
		assertTrue(lvColumns.getColumns().get(0).isPrimaryKey());

		// Shared query parameters; append copies them into a new array with the one flag that
		// picks what each request returns, so this array is reused unchanged.
		Object[] lvQuery = { Param.DATASET_NAME, "produkty", Param.SEARCH_CONDITION, "id <= 4 AND cena < 10", Param.SORT_CONDITION,
				"nazwa DESC", Param.OFFSET, 1, Param.LIMIT, 2 };
		DatasetPackage lvSQL = (DatasetPackage) DemoServer.send(Request.Type.DATASET, null, sSessionId, append(lvQuery, Param.UPLOAD_STATEMENT, true))
				.result();
		// The condition is wrapped in parentheses with alias p on its columns, p.id is added to
		// the sort as a tiebreaker, and offset 1 and limit 2 become OFFSET and FETCH NEXT.
		assertTrue(lvSQL.getSQLStatement(), lvSQL.getSQLStatement().endsWith(
				" WHERE (p.id <= 4 AND p.cena < 10) ORDER BY p.nazwa DESC, p.id OFFSET 1 ROWS FETCH NEXT 2 ROWS ONLY"));
		DatasetPackage lvRecords = (DatasetPackage) DemoServer.send(Request.Type.DATASET, null, sSessionId, append(lvQuery, Param.GET_RECORDS, true))
				.result();
		// Three rows match; sorted by name descending and skipping one, the page holds the second
		// and third.
		assertEquals("Chleb,Bułka", names(lvRecords.getRecords()));
		assertEquals("Pieczywo", lvRecords.getRecords().get(0).getValue("kategoria"));
		// The count ignores offset and limit, giving 3 while the page holds 2, and comes back as
		// text.
		assertEquals("3", DemoServer.send(Request.Type.DATASET, null, sSessionId, append(lvQuery, Param.COUNT_RECORDS, true)).result());

		// paczka z rekordem o kluczu 3: przy 2 rekordach w paczce zaczyna się od przesunięcia 2
		FieldKey lvKey = new FieldKey();
		lvKey.put("id", 3);
		// The key travels hex-encoded by Utils.objectToHex; with ids 1 to 4 sorted by id in
		// packets of 2, id 3 sits at zero-based position 2, so the packet holds ids 3 and 4.
		DatasetPackage lvPacket = (DatasetPackage) DemoServer.send(Request.Type.DATASET, Request.Operation.LOAD_PACKET, sSessionId,
				Param.DATASET_NAME, "produkty", Param.SEARCH_CONDITION, "id <= 4", Param.SORT_CONDITION, "id", Param.LIMIT, 2,
				Param.PRIMARY_KEY, Utils.objectToHex(lvKey)).result();
		assertEquals(2, lvPacket.getOffset());
		assertEquals("Mleko,Ser żółty", names(lvPacket.getRecords()));
	}

	private static Object[] append(Object[] pmParams, Object... pmMore) {
		Object[] lvParams = new Object[pmParams.length + pmMore.length];
		System.arraycopy(pmParams, 0, lvParams, 0, pmParams.length);
		System.arraycopy(pmMore, 0, lvParams, pmParams.length, pmMore.length);
		return lvParams;
	}

	@Test
	public void aggregateOverVariant() throws Exception {
		// The variant "drogie" narrows the rows so that with id <= 4 only one remains, and each
		// aggregate comes back keyed by its own expression text.
		Record lvAggregates = (Record) DemoServer.send(Request.Type.AGGREGATE, null, sSessionId, Param.DATASET_NAME, "produkty",
				Param.AGGREGATE_LIST, "SUM(cena), COUNT(id), MIN(nazwa)", Param.SEARCH_CONDITION, "id <= 4", Param.SQL_VARIANT, "drogie").result();
		// assertEquals compares objects here, so the sum must come back as a Double and the count
		// as an Integer.
		assertEquals(24.9, lvAggregates.getValue("SUM(cena)"));
		assertEquals(1, lvAggregates.getValue("COUNT(id)"));
		assertEquals("Ser żółty", lvAggregates.getValue("MIN(nazwa)"));
	}

	@Test
	public void foreignKeysOfTable() throws Exception {
		ForeignKeys lvKeys = (ForeignKeys) DemoServer.send(Request.Type.FOREIGN_KEYS, Request.Operation.FOREIGN_KEYS_FOR_TABLE, sSessionId,
				Param.TABLE_NAME, "demo_produkt").result();
		ForeignKeys.ForeignKey lvKey = lvKeys.get(0);
		assertEquals("id_kategorii -> demo_kategoria.id",
				lvKey.getColumnName() + " -> " + lvKey.getPrimaryTableName() + "." + lvKey.getPrimaryColumnName());
	}

	@Test
	public void treeRecordsWithAncestors() throws Exception {
		// UPLOADTREE returns the matching row together with its ancestors along id_nadrzednej, and
		// sorting by id puts the parent Nabiał first.
		DatasetPackage lvTree = (DatasetPackage) DemoServer.send(Request.Type.UPLOADTREE, null, sSessionId, Param.DATASET_NAME, "kategorie",
				Param.COLUMN_CONDITION, "nazwa = 'Sery'", Param.SORT_CONDITION, "id", Param.ID_COLUMN, "id", Param.PARENT_COLUMN,
				"id_nadrzednej").result();
		assertEquals("Nabiał,Sery", names(lvTree.getRecords()));
	}
}
