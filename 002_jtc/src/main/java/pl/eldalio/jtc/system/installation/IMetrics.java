/*
 * Read-only lookup over systems by name: list the systems, then fetch a system's JBoss, database
 * or named components.
 */
package pl.eldalio.jtc.system.installation;

import java.util.ArrayList;

public interface IMetrics
{
	public ArrayList<String> getSystemList();
	public JBossComponent getJBossComponent(String pmSystemName);
	public DBComponent getDBComponent(String pmSystemName);
	public ArrayList<String> getComponentList(String pmSystemName);
	public Component getComponent(String pmSystemName, String pmComponentName);
}
