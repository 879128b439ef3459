/*
 * Abstract session bean base for file transfer; subclasses return a File for a request and handle
 * a received File, both guided by Params.
 */
package pl.eldalio.jtc.server.ejb;

import java.io.File;

import pl.eldalio.jtc.common.api.Params;

public abstract class FileTransferBean extends AbstractSessionBean {
	private static final long serialVersionUID = -986680028523047455L;

	public abstract File fileRequest (Params pmParams);

	public abstract void fileReceived (Params pmParams, File pmFile);

}
