/*
 * Lifecycle contract: set the home directory, start, and stop JBoss.
 */
package pl.eldalio.jtc.system;

public interface Server
{
	void start(String[] args);
	void setHomeDir(String pmHomeDir);
	void stopJBoss(String[] args);
}
