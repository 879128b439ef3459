package pl.eldalio.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.TreeSet;

import org.junit.Test;

import pl.eldalio.jtc.common.HashList;
import pl.eldalio.jtc.common.Utils;
import pl.eldalio.jtc.common.connection.Request;
import pl.eldalio.jtc.common.dataset.DatasetPackage;
import pl.eldalio.jtc.common.dataset.Record;
import pl.eldalio.jtc.common.process.ProcessInfo;
import pl.eldalio.jtc.common.process.ProcessStatus;
import pl.eldalio.jtc.common.templist.TempListItems;
import pl.eldalio.demo.DemoServer.Answer;

/** Job 12: TEMPLIST lists of produkty keys (1 Chleb, 3 Mleko), saved and loaded, and read by an action and a process. */
public class TempListTest {

	private static final String TABLE = "demo_produkt";

	private static Request templist(Request.Operation pmOperation, String pmSessionId) {
		Request lvRequest = DemoServer.request(Request.Type.TEMPLIST, pmOperation, pmSessionId);
		lvRequest.setParameter(Request.Param.LIST_NAME_ID, pmSessionId + "-produkty");
		lvRequest.setParameter(Request.Param.LIST_TABLE_ID, TABLE);
		lvRequest.setParameter(Request.Param.DATASET_NAME, "produkty");
		return lvRequest;
	}

	private static Answer templist(Request.Operation pmOperation, String pmSessionId, String... pmItems) throws Exception {
		Request lvRequest = templist(pmOperation, pmSessionId);
		TempListItems lvItems = new TempListItems();
		lvItems.addAll(Arrays.asList(pmItems));
		lvRequest.setData(lvItems);
		return DemoServer.send(lvRequest);
	}

	private static String count(String pmSessionId) throws Exception {
		return (String) DemoServer.send(templist(Request.Operation.COUNT_ITEMS, pmSessionId)).data;
	}

	@Test
	public void addSaveLoadAndDelete() throws Exception {
		String lvSessionId = DemoServer.createSession();
		int lvListId = (Integer) templist(Request.Operation.ADD_ITEMS, lvSessionId, "1", "3").params.get("LIST_ID");
		assertEquals("2", count(lvSessionId));
		TreeSet<Object> lvIds = new TreeSet<Object>();
		for (Record lvRecord : ((DatasetPackage) DemoServer.send(templist(Request.Operation.LOAD_LIST, lvSessionId)).data).getRecords()) {
			lvIds.add(lvRecord.getValue("id"));
		}
		assertEquals("[1, 3]", lvIds.toString());

		Request lvSave = templist(Request.Operation.SAVE_LIST, lvSessionId);
		lvSave.setParameter(Request.Param.LIST_NAME, "TempListTest");
		lvSave.setParameter(Request.Param.LIST_DESCRIPTION, "Chleb i mleko");
		assertFalse(DemoServer.send(lvSave).isError());
		Request lvFind = templist(Request.Operation.FIND_LIST, lvSessionId);
		lvFind.setParameter(Request.Param.LIST_NAME, "TempListTest");
		assertEquals("true", DemoServer.send(lvFind).data);

		templist(Request.Operation.DELETE_ITEMS, lvSessionId, "3");
		assertEquals("1", count(lvSessionId));
		DemoServer.send(templist(Request.Operation.DELETE_ALL_ITEMS, lvSessionId));
		assertEquals("0", count(lvSessionId));
		Request lvLoad = templist(Request.Operation.LOAD_LIST, lvSessionId);
		lvLoad.setParameter(Request.Param.LIST_NAME, "TempListTest");
		assertEquals(lvListId, DemoServer.send(lvLoad).params.get("LIST_ID"));
		assertEquals("2", count(lvSessionId));

		assertFalse(DemoServer.send(templist(Request.Operation.DELETE_LIST, lvSessionId)).isError());
		assertEquals("0", count(lvSessionId));
		assertNotEquals(lvListId, templist(Request.Operation.ADD_ITEMS, lvSessionId, "1").params.get("LIST_ID"));
	}

	@Test
	public void actionAndProcessReadTheList() throws Exception {
		String lvSessionId = DemoServer.createSession();
		int lvListId = (Integer) templist(Request.Operation.ADD_ITEMS, lvSessionId, "1", "3").params.get("LIST_ID");

		Request lvAction = DemoServer.request(Request.Type.ACTION, Request.Operation.EXECUTE_ACTION, lvSessionId);
		lvAction.setParameter(Request.Param.EJB_NAME, "DemoAction");
		lvAction.setParameter(Request.Param.METHOD_NAME, "liczProduktyListy");
		lvAction.setParameter(Request.Param.PARAM_TYPES, Utils.objectToHex(new Class<?>[0]));
		lvAction.setParameter(Request.Param.PARAM_VALUES, Utils.objectToHex(new Object[0]));
		lvAction.setParameter(Request.Param.LIST_NAME, lvSessionId + "-produkty");
		lvAction.setParameter(Request.Param.LIST_TABLE_ID, TABLE);
		assertEquals(2, DemoServer.send(lvAction).data);

		Request lvStart = DemoServer.request(Request.Type.PROCESS_MANAGER, Request.Operation.START_PROCESS, lvSessionId);
		lvStart.setParameter(Request.Param.PROCESS_NAME, "DemoProcess");
		lvStart.setParameter(Request.Param.PROCESS_LOG_ID, "log-" + lvSessionId);
		lvStart.setParameter(Request.Param.PROCESS_INPUT_VALUES, Utils.objectToHex(new HashList<String, Object>()));
		lvStart.setParameter(Request.Param.LIST_NAME, lvSessionId + "-produkty");
		lvStart.setParameter(Request.Param.LIST_TABLE_ID, TABLE);
		Integer lvProcessId = (Integer) DemoServer.send(lvStart).data;
		Request lvInfo = DemoServer.request(Request.Type.PROCESS_MANAGER, Request.Operation.GET_INFO_PROCESS, lvSessionId);
		lvInfo.setParameter(Request.Param.PROCESS_ID, lvProcessId);
		ProcessStatus lvStatus = null;
		for (int i = 0; i < 100 && lvStatus != ProcessStatus.ZAKONCZONY_POPRAWNIE; i++) {
			Thread.sleep(100);
			lvStatus = ((ProcessInfo) DemoServer.send(lvInfo).data).getStatus();
		}
		assertEquals(ProcessStatus.ZAKONCZONY_POPRAWNIE, lvStatus);
		try (Connection lvConnection = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/jtc", "postgres", null);
				ResultSet lvResult = lvConnection.createStatement().executeQuery("SELECT postep FROM demo_proces WHERE id = " + lvProcessId)) {
			assertTrue(lvResult.next());
			assertEquals("produkty z listy", 2, lvResult.getInt(1));
		}

		// akcja i proces skończyły korzystać z listy, więc usunięcie listy jest natychmiastowe
		DemoServer.send(templist(Request.Operation.DELETE_LIST, lvSessionId));
		assertNotEquals(lvListId, templist(Request.Operation.ADD_ITEMS, lvSessionId, "1").params.get("LIST_ID"));
	}
}
