/*
 * Holds a default permission flag (false until set) and a Permissions object (null until set).
 * Only setters are provided.
 */
package pl.eldalio.jtc.common;

/**
 * Uprawnienia użytkownika wraz z uprawnieniem domyślnym.
 */
public class UserPermissions {

	private boolean mDefaultPermission = false;
	private Permissions mPermissions = null;

	public UserPermissions() {
	}

	public void setDefaultPermission(boolean pmDefaultPermission) {
		mDefaultPermission = pmDefaultPermission;
	}

	public void setPermissions(Permissions pmPermissions) {
		mPermissions = pmPermissions;
	}
}
