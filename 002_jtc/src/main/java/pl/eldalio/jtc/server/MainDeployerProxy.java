/*
 * Reports on JBoss deployments through a MainDeployer MBean proxy created once at class load:
 * whether a named deployment is started, and the newest deploy time among started deployments
 * whose watch path contains JTCApps.
 */
package pl.eldalio.jtc.server;

import java.util.Collection;

import javax.management.MalformedObjectNameException;

import org.jboss.deployment.DeploymentState;
import org.jboss.mx.util.MBeanProxyExt;

public class MainDeployerProxy {
	
	private static final String JTC_APPS_DIR = "JTCApps";
	/**
	 * If the object name is malformed, init logs it and this field stays null.
	 */
	private static org.jboss.deployment.MainDeployerMBean mMainDeployer = init();
	
	public static org.jboss.deployment.MainDeployerMBean init() {
        try {
            return (org.jboss.deployment.MainDeployerMBean) MBeanProxyExt.create(
                org.jboss.deployment.MainDeployerMBean.class, 
                "jboss.system:service=MainDeployer", 
                org.jboss.mx.util.MBeanServerLocator.locateJBoss()
            );
        } catch (MalformedObjectNameException e) {
        	Log.error(e);
            return null;
        }
	}
	
	public static boolean isDeployed(String pmDeploymentName) {
		org.jboss.deployment.DeploymentInfo lvInfo = null;
		Collection<?> lvCollection = mMainDeployer.listDeployed();
		for (Object lvObject: lvCollection) {
			lvInfo = (org.jboss.deployment.DeploymentInfo)lvObject;
			// A deployment that is listed but not in STARTED state counts as not deployed.
			if (lvInfo.shortName.equals(pmDeploymentName) &&
					lvInfo.state == DeploymentState.STARTED) {
				return true;
			}
		}
		return false;
	}
	
	public static long getLastDeployedTime() {
		org.jboss.deployment.DeploymentInfo lvInfo = null;
		Collection<?> lvCollection = mMainDeployer.listDeployed();
		// Stays -1 when no started deployment matches the path filter.
		long lvDate = -1;
		for (Object lvObject: lvCollection) {
			lvInfo = (org.jboss.deployment.DeploymentInfo)lvObject;
 			// Keeps the maximum, so deployments at 100 and 250 give 250.
 			if (lvInfo.watch.getPath().contains(JTC_APPS_DIR) && 
						lvInfo.state == DeploymentState.STARTED &&
						lvInfo.lastDeployed > lvDate) { 
				lvDate = lvInfo.lastDeployed;
			}
		}
		return lvDate;
	}
	
}
