/*
 * MBean whose start builds a ConfigParams set and stores it in Cache under the configured name.
 * The set holds a ConfigFileName entry resolved against the server home directory, followed by the
 * repeated name=value Param attributes. The setters must run before start, since start reads them
 * only once.
 */
package pl.eldalio.jtc.server;

import java.util.ArrayList;

import org.jboss.system.server.ServerConfigLocator;

import pl.eldalio.jtc.common.Utils;
import pl.eldalio.jtc.common.settings.ConfigParams;

/**
 * Usługa (MBean) wczytująca nazwany zestaw parametrów konfiguracyjnych
 * (atrybuty Param w postaci nazwa=wartość) do pamięci podręcznej. Parametr
 * ConfigFileName wskazuje plik *-service.xml usługi, w którym
 * Cache.setConfigParam zapisuje zmienione parametry.
 */
public class ConfigService implements ConfigServiceMBean
{
	private String				mConfigName		= null;
	private String				mConfigFileName	= null;
	private ArrayList<String>	mParams			= new ArrayList<String>();

	public void start() throws Exception
	{
		ConfigParams<String, String> lvConfigParams = new ConfigParams<String, String>();
		lvConfigParams.add("ConfigFileName", Utils.normalizeFilePath(ServerConfigLocator.locate().getServerHomeDir() + "/" + mConfigFileName));
		for (String lvParam : mParams)
		{
			int lvIndex = lvParam.indexOf('=');
			// An index above zero requires a non-empty name. Only the first '=' splits, so "a=b=c"
			// gives name a and value "b=c", and "a=" gives an empty value. "=1", or text with no
			// '=', is logged and skipped.
			if (lvIndex > 0)
				lvConfigParams.add(lvParam.substring(0, lvIndex), lvParam.substring(lvIndex + 1));
			else
				Log.error("Niepoprawny parametr '%s' konfiguracji '%s'.", lvParam, mConfigName);
		}
		Cache.setConfig(mConfigName, lvConfigParams);
		// The count covers every Param entry, including any skipped as malformed.
		Log.console("Konfiguracja '%s' wczytana (%d parametrów).", mConfigName, mParams.size());
	}

	public String getConfigName()
	{
		return mConfigName;
	}

	public void setConfigName(String pmConfigName)
	{
		mConfigName = pmConfigName;
	}

	public String getConfigFileName()
	{
		return mConfigFileName;
	}

	public void setConfigFileName(String pmConfigFileName)
	{
		mConfigFileName = pmConfigFileName;
	}

	public void setParam(String pmParam)
	{
		mParams.add(pmParam);
	}
}
