package pl.eldalio.jtc.server.ejb;

import javax.ejb.EJBLocalObject;

import pl.eldalio.jtc.common.Permission;
import pl.eldalio.jtc.common.Permissions;
import pl.eldalio.jtc.common.Session;

/**
 * Security session interface.
 */
public interface SecurityLocal extends EJBLocalObject {

    /**
     * Set session.
     * @param pmSession session
     */
    void setSession(Session pmSession);

    /**
     * Login user action.
     * @param pmLogin user login
     * @param pmPassword user password
     * @param pmParams additional parameters
     */
    void loginUser(String pmLogin, String pmPassword, String pmParams) throws ActionException;

    /**
     * Logout user action.
     * @param pmLogin user login
     * @param pmParams additional parameters
     */
    void logoutUser(String pmLogin, String pmParams) throws ActionException;
    
    /**
     * Get user roles action.
     * @param pmLogin user login
     * @param pmParams additional parameters
     * @return object containing user roles
     */
    String[] getUserRoleNames(String pmLogin, String pmParams) throws ActionException;

    /**
     * Get user first name action.
     * @param pmLogin login
     * @param pmParams additional parameters
     * @return user first name
     * @throws ActionException exception
     */
    String getUserFirstName(String pmLogin, String pmParams) throws ActionException;
    
    /**
     * Get user last name action.
     * @param pmLogin login
     * @param pmParams additional parameters
     * @return user last name
     */
    String getUserLastName(String pmLogin, String pmParams) throws ActionException;

    /**
     * Set user password action.
     * @param pmLogin login id
     * @param pmPassword old password
     * @param pmNewPassword new password
     * @param pmParams additional parameters
     * @throws ActionException exception
     */
    void setUserPassword(String pmLogin, String pmPassword, String pmNewPassword, String pmParams) throws ActionException;

    /**
     * Get user id.
     * @param pmLogin login id
     * @param pmParams additional parameters
     * @return user id
     * @throws ActionException exception
     */
    int getUserId(String pmLogin, String pmParams) throws ActionException;

    /**
     * Has user password expired.
     * @param pmLogin login id
     * @param pmParams additional parameters
     * @return <code>true</code> if password has expired and user has to change password, <code>false</code> otherwise
     */
    boolean hasUserPasswordExpired(String pmLogin, String pmParams) throws ActionException;
    
    /**
     * Is user account locked.
     * @param pmLogin login id
     * @param pmParams additional parameters
     * @return <code>true</code> if user account locked or is disabled, <code>false</code> otherwise
     */
    boolean isUserAccountLocked(String pmLogin, String pmParams) throws ActionException;

    /**
     * Validate password.
     * @param pmPassword password
     * @throws ActionException ActionException
     */
    void validatePassword(String pmPassword) throws ActionException;
    
    /**
     * Get user permissions.
     * @param pmLogin login id
     * @param pmUserRole user role
     * @param pmParams additional parameters
     * @return user permissions
     */
    Permissions getUserPermissions(String pmLogin, String pmUserRole, String pmParams) throws ActionException;

    /**
     * Check permission.
     * @param pmFormId form id
     * @param pmPermissionType permission type
     * @param pmPermissionName permission name
     * @return <code>true</code> if operation is allowed, <code>false</code> otherwise
     */
    boolean checkPermission(String pmFormId, Permission.Type pmPermissionType, String pmPermissionName) throws ActionException;

    /**
     * Get computer id.
     * @param pmParams parameters
     * @return computer id
     */
    int getComputerId(String pmParams) throws ActionException;
    
    /**
     * Get computer description.
     * @param pmComputerId computer id
     * @return computer description
     */
    String getComputerDesc(int pmComputerId) throws ActionException;
    
    /**
     * Get default permission.
     * @return default permission
     */
    boolean getDefaultPermission();
}
