/*
 * Maps each column type to the Java class stored in records and to the JDBC calls that read and
 * write it. getValue reads a result-set column with the getter that matches the type. setValue
 * binds a record value to a statement parameter. getSQLType supplies the java.sql.Types code used
 * when binding null. TSEARCH, TEXT and VARCHAR share the string path in all three.
 */
package pl.eldalio.jtc.common.dataset;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

/**
 * Typ kolumny zestawu danych. Wartości w rekordach: INTEGER - Integer, NUMERIC - Double,
 * VARCHAR/TSEARCH/TEXT - String, DATE/TIME/TIMESTAMP - java.util.Date, BOOLEAN - Boolean.
 */
public enum ColumnType {
	INTEGER, NUMERIC, VARCHAR, TSEARCH, TEXT, DATE, TIME, TIMESTAMP, BOOLEAN;

	// typ o podanej nazwie (bez względu na wielkość liter); domyślnie VARCHAR
	public static ColumnType findByName(String pmName) {
		for (ColumnType lvType : values()) {
			if (lvType.name().equalsIgnoreCase(pmName)) {
				return lvType;
			}
		}
		return VARCHAR;
	}

	// wartość kolumny wyniku zapytania w typie Javy kolumny
	public Object getValue(ResultSet pmResultSet, int pmIndex) throws SQLException {
		Object lvValue = null;
		switch (this) {
			case INTEGER:
				lvValue = pmResultSet.getInt(pmIndex);
				break;
			case NUMERIC:
				lvValue = pmResultSet.getDouble(pmIndex);
				break;
			case DATE:
				java.sql.Date lvDate = pmResultSet.getDate(pmIndex);
				lvValue = lvDate == null ? null : new java.util.Date(lvDate.getTime());
				break;
			case TIME:
				java.sql.Time lvTime = pmResultSet.getTime(pmIndex);
				lvValue = lvTime == null ? null : new java.util.Date(lvTime.getTime());
				break;
			case TIMESTAMP:
				java.sql.Timestamp lvTimestamp = pmResultSet.getTimestamp(pmIndex);
				lvValue = lvTimestamp == null ? null : new java.util.Date(lvTimestamp.getTime());
				break;
			case BOOLEAN:
				lvValue = pmResultSet.getBoolean(pmIndex);
				break;
			default:
				lvValue = pmResultSet.getString(pmIndex);
		}
		// wasNull must come after the getter: getInt, getDouble and getBoolean return 0 or false
		// for SQL NULL, and this check turns those results into null.
		return pmResultSet.wasNull() ? null : lvValue;
	}

	// ustawia parametr polecenia wartością kolumny
	public void setValue(PreparedStatement pmStatement, int pmIndex, Object pmValue) throws SQLException {
		if (pmValue == null) {
			pmStatement.setNull(pmIndex, getSQLType());
			return;
		}
		switch (this) {
			case INTEGER:
				// Any Number is accepted and widened to long, so Integer and Long values both
				// bind; a value of any other class fails the cast with ClassCastException.
				pmStatement.setLong(pmIndex, ((Number) pmValue).longValue());
				break;
			case NUMERIC:
				pmStatement.setDouble(pmIndex, ((Number) pmValue).doubleValue());
				break;
			case DATE:
				pmStatement.setDate(pmIndex, new java.sql.Date(((java.util.Date) pmValue).getTime()));
				break;
			case TIME:
				pmStatement.setTime(pmIndex, new java.sql.Time(((java.util.Date) pmValue).getTime()));
				break;
			case TIMESTAMP:
				pmStatement.setTimestamp(pmIndex, new java.sql.Timestamp(((java.util.Date) pmValue).getTime()));
				break;
			case BOOLEAN:
				pmStatement.setBoolean(pmIndex, (Boolean) pmValue);
				break;
			default:
				// TSEARCH, TEXT and VARCHAR bind the value's toString, so values that are not
				// strings are accepted here.
				pmStatement.setString(pmIndex, pmValue.toString());
		}
	}

	public int getSQLType() {
		switch (this) {
			case INTEGER: return Types.INTEGER;
			case NUMERIC: return Types.NUMERIC;
			case DATE: return Types.DATE;
			case TIME: return Types.TIME;
			case TIMESTAMP: return Types.TIMESTAMP;
			case BOOLEAN: return Types.BOOLEAN;
			// TSEARCH and TEXT report VARCHAR, which setValue uses for null parameters.
			default: return Types.VARCHAR;
		}
	}
}
