/*
 * Serializable IMetrics implementation keyed by system name, each name mapping to a Components
 * holder. MetricsParser calls addSystem when a SYSTEM element opens and addComponents when it
 * closes. The getters then answer null for an unknown system.
 */
package pl.eldalio.jtc.system.installation;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

public class Metrics implements IMetrics,Serializable
{
	private static final long serialVersionUID = -3660050219790257026L;
	private final HashMap<String, Components> mSystems = new HashMap<String, Components>();

	public void addComponents(String pmSystemName, Components pmComponents)
	{
		// Replaces any holder already stored under the name, including the empty one addSystem
		// created.
		mSystems.put(pmSystemName, pmComponents);
	}
	public Component getComponent(String pmSystemName, String pmComponentName)
	{
		if (mSystems.get(pmSystemName) != null)
			return mSystems.get(pmSystemName).get(pmComponentName);
		return null;
	}
	public ArrayList<String> getComponentList(String pmSystemName)
	{
		if(mSystems.get(pmSystemName) != null)
			return mSystems.get(pmSystemName).getComponentList();
		return null;
	}
	public DBComponent getDBComponent(String pmSystemName)
	{
		if(mSystems.get(pmSystemName) != null)
			return mSystems.get(pmSystemName).getDBComponent();
		return null;
	}
	public JBossComponent getJBossComponent(String pmSystemName)
	{
		if(mSystems.get(pmSystemName) != null)
			return mSystems.get(pmSystemName).getJBossComponent();
		return null;
	}
	public void addSystem(String pmSystemNam)
	{
		// Repeated calls keep the existing holder, so a second addSystem for the same name never
		// resets a system.
		if(!mSystems.containsKey(pmSystemNam))
			mSystems.put(pmSystemNam, new Components());
	}
	public ArrayList<String> getSystemList()
	{
		// A fresh list on each call, so callers may change it; its order follows the HashMap and
		// is not stable.
		ArrayList<String> lvSystems = new ArrayList<String>();
		lvSystems.addAll(this.mSystems.keySet());
		return lvSystems;
	}
	
}
