/*
 * Serves two autonumber operations against the application's default data source. GET_NEXT_VALUE
 * computes the next value of a named autonumber, optionally using a record sent by the client.
 * CHECK_ACTIVATE reports whether an autonumber is active. Each operation opens its own connection
 * with autocommit off and commits and closes it in a finally block.
 */
package pl.eldalio.jtc.server.dispatchers;

import java.sql.Connection;
import java.sql.SQLException;

import pl.eldalio.jtc.common.Utils;
import pl.eldalio.jtc.common.connection.Request;
import pl.eldalio.jtc.common.connection.Response;
import pl.eldalio.jtc.common.dataset.Record;
import pl.eldalio.jtc.common.exceptions.JtcRuntimeException;
import pl.eldalio.jtc.common.exceptions.server.ServerException;
import pl.eldalio.jtc.server.Log;
import pl.eldalio.jtc.server.autonumber.Autonumber;
import pl.eldalio.jtc.server.db.Database;

public class AutonumberRequestDispatcher extends ServerRequestDispatcher {
	public AutonumberRequestDispatcher(String pmSessionId, String pmSystemName, String pmAppName) {
		super(pmSessionId, pmSystemName, pmAppName);
	}

	@Override
	public Response dispatch(Request pmRequest) {
		String lvName = pmRequest.getParameter(Request.Param.AUTONUMBER_NAME);
			
		switch (pmRequest.getOperation()) {
		case GET_NEXT_VALUE:
			String lvRecordData = pmRequest.getParameter(Request.Param.RECORD);
			Record lvRecord = null;
			// The record is optional; it is taken only when the decoded array's first element is a
			// Record, and otherwise null is passed.
			if(lvRecordData != null) {
				Object[] lvObjects = Utils.hexToObjects(new StringBuilder(lvRecordData));
				if(lvObjects != null && lvObjects.length > 0 && lvObjects[0] instanceof Record) {
					lvRecord = (Record)lvObjects[0];
				}
			}
			try {
				String lvValue = getNextValue(lvName, lvRecord);
				// A null value, which also results from swallowed failures in getNextValue, is
				// turned into an error response.
				if(lvValue != null) {
					return Response.sucess(lvValue);
				} else {
					return Response.error(new ServerException("Nie pobrano wartości autonumeru"));
				}
			} catch (JtcRuntimeException | SQLException e) {
				return Response.error(e);
			}
		case CHECK_ACTIVATE:
			boolean lvActive = checkActivate(lvName);
			return Response.sucess(lvActive);
		default:
			return Response.error(new ServerException("Unable to locate method, which should be called in AutonumberRequestDispatcher"));
		}
	}

	/**
	 * Exceptions other than JtcRuntimeException are logged at debug level and turn into a null
	 * result. The finally block commits and closes the connection even after a failure, does
	 * nothing when the connection is null, and lets a commit SQLException escape.
	 */
	private String getNextValue(String pmAutonumberName, Record pmRecord) throws SQLException {
		Connection lvConnection = null;
		try {
			lvConnection = Database.connect(this.getAppData().getDefaultDataSourceName());
			if(lvConnection != null) {
				Autonumber lvAutonumber = new Autonumber(getSystemName(), getAppName(), getSession(), lvConnection, pmRecord, getAppData().getDefaultDialect());
				return lvAutonumber.getNextValue(pmAutonumberName);
			} else {
				Log.debug("Connection is null.");
			}
		} catch (Exception e) {
			Log.debug(e);
			if(e instanceof JtcRuntimeException) {
				throw (JtcRuntimeException)e;
			}
		} finally {
			Database.commit(lvConnection, null, null);
		}
		return null;
	}

	/**
	 * Any failure returns false, the same answer as an inactive autonumber. The connection is
	 * committed and closed with errors only logged.
	 */
	private boolean checkActivate(String pmAutonumberName) {
		Connection lvConnection = null;
		try {
			lvConnection = Database.connect(this.getAppData().getDefaultDataSourceName());
			if(lvConnection != null) {
				Autonumber lvAutonumber = new Autonumber(getSystemName(), getAppName(), getSession(), lvConnection, null, getAppData().getDefaultDialect());
				return lvAutonumber.isActive(pmAutonumberName);
			} else {
				Log.debug("Connection is null.");
			}
		} catch (Exception e) {
			Log.debug(e);
			return false;
		} finally {
			Database.close(lvConnection, null, null, true);
		}
		return false;
	}
}
