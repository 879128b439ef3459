package pl.eldalio.jtc.common.monitoring;

import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Co sekundę mierzy użycie procesora przez maszynę wirtualną serwera (czas procesora procesu względem czasu
 * rzeczywistego i liczby procesorów, w procentach) i powiadamia obserwatorów.
 */
public class CPUUsageMonitor extends Thread {

	private static final long INTERVAL = 1000;

	private static CPUUsageMonitor mCPUUsageMonitor = null;

	private static volatile double mCPUUsage = 0;

	private final ArrayList<CPUUsageMonitorListener> mListeners = new ArrayList<CPUUsageMonitorListener>();

	/** Obserwatorzy, których powiadomienie o zmianie jeszcze trwa. */
	private final Set<CPUUsageMonitorListener> mNotified = Collections.synchronizedSet(new HashSet<CPUUsageMonitorListener>());

	private final com.sun.management.OperatingSystemMXBean mOSBean;

	private CPUUsageMonitor() {
		setName(getClass().getName());
		setDaemon(true);
		mOSBean = (com.sun.management.OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
	}

	public static synchronized CPUUsageMonitor getInstance() {
		if (mCPUUsageMonitor == null) {
			mCPUUsageMonitor = new CPUUsageMonitor();
		}
		return mCPUUsageMonitor;
	}

	/**
	 * @return użycie procesora w procentach (0-100) z ostatniego pomiaru
	 */
	public static double getCPUUsage() {
		return mCPUUsage;
	}

	@Override
	public void run() {
		long lvLastCpuTime = mOSBean.getProcessCpuTime();
		long lvLastTime = System.nanoTime();
		try {
			while (!isInterrupted()) {
				Thread.sleep(INTERVAL);
				long lvCpuTime = mOSBean.getProcessCpuTime();
				long lvTime = System.nanoTime();
				double lvUsage = computeUsage(lvCpuTime - lvLastCpuTime, lvTime - lvLastTime, mOSBean.getAvailableProcessors());
				lvLastCpuTime = lvCpuTime;
				lvLastTime = lvTime;

				boolean lvChanged = lvUsage != mCPUUsage;
				mCPUUsage = lvUsage;
				notifyListeners(lvChanged);
			}
		} catch (InterruptedException e) {
			return;
		}
	}

	static double computeUsage(long pmCpuTime, long pmTime, int pmProcessors) {
		if (pmTime <= 0 || pmCpuTime < 0) {
			return 0;
		}
		return Math.min(100.0, 100.0 * pmCpuTime / pmTime / pmProcessors);
	}

	public void addListener(CPUUsageMonitorListener pmListener) {
		synchronized (mListeners) {
			if (!mListeners.contains(pmListener)) {
				mListeners.add(pmListener);
			}
		}
	}

	public void removeListener(CPUUsageMonitorListener pmListener) {
		synchronized (mListeners) {
			mListeners.remove(pmListener);
		}
	}

	/**
	 * Zmianę użycia procesora zgłasza każdemu obserwatorowi w osobnym wątku (obserwator może wstrzymać swój wątek
	 * na długo, a w tym czasie pomiary muszą trwać); obserwatora, którego poprzednie powiadomienie trwa, pomija.
	 */
	private void notifyListeners(boolean pmChanged) {
		ArrayList<CPUUsageMonitorListener> lvListeners;
		synchronized (mListeners) {
			lvListeners = new ArrayList<CPUUsageMonitorListener>(mListeners);
		}
		for (final CPUUsageMonitorListener lvListener : lvListeners) {
			lvListener.snapshotTaken();
			if (pmChanged && mNotified.add(lvListener)) {
				Thread lvThread = new Thread(() -> {
					try {
						lvListener.CPUUsageChanged();
					} finally {
						mNotified.remove(lvListener);
					}
				}, getName() + "-notify");
				lvThread.setDaemon(true);
				lvThread.start();
			}
		}
	}
}
