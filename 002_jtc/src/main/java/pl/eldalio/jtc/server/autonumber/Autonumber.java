/*
 * Issues the next value of a named counter whose definition is stored in the database, and formats
 * it into a string. getNextValue runs the steps in order: load the definition row, load its
 * element rows, take a semaphore lock for the name, and fill each element from the session login,
 * the current time or the record. It then builds an init identifier that selects the counter row,
 * and either inserts the start value or increments the stored value. The steps share instance
 * state (mName, mAutonumberId, mFormatArgs, mElements, mCurrentValue), so each relies on the ones
 * before it. The release call sits in a finally block, so it runs whichever step fails; isActive
 * is a separate read of the active flag.
 */
package pl.eldalio.jtc.server.autonumber;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import pl.eldalio.jtc.common.SQL;
import pl.eldalio.jtc.common.Session;
import pl.eldalio.jtc.common.Strings;
import pl.eldalio.jtc.common.Utils;
import pl.eldalio.jtc.common.dao.Table;
import pl.eldalio.jtc.common.dataset.Column;
import pl.eldalio.jtc.common.dataset.Record;
import pl.eldalio.jtc.common.exceptions.common.AutonumberRuntimeException;
import pl.eldalio.jtc.server.Log;
import pl.eldalio.jtc.server.db.Database;
import pl.eldalio.jtc.server.semaphore.SemaphoreController;

public class Autonumber {

	/**
	 * Each mode pairs the tag stored in the definition with a date pattern; formatting the current
	 * time with that pattern yields a new counter row per year, month, day or hour.
	 */
	private enum InitMode {
		NONE("<BRAK>", null),
		YEAR("<ROK>", "yyyy"),
		MONTH("<MIESIAC>", "yyyy-MM"),
		DAY("<DZIEN>", "yyyy-MM-dd"),
		HOUR("<GODZINA>", "yyyy-MM-dd HH");
		
		private String mTag = null;
		private String mFormat = null;
		
		InitMode(String pmTag, String pmFormat){
			mTag = pmTag;
			mFormat = pmFormat; 
		}
		
		public String getTag(){
			return mTag;
		}
		
		/**
		 * NONE has no pattern, and getInitIdentifier only calls this for the other modes.
		 */
		public String formatValue(Date pmDate){
			return new SimpleDateFormat(mFormat).format(pmDate);
		}
		
		/**
		 * An empty or unrecognised tag falls back to YEAR, not NONE. For example, "<DZIEN>" gives
		 * DAY, while any other text gives YEAR.
		 */
		public static InitMode findByTag(String pmTag){
			if (Strings.isEmpty(pmTag)){
				return YEAR;
			}
			for(InitMode lvInitMode : InitMode.values()){
				if (pmTag.equals(lvInitMode.mTag)){
					return lvInitMode;
				}
			}
			return YEAR;
		}
	}
	
	/**
	 * Separates the argument names in mFormatArgs when generateAutonumber splits them.
	 */
	private static String mDelemiter = ",";
	private String mName = null;
	private String mFormat = null;
	/**
	 * Comma-separated argument names such as "<LOGIN>,<AUTO>". They fill the placeholders of
	 * mFormat in order and decide which elements are enabled.
	 */
	private String mFormatArgs = null;
	private InitMode mInitMode = InitMode.NONE;
	private int mIncrement = 1;
	private int mMaxValue = Integer.MAX_VALUE;
	private int mStartValue = 1;
	private ElementSet mElements = null;
	/**
	 * Set when tryb_pracy is "R"; an overflow then wraps to mStartValue instead of throwing.
	 */
	private boolean mRollAutonumber = false;
	
	/**
	 * Stays -1 until loadDefinition reads the definition's key, which the later queries filter on.
	 */
	private int mAutonumberId = -1;
	/**
	 * Set by findValue, createValue or updateValue, then read by generateAutonumber and the SQL
	 * builders.
	 */
	private int mCurrentValue = 0;
	private String mSystemName = null;
	private String mAppName = null;
	private Session mSession = null;
	private Record mRecord = null;
	private Connection mConnection = null;
	private SQL.Dialect mSQLDialect = SQL.Dialect.SQL92;

