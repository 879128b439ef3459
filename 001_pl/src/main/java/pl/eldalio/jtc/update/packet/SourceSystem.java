/*
 * Holds one named source system together with the version patterns and location patterns it
 * accepts, and answers whether a given version or location matches any of them. Both lists are
 * filled from comma-separated strings, one SystemVersion or SystemLocation per token, and can be
 * read back joined with commas; matching is handed to each entry's compare method.
 */
package pl.eldalio.jtc.update.packet;

import java.util.ArrayList;
import java.util.StringTokenizer;

public class SourceSystem {

	private static final String VERSIONS_DELIMETER = ",";
	private final ArrayList<SystemVersion> mVersions = new ArrayList<>();
	private final ArrayList<SystemLocation> mLocations = new ArrayList<>();
	private String mSystemName = null;
	public SourceSystem(String pmSystemName) {
		mSystemName = pmSystemName;
	}

	/**
	 * Appends to the current list; the tokenizer skips empty tokens, so "1.2,,3.*" adds two
	 * entries, and an invalid token throws after the earlier ones were added.
	 */
	public void setVersions(String pmVersions) {
		StringTokenizer lvStrTok = new StringTokenizer(pmVersions, VERSIONS_DELIMETER);
		while (lvStrTok.hasMoreTokens()) {
			this.mVersions.add(new SystemVersion(lvStrTok.nextToken()));
		}
	}

	public String getVersions() {
		StringBuilder lvStrBuilder = new StringBuilder();
		for (SystemVersion lvVersion : mVersions) {
			if (lvStrBuilder.length() > 0) {
				lvStrBuilder.append(VERSIONS_DELIMETER);
			}
			lvStrBuilder.append(lvVersion.getVersion());
		}

		return lvStrBuilder.toString();
	}
	
	/**
	 * Locations are split on the same comma delimiter as versions and are not validated.
	 */
	public void setLocations(String pmLocations) {
		StringTokenizer lvStrTok = new StringTokenizer(pmLocations, VERSIONS_DELIMETER);
		while (lvStrTok.hasMoreTokens()) {
			this.mLocations.add(new SystemLocation(lvStrTok.nextToken()));
		}
	}

	public String getLocations() {
		StringBuilder lvStrBuilder = new StringBuilder();
		for (SystemLocation lvLocation : mLocations) {
			if (lvStrBuilder.length() > 0) {
				lvStrBuilder.append(VERSIONS_DELIMETER);
			}
			lvStrBuilder.append(lvLocation.getLocationId());
		}

		return lvStrBuilder.toString();
	}
	public String getSystemName() {
		return mSystemName;
	}

	/**
	 * True as soon as any stored pattern matches; a null argument or an empty list gives false.
	 */
	public boolean compareVersion(String pmVersion) {
		if (pmVersion == null) {
			return false;
		}
		for (SystemVersion lvVersion : mVersions) {
			if (lvVersion.compare(pmVersion)) {
				return true;
			}
		}
		return false;
	}
	
	public boolean compareLocation(String pmLocation) {
		if (pmLocation == null) {
			return false;
		}
		for (SystemLocation lvLocation : mLocations) {
			if (lvLocation.compare(pmLocation)) {
				return true;
			}
		}
		return false;
	}
}
