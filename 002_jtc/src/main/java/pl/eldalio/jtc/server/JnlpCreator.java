/*
 * Writes a Java Web Start descriptor for every application of every system that TreeCacheProxy
 * reports. CreateFiles walks the systems, and CreateSystemFiles walks each system's applications.
 * For each one it sets the system and application name on the single shared instance, calls
 * getText to fill a template from JavaWebStartTag, and writes the result to "<server
 * home>/deploy/jboss-web.deployer/ROOT.war/jws/<system>/<app>.jnlp". getText uses whichever system
 * and application were set last.
 */
package pl.eldalio.jtc.server;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;

import org.jboss.system.server.ServerConfigLocator;

import pl.eldalio.jtc.common.settings.JtcConfig;
import pl.eldalio.jtc.server.tags.JavaWebStartTag;

/**
 * Klasa tworzy plik jnlp dla aplikacji
 */

public class JnlpCreator {

	private static JnlpCreator mJnlpCreator = null;
	private static final String DEFAULT_SERVER_ADDRESS = "http://localhost:8080";
	private static final String DEFAULT_TOMCAT_DIRECTORY = "/deploy/jboss-web.deployer";
	
	private String mSystem = null;
	private String mAppName = null;
	private String mServerAddress = null;
	private String mTomcatDirectory = null;

	private JnlpCreator() {

		mServerAddress = JtcConfig.getInstance().getServerName();
		if (mServerAddress != null && mServerAddress.length() != 0) {
			Log.console("Using server address: "+mServerAddress);
		} else {
			Log.console("Using default value for server address: "+DEFAULT_SERVER_ADDRESS);
			mServerAddress = DEFAULT_SERVER_ADDRESS;
		}
			
		mTomcatDirectory = DEFAULT_TOMCAT_DIRECTORY;
	}
	
	public static JnlpCreator getInstance() {
		
		// Created on the first call and reused afterwards, so the server address is read from
		// JtcConfig only once.
		if (mJnlpCreator == null) {
			mJnlpCreator = new JnlpCreator();
			
		}
		return mJnlpCreator;
	}
		
	public String getText() {
		
		// For system "S" and app "A" this is "/jws/S/A.jnlp", the same relative path under which
		// CreateSystemFiles writes the file.
		String lvPath = "/jws/" + mSystem + "/" + mAppName + ".jnlp";
		String lvTemplate = JavaWebStartTag.getTemplate(mServerAddress,lvPath);
				
		// replaceAll treats the placeholder as a regex and the replacement as a pattern, so a "$"
		// or "\" in a name or library text is read as a group reference or escape. The
		// optional-parameters placeholder is simply removed.
		lvTemplate = lvTemplate.replaceAll("#SYSTEM#", mSystem);
		lvTemplate = lvTemplate.replaceAll("#APPNAME#", mAppName);
		lvTemplate = lvTemplate.replaceAll("#OPTIONALPARAMS_1#", "");
		
		String lvResLibrary = JavaWebStartTag.getResourcesLibrary(mSystem);
		lvTemplate = lvTemplate.replaceAll("#RES_LIBRARY#", lvResLibrary);
		String lvExternalLibrary = JavaWebStartTag.getExternalLibraries();
		lvTemplate = lvTemplate.replaceAll("#EXT_LIBRARY#", lvExternalLibrary);
		String lvLAFLibrary = JavaWebStartTag.getLAFLibrary(mSystem,mAppName);
		lvTemplate = lvTemplate.replaceAll("#LAF_LIBRARY#", lvLAFLibrary);
        
		return lvTemplate;
	}
	
	public static void CreateFiles() {
				
		ArrayList<String> lvSystems = TreeCacheProxy.getSystems();
		for (int i = 0; i < lvSystems.size(); i++) {
			String lvSystem = lvSystems.get(i);
			CreateSystemFiles(lvSystem);
		}
	}

	private static void CreateSystemFiles(String pmSystem) {
		
		ArrayList<String> lvApplications = TreeCacheProxy.getApplications(pmSystem);
		for (int i = 0; i < lvApplications.size(); i++) {
			String lvAppName = lvApplications.get(i);
			JnlpCreator lvJnlpCreator = JnlpCreator.getInstance();
			lvJnlpCreator.setSystem(pmSystem);										
			lvJnlpCreator.setAppName(lvAppName);
			try {
				// An IOException for one application is logged, and the loop goes on to the next
				// application.
				File jdir = new File(ServerConfigLocator.locate().getServerHomeDir() + lvJnlpCreator.mTomcatDirectory + "/ROOT.war");
				File dir = new File(jdir + "/jws/" + pmSystem);
				dir.mkdirs();
				File file = new File(jdir + "/jws/" + pmSystem + "/" + lvAppName + ".jnlp");
				FileWriter out = new FileWriter(file);
				try {
					out.write(lvJnlpCreator.getText());
				} finally {
					out.close();
				}
			} catch (IOException e) {
				Log.error(e);
			}

		}		
	}	
	
	public String getSystem() {
		return mSystem;
	}

	public void setSystem(String pmSystem) {
		this.mSystem = pmSystem;
	}

	public String getAppName() {
		return mAppName;
	}

	public void setAppName(String pmAppName) {
		this.mAppName = pmAppName;
	}
	
}
