/*
 * Client-side proxy for SystemManagerRemote: each interface method forwards the call over the
 * RemoteRef inherited from RemoteStub and returns what the server sends back. A static initializer
 * checks once whether RemoteRef offers the reflective invoke(Remote, Method, Object[], long). If
 * it does, each call passes a cached Method plus a per-method long. Otherwise it falls back to
 * newCall, invoke and done, with an index into the operations table and the shared interface hash.
 * Every method rethrows runtime and remote exceptions unchanged and wraps any other checked
 * exception.
 */
package pl.eldalio.jtc.system.manager;

import java.io.IOException;
import java.io.ObjectInput;
import java.lang.reflect.Method;
import java.rmi.RemoteException;
import java.rmi.UnexpectedException;
import java.rmi.UnmarshalException;
import java.rmi.server.Operation;
import java.rmi.server.RemoteCall;
import java.rmi.server.RemoteRef;
import java.rmi.server.RemoteStub;

public final class SystemManager_Stub extends RemoteStub implements SystemManagerRemote
{
	/**
	 * The order fixes the index each method passes to newCall on the older path: destroy is 0,
	 * isJBossStarted 1, setJBossStarted 2, startJBoss 3, stopJBoss 4. Reordering entries without
	 * updating those indices would invoke the wrong remote method.
	 */
	private static final Operation[] operations = {
			new Operation("void destroy()"),
			new Operation("boolean isJBossStarted()"),
			new Operation("void setJBossStarted()"),
			new Operation("void startJBoss()"),
			new Operation("void stopJBoss()")
	};
	
	/**
	 * Sent with every older-path call alongside the operation index; it is not used when
	 * useNewInvoke is true.
	 */
	private static final long interfaceHash = -536131315134010199L;
	private static final long serialVersionUID = 2L;
	/**
	 * Set once by the static initializer and read by every remote method to choose the calling
	 * path.
	 */
	private static boolean useNewInvoke;
	
	/**
	 * Looked up from SystemManagerRemote only after the reflective invoke is found; they may stay
	 * null on the older path, which never reads them.
	 */
	private static Method methodDestroy;
	private static Method methodIsJBossStarted;
	private static Method methodSetJBossStarted;
	private static Method methodStartJBoss;
	private static Method methodStopJBoss;
	
	/**
	 * Caches for classForName results; each ternary below loads a class only while its field is
	 * still null.
	 */
	static Class remoteRefClass;
	static Class remoteClass;
	static Class methodClass;
	static Class objectArrayClass;
	static Class systemManagerRemoteClass;
	
	static 
	{
		try 
		{
			Class cl = (remoteRefClass != null) ? remoteRefClass : (remoteRefClass = classForName("java.rmi.server.RemoteRef"));
			Class[] types = new Class[4];
			types[0] = (remoteClass != null) ? remoteClass : (remoteClass = classForName("java.rmi.Remote"));
			types[1] = (methodClass != null) ? methodClass : (methodClass = classForName("java.lang.reflect.Method"));
			types[2] = (objectArrayClass != null) ? objectArrayClass : (objectArrayClass = classForName("[Ljava.lang.Object;"));
			types[3] = Long.TYPE;
			// Throws NoSuchMethodException when RemoteRef lacks the four-argument invoke, jumping
			// to the catch before any Method field is set.
			cl.getMethod("invoke", types);
			SystemManager_Stub.useNewInvoke = true;

			cl = (systemManagerRemoteClass != null) ? systemManagerRemoteClass : (systemManagerRemoteClass = classForName("pl.eldalio.jtc.system.manager.SystemManagerRemote"));
			SystemManager_Stub.methodDestroy = cl.getMethod("destroy", new Class[0]);
			
			cl = (systemManagerRemoteClass != null) ? systemManagerRemoteClass : (systemManagerRemoteClass = classForName("pl.eldalio.jtc.system.manager.SystemManagerRemote"));
			SystemManager_Stub.methodIsJBossStarted  = cl.getMethod("isJBossStarted", new Class[0]);
			
			cl = (systemManagerRemoteClass != null) ? systemManagerRemoteClass : (systemManagerRemoteClass = classForName("pl.eldalio.jtc.system.manager.SystemManagerRemote"));
			SystemManager_Stub.methodSetJBossStarted = cl.getMethod("setJBossStarted", new Class[0]);
			
			cl = (systemManagerRemoteClass != null) ? systemManagerRemoteClass : (systemManagerRemoteClass = classForName("pl.eldalio.jtc.system.manager.SystemManagerRemote"));
			SystemManager_Stub.methodStartJBoss = cl.getMethod("startJBoss", new Class[0]);
			
			
			cl = (systemManagerRemoteClass != null) ? systemManagerRemoteClass : (systemManagerRemoteClass = classForName("pl.eldalio.jtc.system.manager.SystemManagerRemote"));
			SystemManager_Stub.methodStopJBoss = cl.getMethod("stopJBoss", new Class[0]);
			
		
		} 
		catch(NoSuchMethodException ex) 
		{
			// Any NoSuchMethodException here selects the older path, including one from the
			// interface lookups after the probe succeeded.
			SystemManager_Stub.useNewInvoke = false;
		}
	}

	
	/**
	 * Leaves the inherited ref null, so the stub is usable only once RemoteObject deserialization
	 * restores the reference.
	 */
	public SystemManager_Stub() 
	{
	}

