/*
 * Holds one application's configuration as JMX attributes and, on start, loads that application
 * into the server cache. Every getter and setter reads or writes the single AppData object created
 * in the constructor. start() removes the old cache tree for the system/app pair, registers the
 * same AppData with Cache, prints the settings to the console, and then calls Cache.loadFiles. The
 * mStarted flag makes repeated start calls do nothing until stop() clears it. listCache() is a
 * read-only dump that works whether or not the service is started.
 */
package pl.eldalio.jtc.server;

import pl.eldalio.jtc.common.Strings;
import pl.eldalio.jtc.server.ejb.stateful.ActionBeanController;
import pl.eldalio.jtc.server.semaphore.SemaphoreController;

/**
 * Klasa implementuje interfejs ServiceMBean czyli zestaw funkcjonalności
 * dostępnych dla administratora (poprzez konsolę JMX zawartą w serwerze
 * aplikacyjnym JBossa).
 */
public class Service implements ServiceMBean
{
	/**
	 * Guards start(). It is true from the moment start begins until stop() runs, so the cache
	 * reset and file load run at most once per start/stop cycle.
	 */
	private boolean			mStarted	= false;
	/**
	 * The one configuration object behind all attribute accessors. start() passes this same
	 * instance to Cache.setAppData and Cache.loadFiles, so the values set before start are the
	 * ones used.
	 */
	private AppData			mAppData	= null;

	/**
	 * Each new instance begins with a fresh AppData holding whatever defaults AppData gives. The
	 * container is expected to apply the attribute setters before calling start.
	 */
	public Service()
	{
		super();
		mStarted = false;
		mAppData = new AppData();
	}

	public void start() throws Exception
	{
		// A second start while already started is ignored entirely: no cache removal, no banner
		// and no reload.
		if (!mStarted)
		{
			// The flag is raised before any work. If a later step throws, the service stays marked
			// as started and further start calls do nothing until stop() resets it. The node
			// removed next is "/JTC/" + system + "/" + app; for system S and app A that is
			// "/JTC/S/A".
			mStarted = true;

			//usunięcie starego obrazu drzewa pamięci podręcznej danej aplikacji
			TreeCacheProxy.remove("/JTC/" + getSystemName() + "/" + getAppName());

			//dołączenie danych konfiguracyjnych aplikacji do pamięci podręcznej
			Cache.setAppData(getSystemName(), getAppName(), mAppData);

			// The banner is printed after the AppData is registered and before the files are
			// loaded. It shows the values as they are at that moment, except window width, height
			// and mode, which are not printed.
			Log.consoleTopFrame();
			Log.console("Java Thin Client Loader, Copyright(c) 2005-2008 Example Corp.");
			Log.consoleMiddleFrame();
			Log.console("          Application name: %s", getAppName());
			Log.console("               System name: %s", getSystemName());
			Log.console("     Application file name: %s", getAppFileName());
			Log.console("          Schema file name: %s", getSchemaFileName());
			Log.console("       Temporary directory: %s", getTemporaryDirName());
			Log.console("        Default datasource: %s", getDefaultDataSourceName());
			Log.console("       Default SQL dialect: %s", getDefaultDialectName());
			// Packet size is an int, so it uses %d. The other values are strings formatted with
			// %s.
			Log.console("  Default data packet size: %d", getDefaultPacketSize());
			Log.console("        Default user login: %s", getDefaultUserLogin());
			Log.console("         Default user role: %s", getDefaultUserRoleName());
			Log.console("        Security bean name: %s", getSecurityBeanName());
			Log.console("           Trace bean name: %s", getTraceBeanName());
			Log.console("    ProcessState bean name: %s", getProcessStateBeanName());
			Log.console("   File transfer bean name: %s", getFileTransferBeanName());
			Log.console("      Dictionary bean name: %s", getDictionaryBeanName());
			Log.console("            Main form name: %s", getMainFormName());
			Log.console("                Theme name: %s", getThemeName());
			Log.console("  Temp list load form name: %s", getTempListLoadFormName());
			Log.console("  Temp list save form name: %s", getTempListSaveFormName());
			Log.console("     Filter load form name: %s", getFilterLoadFormName());
			Log.console("     Filter save form name: %s", getFilterSaveFormName());
			Log.console("     Report load form name: %s", getReportLoadFormName());
			Log.console("     Report save form name: %s", getReportSaveFormName());
			Log.consoleMiddleFrame();

			//wczytanie niezbędnych plików
			Cache.loadFiles(mAppData);

			// The bottom frame is printed only after Cache.loadFiles returns. If loading throws,
			// the exception leaves start() and the console frame stays open.
			Log.consoleBottomFrame();
		}
	}

