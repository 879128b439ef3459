/*
 * Describes one database sequence and fetches its next value through a stored call. The call is
 * either a function with no arguments or a procedure that receives the sequence name, and the
 * function is used when both names are set. A dialect of SQL92 is replaced by the caller's default
 * dialect when the call is made. The out parameter is registered as INTEGER or VARCHAR.
 */
package pl.eldalio.jtc.server.db;

import java.io.Serializable;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;

import pl.eldalio.jtc.common.SQL;
import pl.eldalio.jtc.common.Strings;

public class Sequence implements Serializable {
	private static final long serialVersionUID = -8619391203049115431L;
	private SQL.Dialect mDialect = null;
	private String mName = null;
	private String mFunctionName = null;
	private String mProcedureName = null;
	private int mValueType = java.sql.Types.INTEGER;

	/**
	 * Any value type other than "VARCHAR" (case-insensitive) gives INTEGER; pmValueType must not
	 * be null.
	 */
	public Sequence(SQL.Dialect pmDefaultDialect,String pmName, String pmFunctionName, String pmProcedureName, String pmValueType) {
		mName = pmName;
		mFunctionName = pmFunctionName;
		mProcedureName = pmProcedureName;
		mDialect = pmDefaultDialect;
		mValueType = java.sql.Types.INTEGER;
		if(pmValueType.equalsIgnoreCase("VARCHAR")) {
			mValueType = java.sql.Types.VARCHAR;
		}
	}

	public String getName() {
		return mName;
	}

	public Object getNextValue(SQL.Dialect pmDefaultDialect, Connection pmConnection) throws SQLException {
		// mDialect must not be null. SQL92 defers to the caller's dialect, and any other stored
		// dialect overrides it.
		SQL.Dialect lvDialect = mDialect.equals(SQL.Dialect.SQL92)?pmDefaultDialect:mDialect;
		if(!Strings.isEmpty(mFunctionName)) {
			return executeFunction(lvDialect, pmConnection);
		} else if(!Strings.isEmpty(mProcedureName)) {
			return executeProcedure(lvDialect, pmConnection);
		}
		// Returns null when neither a function name nor a procedure name is set.
		return null;
	}

	private Object executeFunction(SQL.Dialect pmDialect, Connection pmConnection) throws SQLException {
		// JDBC escape syntax "{?=call name()}"; the return value is parameter 1 and the name is
		// first adapted to the dialect.
		CallableStatement lvCallableStatement = pmConnection.prepareCall("{?=call " + SQL.getSQLProcedureName(pmDialect, mFunctionName) + "()}");
		try {
			lvCallableStatement.registerOutParameter(1, mValueType);
			lvCallableStatement.execute();
			return lvCallableStatement.getObject(1);
		} finally {
			lvCallableStatement.close();
		}
	}

	private Object executeProcedure(SQL.Dialect pmDialect, Connection pmConnection) throws SQLException {
		CallableStatement lvCallableStatement = pmConnection.prepareCall("{?=call " + SQL.getSQLProcedureName(pmDialect, mProcedureName) + "(?)}");
		try {
			lvCallableStatement.registerOutParameter(1, mValueType);
			// The sequence name is bound at index 2 because index 1 holds the return value.
			lvCallableStatement.setString(2, mName);
			lvCallableStatement.execute();
			return lvCallableStatement.getObject(1);
		} finally {
			lvCallableStatement.close();
		}
	}
}
