package pl.eldalio.jtc.system.info;

import pl.eldalio.jtc.common.Strings;

/**
 * Status modułu - statusy możemy używać nawet bez wersji
 * lub możemy używać statusów ze specjalnymi informacjami
 */
public enum SystemStatus {
	
	/** OK - wszystko w porządku */
	OK("OK"),
	
	/** AKT - system jest uruchomiony */
	AKT("AKT"),
	
	/** AKT_N - system mimo, że jest uruchomiony ma niestandardowe ustawienie */
	AKT_N("AKT_N"),
	
	/** ERR_1 - system został uruchomiony pomimo niespójności w informacji o stanie */
	INCONSISTENCY_ERROR("ERR_1"),
	
	/** ERR_2 - system został uruchomiony pomimo niespójności w informacji o stanie modułów */
	COMPONENT_ERROR("ERR_2"),

	/** ERR_3 - nie udało się przywrócić do działania systemu po niekonsystentnym uruchomieniu */
	RESTORE_ERROR("ERR_3");
	
	/** Kod */
	private String mCode;
	
	/** Konstruktor */
	private SystemStatus(String pmCode) {
		this.mCode = pmCode;
	}

	public String getCode() {
		return mCode;
	}
	
	/**
	 * Pomocnica
	 * 
	 * @param pmCode kod statusu
	 * 
	 * @return status lub null, gdy statusu nie ma
	 */
	public SystemStatus getByCode(String pmCode) {
		if(Strings.isEmpty(pmCode)) {
			return null;
		}
		
		for (SystemStatus lvStatus : SystemStatus.values()) {
			if(lvStatus.getCode().equalsIgnoreCase(pmCode)) {
				return lvStatus;
			}			
		}
		
		return null;
	}
	
}
