/*
 * SAX handler that builds a Metrics tree from an XML document rooted at METRICS. onStartElement
 * creates objects as SYSTEM and component elements open and reads their attributes. onEndElement
 * fills settings from child elements as they close, and it files the collected components under
 * the system name when SYSTEM closes. The mActual fields and mComponents carry the element being
 * filled between callbacks, so child elements work only when nested inside their component. A
 * document with no SYSTEM element leaves getMetrics returning null.
 */
package pl.eldalio.jtc.system.installation;

import org.xml.sax.SAXException;

import pl.eldalio.jtc.common.SaxParser;

public class MetricsParser extends SaxParser
{
	/**
	 * Created lazily on the first SYSTEM element and reused for every later one.
	 */
	private Metrics mMetrics = null;
	private String mActualSystemName = null;
	private AbstractComponent mActualComponent = null;
	private Components mComponents = null;

	public Metrics getMetrics()
	{
		return mMetrics;
	}

	protected void onStartElement() throws SAXException
	{
		if(pathEquals("/METRICS/SYSTEM"))
		{
			if(mMetrics == null)
			{
				mMetrics = new Metrics();
			}
			mActualSystemName = getRequiredString("system-name");
			mMetrics.addSystem(mActualSystemName);
		}
		if(pathEquals("/METRICS/SYSTEM/JBOSSCOMPONENT"))
		{
			if(mComponents == null)
			{
				mComponents = new Components();
			}
			// The new component is registered with the holder at once and filled later, through
			// mActualComponent, by its child elements.
			mActualComponent  = new JBossComponent();
			mComponents.setJBossComponent((JBossComponent)mActualComponent);
		}
		if(pathEquals("/METRICS/SYSTEM/DBCOMPONENT"))
		{
			if(mComponents == null)
			{
				mComponents = new Components();
			}
			DBComponent lvDBComponent = new DBComponent();
			mActualComponent  = lvDBComponent;
			mComponents.setDBComponent(lvDBComponent);
		}
		if(pathEquals("/METRICS/SYSTEM/COMPONENT"))
		{
			if(mComponents == null)
			{
				mComponents = new Components();
			}
			String lvComponentName = getRequiredString("name");
			mActualComponent  = new Component(lvComponentName);
			mComponents.put(lvComponentName, (Component)mActualComponent);
		}
		// The MAPPING branches cast mActualComponent to DBComponent and rely on the matched path
		// to guarantee that the enclosing element was DBCOMPONENT.
		if(pathEquals("/METRICS/SYSTEM/DBCOMPONENT/MAPPING"))
		{
			String lvMapFile = getRequiredString("map-file");
			((DBComponent)mActualComponent).setDBSysLogMapFile(lvMapFile);
		}
		if(pathEquals("/METRICS/SYSTEM/DBCOMPONENT/MAPPING/DBSYSINFO"))
		{
			boolean lvEnabled = getRequiredBoolean("enabled");
			((DBComponent)mActualComponent).setIsDBSysInfo(lvEnabled);
		}
		if(pathEquals("/METRICS/SYSTEM/DBCOMPONENT/MAPPING/DBSYSLOG"))
		{
			boolean lvEnabled = getRequiredBoolean("enabled");
			((DBComponent)mActualComponent).setIsDBSysLog(lvEnabled);
		}
	}

