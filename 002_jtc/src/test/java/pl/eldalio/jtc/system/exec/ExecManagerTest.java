/*
 * Runs a shell command that writes 10,000 lines to standard error and polls every 100 ms, up to
 * 100 times. It expects the blocking ExecManager run to finish with exit value 0.
 */
package pl.eldalio.jtc.system.exec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

public class ExecManagerTest {

	@Test
	public void blockingRunEndsWhenTheProgramWritesMuchToItsErrorOutput() throws Exception {
		ExecManager lvManager = new ExecManager(new String[] {"sh", "-c", "yes 0123456789 | head -n 10000 >&2"}, new File("."), true);
		lvManager.start();
		for (int i = 0; i < 100 && !lvManager.isExeIsFinished(); i++) {
			Thread.sleep(100);
		}
		boolean lvFinished = lvManager.isExeIsFinished();
		lvManager.stop();
		assertTrue(lvFinished);
		assertEquals(Integer.valueOf(0), lvManager.getExitValue());
	}
}
