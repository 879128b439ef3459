/*
 * Answers a Java runtime download request with a JNLP response. Each GET builds the document text
 * through J2REDownloadTag from the request and writes it with the JNLP content type, echoing the
 * requested version-id header. If building the text throws, the response switches to the JNLP
 * error content type and carries the exception message instead. Startup logs a framed banner with
 * the JTCVersion init parameter.
 */
package pl.eldalio.jtc.server;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import pl.eldalio.jtc.server.tags.J2REDownloadTag;

public class J2REDownloadServlet extends HttpServlet {
	private static final long serialVersionUID = 7378444508060973150L;
	
	public void init() {
		Log.consoleTopFrame();
		Log.console("JTC J2RE Download Server started (ver. "+getInitParameter("JTCVersion")+"). Copyright(c) 2005-2008 Example Systems Ltd.");
		Log.consoleBottomFrame();
	}
	
	protected void doGet(HttpServletRequest pmRequest, HttpServletResponse pmResponse)
			throws ServletException, IOException {
		
		
		J2REDownloadTag lvJ2REDownloadTag = new J2REDownloadTag();
		// Created before the try so the finally block can flush and close it on both the success
		// and the error path.
		PrintWriter lvOut = new PrintWriter(pmResponse.getWriter());
		String lvOs = pmRequest.getParameter("os");
		String lvVersionId = pmRequest.getParameter("version-id");
		try {
			if (lvOs!=null&&lvOs.indexOf("Windows")!=-1) lvOs = "Windows"; 
			pmResponse.setContentType("application/x-java-jnlp-file");
			pmResponse.setHeader("x-java-jnlp-version-id",lvVersionId);
			// The tag reads what it needs straight from the request, so the parameters read above
			// are not passed to it.
			lvOut.println(lvJ2REDownloadTag.getText(pmRequest));
		}
		catch (Exception e) {			
			pmResponse.setContentType("application/x-java-jnlp-error");
			pmResponse.setHeader("x-java-jnlp-version-id",lvVersionId);
			lvOut.println(e.getMessage());
			// The empty line ends the error body after the exception message.
			lvOut.println("");
		} finally {
			lvOut.flush();
			lvOut.close();
		}
	}
}
