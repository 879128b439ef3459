package pl.eldalio.jtc.server.monitoring;

import java.util.EventListener;

/**
 * Umozliwia powiadamianie o usunięciu niepotrzebnej sesji
 *
 */
public interface SessionMonitorListener extends EventListener {
	void sessionRemoved(String pmSessionId);
}
