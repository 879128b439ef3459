// Stands in for JBoss AS 4: bin/shutdown.jar's org.jboss.Shutdown, which asks the running server to stop.
package org.jboss;

import java.io.OutputStream;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;

/**
 * Wysyła polecenie do działającego serwera (org.jboss.standin.JBoss) na adres z java.naming.provider.url:
 * -S zatrzymanie, -H [kod] natychmiastowe zakończenie. Czeka, aż serwer zamknie połączenie.
 */
public class Shutdown {

	public static void main(String[] pmArgs) throws Exception {
		URI lvUrl = URI.create(System.getProperty("java.naming.provider.url", "jnp://127.0.0.1:1099"));
		try (Socket lvSocket = new Socket(lvUrl.getHost(), lvUrl.getPort())) {
			OutputStream lvOut = lvSocket.getOutputStream();
			lvOut.write((String.join(" ", pmArgs) + "\n").getBytes(StandardCharsets.UTF_8));
			lvOut.flush();
			lvSocket.getInputStream().read();
		}
	}
}
