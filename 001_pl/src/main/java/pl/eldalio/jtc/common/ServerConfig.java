/*
 * Accessors for the server's name and for its home, base, data, library and temporary locations,
 * given as File paths or URLs.
 */
package pl.eldalio.jtc.common;

import java.io.File;
import java.net.URL;

/**
 * Konfiguracja serwera aplikacji (katalogi i adresy).
 */
public interface ServerConfig {

	File getHomeDir();

	URL getHomeURL();

	URL getLibraryURL();

	File getServerBaseDir();

	URL getServerBaseURL();

	File getServerDataDir();

	File getServerHomeDir();

	URL getServerHomeURL();

	URL getServerLibraryURL();

	String getServerName();

	File getServerTempDir();
}
