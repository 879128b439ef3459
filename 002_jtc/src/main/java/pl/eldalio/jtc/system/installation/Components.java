/*
 * Maps component names to Component objects and, apart from the map, keeps one JBoss and one
 * database component reference; those two setters do not touch the map entries.
 */
package pl.eldalio.jtc.system.installation;

import java.util.ArrayList;
import java.util.HashMap;

public class Components extends HashMap<String, Component>
{
	private static final long serialVersionUID = -2637985690951188879L;
	private JBossComponent mJBossComponent = null;
	private DBComponent mDBComponent = null;
	
	public JBossComponent getJBossComponent()
	{
		return mJBossComponent;
	}
	public void setJBossComponent(JBossComponent pmJBossComponent)
	{
		this.mJBossComponent = pmJBossComponent;
	}
	public DBComponent getDBComponent()
	{
		return mDBComponent;
	}
	public void setDBComponent(DBComponent pmDBComponent)
	{
		this.mDBComponent = pmDBComponent;
	}
	public ArrayList<String> getComponentList()
	{
		// A fresh copy of the keys, in unspecified HashMap order.
		ArrayList<String> lvComponents = new ArrayList<String>();
		lvComponents.addAll(this.keySet());
		return lvComponents;
	}
}
