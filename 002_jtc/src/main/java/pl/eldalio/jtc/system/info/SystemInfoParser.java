/*
 * Builds a SystemInfo from SAX events. Each SYSTEM element creates a System with its name, version
 * and status, and nested JBOSS, DB and COMPONENT elements record a CRC under a fixed or given
 * name. The System is filed under its name when the element closes.
 */
package pl.eldalio.jtc.system.info;

import org.xml.sax.SAXException;

import pl.eldalio.jtc.common.SaxParser;

/**
 * Klasa do parsowania informacji o systemach
 */
public class SystemInfoParser extends SaxParser {
	/** Wyjście */
	private SystemInfo mSystemInfo = null;
	
	/** Pomocnicze */
	private SystemInfo.System mSystem = null;
	
	@Override
	protected void onStartElement() throws SAXException {
		
		if(pathEquals("/SYSTEM_INFO/SYSTEM")) {
			// Created lazily, so a document without SYSTEM elements leaves getSystemInfo returning
			// null.
			if(mSystemInfo == null) {
				mSystemInfo = new SystemInfo();
			}
			mSystem = mSystemInfo.new System();
			mSystem.mName = getRequiredString("name");
			mSystem.mVersion = getRequiredString("version");
			mSystem.mStatus = getRequiredString("status");
		}
		
		if(pathEquals("/SYSTEM_INFO/SYSTEM/JBOSS")) {
			String lvCRC = getRequiredString("crc");
			String lvName = "JBOSS";
			// Relies on the enclosing SYSTEM start having set mSystem.
			mSystem.mComponentsCRC.put(lvName, lvCRC);
		}
		
		if(pathEquals("/SYSTEM_INFO/SYSTEM/DB")) {
			String lvCRC = getRequiredString("crc");
			String lvName = "DB";
			mSystem.mComponentsCRC.put(lvName, lvCRC);
		}
		
		if(pathEquals("/SYSTEM_INFO/SYSTEM/COMPONENT")) {
			String lvCRC = getRequiredString("crc");
			String lvName = getRequiredString("name");
			mSystem.mComponentsCRC.put(lvName, lvCRC);
		}
	}
	
	@Override
	protected void onEndElement() throws SAXException {
		if(pathEquals("/SYSTEM_INFO/SYSTEM")) {
			mSystemInfo.mSystems.put(mSystem.mName, mSystem);
			mSystem = null;
		}
	}

	public SystemInfo getSystemInfo() {
		return mSystemInfo;
	}
}