    /**
     * Only stores the context; nothing is read from the database until getNextValue, which is also
     * where a missing session or connection is reported.
     */
    public Autonumber(String pmSystemName, String pmAppName, Session pmSession, Connection pmConnection, Record pmRecord, SQL.Dialect pmSQLDialect) {

        mName = null;
        mFormat = null;
        mFormatArgs = null;
        mInitMode = InitMode.NONE;
        mIncrement = 1;
        mMaxValue = Integer.MAX_VALUE;
        mStartValue = 1;
        mElements = new ElementSet();
        mCurrentValue = 0;

        mSystemName = pmSystemName;
        mAppName = pmAppName;
        mSession = pmSession;
        mRecord = pmRecord;
        mConnection = pmConnection;
        mSQLDialect = pmSQLDialect;
    }
	
	/**
	 * Reads columns by position, so the indices must follow the select order in
	 * getLoadDefinitionStatement. If no row matches the name, it throws; if several match, only
	 * the first is used.
	 */
	private void loadDefinition() throws Exception {
		PreparedStatement lvPreparedStatement = null;
		ResultSet lvResultSet = null;
		try {
			String lvSQLStatement = getLoadDefinitionStatement();
			Log.debug("%s", lvSQLStatement);
			lvPreparedStatement = mConnection.prepareStatement(lvSQLStatement);
			lvResultSet = lvPreparedStatement.executeQuery();
			if (lvResultSet.next()) {
				mAutonumberId = lvResultSet.getInt(1);
				mFormat = lvResultSet.getString(2);
				mFormatArgs = lvResultSet.getString(3);
				mInitMode = InitMode.findByTag(lvResultSet.getString(4));
				mIncrement = lvResultSet.getInt(5);
				mMaxValue = lvResultSet.getInt(6);
				mStartValue = lvResultSet.getInt(7);
				// Comparing from the constant side makes a null tryb_pracy count as not rolling.
				mRollAutonumber = "R".equalsIgnoreCase(lvResultSet.getString(9));

			} else {
				throw new Exception(String.format("Nie znaleziono definicji autonumeru:  %s", mName));
			}
		}
		finally{
			Database.close(null, lvPreparedStatement, lvResultSet);
		}
	}
	
	/**
	 * mName is embedded as a literal through SQL.formatString; field and table names go through
	 * the dialect helpers below.
	 */
	private String getLoadDefinitionStatement(){
		StringBuilder lvStatement = new StringBuilder();
		lvStatement.append("SELECT ");
			lvStatement.append(getSQLField("id_ad_def_autonumeru"));
			lvStatement.append(",");
			lvStatement.append(getSQLField("format"));
			lvStatement.append(",");
			lvStatement.append(getSQLField("argumenty_formatu"));
			lvStatement.append(",");
			lvStatement.append(getSQLField("tryb_inicjacji"));
			lvStatement.append(",");
			lvStatement.append(getSQLField("krok_inkrementacji"));
			lvStatement.append(",");
			lvStatement.append(getSQLField("wartosc_maksymalna"));
			lvStatement.append(",");
			lvStatement.append(getSQLField("wartosc_poczatkowa"));
			lvStatement.append(",");
			lvStatement.append(getSQLField("aktywny"));
            lvStatement.append(",");
            lvStatement.append(getSQLField("tryb_pracy"));
		lvStatement.append(" FROM ");
			lvStatement.append(getSQLTable("ad_def_autonumeru"));
		lvStatement.append(" WHERE ");
			lvStatement.append(getSQLField("nazwa"));
			lvStatement.append(" = ");
			lvStatement.append(SQL.formatString(mSQLDialect, mName, true));
		return(lvStatement.toString());
	}
	