	/**
	 * Stopping only clears the flag. Cached data and loaded files stay in place until the next
	 * start() removes the tree and reloads it.
	 */
	public void stop() throws Exception
	{
		if (mStarted)
		{
			mStarted = false;
		}
	}

	/**
	 * Builds a plain-text dump of three structures, each taken from root "/": the tree cache, then
	 * the semaphores, then the ActionBean controller. Each part is followed by
	 * Strings.getLineSeparator(). The method does not check mStarted.
	 */
	public String listCache() throws Exception
	{
		StringBuilder lvBuilder = new StringBuilder();
		lvBuilder.append(TreeCacheProxy.debugString("/"));
		lvBuilder.append(Strings.getLineSeparator());
		lvBuilder.append(SemaphoreController.debugString("/"));
		lvBuilder.append(Strings.getLineSeparator());
		lvBuilder.append(ActionBeanController.debugString("/"));
		lvBuilder.append(Strings.getLineSeparator());
		return lvBuilder.toString();
	}

	/**
	 * The getter/setter pairs only forward to mAppData. Setters do not check mStarted, so a change
	 * made after start is not printed and not reloaded until a stop/start pair reruns start().
	 */
	public String getAppName()
	{
		return mAppData.getAppName();
	}

	public void setAppName(String pmAppName)
	{
		mAppData.setAppName(pmAppName);
	}

	public String getSystemName()
	{
		return mAppData.getSystemName();
	}

	public void setSystemName(String pmSystemName)
	{
		mAppData.setSystemName(pmSystemName);
	}

	public String getAppFileName()
	{
		return mAppData.getAppFileName();
	}

	public void setAppFileName(String pmAppFileName)
	{
		mAppData.setAppFileName(pmAppFileName);
	}

	public String getSchemaFileName()
	{
		return mAppData.getSchemaFileName();
	}

	public void setSchemaFileName(String pmSchemaFileName)
	{
		mAppData.setSchemaFileName(pmSchemaFileName);
	}

	public String getTemporaryDirName()
	{
		return mAppData.getTemporaryDirName();
	}

	public void setTemporaryDirName(String pmTemporaryDirName)
	{
		mAppData.setTemporaryDirName(pmTemporaryDirName);
	}

	public String getDefaultDataSourceName()
	{
		return mAppData.getDefaultDataSourceName();
	}

	public void setDefaultDataSourceName(String pmDefaultDataSourceName)
	{
		mAppData.setDefaultDataSourceName(pmDefaultDataSourceName);
	}

	public String getDefaultDialectName()
	{
		return mAppData.getDefaultDialectName();
	}

	public void setDefaultDialectName(String pmDefaultDialectName)
	{
		mAppData.setDefaultDialectName(pmDefaultDialectName);
	}

	/**
	 * No range check is made here; any int passes straight to AppData.
	 */
	public int getDefaultPacketSize()
	{
		return mAppData.getDefaultPacketSize();
	}

	public void setDefaultPacketSize(int pmDefaultPacketSize)
	{
		mAppData.setDefaultPacketSize(pmDefaultPacketSize);
	}

	public String getDefaultUserLogin()
	{
		return mAppData.getDefaultUserLogin();
	}

	public void setDefaultUserLogin(String pmDefaultUserLogin)
	{
		mAppData.setDefaultUserLogin(pmDefaultUserLogin);
	}

	public String getDefaultUserRoleName()
	{
		return mAppData.getDefaultUserRoleName();
	}

