/*
 * Launches and stops the application server. main takes the home directory from the first argument
 * or from Updater, then start parses installation/metrics.xml under it and passes the metrics to a
 * SystemManager, which starts JBoss. setHomeDir must run before start, because getMetrics builds
 * its path from mHomeDir. stopJBoss sets the JNDI client properties and delegates to JBoss's
 * Shutdown.
 */
package pl.eldalio.jtc.system;

import java.io.File;
import java.rmi.RemoteException;

import org.jboss.Shutdown;

import pl.eldalio.jtc.system.installation.IMetrics;
import pl.eldalio.jtc.system.installation.MetricsParser;
import pl.eldalio.jtc.system.manager.SystemManager;
import pl.eldalio.jtc.system.manager.SystemManagerRemote;
import pl.eldalio.jtc.update.Updater;

public class JTCServer implements Server
{
  private String mHomeDir = null;

  public static void main(String[] args)
  {
    JTCServer lvServer = new JTCServer();
    lvServer.setHomeDir(args.length > 0 ? args[0] : Updater.getHomeDir());
    lvServer.start(args);
  }

  @Override
  public void start(String[] args)
  {
    // When parsing fails, the process exits with status 1 before any SystemManager is created.
    IMetrics lvMetrics = getMetrics(mHomeDir);
    if(lvMetrics == null)
    {
      System.err.println("Can't parse metrics.xml");
      System.exit(1);
    }
    SystemManagerRemote lvSystemManager;
    try
    {
      lvSystemManager = new SystemManager(mHomeDir, lvMetrics);
      lvSystemManager.startJBoss();
    }
    catch (RemoteException e)
    {
      // A RemoteException from creating or starting the manager is only printed; the process does
      // not exit here.
      e.printStackTrace();
    }
  }

  private IMetrics getMetrics(String pmHomeDir)
  {
    MetricsParser lvMetricsParser = new MetricsParser();
    // For home "/opt/jtc" on Unix this gives "/opt/jtc/installation/metrics.xml"; null is returned
    // whenever parse reports failure.
    File lvMetricsFile = new File(pmHomeDir + File.separator + "installation" + File.separator + "metrics.xml");
    if(lvMetricsParser.parse(lvMetricsFile))
    {
      return lvMetricsParser.getMetrics();
    }
    return null;
  }

  @Override
  public void setHomeDir(String pmHomeDir)
  {
    mHomeDir = pmHomeDir;
  }

  @Override
  public void stopJBoss(String[] args)
  {
    try
    {
      System.setProperty("java.naming.factory.initial", "org.jnp.interfaces.NamingContextFactory");
      System.setProperty("java.naming.factory.url.pkgs", "org.jboss.naming:org.jnp.interfaces");
      // Keeps a provider URL already set as a system property and falls back to local port 1099
      // otherwise.
      System.setProperty("java.naming.provider.url", System.getProperty("java.naming.provider.url", "jnp://127.0.0.1:1099"));
      System.setProperty("jnp.disableDiscovery", "true");
      // The caller's arguments are passed unchanged to Shutdown, and any exception it throws is
      // printed rather than rethrown.
      Shutdown.main(args);
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }




}
