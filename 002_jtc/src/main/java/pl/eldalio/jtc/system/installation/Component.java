/*
 * Named component that keeps free-form string parameters in a map beside the inherited settings.
 */
package pl.eldalio.jtc.system.installation;

import java.util.HashMap;

public class Component extends AbstractComponent
{
	private static final long serialVersionUID = -1229611332699674396L;
	private String mName = null;
	private final HashMap<String, String> mParameters = new HashMap<String, String>();
	
	public Component(String pmName)
	{
		this.mName = pmName;
	}
	public String getName()
	{
		return mName;
	}
	/**
	 * A repeated parameter name replaces the earlier value; getParameter returns null for a name
	 * never added.
	 */
	public void addParameter(String pmName, String pmValue)
	{
		mParameters.put(pmName, pmValue);
	}
	public String getParameter(String pmName)
	{
		return mParameters.get(pmName);
	}

}
