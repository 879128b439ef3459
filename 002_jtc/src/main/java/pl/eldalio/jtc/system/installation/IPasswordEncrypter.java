/*
 * Declares access checking by password, jar signature verification and two-way password
 * encryption, with no implementation here.
 */
package pl.eldalio.jtc.system.installation;

public interface IPasswordEncrypter
{
	public boolean isAccessGranted();
	public boolean access(char[] pmPassword);
	public boolean isJarTrusted();
	public boolean verifyJarSignature(String pmResource);
	public String decryptPassword(String pmPassword);
	public String encryptPassword(String pmPassword);
}
