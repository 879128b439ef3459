/*
 * Renders the HTML that starts the client applet, using an OBJECT element with a fallback EMBED
 * element. The setters receive the tag attributes, and an empty value falls back to the default
 * set in the constructor. At the end tag, processEndTag writes the result of getText, which fills
 * one markup template. getText takes the plugin class id, codebase and MIME type from a
 * JavaVersion, builds the archive list from the scheme and authority of the request, and then
 * inserts the user and form values. It adds resource jars per application, an optional
 * look-and-feel jar and external jars from JtcConfig. Any exception makes getText return an empty
 * string, so the tag writes nothing.
 */
package pl.eldalio.jtc.server.tags;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.regex.Matcher;

import javax.servlet.http.HttpServletRequest;

import pl.eldalio.jtc.common.Strings;
import pl.eldalio.jtc.common.settings.JtcConfig;
import pl.eldalio.jtc.server.AppData;
import pl.eldalio.jtc.server.Cache;
import pl.eldalio.jtc.server.MainDeployerProxy;
import pl.eldalio.jtc.server.TreeCacheProxy;

public class AppletTag extends AbstractTag
  {
    private static final long serialVersionUID = 6543856648859990889L;

    private String mSystem = null;
    private String mAppName = null;
    private String mAutoLogin = null;
    private String mFormName = null;
    private String mUserLogin = null;
    private String mUserId = null;
    private String mUserPassword = null;
    private String mUserRoles = null;
    private String mWidth = null;
    private String mHeight = null;
    private String mImage = null;
    /**
     * Only the constructor assigns this, so the plugin settings always come from this default.
     */
    private JavaVersion mJavaVersion = null;
    private String mParams = null;
    /**
     * Filled by getResourcesLibrary on each render with the applications of mSystem.
     */
    private ArrayList<String> mApplications = null;

    public AppletTag()
      {
        // default values
        mSystem = "default";
        mAppName = "JTC";
        mAutoLogin = "false";
        mFormName = "WELCOME";
        mUserLogin = "";
        mUserId = "";
        mUserPassword = "";
        mUserRoles = "";
        mWidth = "100%";
        mHeight = "100%";
        mImage = "";
        mJavaVersion = JavaVersion.JVM_1_5_0_06;
        mParams = "";
      }

    public void setSystem(String pmSystem)
      {
        mSystem = pmSystem;
        if (Strings.isEmpty(pmSystem)) mSystem = "default";
      }

    public void setAppName(String pmAppName)
      {
        mAppName = pmAppName;
        if (Strings.isEmpty(pmAppName)) mAppName = "JTC";
      }

    public void setAutoLogin(String pmAutoLogin)
      {
        mAutoLogin = pmAutoLogin;
        if (Strings.isEmpty(pmAutoLogin)) mAutoLogin = "false";
      }

    /**
     * The tag attribute formId is stored as mFormName, which fills #FORMID# in the template.
     */
    public void setFormId(String pmFormId)
      {
        mFormName = pmFormId;
        if (Strings.isEmpty(pmFormId)) mFormName = "WELCOME";
      }

    public void setLogin(String pmUserLogin)
      {
        mUserLogin = pmUserLogin;
        if (Strings.isEmpty(pmUserLogin)) mUserLogin = "";
      }

    public void setUserId(String pmUserId)
      {
        mUserId = pmUserId;
        if (Strings.isEmpty(pmUserId)) mUserId = "";
      }

    public void setPassword(String pmUserPassword)
      {
        mUserPassword = pmUserPassword;
        if (Strings.isEmpty(pmUserPassword)) mUserPassword = "";
      }

    public void setRoles(String pmUserRoles)
      {
        mUserRoles = pmUserRoles;
        if (Strings.isEmpty(pmUserRoles)) mUserRoles = "";
      }

    public void setWidth(String pmWidth)
      {
        mWidth = pmWidth;
        if ((mWidth == null) || (mWidth.length() == 0))
          mWidth = "100%";
      }

    public void setHeight(String pmHeight)
      {
        mHeight = pmHeight;
        if ((mHeight == null) || (mHeight.length() == 0))
          mHeight = "100%";
      }

    public void setImage(String pmImage)
      {
        mImage = pmImage;
        if ((mImage == null) || (mImage.length() == 0))
          mImage = "";
      }

    public void setParams(String pmParams)
      {
        mParams = pmParams;
        if (Strings.isEmpty(pmParams)) mParams = "";
      }

    public String getText(HttpServletRequest pmRequest)
      {
        try
          {
            String lvTemplate = " <SCRIPT language='JavaScript'> \n "
                + "   function jtcOpenWindow(pmURL) \n "
                + "   { \n "
                + "     window.open(pmURL,'_blank','width=1000 height=600 resizable=yes toolbar=yes status=yes scrollbars=yes scrollbars=yes'); \n "
                + "   } \n "
                + "</SCRIPT>  "
                + "<OBJECT \n "
                + "    classid='#CLASSID#' \n "
                + "    codebase='#CODEBASE#' \n "
                + "    width='#WIDTH#' \n "
                + "    height='#HEIGHT#'> \n "
                + "  <PARAM name='type' value='#MIME#'> \n "
                + "  <PARAM name='code' value='pl.eldalio.jtc.client.Applet' > \n "
                + "  <PARAM name='archive' value='#ARCHIVE#'> \n "
                + "  <PARAM name='system' value='#SYSTEM#'> \n "
                + "  <PARAM name='appname' value='#APPNAME#'> \n "
                + "  <PARAM name='formid' value='#FORMID#'> \n "
                + "  #OPTIONALPARAMS_1#"
                + "   <PARAM name='image' value='#IMAGE#'> \n "
                + "  <COMMENT> \n "
                + "     <EMBED \n "
                + "        type='#MIME#' \n "
                + "        java_code='pl.eldalio.jtc.client.Applet' \n "
                + "        archive='#ARCHIVE#' \n "
                + "        pluginspage='#CODEBASE#' \n "
                + "        width='#WIDTH#' \n "
                + "        height='#HEIGHT#' \n "
                + "        system='#SYSTEM#' \n "
                + "        appname='#APPNAME#' \n "
                + "        formid='#FORMID#' \n "
                + "        #OPTIONALPARAMS_2#"
                + "         image='#IMAGE#' \n "
                + "     </EMBED> \n "
                + "  </COMMENT> \n "
                + "</OBJECT> \n";
            // Placeholders are filled with String.replaceAll, so each token is replaced at every
            // place it appears. For example, #MIME# appears in both the OBJECT and the EMBED
            // markup.
            lvTemplate = lvTemplate.replaceAll("#CLASSID#", mJavaVersion.getClassId());
            lvTemplate = lvTemplate.replaceAll("#CODEBASE#", mJavaVersion.getCodeBase());
            lvTemplate = lvTemplate.replaceAll("#MIME#", mJavaVersion.getMime());

            // Every library helper ends each entry with a comma, so the three library tokens can
            // sit next to each other here. Empty helpers leave the four fixed jars with a trailing
            // comma.
            String lvArchive = "#ADDR#/jtc-client.jar,#ADDR#/jtc-common.jar,#ADDR#/ekit.jar,#ADDR#/log4j.jar,#RES_LIBRARY##LAF_LIBRARY##EXT_LIBRARY#";

            URL lvURL = new URL(pmRequest.getRequestURL().toString());

            String lvAddress = lvURL.getProtocol() + "://" + lvURL.getAuthority() + "/jtc";
            String lvAddressLibrary = lvURL.getProtocol() + "://" + lvURL.getAuthority();
            String lvAddressReports = lvURL.getProtocol() + "://" + lvURL.getAuthority() + "/reports";
            lvArchive = lvArchive.replaceAll("#ADDR#", lvAddress);
            lvArchive = lvArchive.replaceAll("#ADDR2#", lvAddressReports);

            String lvResLibrary = getResourcesLibrary(lvAddressLibrary);
            lvArchive = lvArchive.replaceAll("#RES_LIBRARY#", lvResLibrary);

            String lvExternalLibrary = getExternalLibraries(lvAddressLibrary);
            lvArchive = lvArchive.replaceAll("#EXT_LIBRARY#", lvExternalLibrary);

            String lvLAFLibrary = getLAFLibrary(lvAddressLibrary);
            lvArchive = lvArchive.replaceAll("#LAF_LIBRARY#", lvLAFLibrary);

            lvTemplate = lvTemplate.replaceAll("#ARCHIVE#", lvArchive);
            lvTemplate = lvTemplate.replaceAll("#FORMID#", mFormName);
            lvTemplate = lvTemplate.replaceAll("#WIDTH#", mWidth);
            lvTemplate = lvTemplate.replaceAll("#HEIGHT#", mHeight);
            lvTemplate = lvTemplate.replaceAll("#SYSTEM#", mSystem);
            lvTemplate = lvTemplate.replaceAll("#APPNAME#", mAppName);
            lvTemplate = lvTemplate.replaceAll("#IMAGE#", mImage);
            // user values (e.g. passwords) may contain '$' or '\', so they are inserted literally
            lvTemplate = lvTemplate.replaceAll("#OPTIONALPARAMS_1#", Matcher.quoteReplacement(getOptionalParams(true)));
            lvTemplate = lvTemplate.replaceAll("#OPTIONALPARAMS_2#", Matcher.quoteReplacement(getOptionalParams(false)));

            // An IOException from the URL parsing, a runtime error in a helper, or an error from a
            // proxy call all end in the empty-string catch below.
            return lvTemplate;
          }
        catch (Exception x)
          {
            return "";
          }
      }

    /**
     * With true, builds PARAM children for the OBJECT element. With false, builds attribute lines
     * for the EMBED element. Both modes emit the same six values in the same order, and only a
     * null field is left out. An empty string still produces an entry, for example value=''.
     */
    private String getOptionalParams(boolean pmStandard)
      {
        StringBuilder lvBuffer = new StringBuilder();
        if (pmStandard)
          {
            if (mAutoLogin != null) lvBuffer.append(String.format("   <PARAM name='autologin' value='%s'> \n", mAutoLogin));
            if (mUserLogin != null) lvBuffer.append(String.format("   <PARAM name='login' value='%s'> \n", mUserLogin));
            if (mUserId != null) lvBuffer.append(String.format("   <PARAM name='userId' value='%s'> \n", mUserId));
            if (mUserPassword != null) lvBuffer.append(String.format("   <PARAM name='password' value='%s'> \n", mUserPassword));
            if (mUserRoles != null) lvBuffer.append(String.format("   <PARAM name='roles' value='%s'> \n", mUserRoles));
            if (mParams != null) lvBuffer.append(String.format("   <PARAM name='params' value='%s'> \n", mParams));
          }
        else
          {
            if (mAutoLogin != null) lvBuffer.append(String.format("         autologin='%s' \n", mAutoLogin));
            if (mUserLogin != null) lvBuffer.append(String.format("         login='%s' \n", mUserLogin));
            if (mUserId != null) lvBuffer.append(String.format("         userId='%s' \n", mUserId));
            if (mUserPassword != null) lvBuffer.append(String.format("         password='%s' \n", mUserPassword));
            if (mUserRoles != null) lvBuffer.append(String.format("         roles='%s' \n", mUserRoles));
            if (mParams != null) lvBuffer.append(String.format("         params='%s' \n", mParams));
          }
        return lvBuffer.toString();
      }

    private String getResourcesLibrary(String pmAddressLibrary)
      {
        StringBuilder lvResLibrary = new StringBuilder();
        mApplications = TreeCacheProxy.getApplications(mSystem);
        for (int i = 0; i < mApplications.size(); ++i)
          {
            String lvApplication = mApplications.get(i);
            lvResLibrary.append(pmAddressLibrary + "/" + lvApplication + "-res" + "/" + lvApplication + "-res.jar,");
          }
        return lvResLibrary.toString();
      }

    private String getLAFLibrary(String pmAddressLibrary)
      {
        StringBuilder lvLAFLibrary = new StringBuilder();
        AppData lvAppData = Cache.getAppData(mSystem, mAppName);
        if (lvAppData != null)
          {
            String lvLAFApp = null;
            String lvThemeName = lvAppData.getThemeName();
            // A theme name must contain a slash. Everything before the last slash, plus "-laf",
            // names the module. For example, "base/dark" gives "base-laf", and the jar is added
            // only when base-laf.ear is deployed.
            if (lvThemeName != null && lvThemeName.contains("/"))
              {
                lvLAFApp = lvThemeName.substring(0, lvThemeName.lastIndexOf("/")) + "-laf";
                if (MainDeployerProxy.isDeployed(lvLAFApp + ".ear"))
                  {
                    lvLAFLibrary.append(pmAddressLibrary + "/" + lvLAFApp + "/" + lvLAFApp + ".jar,");
                  }
              }
          }
        return lvLAFLibrary.toString();
      }

    private String getExternalLibraries(String pmAddressLibrary)
      {
        String lvExternalJars = JtcConfig.getInstance().getExternalJars();
        if (!Strings.isEmpty(lvExternalJars))
          {
            StringBuilder lvExternalLibraries = new StringBuilder();
            String[] lvLibraryies = lvExternalJars.split(";");
            if (lvLibraryies != null && lvLibraryies.length > 0)
              {
                for (int i = 0; i < lvLibraryies.length; ++i)
                  {
                    lvExternalLibraries.append(pmAddressLibrary + "/" + lvLibraryies[i] + ",");
                  }
                return lvExternalLibraries.toString();
              }
          }
        return "";
      }

    @Override
    protected void processEndTag() throws IOException
      {
        // All output is written at the end tag. The body, if any, has already been included by
        // doStartTag.
        mWriter.write(getText(mRequest));
      }

  }
