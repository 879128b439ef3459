package pl.eldalio.jtc.common.templist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.TreeSet;

import javax.naming.Context;
import javax.naming.spi.InitialContextFactory;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.postgresql.ds.PGSimpleDataSource;

import pl.eldalio.jtc.server.AppData;

/**
 * Listy tymczasowe na bazie jtc (PostgreSQL 127.0.0.1:5432), źródło danych java:/JtcDS.
 */
public class TempListServiceTest {

	private static final PGSimpleDataSource DATA_SOURCE = new PGSimpleDataSource();
	private static final String SESSION = "templist-test-session";
	private static final String LIST = SESSION + "-lista";

	public static class TestContextFactory implements InitialContextFactory {
		@Override
		public Context getInitialContext(Hashtable<?, ?> pmEnvironment) {
			return (Context) Proxy.newProxyInstance(Context.class.getClassLoader(), new Class<?>[] { Context.class },
					(pmProxy, pmMethod, pmArgs) -> "lookup".equals(pmMethod.getName()) ? DATA_SOURCE : null);
		}
	}

	@BeforeClass
	public static void setUpDatabase() throws Exception {
		DATA_SOURCE.setURL("jdbc:postgresql://127.0.0.1:5432/jtc");
		DATA_SOURCE.setUser("postgres");
		System.setProperty(Context.INITIAL_CONTEXT_FACTORY, TestContextFactory.class.getName());
		String lvSql = new String(Files.readAllBytes(Paths.get("src/main/resources/sql/jtc.sql")), StandardCharsets.UTF_8);
		try (Connection lvConnection = DATA_SOURCE.getConnection(); Statement lvStatement = lvConnection.createStatement()) {
			for (String lvCommand : lvSql.split(";\\s*\\n")) {
				if (lvCommand.replaceAll("(?m)^--.*$", "").trim().length() > 0) {
					lvStatement.execute(lvCommand);
				}
			}
			lvStatement.execute("DELETE FROM ad_templist WHERE id_listy LIKE '" + SESSION + "%' OR nazwa = 'templist-test'");
		}
	}

	@AfterClass
	public static void tearDown() {
		System.clearProperty(Context.INITIAL_CONTEXT_FACTORY);
	}

	private static TempListService service() {
		AppData lvAppData = new AppData();
		lvAppData.setDefaultDataSourceName("JtcDS");
		return new TempListService(lvAppData);
	}

	private static TempListItems items(String... pmIds) {
		TempListItems lvItems = new TempListItems();
		lvItems.addAll(Arrays.asList(pmIds));
		return lvItems;
	}

	private static TreeSet<String> itemsOf(int pmListId) throws Exception {
		TreeSet<String> lvItems = new TreeSet<String>();
		try (Connection lvConnection = DATA_SOURCE.getConnection();
				PreparedStatement lvStatement = lvConnection.prepareStatement("SELECT id_rekordu FROM ad_templist_pozycja WHERE id_ad_templist = ?")) {
			lvStatement.setInt(1, pmListId);
			ResultSet lvResultSet = lvStatement.executeQuery();
			while (lvResultSet.next()) {
				lvItems.add(lvResultSet.getString(1));
			}
		}
		return lvItems;
	}

	@Test
	public void workingListItemsSaveAndCopy() throws Exception {
		TempListService lvService = service();
		int lvListId = lvService.addItems(LIST, "T1", items("1", "2"), LIST);
		assertTrue(lvListId > 0);
		assertEquals(lvListId, lvService.addItems(LIST, "T1", items("2", "3"), LIST));
		assertEquals(new TreeSet<String>(Arrays.asList("1", "2", "3")), itemsOf(lvListId));

		lvService.deleteItems(LIST, "T1", items("1"));
		lvService.save(LIST, "templist-test", "T1", "opis");
		assertTrue(lvService.find("templist-test", "T1"));
		assertFalse(lvService.find("templist-test", "T2"));

		lvService.deleteAllItems(LIST, "T1");
		assertTrue(itemsOf(lvListId).isEmpty());
		assertEquals(lvListId, lvService.copy(LIST, "templist-test", "T1"));
		assertEquals(new TreeSet<String>(Arrays.asList("2", "3")), itemsOf(lvListId));
	}

	@Test
	public void deletingRemovesOnlyWorkingLists() throws Exception {
		TempListService lvService = service();
		int lvFirst = lvService.addItems(SESSION + "-a", "T1", items("1"), SESSION + "-a");
		int lvSecond = lvService.addItems(SESSION + "-b", "T1", items("1"), SESSION + "-b");
		lvService.save(SESSION + "-a", "templist-test", "T1", null);

		assertTrue(lvService.delete(SESSION + "-a", "T1", null, false));
		assertTrue(itemsOf(lvFirst).isEmpty());
		lvService.deleteAll(SESSION);
		assertTrue(itemsOf(lvSecond).isEmpty());
		assertTrue(lvService.find("templist-test", "T1"));
	}
}
