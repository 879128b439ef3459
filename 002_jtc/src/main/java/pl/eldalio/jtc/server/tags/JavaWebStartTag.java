/*
 * Builds a Java Web Start (JNLP) descriptor and writes it as the output of a custom tag.
 * processEndTag calls getText, which first runs parseParameters to turn the collected request
 * parameters into JNLP argument elements and query-string pairs. getText then takes the static
 * skeleton from getTemplate, using the request's protocol and authority as the address, and fills
 * the remaining #NAME# placeholders with the system, the application name and the jar lists.
 * Parameters must be added through setParameters or addParameter before the end tag is processed.
 * Any exception during generation produces an empty string instead of a partial document.
 */
package pl.eldalio.jtc.server.tags;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;

import javax.servlet.http.HttpServletRequest;

import pl.eldalio.jtc.common.Strings;
import pl.eldalio.jtc.common.settings.JtcConfig;
import pl.eldalio.jtc.server.AppData;
import pl.eldalio.jtc.server.Cache;
import pl.eldalio.jtc.server.MainDeployerProxy;
import pl.eldalio.jtc.server.TreeCacheProxy;

public class JavaWebStartTag extends AbstractTag {
	private static final long serialVersionUID = -8584398816233504081L;
	private String mSystem = null;
	private String mAppName = null;
	/**
	 * Keyed by parameter name; only the first element of each value array ends up in the output.
	 */
	private final Map<String, String[]> mParams = new HashMap<String, String[]>();
	/**
	 * Both buffers are recreated on every parseParameters call and are read by getText right after
	 * it.
	 */
	private StringBuffer mParametersBuff;
	private StringBuffer mAdressParametersBuff;
	
	public JavaWebStartTag() {
		this.mSystem = "default";
		this.mAppName = "JTC";
	}

	
	/**
	 * An empty value falls back to "default", so the JNLP path and the #SYSTEM# arguments always
	 * carry a system name.
	 */
	public void setSystem(String pmSystem) {
		this.mSystem = pmSystem;
		if (Strings.isEmpty(pmSystem)) {
			this.mSystem = "default";
		}
	}


	/**
	 * An empty value falls back to "JTC", as in the constructor.
	 */
	public void setAppName(String pmAppName) {
		this.mAppName = pmAppName;
		if (Strings.isEmpty(pmAppName)) {
			this.mAppName = "JTC";
		}
	}


