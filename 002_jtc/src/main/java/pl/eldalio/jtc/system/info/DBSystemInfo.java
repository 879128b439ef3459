package pl.eldalio.jtc.system.info;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.regex.Matcher;

import pl.eldalio.jtc.system.installation.DBComponent;
import pl.eldalio.jtc.update.UpdateException;
import pl.eldalio.jtc.update.Updater;
import pl.eldalio.jtc.update.connection.db.StatementManager;
import pl.eldalio.jtc.update.connection.db.mapping.SysInfoMapping;

/**
 * Klasa odpowiedzialna za zapis/odczyt stanu modułu do bazy. Uwaga: odczyt działa
 * w trybie pojedynczego systemu! (pole globalne)
 */
public class DBSystemInfo extends StatementManager {
	/** Pola globalne */
	private String mSystemName = null;
	private String mStatus = null;
	private String mVersion = null;
	private String mNotes = null;
	
	/** Mapowanie */
	private SysInfoMapping mMapping = null;
	
    /**
     * Domyślny konstruktor
     * @param pmDBComponent komponent bazy danych
     * @throws SQLException
     * @throws IOException
     */
    public DBSystemInfo(DBComponent pmDBComponent) throws SQLException, IOException {
    	/* Inicjalizacja połączenia */
        super(pmDBComponent);

        /* Inicjalizacja mapowania */
        String lvMapFile = pmDBComponent.getDBSysLogMapFile();
        if(lvMapFile == null) {
        	throw new IllegalArgumentException("Nie można zainicjalizować mechanizmu zapisu statusu systemu dla podanego komponentu bazy - w pliku metrics nie podano pliku mapowania");
        }
        if(!pmDBComponent.isDBSysLog()) {
        	throw new IllegalArgumentException("Nie można zainicjalizować mechanizmu zapisu statusu systemu dla podanego komponentu bazy - w pliku metrics funkcjonalność jest wyłączona");
        }
        
        lvMapFile = lvMapFile.replaceAll("%JBOSS_HOME%", Matcher.quoteReplacement(Updater.getHomeDir()));

        mMapping = new SysInfoMapping(lvMapFile);
        mMapping.load();
    }
	
    /**
     * Zapisuje stan systemu - jeśli krotki z taką nazwą systemu nie ma, zostanie
     * stworzona a przypadku braku danych pola zapisane jako NULL'e
     * 
     * @param pmSystemName nazwa systemu
     * @param pmStatus nowy status (null jeśli chcemy go ustawić na NULL)
     * @param pmVersion nowa wersja (null jeśli chcemy je ustawić na NULL)
     * @param pmNotes notatka (null jeśli chemy ją ustawić na NULL)
     * @return czy operacja powiodła się
     * @throws SQLException
     */
    public boolean save(String pmSystemName, String pmStatus, String pmVersion, String pmNotes) throws SQLException {
    	/* Sprawdź czy podano nazwę systemu */
    	if(pmSystemName == null) return false;
    	
    	/* Przygotuj wartości (apostrofy podwojone, by nie zamykały literału) */
    	String lvSystemName = "'" + pmSystemName.replace("'", "''") + "'";
    	String lvStatus = (pmStatus == null) ? "null" : "'" + pmStatus.replace("'", "''") + "'";
    	String lvVersion = (pmVersion == null) ? "null" : "'" + pmVersion.replace("'", "''") + "'";
    	String lvNotes = (pmNotes == null) ? "null" : "'" + pmNotes.replace("'", "''") + "'";    	
    	
    	/* Sprawdź czy istnieje taki system */
    	String lvQuery = "select * from \"" + mMapping.getTN_sys_info() + "\" where \"" + mMapping.getCN_SI_name() + "\"=" + lvSystemName;
    	Statement lvStatement = getStatement();
    	ResultSet rs = lvStatement.executeQuery(lvQuery);
    	if(rs.next()) {
    		lvQuery = "update \"" + mMapping.getTN_sys_info() + "\" set \"" + 
					mMapping.getCN_SI_status() + "\"=" + lvStatus +
					",\"" + mMapping.getCN_SI_version() + "\"=" + lvVersion +
					",\"" + mMapping.getCN_SI_notes() + "\"=" + lvNotes +
					" where \"" + mMapping.getCN_SI_name() + "\"=" + lvSystemName;
    		lvStatement.execute(lvQuery);
    	} else {
    		lvQuery = "insert into \"" + mMapping.getTN_sys_info() + "\" (\"" + 
					mMapping.getCN_SI_name() + "\",\"" + 
					mMapping.getCN_SI_status() + "\",\"" + 
					mMapping.getCN_SI_version() + "\",\"" + 
					mMapping.getCN_SI_notes() + "\") values(" +
					lvSystemName + "," + 
					lvStatus + "," +
					lvVersion + "," +
					lvNotes + ")";
    		lvStatement.execute(lvQuery);
    	}
    	lvStatement.close();
    	
    	return true;
    }
    