	/**
	 * Same lookup as the definition query but selects only the active flag, for isActive.
	 */
	private String getCheckActiveStatement(){
		StringBuilder lvStatement = new StringBuilder();
		lvStatement.append("SELECT ");
			lvStatement.append(getSQLField("aktywny"));
		lvStatement.append(" FROM ");
			lvStatement.append(getSQLTable("ad_def_autonumeru"));
		lvStatement.append(" WHERE ");
			lvStatement.append(getSQLField("nazwa"));
			lvStatement.append(" = ");
			lvStatement.append(SQL.formatString(mSQLDialect, mName, true));
		return(lvStatement.toString());
	}
	
	/**
	 * Wraps the bare name in a Column so the dialect's field-name formatting from SQL.getSQLField
	 * applies.
	 */
	private String getSQLField(String pmName){
		Column lvColumn = new Column();
		lvColumn.setFieldName(pmName);
		return SQL.getSQLField(mSQLDialect, lvColumn);
	}
	
	private String getSQLTable(String pmName){
		Table lvTable = new Table();
		lvTable.setName(pmName);
		return SQL.getSQLTable(mSQLDialect, lvTable);
	}
	
	/**
	 * Needs mAutonumberId and mFormatArgs from loadDefinition. It builds one Element per row from
	 * columns 2 to 4.
	 */
	private void loadElements() throws Exception {
		PreparedStatement lvPreparedStatement = null;
		ResultSet lvResultSet = null;
		try {
			String lvSQLStatement = getLoadElementsStatement();
			Log.debug("%s", lvSQLStatement);
			lvPreparedStatement = mConnection.prepareStatement(lvSQLStatement);
			lvResultSet = lvPreparedStatement.executeQuery();
			while (lvResultSet.next()) {
				Element lvElement = new Element();
				lvElement.setTag(lvResultSet.getString(2));
				// A czy_inicjuje of "T", in any case, makes the element part of the init
				// identifier.
				lvElement.setInitValue(lvResultSet.getString(3).equalsIgnoreCase("T"));
				lvElement.setInitExp(lvResultSet.getString(4));
				// The tag is used as a regular expression inside ".*tag.*". For example, "<LOGIN>"
				// is enabled when the arguments are "<LOGIN>,<AUTO>".
				lvElement.setEnabled(mFormatArgs.matches(String.format(".*%s.*", lvElement.getTag())));
				mElements.add(lvElement);
			}
		}
		finally{
			Database.close(null, lvPreparedStatement, lvResultSet);
		}
	}
	
	private String getLoadElementsStatement(){
		StringBuilder lvStatement = new StringBuilder();
		lvStatement.append("SELECT ");
			lvStatement.append(getSQLField("nazwa"));
			lvStatement.append(",");
			lvStatement.append(getSQLField("znacznik"));
			lvStatement.append(",");
			lvStatement.append(getSQLField("czy_inicjuje"));
			lvStatement.append(",");
			lvStatement.append(getSQLField("wyrazenie_inicjacji"));
		lvStatement.append(" FROM ");
			lvStatement.append(getSQLTable("ad_def_elementu"));
		lvStatement.append(" WHERE ");
			lvStatement.append(getSQLField("id_ad_def_autonumeru"));
			lvStatement.append(" = ");
			lvStatement.append(mAutonumberId);
			lvStatement.append(" AND ");
			lvStatement.append(getSQLField("typ_elementu"));
			// Only elements of these three types are loaded; any other type is ignored.
			lvStatement.append(" IN ('data','login','pole z bazy')");
		return(lvStatement.toString());
	}
	
