/*
 * Routes action requests to EJB action components. A stateless execution looks up and creates a
 * new local bean by JNDI name for each call. A stateful execution uses a bean that CREATE_BEAN
 * registered earlier in ActionBeanController under system, session and UUID. That UUID travels
 * back as request data, so the expected order is create, then any number of executions, then
 * destroy. STOP_ACTION only marks the process status in Cache, and failures are returned as error
 * Responses instead of being thrown.
 */
package pl.eldalio.jtc.server.dispatchers;

import java.lang.reflect.InvocationTargetException;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.RemoveException;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import pl.eldalio.jtc.common.Strings;
import pl.eldalio.jtc.common.Utils;
import pl.eldalio.jtc.common.connection.Request;
import pl.eldalio.jtc.common.connection.Response;
import pl.eldalio.jtc.common.ejb.ActionBeanUUID;
import pl.eldalio.jtc.common.exceptions.server.ActionException;
import pl.eldalio.jtc.common.exceptions.server.ServerException;
import pl.eldalio.jtc.common.exceptions.server.ServerRuntimeException;
import pl.eldalio.jtc.common.process.ProcessStatus;
import pl.eldalio.jtc.common.templist.TempListId;
import pl.eldalio.jtc.server.Cache;
import pl.eldalio.jtc.server.Log;
import pl.eldalio.jtc.server.ejb.ActionLocal;
import pl.eldalio.jtc.server.ejb.ActionLocalHome;
import pl.eldalio.jtc.server.ejb.stateful.ActionBeanController;

public class ActionRequestDispatcher extends ServerRequestDispatcher
{
	public ActionRequestDispatcher(String pmSessionId, String pmSystemName, String pmAppName)
	{
		super(pmSessionId, pmSystemName, pmAppName);
	}

	@Override
	public Response dispatch(Request pmRequest)
	{
		// The process log id is read for every operation; the two executions and STOP_ACTION use
		// it.
		String lvActionLogId = pmRequest.getParameter(Request.Param.PROCESS_LOG_ID);
		String lvEjbName = null;
		ActionBeanUUID lvActionBeanUUID = null;
		switch (pmRequest.getOperation()) {
		case EXECUTE_ACTION:
		case EXECUTE_STATEFUL_ACTION:
			TempListId lvTempListId = null;
			lvEjbName = pmRequest.getParameter(Request.Param.EJB_NAME);
			String lvMethodName = pmRequest.getParameter(Request.Param.METHOD_NAME);
			String lvTempListName = pmRequest.getParameter(Request.Param.LIST_NAME);
			String lvTempListTableId = pmRequest.getParameter(Request.Param.LIST_TABLE_ID);
			// A temp list id is built only when both the list name and the table id are non-empty;
			// otherwise null is passed on.
			if(!Strings.isEmpty(lvTempListName) && !Strings.isEmpty(lvTempListTableId)) {
				lvTempListId = new TempListId();
				lvTempListId.setListName(lvTempListName);
				lvTempListId.setTableId(lvTempListTableId);
			}
			// PARAM_TYPES and PARAM_VALUES are hex-encoded and must be present, because a null
			// string makes the StringBuilder constructor throw.
			Class<?>[] lvParamTypes = Utils.hexToTypes(new StringBuilder(pmRequest.getParameter(Request.Param.PARAM_TYPES)));
			Object[] lvParamValues = Utils.hexToObjects(new StringBuilder(pmRequest.getParameter(Request.Param.PARAM_VALUES)));
			if(pmRequest.getOperation() == Request.Operation.EXECUTE_STATEFUL_ACTION) {
				// For stateful execution the request data must be the ActionBeanUUID that
				// CREATE_BEAN returned.
				lvActionBeanUUID = (ActionBeanUUID)pmRequest.getData();
				return executeAction(lvActionBeanUUID, lvMethodName, lvParamTypes, lvParamValues, lvActionLogId, lvTempListId);
			}
			return executeAction(lvEjbName, lvMethodName, lvParamTypes, lvParamValues, lvActionLogId, lvTempListId);
		case STOP_ACTION:
			// Only records the stop status in Cache and falls through to a success response
			// without waiting for the action.
			Cache.setProcessStatus(lvActionLogId, ProcessStatus.DO_ZATRZYMANIA);
			break;
		case CREATE_BEAN:
			lvEjbName = pmRequest.getParameter(Request.Param.EJB_NAME);
			return createStatefulBean(lvEjbName);
		case DESTROY_BEAN:
			lvActionBeanUUID = (ActionBeanUUID)pmRequest.getData();
			return destroyStatefulBean(lvActionBeanUUID);
		default:
			return Response.error(new ServerException("Unable to locate method, which should be called in ActionRequestDispatcher"));
		}
		return Response.sucess();
	}