    /**
     * Zapisuje status dla wskazanego systemu - ta metoda nie zapisuje ani nie zeruje wersji
     * 
     * @param pmSystemName nazwa systemu
     * @param pmStatus nowy status (null jeśli chcemy go ustawić na NULL)
     * @throws SQLException
     */
    public void saveStatus(String pmSystemName, String pmStatus) throws SQLException, UpdateException {
    	/* Przygotuj wartości */
    	String lvSystemName = "'" + String.valueOf(pmSystemName).replace("'", "''") + "'";
    	String lvStatus = (pmStatus == null) ? "null" : "'" + pmStatus.replace("'", "''") + "'";
    	
    	String lvQuery = "update \"" + mMapping.getTN_sys_info() + "\" set \"" + 
					mMapping.getCN_SI_status() + "\"=" + lvStatus +
					" where \"" + mMapping.getCN_SI_name() + "\"=" + lvSystemName;
    	Statement lvStatement = getStatement();
    	
    	lvStatement.execute(lvQuery);
    	int lvUpdateCount = lvStatement.getUpdateCount();
    	lvStatement.close();
    	
    	if(lvUpdateCount == 0) {
    		throw new UpdateException("Nie zapisano statusu, brak systemu o nazwie " + pmSystemName);
    	}
    }
    
	/**
	 * Zapisuje status i wersję dla wskazanego systemu - ta metoda nie zapisuje ani nie zeruje notatek
	 * 
	 * @param pmSystemName nazwa systemu
	 * @param pmStatus nowy status (null jeśli chcemy go ustawić na NULL)
	 * @param pmVersion wersja do zapisania
	 * @throws SQLException
	 * @throws UpdateException gdy nie ma systemu do nadpisania
	 */
	public void saveStatusAndVersion(String pmSystemName, String pmStatus, String pmVersion) throws SQLException, UpdateException {
		/* Przygotuj wartości */
    	String lvSystemName = "'" + String.valueOf(pmSystemName).replace("'", "''") + "'";
    	String lvStatus = (pmStatus == null) ? "null" : "'" + pmStatus.replace("'", "''") + "'";
    	String lvVersion = (pmVersion == null) ? "null" : "'" + pmVersion.replace("'", "''") + "'";
    	
    	String lvQuery = "update \"" + mMapping.getTN_sys_info() + "\" set \"" + 
					mMapping.getCN_SI_status() + "\"=" + lvStatus +
					",\"" + mMapping.getCN_SI_version() + "\"=" + lvVersion +
					" where \"" + mMapping.getCN_SI_name() + "\"=" + lvSystemName;
    	Statement lvStatement = getStatement();
    	
    	lvStatement.execute(lvQuery);
    	int lvUpdateCount = lvStatement.getUpdateCount();
    	lvStatement.close();
    	
    	if(lvUpdateCount == 0) {
    		throw new UpdateException("Nie zapisano statusu, brak systemu o nazwie " + pmSystemName);
    	}
	}
	