	/**
	 * Concatenates "tag=formatted time" for the init mode with the identifier of each enabled,
	 * initialising element. For example, MONTH yields "<MIESIAC>=" plus a yyyy-MM value, so a new
	 * month finds no row and starts again at mStartValue.
	 */
	private String getInitIdentifier(){
		StringBuilder lvInitIdentifier = new StringBuilder();
		if (mInitMode != InitMode.NONE){
			lvInitIdentifier.append(String.format("%s=%s", mInitMode.getTag(), mInitMode.formatValue(getCurrentTime())));
		}
		for(Element lvElement : mElements){
			if (lvElement.doesInitValue() && lvElement.isEnabled()){
				lvInitIdentifier.append(lvElement.getInitIdentifier());
			}
		}
		return lvInitIdentifier.toString();
	}
	
	/**
	 * Returns false and leaves mCurrentValue unchanged when no row exists for this definition and
	 * identifier.
	 */
	private boolean findValue(String pmInitIdentifier) throws Exception {
		boolean lvFound = false;
		PreparedStatement lvPreparedStatement = null;
		ResultSet lvResultSet = null;
		try {
			String lvSQLStatement = getFindValueStatement(pmInitIdentifier);
			Log.debug("%s", lvSQLStatement);
			lvPreparedStatement = mConnection.prepareStatement(lvSQLStatement);
			lvResultSet = lvPreparedStatement.executeQuery();
			if (lvResultSet.next()){
				mCurrentValue = lvResultSet.getInt(2);
				lvFound = true;
			}
		}
		finally{
			Database.close(null, lvPreparedStatement, lvResultSet);
		}
		return lvFound;
	}
	
	private String getFindValueStatement(String pmInitIdentifier){
		StringBuilder lvStatement = new StringBuilder();
		lvStatement.append("SELECT ");
			lvStatement.append(getSQLField("id_ad_autonumer"));
			lvStatement.append(",");
			lvStatement.append(getSQLField("wartosc_i"));
		lvStatement.append(" FROM ");
			lvStatement.append(getSQLTable("ad_autonumer"));
		lvStatement.append(" WHERE ");
			lvStatement.append(getSQLField("id_ad_def_autonumeru"));
			lvStatement.append(" = ");
			lvStatement.append(mAutonumberId);
			lvStatement.append(" AND ");
			lvStatement.append(getSQLField("inicjacja"));
			lvStatement.append(" = ");
			lvStatement.append(SQL.formatString(mSQLDialect, pmInitIdentifier, true));
		return lvStatement.toString();
	}
	
	/**
	 * A fresh identifier issues mStartValue itself, not mStartValue plus the increment. The row
	 * key comes from the sequence function before the insert is built.
	 */
	private void createValue(String pmInitIdentifier) throws Exception {
		PreparedStatement lvPreparedStatement = null;
		try {
			mCurrentValue = mStartValue;
			int lvValueId = getAutonumberId(mSQLDialect, mConnection);
			String lvSQLStatement = getCreateValueStatement(lvValueId, pmInitIdentifier);
			Log.debug("%s", lvSQLStatement);
			lvPreparedStatement = mConnection.prepareStatement(lvSQLStatement);
			lvPreparedStatement.executeUpdate();
		} finally {
			Database.close(null, lvPreparedStatement, null);
		}
	}
	
	/**
	 * Calls the dialect-named stored function through the JDBC escape syntax and returns its
	 * integer result. The statement is closed in the finally block even when execution fails.
	 */
	private int getAutonumberId(SQL.Dialect pmDialect, Connection pmConnection) throws SQLException {
		CallableStatement lvCallableStatement = pmConnection.prepareCall("{?=call " + SQL.getSQLProcedureName(pmDialect, "Autonumer_get_next_sequence") + "('seq_ad_autonumer')}");
		try {
			lvCallableStatement.registerOutParameter(1, Types.INTEGER);
			lvCallableStatement.execute();
			return lvCallableStatement.getInt(1);		
		} finally {
			lvCallableStatement.close();
		}
	}
	
