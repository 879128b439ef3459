/*
 * Exercises the TEMPLIST request type on a per-session working list of demo_produkt keys, then
 * checks that an action and a process read the same list. The first templist overload builds a
 * request carrying the list id, table and dataset name; the second puts item keys into it as data
 * and sends it; count sends COUNT_ITEMS. Every test opens its own session, and the list id is
 * derived from it, so tests never share a list.
 */
package pl.eldalio.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import java.util.Arrays;
import java.util.TreeSet;

import org.junit.Test;

import pl.eldalio.jtc.common.HashList;
import pl.eldalio.jtc.common.Utils;
import pl.eldalio.jtc.common.connection.Request;
import pl.eldalio.jtc.common.dataset.DatasetPackage;
import pl.eldalio.jtc.common.dataset.Record;
import pl.eldalio.jtc.common.process.ProcessStatus;
import pl.eldalio.jtc.common.templist.TempListItems;
import pl.eldalio.demo.DemoServer.Answer;

/** Job 12: TEMPLIST lists of produkty keys (1 Chleb, 3 Mleko), saved and loaded, and read by an action and a process. */
public class TempListTest {

	private static final String TABLE = "demo_produkt";

	/**
	 * Operations without item keys use this form directly, and callers may add parameters before
	 * sending.
	 */
	private static Request templist(Request.Operation pmOperation, String pmSessionId) {
		Request lvRequest = DemoServer.request(Request.Type.TEMPLIST, pmOperation, pmSessionId);
		// The list id is the session id followed by "-produkty", so each session has its own
		// working list.
		lvRequest.setParameter(Request.Param.LIST_NAME_ID, pmSessionId + "-produkty");
		lvRequest.setParameter(Request.Param.LIST_TABLE_ID, TABLE);
		lvRequest.setParameter(Request.Param.DATASET_NAME, "produkty");
		return lvRequest;
	}

	/**
	 * Keys go as strings; with no pmItems an empty TempListItems is sent.
	 */
	private static Answer templist(Request.Operation pmOperation, String pmSessionId, String... pmItems) throws Exception {
		Request lvRequest = templist(pmOperation, pmSessionId);
		TempListItems lvItems = new TempListItems();
		lvItems.addAll(Arrays.asList(pmItems));
		lvRequest.setData(lvItems);
		return DemoServer.send(lvRequest);
	}

	/**
	 * COUNT_ITEMS answers the count as a String such as "2", not as a number.
	 */
	private static String count(String pmSessionId) throws Exception {
		return (String) DemoServer.send(templist(Request.Operation.COUNT_ITEMS, pmSessionId)).data;
	}

	@Test
	public void addSaveLoadAndDelete() throws Exception {
		String lvSessionId = DemoServer.createSession();
		// LIST_ID, an Integer, identifies the working list and is kept for later comparisons.
		int lvListId = (Integer) templist(Request.Operation.ADD_ITEMS, lvSessionId, "1", "3").params.get("LIST_ID");
		assertEquals("2", count(lvSessionId));
		// a second ADD_ITEMS adds to the same working list, without repeating a key
		assertEquals(lvListId, templist(Request.Operation.ADD_ITEMS, lvSessionId, "3").params.get("LIST_ID"));
		assertEquals("2", count(lvSessionId));
		TreeSet<Object> lvIds = new TreeSet<Object>();
		// LOAD_LIST without LIST_NAME returns the working list's rows; the TreeSet sorts the ids
		// so the check does not depend on row order.
		for (Record lvRecord : ((DatasetPackage) DemoServer.send(templist(Request.Operation.LOAD_LIST, lvSessionId)).data).getRecords()) {
			lvIds.add(lvRecord.getValue("id"));
		}
		assertEquals("[1, 3]", lvIds.toString());

		// SAVE_LIST stores the working list under a name; FIND_LIST then answers the string "true"
		// while that saved list exists.
		Request lvSave = templist(Request.Operation.SAVE_LIST, lvSessionId);
		lvSave.setParameter(Request.Param.LIST_NAME, "TempListTest");
		lvSave.setParameter(Request.Param.LIST_DESCRIPTION, "Chleb i mleko");
		assertFalse(DemoServer.send(lvSave).isError());
		Request lvFind = templist(Request.Operation.FIND_LIST, lvSessionId);
		lvFind.setParameter(Request.Param.LIST_NAME, "TempListTest");
		assertEquals("true", DemoServer.send(lvFind).data);

		// The answer is ignored and the effect is checked by count: two keys minus "3" leaves "1".
		templist(Request.Operation.DELETE_ITEMS, lvSessionId, "3");
		assertEquals("1", count(lvSessionId));
		DemoServer.send(templist(Request.Operation.DELETE_ALL_ITEMS, lvSessionId));
		assertEquals("0", count(lvSessionId));
		// LOAD_LIST with LIST_NAME fills the working list from the saved one, keeps the original
		// LIST_ID, and brings both keys back, so the count is "2" again.
		Request lvLoad = templist(Request.Operation.LOAD_LIST, lvSessionId);
		lvLoad.setParameter(Request.Param.LIST_NAME, "TempListTest");
		assertEquals(lvListId, DemoServer.send(lvLoad).params.get("LIST_ID"));
		assertEquals("2", count(lvSessionId));

		assertFalse(DemoServer.send(templist(Request.Operation.DELETE_LIST, lvSessionId)).isError());
		assertEquals("0", count(lvSessionId));
		// deleting the working list leaves the saved one
		assertEquals("true", DemoServer.send(lvFind).data);
		// After DELETE_LIST a new ADD_ITEMS gets a fresh LIST_ID, unlike the second ADD_ITEMS
		// above, which kept the same one.
		assertNotEquals(lvListId, templist(Request.Operation.ADD_ITEMS, lvSessionId, "1").params.get("LIST_ID"));
	}