    /**
     * Czyta ze wskazanego systemu dane
     * @param pmSystemName nazwa systemu
     * @return czy udało się odczytać
     * @throws SQLException 
     */
    public boolean read(String pmSystemName) throws SQLException {
    	/* Sprawdź czy podano nazwę systemu */
    	if(pmSystemName == null) return false;
    	
    	/* Pobierz informacje z bazy */
    	String lvQuery = null;
    	
    	lvQuery = "select \"" +
                mMapping.getCN_SI_name() + "\",\"" +
                mMapping.getCN_SI_status() + "\",\"" +
                mMapping.getCN_SI_version() + "\",\"" +
                mMapping.getCN_SI_notes() +
                "\" from \"" +
                mMapping.getTN_sys_info() + 
                "\" where \"" +
                mMapping.getCN_SI_name() + "\"='" + pmSystemName.replace("'", "''") + "';";

        Statement lvStatement = getStatement();
        ResultSet rs = lvStatement.executeQuery(lvQuery);
        
        if(!rs.next()) {
        	lvStatement.close();
        	return false;
        }

        mSystemName = rs.getString(mMapping.getCN_SI_name());
        mStatus = rs.getString(mMapping.getCN_SI_status());
        mVersion = rs.getString(mMapping.getCN_SI_version());
        mNotes = rs.getString(mMapping.getCN_SI_notes());
        
        lvStatement.close();
        
    	return true;
    }
    
    /**
     * Zwraca liczbę systemów w bazie
     * @return liczba systemów w bazie
     * @throws SQLException 
     */
    public int countSystems() throws SQLException {
    	/* Pobierz informacje z bazy */
    	String lvQuery = null;
    	
    	lvQuery = "select count(*) from \"" + mMapping.getTN_sys_info() + "\";";

        Statement lvStatement = getStatement();
        ResultSet rs = lvStatement.executeQuery(lvQuery);
        
        int lvSystems = rs.next() ? rs.getInt(1) : 0;
        
        lvStatement.close();
        
        return lvSystems;
    }
    
    /**
     * Odczytuje z bazy stan wszystkich systemów.
     * 
     * @return stan modułów w bazie
     * @throws SQLException
     */
    public SystemInfo backupSystemInfo() throws SQLException {
    	SystemInfo lvSystemInfo = new SystemInfo();
    	
    	/* Pobierz informacje z bazy */
    	String lvQuery = null;
    	
    	lvQuery = "select \"" +
                mMapping.getCN_SI_name() + "\",\"" +
                mMapping.getCN_SI_status() + "\",\"" +
                mMapping.getCN_SI_version() + "\",\"" +
                mMapping.getCN_SI_notes() +
                "\" from \"" +
                mMapping.getTN_sys_info() + "\";";

        Statement lvStatement = getStatement();
        ResultSet rs = lvStatement.executeQuery(lvQuery);
        
        while(rs.next()) {
        	SystemInfo.System lvSystem = lvSystemInfo.new System();
        	
        	lvSystem.mName = rs.getString(mMapping.getCN_SI_name());
        	lvSystem.mStatus = rs.getString(mMapping.getCN_SI_status());
        	lvSystem.mVersion = rs.getString(mMapping.getCN_SI_version());
        	lvSystem.mNotes = rs.getString(mMapping.getCN_SI_notes());
        	
        	lvSystemInfo.mSystems.put(lvSystem.mName, lvSystem);
        }
        
        lvStatement.close();
        
        return lvSystemInfo;
    }
    
    /**
     * Zapisuje w bazie stan wszystkich podanych systemów.
     * 
     * @param pmSystemInfo stan dla którego przywrócimy moduły
     * @throws SQLException
     */
    public void restoreSystemInfo(SystemInfo pmSystemInfo) throws SQLException {
    	for (String lvSystemName : pmSystemInfo.mSystems.keySet()) {
    		SystemInfo.System lvSystem = pmSystemInfo.mSystems.get(lvSystemName);
    		save(lvSystem.mName, lvSystem.mStatus, lvSystem.mVersion, lvSystem.mNotes);
    	}
    }


	public String getSystemName() {
		return mSystemName;
	}
	public String getStatus() {
		return mStatus;
	}
	public String getVersion() {
		return mVersion;
	}
	public String getNotes() {
		return mNotes;
	}
}
