package pl.eldalio.jtc.server.ejb;

import pl.eldalio.jtc.common.Permission;
import pl.eldalio.jtc.common.Permissions;

/**
 * Security session bean.
 */
public abstract class SecurityBean extends AbstractSessionBean {
    
    private static final long serialVersionUID = 8321022743979928063L;

    /**
     * Login user.
     * @param pmLogin login
     * @param pmPassword password
     * @param pmParams additional parameters
     */
    public abstract void loginUser(String pmLogin, String pmPassword, String pmParams) throws ActionException;

    /**
     * Logout user.
     * @param pmLogin login
     * @param pmParams additional parameters
     */
    public void logoutUser(String pmLogin, String pmParams) throws ActionException {
    }
    
    /**
     * Get user roles.
     * @param pmLogin login
     * @param pmParams additional parameters
     * @return user roles
     */
    public abstract String[] getUserRoleNames(String pmLogin, String pmParams) throws ActionException;

    /**
     * Get user first name.
     * @param pmLogin login
     * @param pmParams additional parameters
     */
    public abstract String getUserFirstName(String pmLogin, String pmParams) throws ActionException;
    
    /**
     * Get user last name.
     * @param pmLogin login
     * @param pmParams additional parameters
     */
    public abstract String getUserLastName(String pmLogin, String pmParams) throws ActionException;

    /**
     * Set user password.
     * @param pmLogin login id
     * @param pmPassword old password
     * @param pmNewPassword new password
     * @param pmParams additional parameters
     * @throws ActionException exception
     */
    public abstract void setUserPassword(String pmLogin, String pmPassword, String pmNewPassword, String pmParams) throws ActionException;
    
    /**
     * Get user id.
     * @param pmLogin login id
     * @param pmParams additional parameters
     * @return user id
     * @throws ActionException exception
     */
    public abstract int getUserId(String pmLogin, String pmParams) throws ActionException;

    /**
     * Has user password expired.
     * @param pmLogin login id
     * @param pmParams additional parameters
     * @return <code>true</code> if password has expired and user has to change password, <code>false</code> otherwise
     */
    public boolean hasUserPasswordExpired(String pmLogin, String pmParams) throws ActionException {
        return false;
    }

    /**
     * Is user account locked.
     * @param pmLogin login id
     * @param pmParams additional parameters
     * @return <code>true</code> if user account locked or is disabled, <code>false</code> otherwise
     */
    public boolean isUserAccountLocked(String pmLogin, String pmParams) throws ActionException {
        return false;
    }
    
    /**
     * Get user permissions.
     * @param pmLogin login id
     * @param pmUserRole user role
     * @param pmParams additional parameters
     * @return user permissions
     */
    public Permissions getUserPermissions(String pmLogin, String pmUserRole, String pmParams) throws ActionException {
        return null;
    }
    
    /**
     * Validate password.
     * @param pmPassword password
     * @throws ActionException ActionException
     */
    public void validatePassword(String pmPassword) throws ActionException {
    }
    
    /**
     * Check permission.
     * @param pmFormId form id
     * @param pmPermissionType permission type
     * @param pmPermissionName permission name
     * @return <code>true</code> if operation is allowed, <code>false</code> otherwise
     */
    public boolean checkPermission(String pmFormId, Permission.Type pmPermissionType, String pmPermissionName) throws ActionException {
        return true;
    }
    
    /**
     * Get computer id.
     * @param pmParams parameters
     * @return computer id
     */
    public int getComputerId(String pmParams) {
        return -1;
    }
    
    /**
     * Get computer description.
     * @param pmComputerId computer id
     * @return computer description
     */
    public String getComputerDesc(int pmComputerId) {
        return null;
    }
    
    /**
     * Get default permission.
     * @return default permission
     */
    public boolean getDefaultPermission() {
        return true;
    }    
}