	@Test
	public void addAllPassesTheDynamicParameters() throws Exception {
		String lvSessionId = DemoServer.createSession();
		// ADD_ALL_PACKETS adds every key the dataset query returns; the condition, the SQL variant
		// and PARAMS narrow it, and with "id <= 4", variant "kategoria" and parameter "1" exactly
		// two keys must be added.
		Request lvAddAll = templist(Request.Operation.ADD_ALL_PACKETS, lvSessionId);
		lvAddAll.setParameter(Request.Param.SEARCH_CONDITION, "id <= 4");
		lvAddAll.setParameter(Request.Param.SQL_VARIANT, "kategoria");
		lvAddAll.setParameter(Request.Param.PARAMS, "1");
		assertFalse(DemoServer.send(lvAddAll).isError());
		// Chleb i Bułka z kategorii 1
		assertEquals("2", count(lvSessionId));
	}

	@Test
	public void actionAndProcessReadTheList() throws Exception {
		String lvSessionId = DemoServer.createSession();
		int lvListId = (Integer) templist(Request.Operation.ADD_ITEMS, lvSessionId, "1", "3").params.get("LIST_ID");

		// The empty Class array means liczProduktyListy takes no arguments; the list reaches it
		// through LIST_NAME and LIST_TABLE_ID, and it must answer 2 for the two keys.
		Request lvAction = DemoServer.action(Request.Operation.EXECUTE_ACTION, lvSessionId, "DemoAction", "liczProduktyListy", new Class<?>[0]);
		lvAction.setParameter(Request.Param.LIST_NAME, lvSessionId + "-produkty");
		lvAction.setParameter(Request.Param.LIST_TABLE_ID, TABLE);
		assertEquals(2, DemoServer.send(lvAction).data);

		String lvLogId = "log-" + lvSessionId;
		// The process gets an empty HashList serialised to hex as its input values, plus the list
		// name and table; the answer's data is the new process id.
		Integer lvProcessId = (Integer) DemoServer.send(Request.Type.PROCESS_MANAGER, Request.Operation.START_PROCESS, lvSessionId,
				Request.Param.PROCESS_NAME, "DemoProcess", Request.Param.PROCESS_LOG_ID, lvLogId,
				Request.Param.PROCESS_INPUT_VALUES, Utils.objectToHex(new HashList<String, Object>()),
				Request.Param.LIST_NAME, lvSessionId + "-produkty", Request.Param.LIST_TABLE_ID, TABLE).data;
		// Waits until the process status is ZAKONCZONY_POPRAWNIE; the process is then expected to
		// have written 2, the list's size, into demo_proces.postep.
		DemoServer.awaitProcess(lvSessionId, lvProcessId, lvLogId, new StringBuilder(), i -> i.getStatus() == ProcessStatus.ZAKONCZONY_POPRAWNIE);
		assertEquals("produkty z listy", 2, DemoSql.value("SELECT postep FROM demo_proces WHERE id = ?", lvProcessId));

		// akcja i proces skończyły korzystać z listy, więc usunięcie listy jest natychmiastowe
		DemoServer.send(templist(Request.Operation.DELETE_LIST, lvSessionId));
		assertNotEquals(lvListId, templist(Request.Operation.ADD_ITEMS, lvSessionId, "1").params.get("LIST_ID"));
	}
}
