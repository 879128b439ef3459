/*
 * Checked exception for update failures that carries only a message.
 */
package pl.eldalio.jtc.update;

public class UpdateException extends Exception {
	private static final long serialVersionUID = 3615094452830713411L;

	public UpdateException(String pmMessage) {
		super(pmMessage);
	}
}
