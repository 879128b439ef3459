/*
 * Stores uploaded files and serves download requests, both confined to the bean's temporary
 * directory. fileReceived copies the received file to the name given under the "FileName"
 * parameter and then deletes the source, while fileRequest returns the resolved file or null. Both
 * go through resolveFile, which compares canonical paths so a name cannot point outside the base
 * directory.
 */
package pl.eldalio.jtc.server.transfer;

import java.io.File;
import java.io.IOException;

import pl.eldalio.jtc.common.api.Params;
import pl.eldalio.jtc.common.files.Files;
import pl.eldalio.jtc.server.ejb.FileTransferBean;

public class JtcFileTransfer extends FileTransferBean
{
	private static final long	serialVersionUID	= 6209624346191458539L;


	@Override
	public void fileReceived(Params pmParams, File pmFile)
	{
		try
		{
			String lvFileName = (String)pmParams.get("FileName");
			File lvFile = resolveFile(lvFileName);
			if (lvFile == null)
				throw new IOException("Invalid file name: " + lvFileName);
			// The source is deleted only after the copy succeeds; a rejected name or a failed copy
			// skips the delete and only prints the stack trace.
			Files.copyFile(pmFile, lvFile);
			pmFile.delete();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public File fileRequest(Params pmParams)
	{
		String lvFileName = (String)pmParams.get("FileName");
		if(lvFileName == null)
			return null;
		try
		{
			return resolveFile(lvFileName);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Returns null when the canonical target lies outside the temporary directory, e.g. base
	 * "/tmp/t" and name "../etc/x" canonicalize to "/tmp/etc/x", which lacks the prefix "/tmp/t/".
	 */
	private File resolveFile(String pmFileName) throws IOException
	{
		String lvBasePath = new File(getTemporaryDir() + "/").getCanonicalPath();
		File lvFile = new File(getTemporaryDir() + "/" + pmFileName);
		String lvFilePath = lvFile.getCanonicalPath();
		// The trailing separator stops a sibling such as "/tmp/tx/f" from matching base "/tmp/t",
		// and also rejects a name resolving to the base directory itself.
		String lvPrefix = lvBasePath.endsWith(File.separator) ? lvBasePath : lvBasePath + File.separator;
		if (!lvFilePath.startsWith(lvPrefix))
			return null;
		return lvFile;
	}

}
