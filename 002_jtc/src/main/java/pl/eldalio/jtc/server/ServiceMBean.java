/*
 * Declares the management interface that Service implements. Under the JMX standard MBean
 * convention, an interface named after the class plus "MBean" is exposed to the console. Each
 * getX/setX pair becomes a read-write attribute X, and start, stop and listCache become callable
 * operations. Only members declared here are visible through JMX, so adding an attribute means
 * adding the pair both here and in Service.
 */
package pl.eldalio.jtc.server;

/**
 * Interfejs określa zestaw funkcjonalności dostępnych dla administratora
 * (poprzez konsolę JMX zawartą w serwerze aplikacyjnym JBossa).
 */
public interface ServiceMBean
{
	/**
	 * Metoda uruchamia usługę i wczytuje pliki aplikacji do pamięci
	 * podręcznej na podstawie parametrów konfiguracyjnych.
	 */
	public void start() throws Exception;

	/**
	 * Metoda zatrzymuje usługę.
	 */
	public void stop() throws Exception;

	/**
	 * Metoda zwraca opis zawartości pamięci podręcznej (TreeCache), semaforów
	 * oraz kontrolera obiektów ActionBean.
	 */
	public String listCache() throws Exception;

	// ***** Settery i gettery na potrzeby JMX MBean *******************

	public String getAppName();

	/**
	 * Attribute names come from the method names, not the parameter names. getAppName and
	 * setAppName together form the single attribute AppName.
	 */
	public void setAppName(String pmAppName);

	public String getSystemName();

	public void setSystemName(String pmSystemName);

	public String getAppFileName();

	public void setAppFileName(String pmAppFileName);

	public String getSchemaFileName();

	public void setSchemaFileName(String pmSchemaFileName);

	public String getTemporaryDirName();

	public void setTemporaryDirName(String pmTemporaryDirName);

	public String getDefaultDataSourceName();

	public void setDefaultDataSourceName(String pmDefaultDataSourceName);

	public String getDefaultDialectName();

	public void setDefaultDialectName(String pmDefaultDialectName);

	/**
	 * Packet size and the window dimensions are typed int, so the console accepts only integer
	 * values for them.
	 */
	public int getDefaultPacketSize();

	public void setDefaultPacketSize(int pmDefaultPacketSize);

	public String getDefaultUserLogin();

	public void setDefaultUserLogin(String pmDefaultUserLogin);

	public String getDefaultUserRoleName();

	public void setDefaultUserRoleName(String pmDefaultUserRoleName);

	public String getSecurityBeanName();

	public void setSecurityBeanName(String pmSecurityBeanName);

	public String getTraceBeanName();

	public void setTraceBeanName(String pmTraceBeanName);

	public String getProcessStateBeanName();

	public void setProcessStateBeanName(String pmProcessStateBeanName);

	public String getFileTransferBeanName();

	public void setFileTransferBeanName(String pmFileTransferBeanName);

	public String getDictionaryBeanName();

	public void setDictionaryBeanName(String pmDictionaryBeanName);

	public String getMainFormName();

	public void setMainFormName(String pmMainForm);

	public String getThemeName();

	public void setThemeName(String pmTheme);

	/**
	 * The window width, height and mode attributes are exposed here and stored in AppData, but
	 * Service does not log them at start.
	 */
	public int getWindowWidth();

	public void setWindowWidth(int pmWindowWidth);

	public int getWindowHeight();

	public void setWindowHeight(int pmWindowHeight);

	public String getWindowMode();

	public void setWindowMode(String pmWindowMode);

	/**
	 * The parameter names omit "Name", but the attribute is still TempListLoadFormName because JMX
	 * derives it from the getter and setter.
	 */
	public String getTempListLoadFormName();

	public void setTempListLoadFormName(String pmTempListLoadForm);

	public String getTempListSaveFormName();

	public void setTempListSaveFormName(String pmTempListSaveForm);

	public String getFilterLoadFormName();

	public void setFilterLoadFormName(String pmFilterLoadForm);

	public String getFilterSaveFormName();

	public void setFilterSaveFormName(String pmFilterSaveForm);

	public String getReportLoadFormName();

	public void setReportLoadFormName(String pmReportLoadForm);

	public String getReportSaveFormName();

	public void setReportSaveFormName(String pmReportSaveForm);
}
