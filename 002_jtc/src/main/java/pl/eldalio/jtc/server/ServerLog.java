/*
 * Server-side log whose logger comes from the factory, keyed to this instance.
 */
package pl.eldalio.jtc.server;

import pl.eldalio.jtc.common.log.AbstractLog;
import pl.eldalio.jtc.common.log.LoggerFactory;

public class ServerLog extends AbstractLog {	
	
	public ServerLog() {
		super();
    	this.mLogger = LoggerFactory.getInstance(this);		
	}

}
