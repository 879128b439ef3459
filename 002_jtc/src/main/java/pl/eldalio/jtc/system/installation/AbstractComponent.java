/*
 * Serializable base holding seven optional string settings common to every component kind: start,
 * stop, status, backup, restore, location and control procedure. Each starts null and stays null
 * until its setter runs. MetricsParser sets them from the text of matching child elements, and
 * only when that text is non-empty, so a null here means the element was absent or had no text.
 */
package pl.eldalio.jtc.system.installation;

import java.io.Serializable;

public abstract class AbstractComponent implements Serializable
{
	private static final long serialVersionUID = -3995617884596946279L;
	private String mStart = null;
	private String mStop = null;
	private String mStatus = null;
	private String mBackup = null;
	private String mRestore = null;
	private String mLocation = null;
	private String mControlProcedure = null;

	public String getStart()
	{
		return mStart;
	}
	public void setStart(String pmStart)
	{
		this.mStart = pmStart;
	}
	public String getStop()
	{
		return mStop;
	}
	public void setStop(String pmStop)
	{
		this.mStop = pmStop;
	}
	public String getStatus()
	{
		return mStatus;
	}
	public void setStatus(String pmStatus)
	{
		this.mStatus = pmStatus;
	}
	public String getBackup()
	{
		return mBackup;
	}
	public void setBackup(String pmBackup)
	{
		this.mBackup = pmBackup;
	}
	public String getRestore()
	{
		return mRestore;
	}
	public void setRestore(String pmRestore)
	{
		this.mRestore = pmRestore;
	}
	public String getLocation()
	{
		return mLocation;
	}
	public void setLocation(String pmLocation)
	{
		this.mLocation = pmLocation;
	}
	public String getControlProcedure()
	{
		return mControlProcedure;
	}
	public void setControlProcedure(String pmControlProcedure)
	{
		this.mControlProcedure = pmControlProcedure;
	}
}
