package pl.eldalio.jtc.server.monitoring;

import java.util.ArrayList;

import pl.eldalio.jtc.server.Cache;

/**
 * Usuwa niepotrzebne i nieaktywne sesje
 * 
 */
public class SessionMonitor extends Thread {

	/**
	 * Instancja obiektu (Singleton)
	 */
	private static SessionMonitor mSessionMonitor = null;

	/**
	 * Lista zarejestrowanych obserwatorów
	 */
	private ArrayList<SessionMonitorListener> mListeners = null;

	/**
	 * Konstruktor prywatny
	 */
	private SessionMonitor() {
		setName(getClass().getName());
		mListeners = new ArrayList<SessionMonitorListener>();
		// A daemon thread does not keep the JVM alive on shutdown.
		setDaemon(true);
	}

	/**
	 * Pozwala uzyskać instancję obiektu
	 * 
	 * @return mSessionMonitor
	 */
	public static SessionMonitor getInstance() {
		if (mSessionMonitor == null) {
			mSessionMonitor = new SessionMonitor();
		}
		return mSessionMonitor;
	}

	/**
	 * Metoda uruchamiana przez JVM
	 */
	@Override
	public void run() {
		try {
			while (!isInterrupted()) {
				// Sleeps before the first sweep, so idle sessions are first removed one interval
				// after start.
				Thread.sleep(Cache.SESSION_KILLER_THREAD_INTERVAL);

				// Usuwamy z listy sesji te, które nieaktywne
				ArrayList<String> lvInactiveSessions = Cache.removeIdleSession();
				for (String lvSessionId : lvInactiveSessions) {
					notifyListeners(lvSessionId);
				}
			}
		} catch (InterruptedException ex) {
			// An interrupt during sleep returns here and skips the singleton reset below, which
			// runs only when the loop sees the flag.
			return;
		}
		synchronized (SessionMonitor.class) {
			mSessionMonitor = null;
		}
	}

	/**
	 * Metoda dodaje nasłuchującego, który będzie powiadamiany o usunięciu sesji
	 * 
	 * @param pmListener
	 */
	public void addListener(SessionMonitorListener pmListener) {
		// Duplicates are ignored so each listener is told once per removed session.
		if (!mListeners.contains(pmListener)) {
			mListeners.add(pmListener);
		}
	}

	/**
	 * Metoda usuwa słuchacza z listy obserwatorów
	 * 
	 * @param pmListener
	 */
	public void removeListener(SessionMonitorListener pmListener) {
		mListeners.remove(pmListener);
	}

	/**
	 * Metoda powiadamia, że usunięto sesje
	 * 
	 * @param pmSessionId
	 */
	private void notifyListeners(String pmSessionId) {
		// Callbacks run on a copy outside the lock, so a listener added or removed meanwhile does
		// not affect this round.
		ArrayList<SessionMonitorListener> lvListeners = new ArrayList<SessionMonitorListener>();
		synchronized (this) {
			lvListeners.addAll(mListeners);
		}
		for (int lvIndex = 0; lvIndex < lvListeners.size(); lvIndex++) {
			lvListeners.get(lvIndex).sessionRemoved(pmSessionId);
		}
	}
}
