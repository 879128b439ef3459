/*
 * Identifies one action component instance by a random UUID, together with the system, application
 * and component names.
 */
package pl.eldalio.jtc.common.ejb;

import java.io.Serializable;
import java.util.UUID;

/**
 * Identyfikator stanowego komponentu akcji.
 */
public class ActionBeanUUID implements Serializable {

	private static final long serialVersionUID = 1L;

	private UUID mId;
	private String mSystemName;
	private String mAppName;
	private String mEjbName;

	public ActionBeanUUID(String pmSystemName, String pmAppName, String pmEjbName) {
		mId = UUID.randomUUID();
		mSystemName = pmSystemName;
		mAppName = pmAppName;
		mEjbName = pmEjbName;
	}

	public UUID getId() {
		return mId;
	}

	public String getSystemName() {
		return mSystemName;
	}

	@Override
	public String toString() {
		// The text form joins the four parts with slashes: system "s", app "a" and component "e"
		// give "s/a/e/" followed by the UUID.
		return mSystemName + "/" + mAppName + "/" + mEjbName + "/" + mId;
	}
}
