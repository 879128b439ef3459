/*
 * Serves HTTP POST calls from the update server: a serialized Request is read from the body and a
 * serialized Response is written back. When JtcConfig enables compressed transmission, both
 * objects travel inside a single zip entry. A request that cannot be read gets a Response built
 * with true. Otherwise processRequest answers two queries: whether any user session exists, and
 * whether any process is counted for the applications of a given system.
 */
package pl.eldalio.jtc.server;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import pl.eldalio.jtc.common.Utils;
import pl.eldalio.jtc.common.settings.JtcConfig;
import pl.eldalio.jtc.server.ejb.process.ProcessManager;
import pl.eldalio.jtc.update.connection.servlet.Request;
import pl.eldalio.jtc.update.connection.servlet.Response;

/**
 * Servlet obsługujący żądania związane z komunikacją połączenia
 * z update server'em.
 */
public class UpdateServlet extends HttpServlet
{
	private static final long	serialVersionUID	= -322889231740087452L;

	/**
	 * Logs a framed startup banner that includes the JTCVersion init parameter.
	 */
	@Override
    public void init()
    {
		Log.consoleTopFrame();
		Log.console("JTC Update Server started (ver. " + getInitParameter("JTCVersion") + "). Copyright(c) 2005-2008 Example Corp.");
		Log.consoleBottomFrame();
    }

	@Override
    public void doPost(HttpServletRequest pmHttpRequest, HttpServletResponse pmHttpResponse) throws ServletException, IOException
    {
        Request         lvRequest       = null;
        ObjectInputStream lvInObject    = null;
        ObjectOutputStream lvOutObject  = null;
        OutputStream    lvOut           = null;
        
        try 
        {
        	// The compression flag is read on every request, and the client must use the same
        	// framing.
        	if(JtcConfig.getInstance().isTransmissionCompressed())
        	{
        		ZipInputStream lvInputStream = new ZipInputStream(pmHttpRequest.getInputStream());
        		// Moves the zip stream to the data of the first entry, so the object stream does
        		// not read zip headers.
        		lvInputStream.getNextEntry();
        		lvInObject = new ObjectInputStream(lvInputStream);
        		// The filter is set before readObject, so it also applies to the first object
        		// read.
        		lvInObject.setObjectInputFilter(Utils.SERIAL_FILTER);
    		    lvRequest = (Request)lvInObject.readObject();

        	}
        	else
        	{
    			lvInObject = new ObjectInputStream(pmHttpRequest.getInputStream());
    			lvInObject.setObjectInputFilter(Utils.SERIAL_FILTER);
    		    lvRequest = (Request)lvInObject.readObject();        		
        	}
        }     
        catch(Exception e)
        {
        	Log.error(e);
        }      
        
        // Any exception while reading leaves lvRequest null, so processRequest is skipped and a
        // Response built with true is sent.
        Response lvResponse = lvRequest == null ? new Response(true) : processRequest(pmHttpRequest.getRemoteAddr(), lvRequest);
        
        try 
        {
        	// The same flag chooses the output framing, so a compressed request gets a compressed
        	// reply.
        	if(JtcConfig.getInstance().isTransmissionCompressed())
        	{
        		lvOut = new ZipOutputStream(pmHttpResponse.getOutputStream());
        		((ZipOutputStream)lvOut).putNextEntry(new ZipEntry("response"));
    			lvOutObject = new ObjectOutputStream(lvOut);
    			lvOutObject.writeObject(lvResponse);
        	}
        	else
        	{
        		lvOutObject = new ObjectOutputStream(pmHttpResponse.getOutputStream());
        	    lvOutObject.writeObject(lvResponse);       		
        	}

        }
        catch(Exception e)
        {
        	e.printStackTrace();
        }
        finally
        {
        	try
        	{
				// lvOut is set only in the compressed branch. Closing it finishes the zip entry
				// and archive after the object is written.
				if (lvOut != null)
				{
					lvOut.close();
				}
        	}
        	catch(Exception e)
        	{
        		e.printStackTrace();
        	}
        }
    }

	private Response processRequest(String pmRemoteAddress, Request pmRequest)
	{
		Boolean lvUserLoggedIn = null;
		Boolean lvProcessActivity = false;
		Response lvResponse = null;
		
		switch (pmRequest.getType())
		{
			case IS_USER_LOGED_IN:
				// True when Cache holds at least one session.
				lvUserLoggedIn = Cache.getAllSessions().size() > 0;
				lvResponse = new Response(false);
				lvResponse.setParameter(Response.Param.IS_USER_LOGED_IN, lvUserLoggedIn);
				return lvResponse;
				
			case PROCESS_ACTIVITY:
				lvProcessActivity = false;
				lvResponse = null;
				String lvSystemName = pmRequest.getParameter(Request.Param.SYSTEM_NAME);
				if(lvSystemName != null)
				{
					ProcessManager lvManager = new ProcessManager();
					// An empty list, which getApplications also returns after a cache error,
					// leaves the result false.
					ArrayList<String> lvAppList = TreeCacheProxy.getApplications(lvSystemName);
					for(String lvAppName : lvAppList)
					{
						try
						{
							// Stops at the first application with a positive count. An application
							// whose count throws is logged and treated as inactive. With A
							// throwing and B counting 2, the result is true.
							if(lvManager.countProcess(lvSystemName, lvAppName) > 0)
							{
								lvProcessActivity = true;
								break;
							}
						}
						catch(Exception e)
						{
							Log.warn("Nie znaleziono obiektu ProcessStateBean zwi\u0105zanego z aplikacj\u0105 "+lvAppName, e);
						}
					}
					lvResponse = new Response(false);
					lvResponse.setParameter(Response.Param.PROCESS_ACTIVITY, lvProcessActivity);
					return lvResponse;
				}
				else
				{
					// Without SYSTEM_NAME, a Response built with true is returned.
					return new Response(true);
				}
			default:
				return new Response(true);
		}
	}
}
