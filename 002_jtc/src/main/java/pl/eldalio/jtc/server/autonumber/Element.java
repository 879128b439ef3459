/*
 * Holds one tag with a column name taken from it, two flags, an optional format pattern and a
 * current value; getInitIdentifier joins tag and value as "tag=value".
 */
package pl.eldalio.jtc.server.autonumber;

public class Element {

	private String mTag = null;
	private String mColumnName = null;
	private boolean mInitValue = false;
	private String mInitExp = null;
	private boolean mEnabled = false;
	
	private Object mValue = null;
	
	public Element(){
		mTag = null;
		mColumnName = null;
		mInitValue = false;
		mInitExp = null;
		mEnabled = false;
		mValue = null;
	}
	
	public void setTag(String pmTag){
		mTag = pmTag;
		// Every '<' and '>' is removed, so "<NR>" yields column "NR"; a null tag throws here.
		mColumnName = mTag.replace("<", "").replace(">", "");
	}
	
	public String getTag(){
		return(mTag);
	}
	
	public String getColumnName(){
		return(mColumnName);
	}
	
	public void setInitValue(boolean pmInitValue){
		mInitValue = pmInitValue;
	}
	
	public boolean doesInitValue(){
		return mInitValue;
	}
	
	public void setInitExp(String pmInitExp){
		mInitExp = pmInitExp;
	}
	
	public void setEnabled(boolean pmEnabled){
		mEnabled = pmEnabled;
	}
	
	public boolean isEnabled(){
		return(mEnabled);
	}
	
	public void setValue(Object pmValue){
		mValue = pmValue;
	}
	
	public Object getValue(){
		return mValue;
	}
	
	public String getInitIdentifier(){
		Object lvValue = mValue;
		if (mInitExp != null){
			// The expression is a String.format pattern that receives the value as its only
			// argument, e.g. "%04d" turns 7 into "0007".
			lvValue = String.format(mInitExp, lvValue);
		}
		// With tag "<NR>", value 7 and no expression, this gives "<NR>=7".
		return(String.format("%s=%s", mTag, lvValue));
	}
}
