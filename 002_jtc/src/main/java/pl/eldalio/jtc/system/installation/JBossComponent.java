/*
 * Component describing a server endpoint by protocol, hostname and port, with HTTP, localhost and
 * 8080 as defaults. Equality and hashing use only these three fields and ignore the inherited
 * settings. Two instances with the same endpoint but different start or stop settings are
 * therefore equal.
 */
package pl.eldalio.jtc.system.installation;

public class JBossComponent extends AbstractComponent
{
	private static final long serialVersionUID = -4797423287523209141L;
	public static enum Protocol
	{
		HTTP("http"),
		HTTPS("https");
		
		private final String mProtocol;
		private Protocol(String pmProtocol)
		{
			this.mProtocol = pmProtocol;
		}
		
		public String getProtocol()
		{
			return mProtocol;
		}

		/**
		 * Case-insensitive lookup: "HTTPS" and "https" both give HTTPS, while "ftp" or null gives
		 * null, which MetricsParser turns into a SAXException.
		 */
		public static Protocol findByProtocolName(String pmName)
		{
			for (Protocol lvProtocol : Protocol.values())
			{
				if (lvProtocol.getProtocol().equalsIgnoreCase(pmName))
					return lvProtocol;
			}
			return null;
		}
	}
	
	private Protocol mProtocol = Protocol.HTTP;
	private String mHostname = "localhost";
	private int mPort = 8080;
	
	public Protocol getProtocol()
	{
		return mProtocol;
	}
	public void setProtocol(Protocol pmProtocol)
	{
		this.mProtocol = pmProtocol;
	}
	public String getHostname()
	{
		return mHostname;
	}
	public void setHostname(String pmHostname)
	{
		this.mHostname = pmHostname;
	}
	public int getPort()
	{
		return mPort;
	}
	public void setPort(int pmPort)
	{
		this.mPort = pmPort;
	}
	
	@Override
	public boolean equals(Object anObject)
	{
		if (this == anObject)
		{
			return true;
		}
		if (anObject instanceof JBossComponent)
		{
			JBossComponent anotherJBoss = (JBossComponent) anObject;
			return (this.mHostname.equals(anotherJBoss.mHostname) &&
					this.mPort == anotherJBoss.mPort && 
					this.mProtocol.getProtocol().equals(anotherJBoss.mProtocol.getProtocol()));
		}
		return false;
	}
	
	@Override
	public int hashCode()
	{
		int hash = 7;
		// Hash is built as 31*(31*(31*7 + hostname hash) + port) + protocol-string hash.
		hash = 31 * hash + (null == mHostname ? 0 : mHostname.hashCode());
		hash = 31 * hash + mPort;
		// Protocol is hashed through its string, which matches equals, since equals also compares
		// protocol strings.
		hash = 31 * hash + (null == mProtocol ? 0 : mProtocol.getProtocol().hashCode());
		return hash;
	}
	
}
