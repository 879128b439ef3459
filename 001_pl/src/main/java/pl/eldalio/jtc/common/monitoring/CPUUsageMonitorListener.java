package pl.eldalio.jtc.common.monitoring;

import java.util.EventListener;

/**
 * Powiadomienia monitora użycia procesora.
 */
public interface CPUUsageMonitorListener extends EventListener {

	/** Zmieniło się użycie procesora (wywoływane w osobnym wątku, może trwać długo). */
	void CPUUsageChanged();

	/** Wykonano kolejny pomiar. */
	void snapshotTaken();
}
