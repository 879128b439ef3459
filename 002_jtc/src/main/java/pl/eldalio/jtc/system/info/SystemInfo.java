package pl.eldalio.jtc.system.info;

import java.util.HashMap;
import java.util.Set;

import pl.eldalio.jtc.common.XMLBuilder;
import pl.eldalio.jtc.common.log.Log;

/**
 * Zawiera informację na temat systemów, ich wersji i stanów.
 */
public class SystemInfo {
	protected HashMap<String,System> mSystems = new HashMap<String,System>();
	
	public Set<String> getSystemList() {
		// Returns the live key set. Removing a name from it removes the system, and iterating it
		// while putSystem runs fails.
		return mSystems.keySet();
	}
	
	/**
	 * Zwraca CRC komponentu
	 * @return CRC jako string lub null gdy moduł nie istnieje,
	 * 			ewentualnie CRC jeszcze nie ustawione dla wskazanych par
	 */
	public String getCRC(String pmSystemName, String pmComponentName) {
		if(mSystems.containsKey(pmSystemName)) {
			if(mSystems.get(pmSystemName).mComponentsCRC.containsKey(pmComponentName)) {
				return mSystems.get(pmSystemName).mComponentsCRC.get(pmComponentName);
			} else {
				return null;
			}
		} else {
			return null;
		}
	}
	
