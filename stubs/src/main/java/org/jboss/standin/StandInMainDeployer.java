// Stands in for JBoss AS 4: its MainDeployer's list of deployments (the stand-in deploys the files itself).
package org.jboss.standin;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jboss.deployment.DeploymentException;
import org.jboss.deployment.DeploymentInfo;
import org.jboss.deployment.DeploymentState;
import org.jboss.deployment.MainDeployer;

/** MainDeployer JBossa, którego listDeployed() zwraca pliki wdrożone przez serwer zastępczy (DeploymentInfo w stanie STARTED). */
public class StandInMainDeployer extends MainDeployer {

	private final List<DeploymentInfo> mDeployed = new ArrayList<DeploymentInfo>();

	/** Zapamiętuje plik pmUrl jako wdrożony teraz. */
	public synchronized void deployed(URL pmUrl) throws DeploymentException {
		DeploymentInfo lvInfo = new DeploymentInfo(pmUrl, null, getServer());
		lvInfo.state = DeploymentState.STARTED;
		lvInfo.lastDeployed = System.currentTimeMillis();
		mDeployed.add(lvInfo);
	}

	/**
	 * Lists only URLs passed to deployed(), unlike JBoss, whose MainDeployer lists what it
	 * deployed itself.
	 */
	@Override
	public synchronized Collection<DeploymentInfo> listDeployed() {
		return new ArrayList<DeploymentInfo>(mDeployed);
	}
}