	/**
	 * Returns the JNLP XML with address, path, URL, heap, Java version and VM-argument tokens
	 * already filled; #SYSTEM#, #APPNAME#, #OPTIONALPARAMS_1# and the three library tokens are
	 * left for the caller to replace.
	 */
	public static String getTemplate(final String pmAddress, final String pmPath) {
		StringBuilder lvTemplateBuilder = new StringBuilder();
		lvTemplateBuilder.append("<?xml version=\"1.0\" encoding=\"utf-8\"?> \n");
		lvTemplateBuilder.append("<!-- JNLP File --> \n");
		lvTemplateBuilder.append("<jnlp spec=\"1.0\" codebase=\"#ADDR#\" href=\"#PATH#\"> \n");
		lvTemplateBuilder.append("\n");
		lvTemplateBuilder.append("<information> \n");
		lvTemplateBuilder.append(" <title>#SYSTEM#</title> \n");
		lvTemplateBuilder.append(" <vendor>Example Vendor</vendor> \n");
		lvTemplateBuilder.append(" <description>#SYSTEM#</description> \n");
		lvTemplateBuilder.append(" <description kind=\"short\">#SYSTEM#</description> \n");
		lvTemplateBuilder.append(" <shortcut online=\"false\"> \n");
		lvTemplateBuilder.append("  <desktop/> \n");
		lvTemplateBuilder.append("  <menu submenu=\"Example Vendor\"/> \n");
		lvTemplateBuilder.append(" </shortcut> \n");
		lvTemplateBuilder.append("</information> \n");
		lvTemplateBuilder.append("\n");
		lvTemplateBuilder.append("<security> \n");
		lvTemplateBuilder.append(" <all-permissions/> \n");
		lvTemplateBuilder.append("</security> \n");
		lvTemplateBuilder.append("\n");
		lvTemplateBuilder.append("<resources> \n");
		lvTemplateBuilder.append(" <j2se version=\"#JAVA_VERSION#\" #JAVA_ADDRESS# initial-heap-size=\"#JWS_INITIAL_HEAP_SIZE#m\" max-heap-size=\"#JWS_MAX_HEAP_SIZE#m\" #JAVA_VM_ARGS#/> \n");
		lvTemplateBuilder.append(" <java version=\"#JAVA_VERSION#\" #JAVA_ADDRESS# initial-heap-size=\"#JWS_INITIAL_HEAP_SIZE#m\" max-heap-size=\"#JWS_MAX_HEAP_SIZE#m\" #JAVA_VM_ARGS#/> \n");
		lvTemplateBuilder.append(" <property name=\"sun.java2d.d3d\" value=\"false\" /> \n");
		lvTemplateBuilder.append(" <jar href=\"jtc/jtc-client.jar\"/> \n");
		lvTemplateBuilder.append(" <jar href=\"jtc/jtc-common.jar\"/> \n");
		lvTemplateBuilder.append(" <jar href=\"jtc/ekit.jar\"/> \n");
		lvTemplateBuilder.append(" <jar href=\"jtc/jcalendar-1.3.2.jar\"/> \n");
		lvTemplateBuilder.append(" <jar href=\"jtc/log4j.jar\"/> \n");
		// resource, look-and-feel and external library jars (if present)
		lvTemplateBuilder.append("#RES_LIBRARY#");
		lvTemplateBuilder.append("#LAF_LIBRARY#");
		lvTemplateBuilder.append("#EXT_LIBRARY#");
		
		lvTemplateBuilder.append("</resources> \n");		
		lvTemplateBuilder.append("\n");
		lvTemplateBuilder.append("<application-desc main-class=\"pl.eldalio.jtc.client.Application\">\n");
		lvTemplateBuilder.append(" <argument>-url</argument>\n");
		lvTemplateBuilder.append(" <argument>#URL#</argument>\n");		
		lvTemplateBuilder.append(" <argument>-system</argument>\n");		
		lvTemplateBuilder.append(" <argument>#SYSTEM#</argument>\n");		
		lvTemplateBuilder.append(" <argument>-appname</argument>\n");		
		lvTemplateBuilder.append(" <argument>#APPNAME#</argument>\n");
        // The compress and binary arguments are emitted only when the config turns that feature
        // off; when it is on, no argument is added.
        if (!JtcConfig.getInstance().isTransmissionCompressed())
        {
            lvTemplateBuilder.append(" <argument>-compress</argument>\n");
            lvTemplateBuilder.append(" <argument>false</argument>\n");            
        }        
        if (!JtcConfig.getInstance().isBinaryTransmission())
        {
            lvTemplateBuilder.append(" <argument>-binary</argument>\n");
            lvTemplateBuilder.append(" <argument>false</argument>\n");                        
        }
        
		// optional params...
		lvTemplateBuilder.append("#OPTIONALPARAMS_1#");
		lvTemplateBuilder.append("</application-desc>\n");
		lvTemplateBuilder.append("\n");
		lvTemplateBuilder.append("</jnlp>");
		String lvTemplate = lvTemplateBuilder.toString();
		String lvStrURL = pmAddress + "/jtc/server";

		String lvJavaAddress = "href=\"" + pmAddress + "/jtc/j2re\"";

		// quoteReplacement stops a '$' or '\' in the value from being read as a group reference by
		// replaceAll; the heap sizes below are plain numbers and need no quoting.
		lvTemplate = lvTemplate.replaceAll("#ADDR#", Matcher.quoteReplacement(pmAddress));
		lvTemplate = lvTemplate.replaceAll("#PATH#", Matcher.quoteReplacement(pmPath));
		lvTemplate = lvTemplate.replaceAll("#URL#", Matcher.quoteReplacement(lvStrURL));
		String lvJwsInitialHeapSize = String.valueOf(JtcConfig.getInstance().getJwsInitialHeapSize());
		String lvJwsMaxHeapSize = String.valueOf(JtcConfig.getInstance().getJwsMaxHeapSize());
		lvTemplate = lvTemplate.replaceAll("#JWS_INITIAL_HEAP_SIZE#", lvJwsInitialHeapSize);
		lvTemplate = lvTemplate.replaceAll("#JWS_MAX_HEAP_SIZE#", lvJwsMaxHeapSize);
		String lvJavaVersion = JtcConfig.getInstance().getJavaVersion();
		// With a configured version, both Java elements request it and point href at the server's
		// JRE; otherwise they ask for "1.5+" and get no href attribute.
		if (lvJavaVersion != null && lvJavaVersion.length() > 0) {
			lvTemplate = lvTemplate.replaceAll("#JAVA_VERSION#", lvJavaVersion);
			lvTemplate = lvTemplate.replaceAll("#JAVA_ADDRESS#", Matcher.quoteReplacement(lvJavaAddress));			
		}
		else {
			lvTemplate = lvTemplate.replaceAll("#JAVA_VERSION#", "1.5+");
			lvTemplate = lvTemplate.replaceAll("#JAVA_ADDRESS#", "");						
		}
		String lvJavaVmArgs = JtcConfig.getInstance().getJavaVmArgs();
		// A null value drops the attribute entirely, while an empty string still yields
		// java-vm-args="".
		if (lvJavaVmArgs != null) {
			lvTemplate = lvTemplate.replaceAll("#JAVA_VM_ARGS#", "java-vm-args=\"" + lvJavaVmArgs + "\"");
		}
		else {
			lvTemplate = lvTemplate.replaceAll("#JAVA_VM_ARGS#", "");						
		}

		return lvTemplate;
	}

