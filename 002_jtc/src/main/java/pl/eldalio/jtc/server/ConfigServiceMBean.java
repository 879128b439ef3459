package pl.eldalio.jtc.server;

/**
 * Interfejs usługi konfiguracyjnej (MBean) udostępniającej nazwany zestaw
 * parametrów konfiguracyjnych w pamięci podręcznej.
 */
public interface ConfigServiceMBean
{
	/**
	 * Metoda umieszcza parametry konfiguracji w pamięci podręcznej.
	 */
	public void start() throws Exception;

	public String getConfigName();

	public void setConfigName(String pmConfigName);

	public String getConfigFileName();

	public void setConfigFileName(String pmConfigFileName);

	/**
	 * Dodaje parametr w postaci nazwa=wartość (atrybut powtarzalny).
	 */
	public void setParam(String pmParam);
}
