// Stands in for JBoss AS 4: its EJB 2 container (local session beans, message-driven beans on JMS queues).
package org.jboss.standin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Map;

import javax.ejb.EJBException;
import javax.ejb.MessageDrivenContext;
import javax.ejb.SessionContext;
import javax.jms.MessageListener;
import javax.naming.InitialContext;

/**
 * Komponenty EJB 2: interfejs domowy lokalny to proxy, którego create(...) tworzy obiekt komponentu
 * (setSessionContext, ejbCreate) i zwraca proxy interfejsu lokalnego; remove() woła ejbRemove().
 * W czasie każdego wywołania java:comp/env/... odpowiada wpisami env-entry tego komponentu.
 */
public class EjbContainer {

	/** Tworzy proxy interfejsu domowego lokalnego komponentu sesyjnego. */
	public static Object localHome(Class<?> pmHomeInterface, Class<?> pmBeanClass, Map<String, Object> pmEnv) {
		return newProxy(pmHomeInterface, (lvHome, lvMethod, lvArgs) -> {
			if (lvMethod.getName().startsWith("create")) {
				return create(lvHome, lvMethod, lvArgs, pmBeanClass, pmEnv);
			}
			if (lvMethod.getName().equals("remove")) {
				return null;
			}
			return objectMethod(lvHome, lvMethod, lvArgs);
		});
	}

	private static Object create(Object pmHome, Method pmCreate, Object[] pmArgs, Class<?> pmBeanClass,
			Map<String, Object> pmEnv) throws Throwable {
		Object lvBean = pmBeanClass.getDeclaredConstructor().newInstance();
		Object lvLocal = newProxy(pmCreate.getReturnType(), (lvProxy, lvMethod, lvArgs) -> {
			switch (lvMethod.getName()) {
			case "remove":
				return invoke(lvBean, "ejbRemove", new Class<?>[0], null, pmEnv, true);
			case "getEJBLocalHome":
				return pmHome;
			case "isIdentical":
				return lvProxy == lvArgs[0];
			}
			if (lvMethod.getDeclaringClass() == Object.class) {
				return objectMethod(lvProxy, lvMethod, lvArgs);
			}
			return invoke(lvBean, lvMethod.getName(), lvMethod.getParameterTypes(), lvArgs, pmEnv, false);
		});
		SessionContext lvContext = (SessionContext) context(SessionContext.class, pmHome, lvLocal);
		invoke(lvBean, "setSessionContext", new Class<?>[] { SessionContext.class }, new Object[] { lvContext }, pmEnv, true);
		String lvName = "ejb" + Character.toUpperCase(pmCreate.getName().charAt(0)) + pmCreate.getName().substring(1);
		invoke(lvBean, lvName, pmCreate.getParameterTypes(), pmArgs, pmEnv, false);
		return lvLocal;
	}

	/** Tworzy obiekt komponentu sterowanego komunikatami (setMessageDrivenContext, ejbCreate). */
	public static MessageListener messageDriven(Class<?> pmBeanClass, Map<String, Object> pmEnv) throws Throwable {
		MessageListener lvBean = (MessageListener) pmBeanClass.getDeclaredConstructor().newInstance();
		invoke(lvBean, "setMessageDrivenContext", new Class<?>[] { MessageDrivenContext.class },
				new Object[] { context(MessageDrivenContext.class, null, null) }, pmEnv, true);
		invoke(lvBean, "ejbCreate", new Class<?>[0], null, pmEnv, true);
		return pmMessage -> {
			Map<String, Object> lvPrevious = NamingContextFactory.enter(pmEnv);
			try {
				lvBean.onMessage(pmMessage);
			} finally {
				NamingContextFactory.leave(lvPrevious);
			}
		};
	}

	/** Wywołuje metodę komponentu w jego środowisku java:comp/env; metody pmOptional może nie mieć. */
	private static Object invoke(Object pmBean, String pmName, Class<?>[] pmTypes, Object[] pmArgs,
			Map<String, Object> pmEnv, boolean pmOptional) throws Throwable {
		Method lvMethod;
		try {
			lvMethod = pmBean.getClass().getMethod(pmName, pmTypes);
		} catch (NoSuchMethodException e) {
			if (pmOptional) {
				return null;
			}
			throw new EJBException(pmBean.getClass().getName() + " has no method " + pmName, e);
		}
		Map<String, Object> lvPrevious = NamingContextFactory.enter(pmEnv);
		try {
			// Bean methods run directly on the caller's thread, with no container-managed
			// transaction around them as an EJB 2 container provides. An exception from the bean
			// reaches a local caller unchanged here, where the container would deliver a runtime
			// exception as EJBException.
			return lvMethod.invoke(pmBean, pmArgs);
		} catch (InvocationTargetException e) {
			throw e.getCause();
		} finally {
			NamingContextFactory.leave(lvPrevious);
		}
	}

	/** Minimalny kontekst EJB: lookup przez JNDI, własny interfejs domowy i lokalny; reszta nieobsługiwana. */
	private static Object context(Class<?> pmInterface, Object pmHome, Object pmLocal) {
		return newProxy(pmInterface, (lvProxy, lvMethod, lvArgs) -> {
			switch (lvMethod.getName()) {
			case "lookup":
				return new InitialContext().lookup((String) lvArgs[0]);
			case "getEJBLocalHome":
				return pmHome;
			case "getEJBLocalObject":
				return pmLocal;
			}
			if (lvMethod.getDeclaringClass() == Object.class) {
				return objectMethod(lvProxy, lvMethod, lvArgs);
			}
			// Every other context method, such as getCallerPrincipal or setRollbackOnly, throws
			// here, while a real container supports them.
			throw new IllegalStateException(lvMethod.getName() + " is not supported by the JBoss stand-in");
		});
	}

	private static Object objectMethod(Object pmProxy, Method pmMethod, Object[] pmArgs) {
		switch (pmMethod.getName()) {
		case "equals":
			return pmProxy == pmArgs[0];
		case "hashCode":
			return System.identityHashCode(pmProxy);
		case "toString":
			return pmProxy.getClass().getInterfaces()[0].getName() + "@" + System.identityHashCode(pmProxy);
		default:
			throw new UnsupportedOperationException(pmMethod.getName());
		}
	}

	private static Object newProxy(Class<?> pmInterface, java.lang.reflect.InvocationHandler pmHandler) {
		return Proxy.newProxyInstance(pmInterface.getClassLoader(), new Class<?>[] { pmInterface }, pmHandler);
	}
}
