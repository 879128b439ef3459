/*
 * Lets a CPU monitor throttle a session bean: when usage crosses the configured threshold,
 * CPUUsageChanged raises a suspended flag, keeps it up while usage stays high within configured
 * time bounds, then lowers it. The pause takes effect only where managed code calls
 * waitIfSuspended, which blocks on the bean's monitor until setSuspended(false) wakes it.
 */
package pl.eldalio.jtc.server.ejb;

import pl.eldalio.jtc.common.exceptions.server.ServerRuntimeException;
import pl.eldalio.jtc.common.monitoring.CPUUsageMonitor;
import pl.eldalio.jtc.common.monitoring.CPUUsageMonitorListener;
import pl.eldalio.jtc.common.settings.BeanManagerConfig;
import pl.eldalio.jtc.server.Log;

public class ManagedSessionBean extends AbstractSessionBean implements CPUUsageMonitorListener {
	private static final long serialVersionUID = 2274684640639680771L;

	private boolean mBeanManagementEnabled = true;

	private boolean mSuspended = false;

	public Thread mManagedThread;


	public boolean isBeanManagementEnabled () {
		return mBeanManagementEnabled;
	}

	public void setManagementEnabled (boolean pmEnabled) {
		mBeanManagementEnabled = pmEnabled;
	}

	public boolean isSuspended () {
		return mSuspended;
	}

	// the managed thread is not stopped wherever it is: it waits by itself in waitIfSuspended
	private synchronized void setSuspended (boolean pmSuspended) {
		mSuspended = pmSuspended;
		// Wakes every thread blocked in waitIfSuspended so each rechecks the flag.
		notifyAll();
	}

	protected synchronized void waitIfSuspended () {
		while (mSuspended) {
			try {
				wait();
			} catch (InterruptedException e) {
				Log.error(e);
				// An interrupt ends the wait early even though the bean may still be suspended.
				return;
			}
		}
	}

	public Thread getManagedThread () {
		return mManagedThread;
	}

	public void setManagedThread (Thread pmManagedThread) {
		// Replacing the thread is refused only when one is already set and the bean is currently
		// suspended.
		if (getManagedThread() != null && isSuspended()) {
			throw new ServerRuntimeException("Attempt to override suspended Thread.");
		}
		mManagedThread = pmManagedThread;
	}


    @Override
	public void CPUUsageChanged () {
    	BeanManagerConfig lvBeanManagerConfig = BeanManagerConfig.getInstance();
    	if (lvBeanManagerConfig.isEnabled()) {
	    	if (
	    		isBeanManagementEnabled()
	    			&&
	    		!isSuspended()
	    	) {
	        	double lvCpuUsageThreshold = lvBeanManagerConfig.getCpuThreshold();
		    	if (CPUUsageMonitor.getCPUUsage() > lvCpuUsageThreshold) {
					setSuspended(true);
					// Sleeps are in milliseconds on the thread that called CPUUsageChanged, and
					// the counter starts at the minimum before any sleep. With min 100, step 50
					// and max 200 under constant high load: sleep 100 (counter 150), sleep 50
					// (200), sleep 50 (250), then stop, 200 ms slept in all.
					int lvSuspendedTime = lvBeanManagerConfig.getMinSuspendTime();
					int lvSleepTime = lvSuspendedTime;
					// keep the thread suspended while CPU usage stays high, up to the maximum suspend time
					do {
						try {
							Thread.sleep(lvSleepTime);
						} catch (InterruptedException e) {
							Log.error(e);
						}
						lvSleepTime = lvBeanManagerConfig.getIncStepSuspendTime();
						lvSuspendedTime += lvSleepTime;
					} while (
						CPUUsageMonitor.getCPUUsage() > lvCpuUsageThreshold
							&&
						lvSuspendedTime <= lvBeanManagerConfig.getMaxSuspendTime()
					);
					setSuspended(false);
		    	}
	    	}
    	}
	}

    @Override
	public void snapshotTaken () {
	}

}