	private String getCreateValueStatement(int pmValueId, String pmInitIdentifier){
		StringBuilder lvStatement = new StringBuilder();
		lvStatement.append("INSERT INTO ");
			lvStatement.append(getSQLTable("ad_autonumer"));
			lvStatement.append(" (");
			lvStatement.append(getSQLField("id_ad_autonumer"));
			lvStatement.append(",");
			lvStatement.append(getSQLField("id_ad_def_autonumeru"));
			lvStatement.append(",");
			lvStatement.append(getSQLField("inicjacja"));
			lvStatement.append(",");
			lvStatement.append(getSQLField("wartosc_i"));
			lvStatement.append(")");
		lvStatement.append(" VALUES (");
			lvStatement.append(pmValueId);
			lvStatement.append(",");
			lvStatement.append(mAutonumberId);
			lvStatement.append(",");
			lvStatement.append(SQL.formatString(mSQLDialect, pmInitIdentifier, true));
			lvStatement.append(",");
			lvStatement.append(mCurrentValue);
			lvStatement.append(")");
		return(lvStatement.toString());
	}
	
	/**
	 * Adds the increment, then checks the maximum. For example, with start 1, increment 5, max 10
	 * and a stored 8, the sum is 13, which is over 10: it throws, or wraps to 1 if rolling is on.
	 * A throw happens before the UPDATE, so the stored value stays at 8.
	 */
	private void updateValue(String pmInitIdentifier) throws Exception {
		PreparedStatement lvPreparedStatement = null;
		try {
			mCurrentValue += mIncrement;
            if (mCurrentValue > mMaxValue) {
                if (!mRollAutonumber) {
                    throw new AutonumberRuntimeException("Autonumer osiągnął wartość maksymalną.", mName, mStartValue, mMaxValue);
                } else {
                    mCurrentValue = mStartValue;
                }
            }
			String lvSQLStatement = getUpdateValueStatement(pmInitIdentifier);
			Log.debug("%s", lvSQLStatement);
			lvPreparedStatement = mConnection.prepareStatement(lvSQLStatement);
			lvPreparedStatement.executeUpdate();
		} finally {
			Database.close(null, lvPreparedStatement, null);
		}
	}
	
	/**
	 * Filters on the same definition key and identifier as the findValue query, so it updates the
	 * row that query read.
	 */
	private String getUpdateValueStatement(String pmInitIdentifier){
		StringBuilder lvStatement = new StringBuilder();
		lvStatement.append("UPDATE ");
			lvStatement.append(getSQLTable("ad_autonumer"));
		lvStatement.append(" SET ");
			lvStatement.append(getSQLField("wartosc_i"));
			lvStatement.append(" = ");
			lvStatement.append(mCurrentValue);
		lvStatement.append(" WHERE ");
			lvStatement.append(getSQLField("id_ad_def_autonumeru"));
			lvStatement.append(" = ");
			lvStatement.append(mAutonumberId);
			lvStatement.append(" AND ");
			lvStatement.append(getSQLField("inicjacja"));
			lvStatement.append(" = ");
			lvStatement.append(SQL.formatString(mSQLDialect, pmInitIdentifier, true));
		return lvStatement.toString();
	}	
	
	/**
	 * "<LOGIN>" takes the session login, "<DATE>" takes the current time, and any other tag takes
	 * the record's value for its column. Without a record, those other elements keep whatever
	 * value they had. Every element is filled, enabled or not.
	 */
	private void setElementsValue(){
		for(Element lvElement : mElements){
			if (lvElement.getTag().equals("<LOGIN>")){
				lvElement.setValue(mSession.getLogin());
			}
			else if (lvElement.getTag().equals("<DATE>")){
				lvElement.setValue(getCurrentTime());
			}
			else{
				if (mRecord != null){
					lvElement.setValue(mRecord.getValue(lvElement.getColumnName()));
				}
			}
		}
	}
	
