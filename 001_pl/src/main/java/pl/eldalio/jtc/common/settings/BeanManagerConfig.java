package pl.eldalio.jtc.common.settings;

import java.util.Properties;

/**
 * Ustawienia wstrzymywania procesów przy dużym obciążeniu procesora (klucze beanManager.* w jtc.properties).
 */
public class BeanManagerConfig {

	private static BeanManagerConfig mInstance = null;

	private final Properties mProperties;

	private BeanManagerConfig() {
		mProperties = JtcConfig.loadProperties();
	}

	public static synchronized BeanManagerConfig getInstance() {
		if (mInstance == null) {
			mInstance = new BeanManagerConfig();
		}
		return mInstance;
	}

	public boolean isEnabled() {
		return JtcConfig.getBoolean(mProperties, "beanManager.enabled", false);
	}

	/**
	 * @return próg użycia procesora w procentach, powyżej którego wstrzymywane są procesy
	 */
	public double getCpuThreshold() {
		String lvValue = JtcConfig.getString(mProperties, "beanManager.cpuThreshold");
		return lvValue == null ? 90.0 : Double.parseDouble(lvValue);
	}

	/** Czasy w milisekundach. */
	public int getMinSuspendTime() {
		return JtcConfig.getInt(mProperties, "beanManager.minSuspendTime", 1000);
	}

	public int getIncStepSuspendTime() {
		return JtcConfig.getInt(mProperties, "beanManager.incStepSuspendTime", 1000);
	}

	public int getMaxSuspendTime() {
		return JtcConfig.getInt(mProperties, "beanManager.maxSuspendTime", 10000);
	}
}
