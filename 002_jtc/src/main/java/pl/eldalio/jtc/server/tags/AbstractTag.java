/*
 * Base class for the project's JSP custom tags, plus small helpers for building HTML markup.
 * doStartTag caches the current request and page writer, then calls the processStartTag hook.
 * doEndTag calls the processEndTag hook. Both hooks are empty here, so subclasses override them to
 * write output. The attribute getters use the cached request, so they only work once doStartTag
 * has run. The formatting helpers build quoted attributes and semicolon lists, and each one skips
 * empty values.
 */
package pl.eldalio.jtc.server.tags;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.TagSupport;

import pl.eldalio.jtc.common.XMLBuilder;
import pl.eldalio.jtc.server.Log;

public abstract class AbstractTag extends TagSupport
  {
    private static final long serialVersionUID = 4474608581198909300L;
    /**
     * Set by doStartTag. Until then it is null, and getAttribute throws NullPointerException.
     */
    protected HttpServletRequest mRequest = null;
    protected JspWriter mWriter = null;

    public AbstractTag()
      {
      }

    public int doStartTag() throws JspException
      {
        mRequest = (HttpServletRequest) pageContext.getRequest();
        mWriter = pageContext.getOut();

        try
          {
            processStartTag();
          }
        catch (IOException x)
          {
            Log.error(x);
            throw new JspException("AbstractTag.doEndTag()");
          }
        // EVAL_BODY_INCLUDE makes the container write the tag body straight into the page, with no
        // buffering.
        return EVAL_BODY_INCLUDE;
      }

    public int doEndTag() throws JspException
      {
        try
          {
            processEndTag();
          }
        catch (Exception x)
          {
            // Any exception from processEndTag is logged and rethrown as a JspException, not only
            // an IOException.
            Log.error(x);
            throw new JspException("AbstractTag.doEndTag()");
          }

        // EVAL_PAGE lets the rest of the JSP page keep running after this tag.
        return EVAL_PAGE;
      }

    protected void processStartTag() throws IOException
      {

      }

    protected void processEndTag() throws IOException
      {
      }

    protected Object getAttribute(String pmAttributeName)
      {
        return mRequest.getAttribute(pmAttributeName);
      }

    protected String getStringAttribute(String pmAttributeName)
      {
        // An absent attribute and a non-String attribute both give null.
        Object lvObject = getAttribute(pmAttributeName);
        if (lvObject instanceof String)
          {
            return (String) lvObject;
          }
        return null;
      }

    protected void writeHiddenField(JspWriter pmWriter, HttpServletRequest pmRequest, String pmFieldName, String pmParamName) throws IOException
      {
        // The value is empty when pmParamName is null or the request has no such parameter, and
        // only the value is escaped through XMLBuilder.escape.
        String lvValue = "";
        if (pmParamName != null)
          {
            lvValue = pmRequest.getParameter(pmParamName);
            if (lvValue == null) lvValue = "";
          }
        pmWriter.println("<input type=\"hidden\" name=\"" + pmFieldName + "\" value=\"" + XMLBuilder.escape(lvValue) + "\"></input>");
      }

    protected void writeHiddenField(JspWriter pmWriter, String pmFieldName) throws IOException
      {
        pmWriter.println("<input type=\"hidden\" name=\"" + pmFieldName + "\" value=\"\"></input>");
      }

    protected String changeCRLFToSpace(String pmText)
      {
        // Each line-break character becomes one space, so "a\r\nb" gives "a  b". Null and empty
        // input come back unchanged.
        if (pmText != null && !pmText.equals(""))
          {
            pmText = pmText.replace('\n', ' ');
            pmText = pmText.replace('\r', ' ');
          }
        return pmText;
      }

    protected String getContextPath(String pmPath)
      {
        // Reads the request from pageContext instead of mRequest, so it works before doStartTag.
        // With context "/app", "img/x.png" gives "/app/img/x.png", and null gives just "/app".
        HttpServletRequest lvRequest = (HttpServletRequest) pageContext.getRequest();
        return lvRequest.getContextPath() + (pmPath == null ? "" : "/" + pmPath);
      }

    protected boolean equal(String pmString1, String pmString2)
      {
        if ((pmString1 == null) && (pmString2 == null)) return true;
        if ((pmString1 == null) || (pmString2 == null)) return false;
        return pmString1.equals(pmString2);
      }

    protected String formatNameValue(String pmName, String pmValue, String pmSeparator, String pmTerminator)
      {
        // An empty or null value removes the whole pair. Otherwise the result is name, separator,
        // terminator, value, terminator, so ("id", "x", "=", "\"") gives id="x".
        if ((pmValue == null) || (pmValue.length() == 0)) return "";
        return pmName + pmSeparator + pmTerminator + pmValue + pmTerminator;
      }

    protected String formatAttribute(String pmName, String pmValue)
      {
        if ((pmValue == null) || (pmValue.length() == 0)) return "";
        // Adds a trailing space so attributes can be joined one after another.
        return formatNameValue(pmName, pmValue, "=", "\"") + " ";
      }

    protected String formatList(String pmName, String[] pmNames, String[] pmValues)
      {
        // With pmName "style", names {"color","width"} and values {"red",""}, the loop gives
        // "color:red;" and skips width. The result is style="color:red;" with the space trimmed.
        // pmValues must be at least as long as pmNames.
        StringBuffer lvList = new StringBuffer();
        String lvItem = null;
        for (int i = 0; i < pmNames.length; ++i)
          {
            lvItem = formatNameValue(pmNames[i], pmValues[i], ":", "");
            if (lvItem.length() > 0)
              {
                lvList.append(lvItem).append(";");
              }
          }
        return formatAttribute(pmName, lvList.toString()).trim();
      }

  }
