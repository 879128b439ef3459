/*
 * Looks up an object by JNDI name in a new InitialContext, printing the stack trace and returning
 * null if creating the context or the lookup fails.
 */
package pl.eldalio.jtc.server;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

public class JndiUtils {
	
	public static Object get(String pmJndiName) {
		
		try {
			Context lvContext = new InitialContext();
			try {
				return lvContext.lookup(pmJndiName);
			} catch (NamingException ne) {
				ne.printStackTrace();
				return null;
			}
		} catch (NamingException ne) {
			ne.printStackTrace();
			return null;
		}
	}
	
}
