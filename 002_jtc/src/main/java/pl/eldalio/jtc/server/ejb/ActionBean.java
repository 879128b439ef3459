/*
 * Invokes a public method of the concrete bean by name through reflection and tracks it in the
 * process log, setting a processing status first and a stopped, finished or error status at the
 * end.
 */
package pl.eldalio.jtc.server.ejb;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import pl.eldalio.jtc.common.process.ProcessStatus;
import pl.eldalio.jtc.server.Log;

public abstract class ActionBean extends AbstractSessionBean {
	private static final long serialVersionUID = -7250265578967158265L;

	public Object [] performAction (String pmMethodName, Class<?> [] pmTypes, Object [] pmParams) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
		getProcessLog().setStatus(ProcessStatus.AKTUALNIE_PRZETWARZANY);
		Method lvMethod = null;
		try {
			// getMethod finds only public methods, inherited ones included; after logging, a
			// SecurityException yields null while a missing method is rethrown.
			lvMethod = this.getClass().getMethod(pmMethodName, pmTypes);
		} catch (SecurityException e) {
			logError(e);
			return null;
		} catch (NoSuchMethodException e) {
			logError(e);
			throw e;
		}
		saveTempListObject(pmMethodName);
		try {
			// Wrapping the result in a one-element array keeps a void method's null return, giving
			// {null}, apart from the bare null returned on failure.
			Object [] lvResult = new Object[] { lvMethod.invoke(this, pmParams) };
			if (isActionStopped()) {
				getProcessLog().setStatus(ProcessStatus.ZATRZYMANY_PRZEZ_UZYTKOWNIKA);
			} else {
				getProcessLog().setStatus(ProcessStatus.ZAKONCZONY_POPRAWNIE);
			}
			return lvResult;
		} catch (IllegalArgumentException e) {
			logError(e);
			return null;
		} catch (IllegalAccessException e) {
			logError(e);
			throw e;
		} catch (InvocationTargetException e) {
			logError(e);
			throw e;
		} finally {
			// Runs on success and failure alike, so the name registered above is removed on every
			// exit path and stateless beans drop their local datasets.
			removeTempListObject(pmMethodName);
			if (!isStateful()) {
				cleanLocalDatasets();
			}
		}
	}

	private void logError (Exception pmException) {
		Log.error(pmException);
		getProcessLog().setStatus(ProcessStatus.ZAKONCZONY_Z_BLEDEM);
		getProcessLog().addError(pmException);
	}

	public boolean isActionStopped () {
		return getProcessLog().getStatus() != null && getProcessLog().getStatus() == ProcessStatus.DO_ZATRZYMANIA;
	}

}
