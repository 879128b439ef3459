/*
 * Starts the launcher as a separate JVM against a server home and polls over RMI and the HTTP port
 * until the server reports it has started. It then destroys the launcher and checks that every
 * process it spawned exits and that the log records the shutdown. Both tests share launch; the
 * second passes a symbolic link whose path holds a space. Ports come from DemoServer.freePort.
 */
package pl.eldalio.demo;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.rmi.Naming;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.Test;

import pl.eldalio.jtc.system.manager.SystemManagerRemote;

/** Job 19: the launcher (JTCServer) starts target/jboss-home as a child, learns over RMI that it started, and stops it when it ends. */
public class LauncherTest {

	@Test
	public void launcherStartsAndStopsTheServer() throws Exception {
		launch(new File("target/jboss-home").getCanonicalFile());
	}

	/** A home path with a space in it (as C:\Program Files\...) stays one argument of the START command. */
	@Test
	public void launcherStartsTheServerFromAHomeWithASpace() throws Exception {
		Path lvHome = Path.of("target/jboss home").toAbsolutePath();
		// createSymbolicLink fails if the path already exists, so a link left by an earlier run is
		// removed first; the relative target resolves against the link's own folder.
		Files.deleteIfExists(lvHome);
		launch(Files.createSymbolicLink(lvHome, Path.of("jboss-home")).toFile());
	}

	private static void launch(File pmHome) throws Exception {
		File lvLog = new File("target/launcher.log");
		int lvHttpPort = DemoServer.freePort();
		String lvNaming = "-Djava.naming.provider.url=jnp://127.0.0.1:" + DemoServer.freePort();
		// The naming URL is passed to the launcher's own JVM and, through JAVA_OPTS below, to the
		// server it starts.
		ProcessBuilder lvBuilder = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", lvNaming, "-cp",
				pmHome + "/server/all/lib/*:" + pmHome + "/bin/shutdown.jar:" + pmHome + "/server/default/lib/log4j.jar",
				"pl.eldalio.jtc.system.JTCServer", pmHome.getPath());
		lvBuilder.environment().put("JAVA_OPTS", "-Djboss.http.port=" + lvHttpPort + " " + lvNaming);
		// Output and errors share one log, which becomes the failure message if the start is not
		// seen.
		Process lvLauncher = lvBuilder.redirectErrorStream(true).redirectOutput(lvLog).start();
		try {
			boolean lvStarted = false;
			// Polls once a second, up to 120 times, and stops early if the launcher exits; lookup
			// and connect errors while the server is still starting are swallowed and retried.
			for (int i = 0; i < 120 && !lvStarted && lvLauncher.isAlive(); i++) {
				Thread.sleep(1000);
				try {
					SystemManagerRemote lvManager = (SystemManagerRemote) Naming.lookup("rmi://127.0.0.1:10666/JTCSystemManager");
					lvStarted = lvManager.isJBossStarted() && isOpen(lvHttpPort);
				} catch (Exception e) {
				}
			}
			assertTrue(Files.readString(lvLog.toPath()), lvStarted);
		} finally {
			// Descendants are collected before the launcher is destroyed, because a child whose
			// parent has exited is no longer listed among its descendants.
			List<ProcessHandle> lvServer = lvLauncher.descendants().collect(Collectors.toList());
			lvLauncher.destroy();
			assertTrue(lvLauncher.waitFor(60, TimeUnit.SECONDS));
			// The launcher must have spawned at least one child, and each one gets 30 seconds to
			// exit.
			assertFalse(lvServer.isEmpty());
			for (ProcessHandle lvProcess : lvServer) {
				lvProcess.onExit().get(30, TimeUnit.SECONDS);
			}
		}
		assertFalse(isOpen(lvHttpPort));
		String lvOutput = Files.readString(lvLog.toPath());
		// The log must show both the shutdown command that was sent and the server's stop message.
		assertTrue(lvOutput, lvOutput.contains("Shutdown command: -S") && lvOutput.contains("JBoss stand-in stopped"));
	}

	/**
	 * A connection that opens means something listens on the port; any failure counts as closed.
	 */
	private static boolean isOpen(int pmPort) {
		try (Socket lvSocket = new Socket("127.0.0.1", pmPort)) {
			return true;
		} catch (Exception e) {
			return false;
		}
	}
}