	/**
	 * With app "JTC", system "default" and a parameter lang=pl, the path is
	 * "/jtc/javawebstart?app=JTC&system=default&lang=pl". Its '&' separators become "&amp;"
	 * through escapeXml so the href attribute stays valid XML.
	 */
	public String getText(final HttpServletRequest pmRequest) {
		try {
			// Must run first, because the buffers it fills are read when the path is built and
			// when #OPTIONALPARAMS_1# is replaced.
			parseParameters();
			String lvPath = "/jtc/javawebstart?app=" + mAppName + "&system=" + mSystem + mAdressParametersBuff.toString();
			URL lvURL = new URL(pmRequest.getRequestURL().toString());
			String lvAddress = lvURL.getProtocol() + "://" + lvURL.getAuthority();
			String lvTemplate = getTemplate(escapeXml(lvAddress), escapeXml(lvPath));
			lvTemplate = lvTemplate.replaceAll("#OPTIONALPARAMS_1#", Matcher.quoteReplacement(mParametersBuff.toString()));
			lvTemplate  = lvTemplate.replaceAll("#SYSTEM#",Matcher.quoteReplacement(escapeXml(mSystem)));
			lvTemplate  = lvTemplate.replaceAll("#APPNAME#",Matcher.quoteReplacement(escapeXml(mAppName)));
			String lvResLibrary = getResourcesLibrary(mSystem); 
			lvTemplate = lvTemplate.replaceAll("#RES_LIBRARY#", Matcher.quoteReplacement(lvResLibrary)); 
			String lvExternalLibrary = getExternalLibraries();			
			lvTemplate = lvTemplate.replaceAll("#EXT_LIBRARY#", Matcher.quoteReplacement(lvExternalLibrary));
			String lvLAFLibrary = getLAFLibrary(mSystem, mAppName);  
			lvTemplate = lvTemplate.replaceAll("#LAF_LIBRARY#", Matcher.quoteReplacement(lvLAFLibrary));
			return lvTemplate;
		} catch (Exception e) {
			// A malformed request URL, a failing cache lookup or a parameter with an empty value
			// array all end here, and the tag writes nothing.
			return "";
		}		
	}

	/**
	 * Replaces the five XML special characters with entities, so "a&b" becomes "a&amp;b". A null
	 * input returns null.
	 */
	private static String escapeXml(final String pmText) {
		if (pmText == null) {
			return null;
		}
		StringBuilder lvBuilder = new StringBuilder(pmText.length());
		for (int i = 0; i < pmText.length(); i++) {
			char lvChar = pmText.charAt(i);
			switch (lvChar) {
				case '&': lvBuilder.append("&amp;"); break;
				case '<': lvBuilder.append("&lt;"); break;
				case '>': lvBuilder.append("&gt;"); break;
				case '"': lvBuilder.append("&quot;"); break;
				case '\'': lvBuilder.append("&apos;"); break;
				default: lvBuilder.append(lvChar);
			}
		}
		return lvBuilder.toString();
	}
	
    /**
     * Adds one jar element for each application that TreeCacheProxy lists for the system, so "crm"
     * gives href "crm-res/crm-res.jar". An empty list gives an empty string.
     */
    public static String getResourcesLibrary(final String pmSystem) {
    	StringBuilder lvResLibrary = new StringBuilder();
    	ArrayList<String> lvApplications = TreeCacheProxy.getApplications(pmSystem);
    	for (int i=0; i<lvApplications.size(); i++) {
    		String lvApplication = lvApplications.get(i);
    		lvResLibrary.append(" <jar href=\"" + lvApplication + "-res/" + lvApplication + "-res.jar\"/> \n");    		    		
    	}    	
    	return lvResLibrary.toString();
    }
    
