/*
 * Adds a custom log4j level named "JTC" with value 40100, which lies between log4j's ERROR (40000)
 * and FATAL (50000), with syslog equivalent 7. The toLevel overloads return it for that name in
 * any letter case or for that int, and otherwise defer to Level.toLevel.
 */
package pl.eldalio.jtc.server;

import org.apache.log4j.Level;

/**
 * <b>JtcLevel</b><br>
 */
public class JtcLevel extends Level {
	
	private static final long serialVersionUID = -7855585548100397069L;

	public static final String JTC_LEVEL_STR = "JTC";
	
	public static final int JTC_LEVEL_INT = 40100;
	
	public static final Level JTC_LEVEL = new JtcLevel(JTC_LEVEL_INT, JTC_LEVEL_STR, 7);
	
	
	
	
	protected JtcLevel(int pmLevel, String pmLevelStr, int pmSyslogEquivalent) {
		super(pmLevel, pmLevelStr, pmSyslogEquivalent);
	}

	/**
	 * For an unknown or null name, this single-argument form falls back to DEBUG.
	 */
	public static Level toLevel(String levelStr) {
		if( (levelStr != null) && JTC_LEVEL_STR.equals(levelStr.toUpperCase()) ) {
		      return JTC_LEVEL; 
		    }
		    return toLevel(levelStr, Level.DEBUG);
	}
	
	public static Level toLevel(int levelInt, Level defLevel) {
	    if(levelInt == JTC_LEVEL_INT) { 
	      return JTC_LEVEL; 
	    } else { 
	      return Level.toLevel(levelInt, defLevel);
	    }
	}
	
	public static Level toLevel(String levelStr, Level defLevel) {
	    if( (levelStr != null) && JTC_LEVEL_STR.equals(levelStr.toUpperCase()) ) {
	      return JTC_LEVEL; 
	    }
	    return Level.toLevel(levelStr, defLevel);
	}
	
}