	/**
	 * Looks up the local home under "ejbLocal/jtc/<system>/<app>/<ejb>", for example system "S",
	 * app "A" and EJB "Orders" give "ejbLocal/jtc/S/A/Orders". The new bean then receives this
	 * dispatcher's session. Each failure is wrapped in an ActionException.
	 */
	private ActionLocal createActionBean(String pmEjbName) throws ActionException {
		InitialContext lvContext = null;
		try {
			lvContext = new InitialContext();
		} catch (NamingException e) {
			throw new ActionException("Nie udało się pobrać kontekstu JNDI.", e);
		}
		String lvJndiName = "ejbLocal/jtc/" + getSystemName() + "/" + getAppName() + "/" + pmEjbName;
		Object lvObject = null;
		
		try {
			lvObject = lvContext.lookup(lvJndiName);
		} catch (NamingException e) {
			throw new ActionException(String.format("Komponent EJB o nazwie '%s' nie istnieje w JNDI.", lvJndiName), e);
		}
		
		ActionLocalHome lvLocalHome = (ActionLocalHome)lvObject;
		ActionLocal lvLocal = null;
		try {
			lvLocal = lvLocalHome.create();
			// A null bean is turned into a CreateException so that the single catch below wraps it
			// like any other creation failure.
			if (lvLocal == null) {
				throw new CreateException("Nie udało sie utworzyć obiektu lokalnego.");
			}
			lvLocal.setSession(this.getSession());
			return lvLocal;
		} catch (CreateException e) {
			throw new ActionException("Nie udało się utworzyć obiektu lokalnego.", e);
		}
	}

	private Response executeAction(String pmEjbName, String pmMethodName, Class<?>[] pmParamTypes, Object[] pmParamValues, String pmActionLogId, TempListId pmTempListId) {
		ActionLocal lvLocal = null;
		//1. utworzyć obiekt lokalny
		try {
			lvLocal = createActionBean(pmEjbName);
			//jeżeli komponent nie jest bezstanowy, to nie moż wykonać metody
			if(lvLocal.isStateful()) {
				try {
					lvLocal.remove();
				} catch (EJBException e) {
					Log.error(e);
				} catch (RemoveException e) {
					Log.error(e);
				}
				throw new ActionException("Próba wykonania akcji stanowego komponentu sesyjnego.");
			}
		} catch (ActionException e) {
			return Response.error(e);
		}
		
		// The log id and temp list id must be set before performAction so that the invoked method
		// can see them.
		lvLocal.setProcessLogId(pmActionLogId);
		lvLocal.setTempListId(pmTempListId);
		
		Object[] lvResult = null;
		try {
			lvResult = lvLocal.performAction(pmMethodName, pmParamTypes, pmParamValues);
		} catch (Exception re) {
			// A ServerRuntimeException thrown by the invoked method arrives wrapped in an
			// InvocationTargetException. It is unwrapped so the client gets it unchanged, and any
			// other exception is wrapped with the method and EJB names.
			if(re instanceof InvocationTargetException && re.getCause()!= null && re.getCause() instanceof ServerRuntimeException) {
				return Response.error((ServerRuntimeException)re.getCause());
			}
			return Response.error(new ActionException(String.format("Nie udało się wykonać metody o nazwie '%s' z klasy '%s'",
					pmMethodName, pmEjbName), re));
		}

		// Success requires exactly one element, which is the method's return value; a null result
		// or any other length becomes an error.
		if (lvResult != null && lvResult.length == 1) {
			return Response.sucess(lvResult[0]);
		}

		return Response.error(new ActionException(String.format("Nie udało się wykonać metody o nazwie '%s' z klasy '%s'",
				pmMethodName, pmEjbName)));
	}

