/*
 * Runs an RMI control object on loopback port 10666 that launches, tracks and stops an external
 * application server process. startJBoss builds a command line, runs it through an ExecManager and
 * sets the state to STARTING. A later remote setJBossStarted call moves it to STARTED. Stopping
 * loads a Server implementation from jars under the home directory, asks it to stop, then stops
 * the ExecManager and resets the state to STOPPED. A shutdown hook and destroy handle teardown of
 * the process and of the RMI binding.
 */
package pl.eldalio.jtc.system.manager;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLClassLoader;
import java.rmi.Naming;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.RMIServerSocketFactory;
import java.rmi.server.UnicastRemoteObject;
import java.util.ArrayList;
import java.util.StringTokenizer;

import pl.eldalio.jtc.system.Server;
import pl.eldalio.jtc.system.exec.ExecManager;
import pl.eldalio.jtc.system.installation.IMetrics;

public class SystemManager implements SystemManagerRemote, Serializable
{
	private static final long serialVersionUID = 8987168225321623469L; 
	/*Enums*/
	public enum JBossState
	{
		STARTING,
		STARTED,
		STOPPED
	}
	
	private String mHomeDir = null;
	private ExecManager mJBossExecManager = null;
	/**
	 * Read by the shutdown hook to decide whether a stop is still needed at JVM exit.
	 */
	private JBossState mJBossState = JBossState.STOPPED;
	
	private final ShutdownHook mShutdownHook;
    
    private IMetrics mMetrics = null;
	
	public SystemManager(String pmHomeDir, IMetrics pmMetrics) throws RemoteException
	{
		mHomeDir = pmHomeDir;
        mMetrics = pmMetrics;       
		
		/**
		 * Registering server in the RMI registry
		 */
		try
		{
			// The same loopback factory serves both the exported object and the registry, so
			// neither listens on external interfaces.
			RMIServerSocketFactory lvServerSocketFactory = loopbackServerSocketFactory();
			System.setProperty("java.rmi.server.hostname", "127.0.0.1");
			// Port 0 lets the runtime pick an anonymous port. The null client factory means
			// clients use default sockets.
			UnicastRemoteObject.exportObject(this, 0, null, lvServerSocketFactory);
			// The registry is created inside this JVM, so it exists only while this process runs.
			Registry lvRegistry = LocateRegistry.createRegistry(10666, null, lvServerSocketFactory);
			System.out.println(lvRegistry.toString());
			// rebind replaces any earlier binding under the same name instead of failing.
			Naming.rebind("//" + "127.0.0.1" + ":" + 10666 + "/" + "JTCSystemManager", this);
			
		}catch(Exception e)
		{
			e.printStackTrace();
			// Any registration failure ends the JVM with status 1, so no half-exported manager
			// survives.
			System.exit(1);
		}
		
		mShutdownHook = new ShutdownHook(this);
		
		mShutdownHook.setDaemon(true);
		
		try
		{
			// addShutdownHook throws if the JVM is already shutting down. Here that is only
			// logged, and the manager keeps running without the hook.
			Runtime.getRuntime().addShutdownHook(mShutdownHook);
			System.out.println("JTC Shutdown hook added");
		}catch (Exception e)
		{
			System.out.println("Failed to add shutdown hook; ignoring");
			e.printStackTrace();
		}
	}
	
	private static RMIServerSocketFactory loopbackServerSocketFactory()
	{
		return new RMIServerSocketFactory()
		{
			public ServerSocket createServerSocket(int pmPort) throws IOException
			{
				// Backlog 0 lets the socket implementation choose its default queue length.
				return new ServerSocket(pmPort, 0, InetAddress.getByName("127.0.0.1"));
			}
		};
	}
	
	public void startJBoss() throws RemoteException
	{
		// Only one launched process is tracked at a time. A second start throws until a stop
		// clears mExecManager.
		if(mJBossExecManager == null)
		{
			String[] lvParam = null;
			
			// Uses the first system in the metrics list, so an empty list makes get(0) throw.
			String lvStartCommand = mMetrics.getJBossComponent(mMetrics.getSystemList().get(0)).getStart();
			if(lvStartCommand != null)
			{
				lvParam = getJBossStartCommand(lvStartCommand);
			}
			else
			{
				// Fallback when no start command is configured: run.bat in the home bin directory
				// with the "default" configuration.
				String lvRunProgram = mHomeDir + File.separator + "bin" + File.separator + "run.bat";
				lvParam = new String[] {lvRunProgram, "-c", "default"};
			}
			
			mJBossExecManager = new ExecManager(lvParam, new File(mHomeDir + File.separator + "bin"), true);
			mJBossExecManager.start();	
			// Remains STARTING until a client calls setJBossStarted.
			mJBossState = JBossState.STARTING;
		}
		else
		{
			throw new RemoteException("JBoss already started");
		}
	}
	
