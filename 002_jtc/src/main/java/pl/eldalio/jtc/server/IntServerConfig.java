/*
 * Adapts the JBoss server configuration to the application's ServerConfig interface by forwarding
 * every getter to the object returned by ServerConfigLocator.locate().
 */
package pl.eldalio.jtc.server;

import java.io.File;
import java.net.URL;

import org.jboss.system.server.ServerConfigLocator;

import pl.eldalio.jtc.common.ServerConfig;

/**
 * <b>IntServerConfig</b><br>
 * <br>
 * Konfigurator.
 */
public class IntServerConfig implements ServerConfig {

	@Override
	public File getHomeDir() {
		// The locator is asked again on every call rather than cached, so this class keeps no
		// state and each value comes from whatever configuration the locator returns at that
		// moment.
		return ServerConfigLocator.locate().getHomeDir();
	}

	@Override
	public URL getHomeURL() {
		return ServerConfigLocator.locate().getHomeURL();
	}

	@Override
	public URL getLibraryURL() {
		return ServerConfigLocator.locate().getLibraryURL();
	}

	@Override
	public File getServerBaseDir() {
		return ServerConfigLocator.locate().getServerBaseDir();
	}

	@Override
	public URL getServerBaseURL() {
		return ServerConfigLocator.locate().getServerBaseURL();
	}

	@Override
	public File getServerDataDir() {
		return ServerConfigLocator.locate().getServerDataDir();
	}

	@Override
	public File getServerHomeDir() {
		return ServerConfigLocator.locate().getServerHomeDir();
	}

	@Override
	public URL getServerHomeURL() {
		return ServerConfigLocator.locate().getServerHomeURL();
	}

	@Override
	public URL getServerLibraryURL() {
		return ServerConfigLocator.locate().getServerLibraryURL();
	}

	@Override
	public String getServerName() {
		// The server name is the only value passed through as a plain String; every other getter
		// returns a File or URL.
		return ServerConfigLocator.locate().getServerName();
	}

	@Override
	public File getServerTempDir() {
		return ServerConfigLocator.locate().getServerTempDir();
	}	
}