    /**
     * The theme's prefix up to its last slash names the look-and-feel application: "corp/blue"
     * gives "corp-laf", and "a/b/c" gives "a/b-laf". The jar is listed only when "corp-laf.ear" is
     * deployed. Missing app data, a theme without a slash or an undeployed EAR all yield an empty
     * string.
     */
    public static String getLAFLibrary(final String pmSystem, final String pmAppName) {
    	StringBuilder lvLAFLibrary = new StringBuilder();
    	AppData lvAppData = Cache.getAppData(pmSystem, pmAppName);
    	if (lvAppData != null) {
    		String lvLAFApp = null;
    		String lvThemeName = lvAppData.getThemeName();
    		if (lvThemeName != null && lvThemeName.contains("/")) {
    			lvLAFApp = lvThemeName.substring(0, lvThemeName.lastIndexOf("/")) + "-laf";
    			if (MainDeployerProxy.isDeployed(lvLAFApp + ".ear")) {
    				lvLAFLibrary.append(" <jar href=\"" + lvLAFApp + "/" + lvLAFApp + ".jar\"/> \n");    		    		
    			} 
    		}
    	}    	
    	return lvLAFLibrary.toString();
    }
    
    /**
     * The configured value is split on ';', so "x.jar;y.jar" gives two jar elements. Their hrefs
     * are used as given, relative to the codebase.
     */
    public static String getExternalLibraries() {
    	String lvExternalJars = JtcConfig.getInstance().getExternalJars();
    	if (!Strings.isEmpty(lvExternalJars)) {
        	StringBuilder lvExternalLibraries = new StringBuilder();
        	String[] lvLibraries = lvExternalJars.split(";");
        	if (lvLibraries != null && lvLibraries.length>0) {
            	for (int i=0; i<lvLibraries.length; i++) {
            		lvExternalLibraries.append(" <jar href=\"" + lvLibraries[i] + "\"/> \n");    		    		
            	}
            	return lvExternalLibraries.toString();        		
        	} 
    	}
    	return ""; 
    }	
	

	@Override
	protected void processEndTag() throws IOException {
		mWriter.write(getText(mRequest));
	}
	
	/**
	 * Merges into the existing map, so repeated calls accumulate and a later value for the same
	 * key replaces an earlier one.
	 */
	public void setParameters(final Map<String, String[]> pmMap) {
		mParams.putAll(pmMap);
	}
	
	/**
	 * Wraps the single value in a one-element array to match the map's value type.
	 */
	public void addParameter(final String pmKey, final String pmValue) {
		String[] lvValue = { pmValue };
		mParams.put(pmKey, lvValue);
	}
	
	/**
	 * Walks the map once. Each entry other than app and system becomes an argument pair and a
	 * query pair, because those two keys already appear in the path and the fixed arguments. For
	 * lang=pl this adds "<argument>-lang</argument>" and "<argument>pl</argument>", plus
	 * "&lang=pl". HashMap iteration means the order of these arguments is not fixed.
	 */
	private void parseParameters() {
		int lvMapSize = mParams.size();
		Iterator<Map.Entry<String, String[]>> lvKeyValuePairs = mParams.entrySet().iterator();

		mParametersBuff = new StringBuffer();			
		mAdressParametersBuff = new StringBuffer();
		if (lvMapSize > 0)
		{
			for(int i = 0; i < lvMapSize; i++)
			{
			    Map.Entry<String, String[]> lvEntry = lvKeyValuePairs.next();
			    String key   = lvEntry.getKey();
			    String value = lvEntry.getValue()[0]; // only the first value is used
			    if (!key.equals("app") && !key.equals("system")) {
			    	// JNLP arguments:
			        mParametersBuff.append(new StringBuilder()
			            .append("<argument>-")
			            .append(escapeXml(key))
			            .append("</argument>\n")
			            .append("<argument>")
			            .append(escapeXml(value))
			            .append("</argument>\n").toString());
			        // The query pair is stored unescaped here; getText escapes the whole path
			        // later.
			        mAdressParametersBuff.append("&"+key+"="+value);
			    }
			}		
		}		

	}
}