	protected void onEndElement() throws SAXException
	{
		if(pathEquals("/METRICS/SYSTEM"))
		{
			// If the system had no component children, mComponents is still null here. That null
			// overwrites the holder addSystem created, so every getter for this system returns
			// null.
			mMetrics.addComponents(mActualSystemName, mComponents);
			// Clearing the per-system state makes the next SYSTEM start with a fresh holder.
			mComponents = null;
			mActualComponent = null;
			mActualSystemName = null;
		}
		// These setters live on AbstractComponent, so they apply to whichever component kind is
		// current. Empty content is skipped, so an empty START leaves the earlier value in place.
		if(pathMatches("/METRICS/SYSTEM.*/START") && getContent().length() > 0)
		{
			mActualComponent.setStart(getContent().toString());
		}
		if(pathMatches("/METRICS/SYSTEM.*/STOP") && getContent().length() > 0)
		{
			mActualComponent.setStop(getContent().toString());
		}
		if(pathMatches("/METRICS/SYSTEM.*/STATUS") && getContent().length() > 0)
		{
			mActualComponent.setStatus(getContent().toString());
		}
		if(pathMatches("/METRICS/SYSTEM.*/BACKUP") && getContent().length() > 0)
		{
			mActualComponent.setBackup(getContent().toString());
		}
		if(pathMatches("/METRICS/SYSTEM.*/RESTORE") && getContent().length() > 0)
		{
			mActualComponent.setRestore(getContent().toString());
		}
		if(pathMatches("/METRICS/SYSTEM.*/LOCATION") && getContent().length() > 0)
		{
			mActualComponent.setLocation(getContent().toString());
		}
		if(pathMatches("/METRICS/SYSTEM.*/CONTROLPROCEDURE") && getContent().length() > 0)
		{
			mActualComponent.setControlProcedure(getContent().toString());
		}
		// Unlike the text settings, endpoint values come from a value attribute. An unknown
		// protocol name such as ftp aborts parsing.
		if(pathEquals("/METRICS/SYSTEM/JBOSSCOMPONENT/PROTOCOL"))
		{
			String lvStringProtocol = getRequiredString("value");
			JBossComponent.Protocol lvProtocol = JBossComponent.Protocol.findByProtocolName(lvStringProtocol);
			if (null == lvProtocol)
				throw new SAXException("Nieprawidłowa wartość dla PROTOCOL");
			((JBossComponent)mActualComponent).setProtocol(lvProtocol);
		}
		if(pathEquals("/METRICS/SYSTEM/JBOSSCOMPONENT/HOSTNAME"))
		{
			String lvHostname = getRequiredString("value");
			((JBossComponent)mActualComponent).setHostname(lvHostname);
		}
		if(pathEquals("/METRICS/SYSTEM/JBOSSCOMPONENT/PORT"))
		{
			int lvPort = getRequiredInt("value");
			((JBossComponent)mActualComponent).setPort(lvPort);
		}
		if(pathEquals("/METRICS/SYSTEM/DBCOMPONENT/CONNECTIONURL"))
		{
			String lvConnURL = getRequiredString("value");
			((DBComponent)mActualComponent).setConnectionUrl(lvConnURL);
		}
		if(pathEquals("/METRICS/SYSTEM/DBCOMPONENT/DRIVERCLASS"))
		{
			String lvDriverClass = getRequiredString("value");
			((DBComponent)mActualComponent).setDriverClass(lvDriverClass);
		}
		if(pathEquals("/METRICS/SYSTEM/DBCOMPONENT/USERNAME"))
		{
			String lvUsername = getRequiredString("value");
			((DBComponent)mActualComponent).setUserName(lvUsername);
		}
		if(pathEquals("/METRICS/SYSTEM/DBCOMPONENT/PASSWORD"))
		{
			String lvPassword = getRequiredString("value");
			((DBComponent)mActualComponent).setPassword(lvPassword);
			// a "resource" attribute marks the password as encrypted
			String lvResource = getString("resource");
			// Both branches set resource and the encrypted flag, so each PASSWORD element fully
			// determines them.
			if (lvResource != null)
			{
				((DBComponent)mActualComponent).setResource(lvResource);
				((DBComponent)mActualComponent).setEncrypted(Boolean.TRUE);
			}
			else
			{
				((DBComponent)mActualComponent).setResource(null);
				((DBComponent)mActualComponent).setEncrypted(Boolean.FALSE);
			}
		}
	}
}