	/**
	 * Each name in mFormatArgs becomes one format argument: "<AUTO>" gives mCurrentValue, a name
	 * found in mElements gives that element's value, and anything else gives null. For example,
	 * format "%s/%05d" with "<LOGIN>,<AUTO>", login "abc" and value 42 yields "abc/00042".
	 */
	private String generateAutonumber(){
		ArrayList<String> lvArgsName = new ArrayList<String>();
		Strings.parseStrings(mFormatArgs, mDelemiter, lvArgsName);
		Element lvElement = null;
		Object[] lvFormatArgs = new Object[lvArgsName.size()];
		int lvIndex = 0;
		for(String lvName : lvArgsName){
			if (lvName.equals("<AUTO>")){
				lvFormatArgs[lvIndex++] = mCurrentValue;
			}
			else {
				lvElement = mElements.get(lvName);
				if (lvElement != null){
					lvFormatArgs[lvIndex++] = lvElement.getValue();
				}
				else{
					lvFormatArgs[lvIndex++] = null;
				}
			}
		}
		return String.format(mFormat, lvFormatArgs);
	}
	
	/**
	 * Both lock and release build the key from mName, so they refer to the same semaphore action.
	 */
	private String getActionName(){
		return String.format("Autonumer/%s", mName);
	}
	
	/**
	 * lockAction fills lvMessage when it refuses; the message is passed on in the exception, so
	 * the counter is neither read nor changed.
	 */
	private void lockAutonumber() throws Exception {
		StringBuilder lvMessage  = new StringBuilder();
		boolean lvOk = SemaphoreController.lockAction(mSystemName, mSession.getId(), getActionName(), lvMessage, null, null);
		if (!lvOk){
			throw new AutonumberRuntimeException(String.format("Autonumer jest zablokowany przez innego użytkownika.\n%s", lvMessage.toString()));
		}
	}
	
	private void releaseAutonumber(){
		SemaphoreController.releaseAction(mSystemName, getActionName(), mSession.getId());
	}
	
	/**
	 * A system time set on the session takes precedence over the clock, for both date elements and
	 * the init mode.
	 */
	private Date getCurrentTime(){
		return mSession.getSystemTime() == null ? Utils.getCurrentDate().getTime() : mSession.getSystemTime();
	}
	
	public String getNextValue(String pmAutonumberName) throws Exception {
		if (mSession == null){
			throw new Exception("Obiekt Session nie został ustawiony");
		}
		if (mConnection == null){
			throw new Exception("Obiekt Connection nie został ustawiony");
		}
		// Must be set before loadDefinition, because every definition query filters on it.
		mName = pmAutonumberName;
        try {
    		loadDefinition();
    		loadElements();
    		// The lock is taken before findValue, so the read, increment and write of the counter
    		// happen while this session holds the action.
    		lockAutonumber();
    		// Element values must be set before getInitIdentifier, which includes them in the
    		// identifier.
    		setElementsValue();
    		String lvInitIdentifier = getInitIdentifier();
    		// With no row for this identifier, a new one is inserted with the start value;
    		// otherwise the stored value is incremented.
    		if (!findValue(lvInitIdentifier)){
    			createValue(lvInitIdentifier);
    		}
    		else{
    			updateValue(lvInitIdentifier);
    		}
    		return generateAutonumber();
        } finally {
            releaseAutonumber();
        }
    }
	
	/**
	 * Needs a connection but no session, and takes no lock. A flag of "T", in any case, means
	 * active; a missing definition throws.
	 */
	public boolean isActive(String pmAutonumberName) throws Exception {
		PreparedStatement lvPreparedStatement = null;
		ResultSet lvResultSet = null;
		mName = pmAutonumberName;
		try{
			String lvSQLStatement = getCheckActiveStatement();
			Log.debug("%s", lvSQLStatement);
			lvPreparedStatement = mConnection.prepareStatement(lvSQLStatement);
			lvResultSet = lvPreparedStatement.executeQuery();
			if (lvResultSet.next()) {
				return lvResultSet.getString(1).equalsIgnoreCase("T");
			} else {
				throw new Exception(String.format("Nie znaleziono definicji autonumeru:  %s", mName));
			}
		} finally {
			Database.close(null, lvPreparedStatement, lvResultSet);
		}		
	}
}