	/**
	 * Ustawia CRC komponentu
	 * @return czy ustawiono CRC dla komponentu (false np. jak nie ma systemu)
	 */
	public boolean setCRC(String pmSystemName, String pmComponentName, String pmCRC) {
		if(mSystems.containsKey(pmSystemName)) {
			HashMap<String,String> lvComponentsCRC = mSystems.get(pmSystemName).mComponentsCRC;
			// Only replaces the CRC of a component already in the map. An unknown component is not
			// added, and the method returns false.
			if(lvComponentsCRC.containsKey(pmComponentName)) {
				lvComponentsCRC.put(pmComponentName, pmCRC);
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}
	
	/**
	 * Zwraca informację o wersji systemu
	 * @return wersja systemu jako string lub null
	 */
	public String getSystemVersion(String pmSystemName) {
		if(mSystems.containsKey(pmSystemName)) {
			return mSystems.get(pmSystemName).mVersion;
		} else {
			return null;
		}
	}
	
	/**
	 * Ustawia wersję dla podanego systemu (brak systemu jest pomijany)
	 * @param pmSystemName nazwa systemu
	 */
	public void setSystemVersion(String pmSystemName, String pmVersion) {
		if(mSystems.containsKey(pmSystemName)) {
			mSystems.get(pmSystemName).mVersion = pmVersion;
		}
	}
		
	/**
	 * Zwraca informację o statusie systemu
	 * @return status systemu jako string lub null
	 */
	public String getSystemStatus(String pmSystemName) {
		if(mSystems.containsKey(pmSystemName)) {
			return mSystems.get(pmSystemName).mStatus;
		} else {
			return null;
		}
	}
	
	/**
	 * Ustawia stan dla podanego 
	 * @param pmSystemName nazwa systemu
	 * @return false w razie błędu (brak takiego systemu)
	 */
	public boolean setSystemStatus(String pmSystemName, String pmStatus) {
		if(mSystems.containsKey(pmSystemName)) {
			mSystems.get(pmSystemName).mStatus = pmStatus;
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Zwraca notatki
	 * @return notatka (mogą być przecinki i inne znaki specjalne) lub null
	 */
	public String getSystemNotes(String pmSystemName) {
		if(mSystems.containsKey(pmSystemName)) {
			return mSystems.get(pmSystemName).mNotes;
		} else {
			return null;
		}
	}
	
	/**
	 * Ustawia notatki dla podanego 
	 * @param pmSystemName nazwa systemu
	 * @return false w razie błędu (brak takiego systemu)
	 */
	public boolean setSystemNotes(String pmSystemName, String pmNotes) {
		if(mSystems.containsKey(pmSystemName)) {
			mSystems.get(pmSystemName).mNotes = pmNotes;
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Dodaje do bieżącego obiektu jeden z systemów - umożliwia przy okazji zainicjalizowanie
	 * chodzi o moduły, żeby potem móc ustawić CRC
	 * 
	 * @param pmName nazwa systemu
	 * @param pmVersion wersja
	 * @param pmStatus status
	 */
	public void putSystem(String pmName, String pmVersion, String pmStatus) {
		System lvSystem = new System(); 
		lvSystem.mName = pmName;
		lvSystem.mVersion = pmVersion;
		lvSystem.mStatus = pmStatus;
		// A second call with the same name replaces the whole entry, dropping its notes and CRCs.
		// The new entry starts with no components.
		mSystems.put(pmName, lvSystem);
	}
	
	/**
	 * Zwraca stan systemów jako xml
	 * @return XML ze stanem
	 */
	public XMLBuilder getAsXML() {
		XMLBuilder lvXML = new XMLBuilder();
		lvXML.header("1.0", "UTF-8");
		lvXML.append("<SYSTEM_INFO>\n");
		for(System lvSystem : mSystems.values()) {
			lvXML.append("    <SYSTEM");
			lvXML.addAttribute("name", lvSystem.mName);
			lvXML.addAttribute("status", lvSystem.mStatus);
			lvXML.addAttribute("version", lvSystem.mVersion);

			if(lvSystem.mComponentsCRC.keySet().isEmpty()) {
				lvXML.append("/>\n");
			} else {
				lvXML.append(">\n");
				for(String lvComponent : lvSystem.mComponentsCRC.keySet()) {
					// Components named JBOSS or DB, in any letter case, get their own element with
					// no name attribute. Every other component becomes a COMPONENT element.
					// Systems and components come out in HashMap order, so element order is not
					// stable between runs.
					if("JBOSS".equalsIgnoreCase(lvComponent)) {
						lvXML.append("    <JBOSS");
					} else if("DB".equalsIgnoreCase(lvComponent)) {
						lvXML.append("    <DB");
					} else {
						lvXML.append("    <COMPONENT");
						lvXML.addAttribute("name", lvComponent);
					}
					lvXML.addAttribute("crc", lvSystem.mComponentsCRC.get(lvComponent));
					lvXML.append("/>\n");
				}
				lvXML.append("    </SYSTEM>\n");
			}
		}
		lvXML.append("</SYSTEM_INFO>\n");
		return lvXML;
	}

	/**
	 * Metoda ma postać promocji negatywnej - za pomocą tej metody sprawdzam, czy
	 * są tu jakieś elementy które wskazują na nie-spójność
	 * 
	 * @param pmSystemInfo informacje na z którymi porównywać się będziemy
	 * @param pmSystemName system który badamy
	 * @param pmLog gdyby coś pisać miał
	 * @param pmThisAlias nazwa obiektu bieżącego w logach
	 * @param pmAttrAlias nazwa obiektu podanego w logach
	 */
	public boolean isConsistent(SystemInfo pmSystemInfo, String pmSystemName, Log pmLog, String pmThisAlias, String pmAttrAlias) {
		String lvThisValue = null;
		String lvAttrValue = null;
		
		boolean lvSystemExist1 = mSystems.containsKey(pmSystemName);
		boolean lvSystemExist2 = pmSystemInfo.mSystems.containsKey(pmSystemName);
		// The system must exist on both sides. Each side gets its own log line saying whether it
		// has the system.
		if(!(lvSystemExist1 && lvSystemExist2)) {
			pmLog.error("Niespójność informacji na temat systemów - brak systemu " + pmSystemName);
			pmLog.error("  " + pmThisAlias + ": " + (lvSystemExist1 ? "OK" : "brak systemu"));
			pmLog.error("  " + pmAttrAlias + ": " + (lvSystemExist2 ? "OK" : "brak systemu"));
			return false;
		}
		
		lvThisValue = getSystemStatus(pmSystemName);
		lvAttrValue = pmSystemInfo.getSystemStatus(pmSystemName);
		if(!lvThisValue.equals(lvAttrValue)) {
			pmLog.error("Niespójność informacji na temat systemów - statusy systemu " + pmSystemName);
			pmLog.error("  " + pmThisAlias + ": " + lvThisValue);
			pmLog.error("  " + pmAttrAlias + ": " + lvAttrValue);
			return false;
		}
		
		/* Wersje porównujemy na długości krótszej z nich */
		lvThisValue = getSystemVersion(pmSystemName);
		lvAttrValue = pmSystemInfo.getSystemVersion(pmSystemName);
		String lvShort1 = lvThisValue;
		String lvShort2 = lvAttrValue;
		// Only the common prefix of both versions is compared. For example, "1.2" and "1.2.5" are
		// consistent, but "1.3" and "1.2.5" compare "1.3" with "1.2" and fail.
		if (lvShort1.length() > lvShort2.length()) {
			lvShort1 = lvShort1.substring(0, lvShort2.length());
		} else if (lvShort1.length() < lvShort2.length()) {
			lvShort2 = lvShort2.substring(0, lvShort1.length());
		}
		if(!lvShort1.equals(lvShort2)) {
			pmLog.error("Niespójność informacji na temat systemów - wersje systemu " + pmSystemName);
			pmLog.error("  " + pmThisAlias + ": " + lvThisValue);
			pmLog.error("  " + pmAttrAlias + ": " + lvAttrValue);
			return false;
		}
		
		return true;
	}
	
	/** Class dla systemu  */
	protected class System {
		protected String mName;
		protected String mVersion;
		protected String mStatus;
		protected String mNotes;
		/** Map<komponent,CRC> */
		protected final HashMap<String,String> mComponentsCRC = new HashMap<String,String>();
		
		@Override
		protected Object clone() throws CloneNotSupportedException {
			System lvSystemClone = new System();
			lvSystemClone.mName = mName;
			lvSystemClone.mVersion = mVersion;
			lvSystemClone.mStatus = mStatus;
			lvSystemClone.mNotes = mNotes;
			lvSystemClone.mComponentsCRC.putAll(mComponentsCRC);			
			return lvSystemClone;
		}
	}
	
	@Override
	public Object clone() {
		SystemInfo lvSystemInfoClone = new SystemInfo(); 

		for(String lvSystemName : mSystems.keySet()) {
			try {
				// Each System is copied, so the clone's fields and CRC maps change independently
				// of this object. The strings themselves are shared.
				lvSystemInfoClone.mSystems.put(lvSystemName, (System) (mSystems.get(lvSystemName).clone()));
			} catch (CloneNotSupportedException e) {
				// The System.clone shown never throws this. If it did, that system would be
				// missing from the clone.
				e.printStackTrace();
			}
		}
		return lvSystemInfoClone;
	}
}
