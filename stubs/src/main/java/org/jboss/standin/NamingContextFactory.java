// Stands in for JBoss AS 4: its JNDI naming service (in memory, one flat name space per JVM).
package org.jboss.standin;

import java.lang.reflect.Proxy;
import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.OperationNotSupportedException;
import javax.naming.spi.InitialContextFactory;

/**
 * Fabryka kontekstu JNDI: nazwy globalne (java:/JtcDS, ejbLocal/..., queue/...) w jednej mapie,
 * nazwy java:comp/env/... z wpisów środowiska komponentu EJB wykonywanego w bieżącym wątku.
 */
public class NamingContextFactory implements InitialContextFactory {

	private static final String COMP_ENV = "java:comp/env/";
	private static final Map<String, Object> mBindings = new ConcurrentHashMap<String, Object>();
	private static final ThreadLocal<Map<String, Object>> mCompEnv = new ThreadLocal<Map<String, Object>>();

	@Override
	public Context getInitialContext(Hashtable<?, ?> pmEnvironment) {
		Hashtable<?, ?> lvEnvironment = pmEnvironment == null ? new Hashtable<Object, Object>() : pmEnvironment;
		return (Context) Proxy.newProxyInstance(Context.class.getClassLoader(), new Class<?>[] { Context.class },
				(lvProxy, lvMethod, lvArgs) -> {
					String lvName = lvArgs != null && lvArgs.length > 0 ? String.valueOf(lvArgs[0]) : null;
					switch (lvMethod.getName()) {
					case "lookup":
						return lookup(lvName);
					case "bind":
					// Bind overwrites an existing name just as rebind does, unlike the JNDI
					// Context contract, where bind throws NameAlreadyBoundException for a name
					// that is already bound.
					case "rebind":
						bind(lvName, lvArgs[1]);
						return null;
					case "unbind":
						mBindings.remove(lvName);
						return null;
					case "getEnvironment":
						return lvEnvironment;
					case "close":
						return null;
					case "hashCode":
						return System.identityHashCode(lvProxy);
					case "equals":
						return lvProxy == lvArgs[0];
					case "toString":
						return "JBoss stand-in naming context";
					// Other Context methods, such as list or createSubcontext, throw
					// OperationNotSupportedException here, while a full naming service supports
					// them.
					default:
						throw new OperationNotSupportedException(lvMethod.getName());
					}
				});
	}

	public static Object lookup(String pmName) throws NameNotFoundException {
		Object lvObject;
		if (pmName.startsWith(COMP_ENV)) {
			Map<String, Object> lvEnv = mCompEnv.get();
			lvObject = lvEnv == null ? null : lvEnv.get(pmName.substring(COMP_ENV.length()));
		} else {
			lvObject = mBindings.get(pmName);
		}
		// An empty name also ends here, unlike JNDI, where looking up an empty name returns a new
		// instance of the context.
		if (lvObject == null) {
			throw new NameNotFoundException(pmName + " not bound");
		}
		return lvObject;
	}

	public static void bind(String pmName, Object pmObject) {
		mBindings.put(pmName, pmObject);
	}

	public static void clear() {
		mBindings.clear();
	}

	/** Ustawia środowisko java:comp/env bieżącego wątku, zwraca poprzednie (do {@link #leave}). */
	static Map<String, Object> enter(Map<String, Object> pmEnv) {
		Map<String, Object> lvPrevious = mCompEnv.get();
		mCompEnv.set(pmEnv);
		return lvPrevious;
	}

	static void leave(Map<String, Object> pmPrevious) {
		mCompEnv.set(pmPrevious);
	}
}
