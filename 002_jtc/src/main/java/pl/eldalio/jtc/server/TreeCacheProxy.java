package pl.eldalio.jtc.server;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;

import javax.management.MalformedObjectNameException;

import org.jboss.cache.CacheException;
import org.jboss.cache.Fqn;
import org.jboss.cache.TreeCacheMBean;
import org.jboss.mx.util.MBeanProxyExt;
import org.jboss.mx.util.MBeanServerLocator;

/**
 * Klasa udostępnia proste metody enkapsulujące operacje na drzewie pamięci
 * podręcznej, opisanym przez interfejs TreeCacheMBean.
 * 
 * @see org.jboss.cache.TreeCacheMBean
 */
public class TreeCacheProxy
{
	/**
	 * Created once when the class loads and shared by every method; init returns null if the
	 * service name cannot be parsed.
	 */
	private static TreeCacheMBean	mTreeCache	= init();

	/**
	 * Pobranie konkretnej wartości z pamięci podręcznej.
	 */
	public static Object get(String pmPath, String pmKey)
	{
		// Failures are logged, not thrown, so callers see null and cannot tell them apart from a
		// missing value.
		try
		{
			return mTreeCache.get(pmPath, pmKey);
		}
		catch (CacheException e)
		{
			Log.error(e);
		}
		return null;
	}

	/**
	 * Umieszczenie wartości w pamięci podręcznej.
	 */
	public static void put(String pmPath, String pmKey, Object pmObject)
	{
		try
		{
			mTreeCache.put(pmPath, pmKey, pmObject);
		}
		catch (CacheException e)
		{
			Log.error(e);
		}
	}

	/**
	 * Usunięcie całej sekcji drzewa o zadanej nazwie.
	 */
	public static void remove(String pmPath)
	{
		try
		{
			// Removal runs only for an existing node.
			if (mTreeCache.exists(pmPath))
			{
				mTreeCache.remove(pmPath);
			}
		}
		catch (CacheException e)
		{
			Log.error(e);
		}
	}

	/**
	 * Usunięcie wartości z drzewa cache.
	 */
	public static void remove(String pmPath, String pmKey)
	{
		try
		{
			if (mTreeCache.exists(pmPath))
			{
				mTreeCache.remove(pmPath, pmKey);
			}
		}
		catch (CacheException e)
		{
			Log.error(e);
		}
	}

	/**
	 * Wyrzucenie (evict) węzła o zadanej ścieżce z pamięci podręcznej.
	 */
	public static void evict(String pmPath)
	{
		try
		{
			// evict takes an Fqn, so the string path is wrapped first.
			mTreeCache.evict(new Fqn(pmPath));
		}
		catch (CacheException e)
		{
			Log.error(e);
		}
	}

	/**
	 * Zwrócenie zbioru kluczy dla danej gałęzi w drzewie cache.
	 */
	public static Set<?> getKeys(String pmPath)
	{
		try
		{
			return mTreeCache.getKeys(pmPath);
		}
		catch (CacheException e)
		{
			Log.error(e);
		}
		return null;
	}

	/**
	 * Pobranie listy aplikacji dla danego systemu.
	 * @param pmSystem nazwa systemu
	 * @return lista aplikacji
	 */
	public static ArrayList<String> getApplications(String pmSystem)
	{
		ArrayList<String> lvApplications = new ArrayList<String>();
		Set<?> lvSet = null;
		String lvNodeName = null;
		try
		{
			// Children of "//JTC/<system>" are the application names of that system.
			lvSet = mTreeCache.getChildrenNames("//JTC/" + pmSystem);
			if (lvSet != null)
			{
				for (Iterator<?> lvIterator = lvSet.iterator(); lvIterator.hasNext();)
				{
					lvNodeName = (String) lvIterator.next();
					// Keeps the list free of duplicates. The contains check scans the list for
					// each name.
					if (!lvApplications.contains(lvNodeName))
					{
						lvApplications.add(lvNodeName);
					}
				}
			}
		}
		catch (CacheException e)
		{
			e.printStackTrace();
		}
		// Always a list, never null: empty when the node has no children or the lookup fails.
		return lvApplications;
	}

	/**
	 * Pobranie listy systemów.
	 * @return lista systemów
	 */
	public static ArrayList<String> getSystems()
	{
		ArrayList<String> lvSystems = new ArrayList<String>();
		Set<?> lvSet = null;
		String lvNodeName = null;
		try
		{
			// Children of "//JTC" are the system names.
			lvSet = mTreeCache.getChildrenNames("//JTC");
			if (lvSet != null)
			{
				for (Iterator<?> lvIterator = lvSet.iterator(); lvIterator.hasNext();)
				{
					lvNodeName = (String) lvIterator.next();
					if (!lvSystems.contains(lvNodeName))
					{
						lvSystems.add(lvNodeName);
					}
				}
			}
		}
		catch (CacheException e)
		{
			e.printStackTrace();
		}
		return lvSystems;
	}

	/**
	 * Tworzy proxy do usługi TreeCache zarejestrowanej w serwerze JBoss.
	 * 
	 * @return proxy do pamięci podręcznej lub null w razie błędu
	 */
	public static TreeCacheMBean init()
	{
		try
		{
			return (TreeCacheMBean) MBeanProxyExt.create(TreeCacheMBean.class,
					"jboss.cache:service=JtcCache", MBeanServerLocator.locateJBoss());
		}
		catch (MalformedObjectNameException e)
		{
			Log.error(e);
			return null;
		}
	}

	/**
	 * Pobiera bieżący stan drzewa pamięci podręcznej od zadanego węzła.
	 * 
	 * @return bieżący stan cache
	 */
	public static String debugString(String pmRoot)
	{
		StringBuilder lvBuffer = new StringBuilder();
		visitNode(pmRoot, lvBuffer);
		return lvBuffer.toString();
	}

	/**
	 * Rekurencyjne przeprowadzenie wizualizacji drzewa pamięci podręcznej.
	 * 
	 * @param pmNodeName nazwa aktualnego węzła drzewa
	 */
	private static void visitNode(String pmNodeName, StringBuilder pmBuffer)
	{
		Set<?> lvSet = null;
		String lvKey = null;
		try
		{
			// Output is depth-first. Each node gives its path line, then one "path:key" line per
			// key, then its children. For root "/JTC" with key "k" and child "A" it gives "/JTC",
			// "/JTC:k", "/JTC/A".
			pmBuffer.append(pmNodeName).append("\n");
			lvSet = mTreeCache.getKeys(pmNodeName);
			if (lvSet != null)
			{
				for (Iterator<?> lvIterator = lvSet.iterator(); lvIterator.hasNext();)
				{
					// Keys and child names must be Strings. Any other type throws
					// ClassCastException, which is not caught here.
					lvKey = (String) lvIterator.next();
					pmBuffer.append(pmNodeName).append(":").append(lvKey).append("\n");
				}
			}

			lvSet = mTreeCache.getChildrenNames(pmNodeName);
			if (lvSet != null)
			{
				for (Iterator<?> lvIterator = lvSet.iterator(); lvIterator.hasNext();)
				{
					lvKey = (String) lvIterator.next();
					visitNode(pmNodeName + "/" + lvKey, pmBuffer);
				}
			}
		}
		catch (CacheException e)
		{
			// A failure skips the rest of this node and its subtree, but text already appended
			// stays.
			e.printStackTrace();
		}
	}
}