	public void setDefaultUserRoleName(String pmDefaultUserRoleName)
	{
		mAppData.setDefaultUserRoleName(pmDefaultUserRoleName);
	}

	public String getSecurityBeanName()
	{
		return mAppData.getSecurityBeanName();
	}

	public void setSecurityBeanName(String pmSecurityBeanName)
	{
		mAppData.setSecurityBeanName(pmSecurityBeanName);
	}

	public String getTraceBeanName()
	{
		return mAppData.getTraceBeanName();
	}

	public void setTraceBeanName(String pmTraceBeanName)
	{
		mAppData.setTraceBeanName(pmTraceBeanName);
	}

	public String getProcessStateBeanName()
	{
		return mAppData.getProcessStateBeanName();
	}

	public void setProcessStateBeanName(String pmProcessStateBeanName)
	{
		mAppData.setProcessStateBeanName(pmProcessStateBeanName);
	}

	public String getFileTransferBeanName()
	{
		return mAppData.getFileTransferBeanName();
	}

	public void setFileTransferBeanName(String pmFileTransferBeanName)
	{
		mAppData.setFileTransferBeanName(pmFileTransferBeanName);
	}

	public String getDictionaryBeanName()
	{
		return mAppData.getDictionaryBeanName();
	}

	public void setDictionaryBeanName(String pmDictionaryBeanName)
	{
		mAppData.setDictionaryBeanName(pmDictionaryBeanName);
	}

	public String getMainFormName()
	{
		return mAppData.getMainFormName();
	}

	/**
	 * The parameter is named after the form, but the value is stored as the main form name.
	 */
	public void setMainFormName(String pmMainForm)
	{
		mAppData.setMainFormName(pmMainForm);
	}

	public String getTempListLoadFormName()
	{
		return mAppData.getTempListLoadFormName();
	}

	public void setTempListLoadFormName(String pmTempListLoadForm)
	{
		mAppData.setTempListLoadFormName(pmTempListLoadForm);
	}

	public String getTempListSaveFormName()
	{
		return mAppData.getTempListSaveFormName();
	}

	public void setTempListSaveFormName(String pmTempListSaveForm)
	{
		mAppData.setTempListSaveFormName(pmTempListSaveForm);
	}

	public String getFilterLoadFormName()
	{
		return mAppData.getFilterLoadFormName();
	}

	public void setFilterLoadFormName(String pmFilterLoadForm)
	{
		mAppData.setFilterLoadFormName(pmFilterLoadForm);
	}

	public String getFilterSaveFormName()
	{
		return mAppData.getFilterSaveFormName();
	}

	public void setFilterSaveFormName(String pmFilterSaveForm)
	{
		mAppData.setFilterSaveFormName(pmFilterSaveForm);
	}

	public String getReportLoadFormName()
	{
		return mAppData.getReportLoadFormName();
	}

	public void setReportLoadFormName(String pmReportLoadForm)
	{
		mAppData.setReportLoadFormName(pmReportLoadForm);
	}

	public String getReportSaveFormName()
	{
		return mAppData.getReportSaveFormName();
	}

	public void setReportSaveFormName(String pmReportSaveForm)
	{
		mAppData.setReportSaveFormName(pmReportSaveForm);
	}

	public String getThemeName()
	{
		return mAppData.getThemeName();
	}

	public void setThemeName(String pmTheme)
	{
		mAppData.setThemeName(pmTheme);
	}

	/**
	 * The window width, height and mode are stored like the other attributes but are absent from
	 * the startup banner.
	 */
	public int getWindowWidth()
	{
		return mAppData.getWindowWidth();
	}

	public void setWindowWidth(int pmWindowWidth)
	{
		mAppData.setWindowWidth(pmWindowWidth);
	}

	public int getWindowHeight()
	{
		return mAppData.getWindowHeight();
	}

	public void setWindowHeight(int pmWindowHeight)
	{
		mAppData.setWindowHeight(pmWindowHeight);
	}

	public String getWindowMode()
	{
		return mAppData.getWindowMode();
	}

	public void setWindowMode(String pmWindowMode)
	{
		mAppData.setWindowMode(pmWindowMode);
	}
}
