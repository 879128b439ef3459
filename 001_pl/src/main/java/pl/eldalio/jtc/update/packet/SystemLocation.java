/*
 * Wraps one location identifier, optionally with a description, and tests a given location against
 * it as a wildcard pattern.
 */
package pl.eldalio.jtc.update.packet;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SystemLocation {

	private String mLocationID;
	private String mDescription;

	public SystemLocation(String pmLocationID) {
		mLocationID = pmLocationID;
	}
	
	public SystemLocation(String pmLocationID, String pmDescription) {
		mLocationID = pmLocationID;
		mDescription = pmDescription;
	}

	public String getLocationId() {
		return mLocationID;
	}
	
	public String getDescription() {
		return mDescription;
	}

	/**
	 * Each "." is made literal and each "*" becomes ".*", then the whole input must match, so
	 * "12.*" accepts "12.05" but not "312.05".
	 */
	public boolean compare(String pmLocation) {
		String regex = mLocationID.replaceAll("[.]", "[.]");
		regex = regex.replace("*", Matcher.quoteReplacement(".*"));

		return Pattern.matches(regex, pmLocation);
	}

}
