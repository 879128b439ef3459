/*
 * Wraps one version pattern of digits, dots and "*" wildcards, rejects malformed input at
 * construction, and matches version strings against it.
 */
package pl.eldalio.jtc.update.packet;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SystemVersion {

	private final String mVersion;
	public SystemVersion(String pmVersion) {
		validateVersion(pmVersion);
		this.mVersion = pmVersion;
	}
	
	public String getVersion() {
		return mVersion;
	}
	
	/**
	 * Uses the same conversion as locations: "2.*" becomes "2[.].*" and matches "2.17" as a whole.
	 */
	public boolean compare(String pmVersion) {
		String regex = mVersion.replaceAll("[.]", "[.]");
		regex = regex.replace("*", Matcher.quoteReplacement(".*"));
		return Pattern.matches(regex, pmVersion);
	}

	/**
	 * Accepts dot-separated groups of digits or "*", such as "2.*" or "10.4.1"; "2..1" or "v2"
	 * throws IllegalArgumentException.
	 */
	public static void validateVersion(String pmVersion) {
		if (!Pattern.matches("[0-9*]+([.][0-9*]+)*", pmVersion)) {
			throw new IllegalArgumentException("");
		}
	}

}
