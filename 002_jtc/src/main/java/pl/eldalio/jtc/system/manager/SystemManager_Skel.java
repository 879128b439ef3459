/*
 * Server-side RMI skeleton that decodes an incoming call for SystemManager, runs the matching
 * no-argument method and writes its return. A call identifies its method either by a per-method
 * hash, when opnum is negative, or by an index checked against the interface hash. Each branch
 * releases the argument stream, invokes the method and then opens the result stream.
 */
package pl.eldalio.jtc.system.manager;

import java.io.IOException;
import java.rmi.MarshalException;
import java.rmi.Remote;
import java.rmi.UnmarshalException;
import java.rmi.server.Operation;
import java.rmi.server.RemoteCall;
import java.rmi.server.Skeleton;
import java.rmi.server.SkeletonMismatchException;

public final class SystemManager_Skel implements Skeleton
{
	/**
	 * The order defines the method numbers: an opnum of 0 to 4 indexes this array.
	 */
	private static final Operation[] operations = {
			new Operation("void destroy()"),
			new Operation("boolean isJBossStarted()"),
			new Operation("void setJBossStarted()"),
			new Operation("void startJBoss()"),
			new Operation("void stopJBoss()")
	};
	
	private static final long interfaceHash = -536131315134010199L;

	public void dispatch(Remote obj, RemoteCall theCall, int opnum, long hash) throws Exception
	{
		// Negative opnum means the client sent a method hash. Each known hash is mapped to the
		// same index used in the switch below.
		if(opnum < 0) 
		{
			if(hash == 6818594404755407126L) 
			{
				opnum = 0;
			} 
			else if(hash == 677293598582205349L) 
			{
				opnum = 1;
			} 
			else if(hash == 9067871923581205371L) 
			{
				opnum = 2;
			} 
			else if(hash == 2096750743576606097L) 
			{
				opnum = 3;
			} 
			else if(hash == 2358787894659794591L) 
			{
				opnum = 4;
			} 
			else 
			{
				throw new UnmarshalException("invalid method hash");
			}
		} 
		else 
		{
			// Index-based calls are accepted only when the client's interface hash matches this
			// skeleton's.
			if(hash != interfaceHash)
				throw new SkeletonMismatchException("interface hash mismatch");
		}

		// Throws ClassCastException if the exported object is not a SystemManager.
		pl.eldalio.jtc.system.manager.SystemManager server = (pl.eldalio.jtc.system.manager.SystemManager)obj;
		switch(opnum) 
		{
		case 0:
			// None of these methods take arguments, so the input is released before the method
			// runs.
			theCall.releaseInputStream();
			// destroy ends the JVM with System.exit, so the return header below may never be
			// written.
			server.destroy();
			try 
			{
				// getResultStream(true) writes a normal-return header. Void methods add nothing
				// after it.
				theCall.getResultStream(true);
			} catch(IOException ioexc) {
				throw new MarshalException("error marshalling return", ioexc);
			}
			return;

		case 1:
			theCall.releaseInputStream();
			boolean started = server.isJBossStarted();
			try 
			{
				// The boolean result is written after the normal-return header.
				theCall.getResultStream(true).writeBoolean(started);
			} catch(IOException ioexc) {
				throw new MarshalException("error marshalling return", ioexc);
			}
			return;
		
		case 2:
			theCall.releaseInputStream();
			server.setJBossStarted();
			try 
			{
				theCall.getResultStream(true);
			} catch(IOException ioexc) {
				throw new MarshalException("error marshalling return", ioexc);
			}
			return;
		
		case 3:
			theCall.releaseInputStream();
			server.startJBoss();
			try 
			{
				theCall.getResultStream(true);
			} catch(IOException ioexc) {
				throw new MarshalException("error marshalling return", ioexc);
			}
			return;
		
		case 4:
			theCall.releaseInputStream();
			server.stopJBoss();
			try 
			{
				theCall.getResultStream(true);
			} catch(IOException ioexc) {
				throw new MarshalException("error marshalling return", ioexc);
			}
			return;
		
		default:
			throw new UnmarshalException("invalid method number");

		}
	}

	public Operation[] getOperations() {
		try {
			// Returns a copy, so callers cannot change the operation table.
			return operations.clone();
		} 
		catch (Throwable ex) {
			throw rethrow(ex);
		}
	}

	// Rethrows any throwable unchanged without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// The cast to T is erased, so the throwable passes through unchanged. The RuntimeException
		// return type lets callers write "throw rethrow(ex)".
		throw (T) thrown;
	}

}
