/*
 * Runs a dataset definition against a live PostgreSQL table. setUpClass parses the DSX text into a
 * DatasetFactory, binds a data source under java:/JtcDS to match the default data source name
 * JtcDS, and registers a local TreeCache. setUp then refills the table with the same five rows
 * before each test. The first test calls the factory directly for sorted records, a page, counts,
 * the packet holding a given key, and aggregates. The other two go through DatasetCache,
 * ServerRequester and ChangeLog, and check the table over plain JDBC before and after a commit.
 */
package pl.eldalio.jtc.common.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.ObjectName;
import javax.naming.Context;

import org.jboss.cache.TreeCache;
import org.jboss.standin.NamingContextFactory;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.postgresql.ds.PGSimpleDataSource;

import pl.eldalio.jtc.common.HashList;
import pl.eldalio.jtc.common.aggregate.AggregateList;
import pl.eldalio.jtc.common.changelog.ChangeLog;
import pl.eldalio.jtc.common.condition.SearchCondition;
import pl.eldalio.jtc.common.condition.SortCondition;
import pl.eldalio.jtc.common.dataset.Dataset;
import pl.eldalio.jtc.common.dataset.DatasetCache;
import pl.eldalio.jtc.common.dataset.FieldKey;
import pl.eldalio.jtc.common.dataset.Record;
import pl.eldalio.jtc.common.dataset.RecordSet;
import pl.eldalio.jtc.common.parsers.DatasetFactoryParser;
import pl.eldalio.jtc.server.AppData;
import pl.eldalio.jtc.server.Cache;
import pl.eldalio.jtc.server.ServerRequester;

/**
 * Zestaw danych z pliku .dsx na tabeli w bazie jtc (PostgreSQL): zapytania DatasetFactory
 * i zatwierdzanie historii zmian przez ServerRequester i Dao. JNDI i TreeCache jak w JBossie.
 */
public class DatasetDaoTest {

	/**
	 * Defines packets of two records, id as the key column, a base condition that hides inactive
	 * rows unless the filter parameter wszyscy is T, and a variant duze that limits kwota to 100
	 * or more. The tests below rely on each of these.
	 */
	private static final String DSX = "<dataset name=\"klienci\" table=\"jtc_test_klient\" alias=\"k\" packetSize=\"2\">"
			+ "<column name=\"id\" type=\"INTEGER\" primaryKey=\"true\"/>"
			+ "<column name=\"nazwa\" type=\"VARCHAR\" label=\"Nazwa\"/>"
			+ "<column name=\"miasto\" type=\"VARCHAR\"/>"
			+ "<column name=\"kwota\" type=\"NUMERIC\"/>"
			+ "<where>k.aktywny OR :wszyscy = 'T'</where>"
			+ "<variant name=\"duze\">k.kwota &gt;= 100</variant>"
			+ "</dataset>";

	/**
	 * Shared by setUp and dbNames, which read and write the table directly and bypass the dataset
	 * layer.
	 */
	private static PGSimpleDataSource sDataSource;
	private static DatasetFactory sFactory;

	@BeforeClass
	public static void setUpClass() throws Exception {
		sDataSource = new PGSimpleDataSource();
		sDataSource.setURL("jdbc:postgresql://127.0.0.1:5432/jtc");
		sDataSource.setUser("postgres");
		System.setProperty(Context.INITIAL_CONTEXT_FACTORY, NamingContextFactory.class.getName());
		NamingContextFactory.bind("java:/JtcDS", sDataSource);
		MBeanServer lvServer = null;
		// Reuses an MBean server whose default domain is jboss, taking the last one found if there
		// are several; otherwise one is created with that domain.
		for (MBeanServer lvFound : MBeanServerFactory.findMBeanServer(null)) {
			lvServer = "jboss".equals(lvFound.getDefaultDomain()) ? lvFound : lvServer;
		}
		lvServer = lvServer != null ? lvServer : MBeanServerFactory.createMBeanServer("jboss");
		ObjectName lvCacheName = new ObjectName("jboss.cache:service=JtcCache");
		// The cache is registered only if its name is not taken yet, so a second setup in the same
		// JVM does not fail on a duplicate name.
		if (!lvServer.isRegistered(lvCacheName)) {
			TreeCache lvCache = new TreeCache();
			lvCache.setCacheMode(TreeCache.LOCAL);
			lvServer.registerMBean(lvCache, lvCacheName);
			lvCache.createService();
			lvCache.startService();
		}

		AppData lvAppData = new AppData();
		lvAppData.setAppName("test");
		lvAppData.setDefaultDataSourceName("JtcDS");
		DatasetFactoryParser lvParser = new DatasetFactoryParser(lvAppData);
		assertTrue(lvParser.parse(new StringBuilder(DSX)));
		sFactory = lvParser.getDatasetFactory();
		// Registers the factory under system sys and application test, the names that the
		// ServerRequester and DatasetCache tests look up.
		Cache.setDatasetFactory("sys", "test", sFactory);
	}

