/*
 * Carries the settings for one database component: connection URL, driver class, credentials, an
 * encrypted flag, a resource, a syslog map file and two feature flags, each read and written
 * through plain accessors. Equality and hashing look at only the URL, driver class, user name and
 * password, so two instances that differ only in the other fields are equal and hash alike.
 */
package pl.eldalio.jtc.system.installation;

import java.util.Objects;

public class DBComponent extends AbstractComponent
{
	private static final long serialVersionUID = -8225421378040779592L;
	private String mConnectionUrl = null;
	private String mDriverClass = null;
	private String mUserName = null;
	private String mPassword = null;
	/**
	 * Boxed so it can stay null when never set; callers unboxing the getter's result would then
	 * get a NullPointerException.
	 */
	private Boolean mEncrypted = null;
	private String mResource = null;
	private String mDBSysLogMapFile = null;
	private boolean mIsDBSysInfo = false;
	private boolean mIsDBSysLog = false;
	public String getConnectionUrl()
	{
		return mConnectionUrl;
	}
	public void setConnectionUrl(String pmConnectionUrl)
	{
		this.mConnectionUrl = pmConnectionUrl;
	}
	public String getDriverClass()
	{
		return mDriverClass;
	}
	public void setDriverClass(String pmDriverClass)
	{
		this.mDriverClass = pmDriverClass;
	}
	public String getUserName()
	{
		return mUserName;
	}
	public void setUserName(String pmUserName)
	{
		this.mUserName = pmUserName;
	}
	public String getPassword()
	{
		return mPassword;
	}
	public void setPassword(String pmPassword)
	{
		this.mPassword = pmPassword;
	}
	public Boolean getEncrypted()
	{
		return mEncrypted;
	}
	public void setEncrypted(Boolean pmEncrypted)
	{
		this.mEncrypted = pmEncrypted;
	}
	public String getResource()
	{
		return mResource;
	}
	public void setResource(String pmResource)
	{
		this.mResource = pmResource;
	}
	public boolean isDBSysLog()
	{
		return mIsDBSysLog;
	}
	public void setIsDBSysLog(boolean pmIsDBSysLog)
	{
		this.mIsDBSysLog = pmIsDBSysLog;
	}
	public boolean isDBSysInfo()
	{
		return mIsDBSysInfo;
	}
	public void setIsDBSysInfo(boolean pmIsDBSysInfo)
	{
		this.mIsDBSysInfo = pmIsDBSysInfo;
	}
	public String getDBSysLogMapFile()
	{
		return mDBSysLogMapFile;
	}
	public void setDBSysLogMapFile(String pmSysLogMapFile)
	{
		this.mDBSysLogMapFile = pmSysLogMapFile;
	}
	
	@Override
	public boolean equals(Object pmObj)
	{
		if(this == pmObj)
			return true;
		// An instanceof test, so a subclass instance with the same four fields also counts as
		// equal.
		if(!(pmObj instanceof DBComponent))
			return false;
		
		DBComponent lvDBComponent = (DBComponent)pmObj;
		return Objects.equals(this.mConnectionUrl, lvDBComponent.mConnectionUrl) && Objects.equals(this.mDriverClass, lvDBComponent.mDriverClass) && Objects.equals(this.mUserName, lvDBComponent.mUserName) && Objects.equals(this.mPassword, lvDBComponent.mPassword);
	}
	
	@Override
	public int hashCode()
	{
		// Mixes the same four fields that equals compares, with null counting as 0; with all four
		// null the result is 7·31⁴ = 6464647.
		int hash = 7;
		hash = 31 * hash + (null == mConnectionUrl ? 0 : mConnectionUrl.hashCode());
		hash = 31 * hash + (null == mDriverClass ? 0 : mDriverClass.hashCode());
		hash = 31 * hash + (null == mUserName ? 0 : mUserName.hashCode());
		hash = 31 * hash + (null == mPassword ? 0 : mPassword.hashCode());
		return hash;
	}
}
