/*
 * Declares five no-argument remote operations, one returning a boolean, which SystemManager_Stub
 * forwards over RMI. Each may throw RemoteException.
 */
package pl.eldalio.jtc.system.manager;

import java.rmi.Remote;
import java.rmi.RemoteException;

public interface SystemManagerRemote extends Remote
{
	public void startJBoss() throws RemoteException;
	public void stopJBoss() throws RemoteException;
	public void destroy() throws RemoteException;
	public void setJBossStarted() throws RemoteException;
	public boolean isJBossStarted() throws RemoteException;
}
