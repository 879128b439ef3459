/*
 * Collects the settings of a configuration document during SAX parsing, then answers the checks
 * the converter runs before it touches a database. Start-element callbacks read attributes of
 * BACKUP, of each SOURCE_SYSTEMS/SYSTEM and of GUID; end-element callbacks take the text of GUID
 * and DESCRIPTION. The query methods are meant for use after parsing: the GUID and backup getters
 * refuse to answer until a non-empty GUID has been read, and the source-system list drives the
 * system, config, location and version checks.
 */
package pl.garrinia.jtc.przekoder;

import java.util.ArrayList;
import java.util.HashMap;

import org.xml.sax.SAXException;

import pl.eldalio.jtc.common.SaxParser;
import pl.eldalio.jtc.update.packet.SourceSystem;

public class PrxParser extends SaxParser {

	private boolean backup;
	private final ArrayList<SourceSystem> mSourceSystems = new ArrayList<>();
	private String guid;
	private boolean single;
	private String decription;

	@Override
	protected void onStartElement() throws SAXException {
		if (pathEquals("/PRZEKODER/BACKUP")) {
			backup = getRequiredBoolean("enabled");
		}

		// A missing name becomes an empty name; locations are read with "*" as the second
		// argument, and a "*" pattern matches any location.
		if (pathEquals("/PRZEKODER/SOURCE_SYSTEMS/SYSTEM")) {
			String lvSystemName = getString("name");
			if (lvSystemName == null) {
				lvSystemName = "";
			}
			SourceSystem lvSourceSystem = new SourceSystem(lvSystemName);
			lvSourceSystem.setVersions(getRequiredString("versions"));
			lvSourceSystem.setLocations(getString("locations", "*"));
			addSourceSystem(lvSourceSystem);
		}
		// The single flag comes from an attribute when the element starts, while the GUID text is
		// only complete when the element ends.
		if (pathEquals("/PRZEKODER/GUID")) {
			single = getBoolean("single");
		}
	}

	private void addSourceSystem(SourceSystem pmSourceSystem) {
		mSourceSystems.add(pmSourceSystem);
	}

	@Override
	protected void onEndElement() throws SAXException {
		if (pathEquals("/PRZEKODER/GUID")) {
			this.guid = getContent().toString();
		}
		if (pathEquals("/PRZEKODER/DESCRIPTION")) {
			this.decription = getContent().toString();
		}
	}

	private boolean isInitialized() {
		return guid != null && !guid.isEmpty();
	}

	public boolean isBackup() {
		if (!isInitialized()) {
			throw new IllegalArgumentException();
		}
		return backup;
	}

	public String getGuid() {
		if (!isInitialized()) {
			throw new IllegalArgumentException();
		}
		return guid;
	}

	/**
	 * Systems absent from the map are not checked; a listed system fails the whole check if none
	 * of its patterns match. Example: map {X→"3.1"} with system X allowing "2.*" gives false.
	 */
	public boolean isVersionsCorrect(HashMap<String, String> pmSystems) {
		for (SourceSystem lvSourceSystem : mSourceSystems) {
			String lvSystemVersion = pmSystems.get(lvSourceSystem.getSystemName());
			if (lvSystemVersion != null && !lvSourceSystem.compareVersion(lvSystemVersion)) {
				return false;
			}
		}
		return true;
	}

	public boolean isSystemCorrect(String pmSystem) {
		for (SourceSystem lvSourceSystem : mSourceSystems) {
			if (pmSystem.equals(lvSourceSystem.getSystemName())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Every configured system must be named by one of the three arguments; one unknown name fails
	 * the check, and an empty list passes.
	 */
	public boolean isConfigCorrect(String pmSystem1, String pmSystem2, String pmSystem3) {
		for (SourceSystem lvSourceSystem : mSourceSystems) {
			if (pmSystem1.equals(lvSourceSystem.getSystemName()) == false &&
					pmSystem2.equals(lvSourceSystem.getSystemName()) == false &&
					pmSystem3.equals(lvSourceSystem.getSystemName()) == false) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Unlike the version check, every configured system must accept the location, and a null
	 * location fails whenever the list is non-empty.
	 */
	public boolean isLocationsCorrect(String pmLocationId) {
		for (SourceSystem lvSourceSystem : mSourceSystems) {
			if (lvSourceSystem.compareLocation(pmLocationId) == false ) {
				return false;
			}
		}
		return true;
	}

	public boolean isSingle() {
		return single;
	}

	public String getDecription() {
		return decription;
	}
 }
