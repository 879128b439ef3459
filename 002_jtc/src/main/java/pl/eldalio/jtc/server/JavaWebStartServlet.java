/*
 * Produces a Java Web Start JNLP document for a requested system and application. Request
 * parameters configure a JavaWebStartTag, whose text is written as the response body with the JNLP
 * content type. POST requests go through exactly the same path as GET.
 */
package pl.eldalio.jtc.server;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import pl.eldalio.jtc.server.tags.JavaWebStartTag;

public class JavaWebStartServlet extends HttpServlet {
	
	private static final long serialVersionUID = 8835858613162215579L;

	public void init() {
		Log.consoleTopFrame();
		Log.console("JTC Java Web Start Server started (ver. "+getInitParameter("JTCVersion")+"). Copyright(c) 2005-2008 Example Systems Ltd.");
		Log.consoleBottomFrame();
	}

	public void doGet(HttpServletRequest pmRequest, HttpServletResponse pmResponse)
			throws ServletException, IOException {

		JavaWebStartTag lvJavaWebStartTag = new JavaWebStartTag();

		String lvParam = pmRequest.getParameter("system");		
		// A missing system parameter becomes "default"; a missing app parameter becomes "app".
		lvJavaWebStartTag.setSystem(lvParam==null?"default":lvParam);
		
		lvParam = pmRequest.getParameter("app");
		lvJavaWebStartTag.setAppName(lvParam==null?"app":lvParam);
			
		// The whole parameter map is handed over, including the system and app entries already
		// applied above.
		lvJavaWebStartTag.setParameters(pmRequest.getParameterMap());

		pmResponse.setContentType("application/x-java-jnlp-file");
		
		pmResponse.getWriter().print(lvJavaWebStartTag.getText(pmRequest));
	}

	public void doPost(HttpServletRequest pmHttpRequest, HttpServletResponse pmHttpResponse)
			throws ServletException, IOException {
		
		doGet(pmHttpRequest,pmHttpResponse);
	}
	
}
