/*
 * Changes a user's directory password after looking up the user by login name. One constructor
 * sets the task to verify the old password, and the other sets it to skip that check; either way
 * both passwords go to OtdsServices.changeUserPassword. The task refuses users in synchronized
 * partitions and checks the new password against the domain's password rules. When the lookup
 * finds no single user, nothing is changed and the result still carries code 0.
 */
package com.eldanex.server.user.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.prefs.Preferences;
import com.eldanex.security.SecuritySession;
import com.eldanex.security.util.PasswordValidation;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.user.TeamsUser;
import com.weldero.mediamanager.otds.OtdsServices;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class UpdateUserPasswordTask extends UserTask {
	private static final Log log = LogFactory.getLog(UpdateUserPasswordTask.class);
	private String m_loginName = null;
	private String m_oldPasswd = null;
	private String m_newPasswd = null;
	/**
	 * True only when the three-argument constructor is used; it decides whether the old password
	 * is required.
	 */
	private boolean _verifyOldPassword;
	/**
	 * The preference defaults to "Y"; only "N", in any case, turns it off.
	 */
	private static final boolean CaseSensitiveLoginNamesAllowed = !(Preferences.getPreference("SECURITY", "SERVER", "ALLOW_CASE_SENSITIVE_LOGIN_NAMES", "Y").equalsIgnoreCase("N"));;

	public UpdateUserPasswordTask(String loginName, String oldPassword, String newPassword ){
		m_loginName = loginName;
		m_oldPasswd = oldPassword;
		m_newPasswd = newPassword;
		_verifyOldPassword = true;
	}
	
	/**
	 * For changes without the old password, which is passed on to the directory as null.
	 */
	public UpdateUserPasswordTask(String loginName, String newPassword ){
		m_loginName = loginName;
		m_oldPasswd = null;
		m_newPasswd = newPassword;
		_verifyOldPassword = false;
	}

	@Override
	protected TaskResult executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException {
		log.debug(">>>updateUserPasswordTask");
        assertParameterNotNull("Login Name", m_loginName);
        // The old password is required only when it is to be verified.
        if (_verifyOldPassword) {
            assertParameterNotNull("Old password", m_oldPasswd);
        }
        assertParameterNotNull("New password", m_newPasswd);
        
        // A null user skips the whole change, and the task still reports success below.
        TeamsUser user = retrieveUser(m_loginName, request, session);
        if (user != null) {
            TeamsTask<Boolean> task = null;               //Tasks to run
            TaskResult<Boolean> result = null;            //Result from tasks

            //validate that the operation is on non-synchronized Partition
            task = new RetrieveIsSynchronizedPartitionTask(user.getDomainName());
            result = task.execute(request, session);
            Boolean isSyncPartition = result.getResultObject();
            if (isSyncPartition) {
          		throw new BaseTeamsException("message.error.security.write.to.ldap", "Update user password failed. Contact system administrator.");
            }
            // Validation failures thrown inside this block reach the caller wrapped in the generic
            // change-failed exception.
            try {
            	//validate new password
            	PasswordValidation validator = new PasswordValidation(m_newPasswd, user.getDomainName());
    			if(!validator.passwordIsOK())
				{
					throw new BaseTeamsException("message.error.user.update.passwdinvalid","Invalid new password: " + validator.getErrorMessage());
				}
    			// Directory login is login@domain, e.g. "jdoe" in "corp" becomes "jdoe@corp".
    			String otdsLoginName = new StringBuffer( user.getLoginName() ).append( '@' ).append( user.getDomainName() ).toString();
    	    	OtdsServices.changeUserPassword(otdsLoginName, m_newPasswd, m_oldPasswd);
    		} catch (Exception e) {
    			throw new BaseTeamsException("Change user password failed", "Unable to change user password", e);
    		}
        }
		TaskResult taskResult = new TaskResult();
		// Code 0 is set whether or not a user was found and changed.
		taskResult.getResultDetails().setResultCode(0);

		log.debug("<<<updateUserPasswordTask");
		return taskResult;
	}	
	
	/** Retrieves TeamsUser from the login name
	 * 
	 * @param loginName - Login name to retrieve
	 * @param request
	 * @param session
	 * @throws BaseTeamsException
	 */
	protected TeamsUser retrieveUser( String loginName, TaskRequest request, SecuritySession session ) throws BaseTeamsException
	{
		TeamsUser user = null;
        String[] loginNames = {m_loginName};		        
        RetrieveTeamsUsersByLoginNameTask task = new RetrieveTeamsUsersByLoginNameTask( loginNames);
        TaskResult<TeamsUser[]> result = task.execute(request, session);
        
        if( result != null )
        {
			TeamsUser[] users = result.getResultObject();
			
			// Several matches are an error only when case-sensitive login names are disallowed;
			// when they are allowed, several matches fall through and return null.
			if( users.length > 1 && !CaseSensitiveLoginNamesAllowed){
				String errMess = "More than one user exists with same login name:" + loginName;
				throw new BaseTeamsException("message.error.user.unable-to-retrieve-user", errMess );
			}
	
			// Only a single exact match is returned; zero matches gives null.
			if( users != null && users.length == 1 ){
				user = users[0];
			}
		}
        return user;
	}	
	
}
