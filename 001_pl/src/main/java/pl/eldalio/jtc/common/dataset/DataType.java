/*
 * Names the result types of database functions together with their java.sql.Types codes;
 * findByName turns a type name into an entry, matching case-insensitively.
 */
package pl.eldalio.jtc.common.dataset;

import java.sql.Types;

/**
 * Typ wyniku funkcji bazy danych (kod java.sql.Types).
 */
public enum DataType {
	INTEGER(Types.INTEGER), BIGINT(Types.BIGINT), NUMERIC(Types.NUMERIC), DOUBLE(Types.DOUBLE), VARCHAR(Types.VARCHAR),
	DATE(Types.DATE), TIME(Types.TIME), TIMESTAMP(Types.TIMESTAMP), BOOLEAN(Types.BOOLEAN);

	private int mSQLType;

	DataType(int pmSQLType) {
		mSQLType = pmSQLType;
	}

	public int getSQLType() {
		return mSQLType;
	}

	public static DataType findByName(String pmName) {
		for (DataType lvType : values()) {
			if (lvType.name().equalsIgnoreCase(pmName)) {
				return lvType;
			}
		}
		// Unlike ColumnType.findByName, there is no default here: an unknown or null name throws
		// IllegalArgumentException.
		throw new IllegalArgumentException("Nieznany typ danych '" + pmName + "'.");
	}
}
