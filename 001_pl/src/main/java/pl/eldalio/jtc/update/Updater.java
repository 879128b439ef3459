package pl.eldalio.jtc.update;

public class Updater {

	/**
	 * Katalog domowy instalacji (JBOSS_HOME): właściwość jboss.home.dir, zmienna JBOSS_HOME lub katalog bieżący.
	 */
	public static String getHomeDir() {
		String lvHomeDir = System.getProperty("jboss.home.dir", System.getenv("JBOSS_HOME"));
		return lvHomeDir != null ? lvHomeDir : System.getProperty("user.dir");
	}
}