	@Before
	public void setUp() throws Exception {
		try (Connection lvConnection = sDataSource.getConnection(); Statement lvStatement = lvConnection.createStatement()) {
			lvStatement.execute("CREATE TABLE IF NOT EXISTS jtc_test_klient (id serial PRIMARY KEY, nazwa varchar(100) NOT NULL, "
					+ "miasto varchar(100), kwota numeric(10,2), aktywny boolean NOT NULL DEFAULT true)");
			// RESTART IDENTITY resets the serial, so the five rows get ids 1 to 5 on every run,
			// which the id asserts rely on.
			lvStatement.execute("TRUNCATE jtc_test_klient RESTART IDENTITY");
			// Three active rows are in Kraków: ids 1, 3 and 4 with kwota 50, 250 and 120. Id 2 is
			// active elsewhere with 150. Id 5 is inactive with 500, and only the wszyscy parameter
			// shows it.
			lvStatement.execute("INSERT INTO jtc_test_klient (nazwa, miasto, kwota, aktywny) VALUES ('Adamski', 'Kraków', 50, true), "
					+ "('Bednarek', 'Warszawa', 150, true), ('Cieślak', 'Kraków', 250, true), ('Dudek', 'Kraków', 120, true), "
					+ "('Ewert', NULL, 500, false)");
		}
	}

	/**
	 * Joins the nazwa values in record order, so each assert checks both which rows were returned
	 * and their order.
	 */
	private static String names(RecordSet pmRecords) {
		StringBuilder lvBuffer = new StringBuilder();
		for (Record lvRecord : pmRecords) {
			lvBuffer.append(lvBuffer.length() > 0 ? "," : "").append(lvRecord.getValue("nazwa"));
		}
		return lvBuffer.toString();
	}

	/**
	 * Reads the table over JDBC in id order, with kwota as an integer, so it shows exactly what
	 * has been committed.
	 */
	private static String dbNames() throws Exception {
		StringBuilder lvBuffer = new StringBuilder();
		try (Connection lvConnection = sDataSource.getConnection(); Statement lvStatement = lvConnection.createStatement();
				ResultSet lvResultSet = lvStatement.executeQuery("SELECT nazwa, kwota FROM jtc_test_klient ORDER BY id")) {
			while (lvResultSet.next()) {
				lvBuffer.append(lvBuffer.length() > 0 ? "," : "").append(lvResultSet.getString(1)).append("=").append(lvResultSet.getInt(2));
			}
		}
		return lvBuffer.toString();
	}

	@Test
	public void queriesRecordsPagesCountsAndAggregates() throws Exception {
		SearchCondition lvSearch = new SearchCondition();
		lvSearch.and("miasto = 'Kraków'");
		SortCondition lvSort = new SortCondition();
		lvSort.add("kwota DESC");
		Dataset lvDataset = sFactory.createDataset(null, null);

		// With 0 and 0 the call returns all three Kraków rows, ordered by kwota descending: 250,
		// 120, 50.
		sFactory.getRecords(null, lvDataset, lvSearch, lvSort, null, null, null, 0, 0, null, null);
		assertEquals("Cieślak,Dudek,Adamski", names(lvDataset.getRecords()));
		assertEquals(Integer.valueOf(3), lvDataset.getRecords().get(0).getValue("id"));
		// NUMERIC comes back as a Double, so 250 compares as 250.0.
		assertEquals(250.0, lvDataset.getRecords().get(0).getValue("kwota"));

		// The arguments 1 and 1 give only the second row of that order, the one with kwota 120.
		sFactory.getRecords(null, lvDataset, lvSearch, lvSort, null, null, null, 1, 1, null, null);
		assertEquals("Dudek", names(lvDataset.getRecords()));
		assertEquals(3, sFactory.getRecordCount(null, lvSearch, null, null, null, 0, 0, null));
		// Variant duze adds kwota >= 100, which leaves the Kraków rows with 250 and 120.
		assertEquals(2, sFactory.getRecordCount(null, lvSearch, null, null, "duze", 0, 0, null));

		// parametr filtra w warunku zestawu odsłania nieaktywnych
		HashList<String, String> lvParams = new HashList<String, String>();
		lvParams.add("wszyscy", "T");
		// An empty search with wszyscy set to T counts all five rows, including the inactive one.
		assertEquals(5, sFactory.getRecordCount(null, new SearchCondition(), lvParams, null, null, 0, 0, null));

		// paczka z rekordem o danym kluczu: 4. rekord (wg nazwy) w paczce od 2
		FieldKey lvKey = new FieldKey();
		lvKey.put("id", 4);
		lvSort = new SortCondition();
		lvSort.add("nazwa");
		// With all five rows visible and sorted by name, id 4 is fourth. The records returned are
		// the third and fourth names, the packet of two that holds it.
		assertEquals(2, sFactory.getPacketRecords(null, lvDataset, new SearchCondition(), null, lvKey, lvSort, lvParams, null, 0, 2, null));
		assertEquals("Cieślak,Dudek", names(lvDataset.getRecords()));

		AggregateList lvAggregates = new AggregateList();
		lvAggregates.set("SUM(kwota), COUNT(id), MAX(nazwa)");
		sFactory.getRecordAggregate(null, lvDataset, lvAggregates, lvSearch, null, null, 0, 0, null);
		// Over the three Kraków rows: 250 + 120 + 50 = 420, three ids, and the alphabetically
		// greatest name.
		assertEquals(420.0, lvDataset.getAggregateRecord().getValue("SUM(kwota)"));
		assertEquals(3, lvDataset.getAggregateRecord().getValue("COUNT(id)"));
		assertEquals("Dudek", lvDataset.getAggregateRecord().getValue("MAX(nazwa)"));
	}

