/*
 * Answers GET requests with a minimal HTML page whose body is the markup an AppletTag renders for
 * the request, after query parameters have been copied into that tag. init only writes a framed
 * startup banner through Log, and reads the version from the servlet init parameter JTCVersion.
 */
package pl.eldalio.jtc.server;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import pl.eldalio.jtc.server.tags.AppletTag;

public class ApplicationServlet extends HttpServlet {
    private static final long serialVersionUID = -6915812562589398978L;

    /**
     * If JTCVersion is not configured, getInitParameter returns null, so the banner shows the text
     * null as the version.
     */
    public void init() {
        Log.consoleTopFrame();
        Log.console("JTC Application Server started (ver. " + getInitParameter("JTCVersion") + "). Copyright(c) 2005-2008 Example Vendor");
        Log.consoleBottomFrame();
    }

    /**
     * Missing system, app and form parameters fall back to default, app and form. The remaining
     * parameters are passed on as given, or as null when absent. For ?app=crm the tag gets system
     * default, app crm and form form.
     */
    public void doGet(HttpServletRequest pmRequest, HttpServletResponse pmResponse) throws ServletException, IOException {
        AppletTag lvAppletTag = new AppletTag();

        String lvParam = pmRequest.getParameter("system");
        lvAppletTag.setSystem(lvParam == null ? "default" : lvParam);
        lvParam = pmRequest.getParameter("app");
        lvAppletTag.setAppName(lvParam == null ? "app" : lvParam);
        lvParam = pmRequest.getParameter("form");
        lvAppletTag.setFormId(lvParam == null ? "form" : lvParam);
        lvParam = pmRequest.getParameter("login");         // Logowanie jako nazwa uzytkownika
        lvAppletTag.setLogin(lvParam);
        lvParam = pmRequest.getParameter("userId");        // Logowanie jako identyfikator uzytkownika
        lvAppletTag.setUserId(lvParam);
        lvParam = pmRequest.getParameter("pass");
        lvAppletTag.setPassword(lvParam);
        lvParam = pmRequest.getParameter("roles");
        lvAppletTag.setRoles(lvParam);
        lvParam = pmRequest.getParameter("params");
        lvAppletTag.setParams(lvParam);
        lvAppletTag.setWidth("100%");
        lvAppletTag.setHeight("100%");

        pmResponse.setContentType("text/html");
        pmResponse.getWriter().print("<HTML>\n<BODY TOPMARGIN=0 BOTTOMMARGIN=0 LEFTMARGIN=0 RIGHTMARGIN=0>\n");
        pmResponse.getWriter().print(lvAppletTag.getText(pmRequest));
        pmResponse.getWriter().print("</BODY>\n</HTML>\n");
    }
}