	/***
	 * Metoda tworzy komponent stanowy
	 */
	private Response createStatefulBean(String pmEjbName) {
		ActionLocal lvLocal = null;
		try {
			lvLocal = createActionBean(pmEjbName);
		} catch (ActionException e) {
			return Response.error(e);
		}

		//dodać obiekt do obiektów stanowych
		ActionBeanUUID lvActionBeanUUID = new ActionBeanUUID(getSystemName(), getAppName(), pmEjbName);
		// The bean is keyed by system name and session id, so it can only be reached again from
		// the same session.
		ActionBeanController.add(getSystemName(), getSessionId(), lvActionBeanUUID, lvLocal);
		
		return Response.sucess(lvActionBeanUUID);
	}

	/***
	 * Metoda wykonuje metodę stanowego komponentu sesyjnego
	 */
	private Response executeAction(ActionBeanUUID pmActionBeanUUID, String pmMethodName, Class<?>[] pmParamTypes, Object[] pmParamValues, String pmActionLogId, TempListId pmTempListId) {
		// Here the system name comes from the UUID, while destroyStatefulBean uses the
		// dispatcher's own system name.
		ActionLocal lvLocal = ActionBeanController.get(pmActionBeanUUID.getSystemName(), getSessionId(), pmActionBeanUUID);
		if(lvLocal == null) {
			return Response.error(new ActionException("Komponent o podanym identyfikatorze nie istnieje"));
		}
		
		lvLocal.setProcessLogId(pmActionLogId);
		lvLocal.setTempListId(pmTempListId);
		
		Object[] lvResult = null;
		try {
			lvResult = lvLocal.performAction(pmMethodName, pmParamTypes, pmParamValues);
		} catch (Exception re) {
			if(re instanceof InvocationTargetException && re.getCause()!= null && re.getCause() instanceof ServerRuntimeException) {
				return Response.error((ServerRuntimeException)re.getCause());
			}
			return Response.error(new ActionException(String.format("Nie udało się wykonać metody o nazwie '%s'.",
					pmMethodName), re));
		}

		if (lvResult != null && lvResult.length == 1) {
			return Response.sucess(lvResult[0]);
		}
		return Response.error(new ActionException(String.format("Nie udało się wykonać metody o nazwie '%s'.",
				pmMethodName)));
	}

	/**
	 * Metoda usuwa komponent z pamięci
	 */
	private Response destroyStatefulBean(ActionBeanUUID pmActionBeanUUID) {
		ActionLocal lvActionLocal = ActionBeanController.get(getSystemName(), getSessionId(), pmActionBeanUUID);
		if(lvActionLocal == null) {
			return Response.error(new ActionException("Komponent o podanym identyfikatorze nie istnieje"));
		}
		try {
			// Local datasets are cleaned before removal. The controller entry is dropped only
			// after remove succeeds, so a failed removal leaves the bean registered.
			lvActionLocal.cleanLocalDatasets();
			lvActionLocal.remove();
		} catch (EJBException e) {
			Log.error(e);
			return Response.error(new ActionException("Nie udało się usunąć komponentu", e));
		} catch (RemoveException e) {
			Log.error(e);
			return Response.error(new ActionException("Nie udało się usunąć komponentu", e));
		}
		ActionBeanController.remove(getSystemName(), getSessionId(), pmActionBeanUUID);
		return Response.sucess();
	}
}