	@Test
	public void changeLogCommitsInsertUpdateAndDelete() throws Exception {
		// The dataset is resolved through ServerRequester for system sys, so it comes from the
		// factory registered in setUpClass.
		DatasetCache lvCache = new DatasetCache(new ServerRequester("sys"));
		Dataset lvDataset = lvCache.get("test", "klienci");
		lvDataset.andFilter("kwota < 200");
		lvDataset.addSortCondition("nazwa");
		lvDataset.open();
		// The filter kwota < 200 leaves ids 1, 2 and 4 (kwota 50, 150 and 120), sorted by name.
		assertEquals("Adamski,Bednarek,Dudek", names(lvDataset.getRecords()));

		ChangeLog lvChangeLog = lvCache.getChangeLog();
		lvChangeLog.beginTransaction("test");
		Record lvNew = new Record();
		lvNew.setValue("nazwa", "Fabiański");
		lvNew.setValue("kwota", 75.0);
		lvDataset.insertRecord(lvNew);
		Record lvChanged = new Record();
		lvChanged.setValue("kwota", 60.0);
		// Record 0 is id 1 and gets kwota 60. Record 1, which the next line deletes, is id 2.
		lvDataset.updateRecord(lvDataset.getRecords().get(0), lvChanged);
		lvDataset.deleteRecord(lvDataset.getRecords().get(1));
		// Nothing is written before the commit: the table still holds the rows from setUp.
		assertEquals("Adamski=50,Bednarek=150,Cieślak=250,Dudek=120,Ewert=500", dbNames());
		lvChangeLog.commitTransaction();

		// After the commit id 1 holds 60, id 2 is gone and the new row is appended. The serial
		// gave it id 6, which the next assert finds in the Record object itself.
		assertEquals("Adamski=60,Cieślak=250,Dudek=120,Ewert=500,Fabiański=75", dbNames());
		assertEquals(6, lvNew.getValue("id"));
		assertTrue(!lvChangeLog.inTransaction());
	}

	@Test
	public void changeLogRollsBackAsAWholeOnError() throws Exception {
		DatasetCache lvCache = new DatasetCache(new ServerRequester("sys"));
		Dataset lvDataset = lvCache.get("test", "klienci");
		lvDataset.open();
		ChangeLog lvChangeLog = lvCache.getChangeLog();
		lvChangeLog.beginTransaction("test");
		lvDataset.deleteRecord(lvDataset.getRecords().get(0));
		Record lvInvalid = new Record();
		// A null nazwa breaks the column's NOT NULL rule, so this insert must fail at commit,
		// after the delete queued before it.
		lvInvalid.setValue("nazwa", null);
		lvDataset.insertRecord(lvInvalid);
		try {
			lvChangeLog.commitTransaction();
			fail("Zatwierdzono rekord bez nazwy.");
		} catch (Exception e) {
			assertNotNull(e.getMessage());
		}
		// The table matches setUp, so the delete queued before the failing insert was not kept
		// either.
		assertEquals("Adamski=50,Bednarek=150,Cieślak=250,Dudek=120,Ewert=500", dbNames());
	}
}