	public SystemManager_Stub(RemoteRef ref) 
	{
		super(ref);
	}
	
	
	/**
	 * Turns ClassNotFoundException into NoClassDefFoundError, an Error, so a missing class fails
	 * stub initialization instead of reaching the NoSuchMethodException handler.
	 */
	static Class classForName(String name) 
	{
		try {
			return Class.forName(name);
		} 
		catch(ClassNotFoundException ex) 
		{
			throw new NoClassDefFoundError(ex.getMessage());
		}
	}
	
	public void destroy() throws RemoteException
	{
		try 
		{
			if(SystemManager_Stub.useNewInvoke) 
			{
				// The long identifies destroy to the server on the reflective path and must stay
				// paired with methodDestroy. The argument array is null because the method takes
				// none.
				ref.invoke(this, SystemManager_Stub.methodDestroy, null, 6818594404755407126L);
			} 
			else 
			{
				// Index 0 selects void destroy() in operations; done releases the call right after
				// invoke since nothing is read back.
				RemoteCall theCall = ref.newCall(this, SystemManager_Stub.operations, 0, SystemManager_Stub.interfaceHash);
				ref.invoke(theCall);
				ref.done(theCall);
			}
		}
		catch(RuntimeException ex) 
		{
			throw ex;
		}
		catch(RemoteException ex) 
		{
			throw ex;
		}
		catch(Exception ex) 
		{
			// newCall and invoke declare Exception, so any checked exception other than
			// RemoteException ends here. It is wrapped because the interface declares only
			// RemoteException, and the two earlier catches must stay ahead of this one.
			throw new UnexpectedException("undeclared checked exception", ex);
		}
		
		
	}

	public boolean isJBossStarted() throws RemoteException
	{
		try 
		{
			if(SystemManager_Stub.useNewInvoke) 
			{
				Object ret = ref.invoke(this, SystemManager_Stub.methodIsJBossStarted, null, 677293598582205349L);
				// The reflective path hands the boolean back boxed as a Boolean.
				return ((Boolean) ret).booleanValue();
			} 
			else 
			{
				// Index 1 selects boolean isJBossStarted() in operations.
				RemoteCall theCall = ref.newCall(this, SystemManager_Stub.operations, 1, SystemManager_Stub.interfaceHash);
				ref.invoke(theCall);
				boolean result;
				try 
				{
					ObjectInput in = theCall.getInputStream();
					// Reads the raw boolean the server wrote to the call's return stream.
					result = in.readBoolean();
				}
				catch(IOException ex) 
				{
					throw new UnmarshalException("error unmarshalling return", ex);
				} 
				finally 
				{
					// Releases the call even when reading the result fails.
					ref.done(theCall);
				}
				return result;
			}
		} 
		catch(RuntimeException ex) 
		{
			throw ex;
		} 
		catch(RemoteException ex) 
		{
			throw ex;
		} 
		catch(Exception ex) 
		{
			throw new UnexpectedException("undeclared checked exception", ex);
		}
	}

	public void setJBossStarted() throws RemoteException
	{
		try 
		{
			if(SystemManager_Stub.useNewInvoke) 
			{
				// Reflective path for setJBossStarted; no arguments are sent and nothing is
				// returned.
				ref.invoke(this, SystemManager_Stub.methodSetJBossStarted, null, 9067871923581205371L);

			} 
			else 
			{
				// Index 2 selects void setJBossStarted() in operations.
				RemoteCall theCall = ref.newCall(this, SystemManager_Stub.operations, 2, SystemManager_Stub.interfaceHash);
				ref.invoke(theCall);
				ref.done(theCall);
			}
		} 
		catch(RuntimeException ex) 
		{
			throw ex;
		} 
		catch(RemoteException ex) 
		{
			throw ex;
		} 
		catch(Exception ex) 
		{
			throw new UnexpectedException("undeclared checked exception", ex);
		}
	}

	public void startJBoss() throws RemoteException
	{
		try 
		{
			if(SystemManager_Stub.useNewInvoke) 
			{
				// Reflective path for startJBoss; the long must stay paired with methodStartJBoss.
				ref.invoke(this, SystemManager_Stub.methodStartJBoss, null, 2096750743576606097L);

			} 
			else 
			{
				// Index 3 selects void startJBoss() in operations.
				RemoteCall theCall = ref.newCall(this, SystemManager_Stub.operations, 3, SystemManager_Stub.interfaceHash);
				ref.invoke(theCall);
				ref.done(theCall);
			}
		} 
		catch(RuntimeException ex) 
		{
			throw ex;
		} 
		catch(RemoteException ex) 
		{
			throw ex;
		} 
		catch(Exception ex) 
		{
			throw new UnexpectedException("undeclared checked exception", ex);
		}
	}

	public void stopJBoss() throws RemoteException
	{
		try 
		{
			if(SystemManager_Stub.useNewInvoke) 
			{
				// Reflective path for stopJBoss; the long must stay paired with methodStopJBoss.
				ref.invoke(this, SystemManager_Stub.methodStopJBoss, null, 2358787894659794591L);

			} 
			else 
			{
				// Index 4, the last entry, selects void stopJBoss() in operations.
				RemoteCall theCall = ref.newCall(this, SystemManager_Stub.operations, 4, SystemManager_Stub.interfaceHash);
				ref.invoke(theCall);
				ref.done(theCall);
			}
		} 
		catch(RuntimeException ex) 
		{
			throw ex;
		} 
		catch(RemoteException ex)
		{
			throw ex;
		} 
		catch(Exception ex) 
		{
			throw new UnexpectedException("undeclared checked exception", ex);
		}
	}

}
