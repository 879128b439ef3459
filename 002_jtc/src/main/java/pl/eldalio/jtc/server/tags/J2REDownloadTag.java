/*
 * Builds a JNLP document for a Java Web Start installer that downloads and installs a given J2RE.
 * getText is its only added behaviour, and the tag lifecycle from AbstractTag is unchanged. It
 * fills a fixed template with the scheme and authority of the current request, used for the
 * codebase and jar links. It also inserts the runtime version from JtcConfig in full and as a
 * short platform version. On any exception it returns an empty string.
 */
package pl.eldalio.jtc.server.tags;

import java.net.URL;

import javax.servlet.http.HttpServletRequest;

import pl.eldalio.jtc.common.settings.JtcConfig;

public class J2REDownloadTag extends AbstractTag
  {
    private static final long serialVersionUID = 5062521936719953314L;

    public J2REDownloadTag()
      {
      }


    public String getText(HttpServletRequest pmRequest)
      {
        try
          {
            String lvTemplate = "<?xml version=\"1.0\" encoding=\"utf-8\"?> \n"
                + "<!-- JNLP File --> \n"
                + "<jnlp spec=\"1.0\" codebase=\"#ADDR#\"> \n\n"
                + "<information> \n"
                + "  <title>J2RE #JAVA_VERSION# Installer</title> \n"
                + "  <vendor>Example Vendor Ltd.</vendor> \n"
                + "</information> \n\n"
                + " <security> \n"
                + "  <all-permissions /> \n"
                + " </security> \n"
                + " <resources> \n"
                + "  <j2se version=\"1.3+\" /> \n"
                + "  <java version=\"1.3+\" /> \n"
                + "  <jar href=\"#ADDR#/J2REInstaller/J2REInstaller.jar\" /> \n"
                + "  <jar href=\"#ADDR#/J2REInstaller/J2RE_#JAVA_VERSION#/J2RE_#JAVA_VERSION#.jar\" /> \n"
                + "  <property name=\"jre.container\" value=\"J2RE_#JAVA_VERSION#.jar\" /> \n"
                + "  <property name=\"jre.execute\" value=\"bin\\javaw.exe\" /> \n"
                + "  <property name=\"jre.product-version\" value=\"#JAVA_VERSION#\" /> \n"
                + "  <property name=\"jre.platform-version\" value=\"#JAVA_VERSION_SHORT#\" /> \n"
                + " </resources> \n "
                + "\n"
                + " <installer-desc main-class=\"pl.eldalio.jtc.client.j2reinstaller.J2REInstaller\" /> \n"
                + "</jnlp> \n";

            URL lvURL = new URL(pmRequest.getRequestURL().toString());

            String lvAddress = lvURL.getProtocol() + "://" + lvURL.getAuthority();
            lvTemplate = lvTemplate.replaceAll("#ADDR#", lvAddress);
            String lvJavaVersion = JtcConfig.getInstance().getJavaVersion();
            if( lvJavaVersion != null && lvJavaVersion.length() > 0 )
              {
                // The first three characters give the platform version, so "1.5.0_06" gives "1.5".
                // A version shorter than three characters makes substring throw, and the catch
                // below then returns an empty string.
                String lvShortJavaVersion = lvJavaVersion.substring(0, 3);
                lvTemplate = lvTemplate.replaceAll("#JAVA_VERSION#", lvJavaVersion);
                lvTemplate = lvTemplate.replaceAll("#JAVA_VERSION_SHORT#", lvShortJavaVersion);
              }
            else
              {
                // With no version configured, the version tokens are blanked rather than left in
                // the output.
                lvTemplate = lvTemplate.replaceAll("#JAVA_VERSION#", "");
                lvTemplate = lvTemplate.replaceAll("#JAVA_VERSION_SHORT#", "");
              }
            return lvTemplate;
          }
        catch (Exception x)
          {
            return "";
          }
      }
  }