	private String[] getJBossStartCommand(String pmStartCommand)
	{
		// Splits on whitespace and substitutes the home path in each token. For example,
		// "%JBOSS_HOME%/bin/run.sh -c all" with home /opt/x becomes ["/opt/x/bin/run.sh", "-c",
		// "all"].
		StringTokenizer lvStrTok = new StringTokenizer(pmStartCommand);
		ArrayList<String> lvArray = new ArrayList<String>();
		
		while(lvStrTok.hasMoreTokens())
		{
			lvArray.add(lvStrTok.nextToken().replace("%JBOSS_HOME%", mHomeDir));
		}
		
		return lvArray.toArray(new String[lvArray.size()]);
	}

	public void setJBossStarted() throws RemoteException
	{
		// Sets STARTED regardless of the current state.
		mJBossState = JBossState.STARTED;
	}
	
	public boolean isJBossStarted() throws RemoteException
	{
		return mJBossState == JBossState.STARTED;
	}
	
	public void stopJBoss(String[] args) throws RemoteException
	{
		ClassLoader lvOldCL = null;
		
		try
		{
			lvOldCL = Thread.currentThread().getContextClassLoader();
			// A fresh class loader is built on every call, so classes from the listed jars are
			// loaded apart from this manager's own classpath.
			ClassLoader lvNewClassLoader = prepareStopContextClassLoader();
			Thread.currentThread().setContextClassLoader(lvNewClassLoader);

			Class<?> lvClass = lvNewClassLoader.loadClass("pl.eldalio.jtc.system.JTCServer");
			// newInstance needs a public no-argument constructor on the loaded class.
			Server lvServer = (Server)lvClass.newInstance();			
			
			lvServer.stopJBoss(args);
		}catch(Exception e)
		{
			// Failures are only printed, so the callers below still stop the ExecManager and mark
			// the state STOPPED.
			e.printStackTrace();
			return;
		}finally
		{
			// Restores the caller's context loader whether or not the stop succeeded.
			Thread.currentThread().setContextClassLoader(lvOldCL);
		}
	}
	
	public void stopJBoss() throws RemoteException
	{
		// "-S" is the argument passed for a normal stop; haltJBoss passes "-H" instead.
		String args[] = {"-S"};
		stopJBoss(args);	
		
		if(mJBossExecManager != null)
		{
			mJBossExecManager.stop();
			// Clearing the reference is what allows startJBoss to run again.
			mJBossExecManager = null;
		}
		else
		{
			System.out.println("JBoss Exec Manager is null !");
		}
		
		mJBossState = JBossState.STOPPED;
	}
	
	protected void haltJBoss() throws Exception
	{
		String args[] = {"-H"};		
		stopJBoss(args);
		
		if(mJBossExecManager != null)
		{
			mJBossExecManager.stop();
			mJBossExecManager = null;
		}
		else
		{
			System.out.println("JBoss Exec Manager is null !");
		}
		
		mJBossState = JBossState.STOPPED;
	}
	
	private ClassLoader prepareStopContextClassLoader() throws MalformedURLException
	{	
		// Six jars from the server lib, bin and client directories. The single-argument
		// URLClassLoader uses the system class loader as parent.
		URL[] lvURL = new URL[6];
		lvURL[0] = (new File(mHomeDir + "/server/all/lib/" + "jtc-server.jar")).toURI().toURL();
		lvURL[1] = (new File(mHomeDir + "/server/all/lib/" + "jtc-common.jar")).toURI().toURL();
		lvURL[2] = (new File(mHomeDir + "/server/all/lib/" + "jtc-update.jar")).toURI().toURL();					
	
        lvURL[3] = (new File(mHomeDir + "/bin/" + "shutdown.jar")).toURI().toURL();
		
		lvURL[4] = (new File(mHomeDir + "/client/" + "jbossall-client.jar")).toURI().toURL();
        lvURL[5] = (new File(mHomeDir + "/server/all/lib" + "/jnpserver.jar")).toURI().toURL();
       	
		return new URLClassLoader(lvURL);
	}
	
	public void destroy() throws RemoteException
	{
		try
		{
			// Unbind failures are only printed, so unexport and exit still happen.
			Naming.unbind("//" + "127.0.0.1" + ":" + 10666 + "/" + "JTCSystemManager");
		}catch (MalformedURLException e)
		{
			e.printStackTrace();
		}catch (NotBoundException e)
		{
			e.printStackTrace();
		}
		
		// true forces unexport even while calls are in progress.
		UnicastRemoteObject.unexportObject(this, true);
		// System.exit runs the registered shutdown hook, which stops the process if the state is
		// not STOPPED.
		System.exit(0);
	}
	
	private class ShutdownHook extends Thread
	{
		SystemManager mSystemManager = null;
		
		public ShutdownHook(SystemManager pmSystemManager)
		{
			mSystemManager = pmSystemManager;
		}
		
		public void run()
		{
			// Skips the stop when the process was already stopped, which avoids a second stop call
			// at exit.
			if (mSystemManager.mJBossState != JBossState.STOPPED)
			{
				try
				{
					mSystemManager.stopJBoss();
				} catch (RemoteException e)
				{
					e.printStackTrace();
				}
			}
		}
	}
}
