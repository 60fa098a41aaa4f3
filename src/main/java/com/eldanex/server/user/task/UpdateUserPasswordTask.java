package com.eldanex.server.user.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.security.util.PasswordValidation;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.system.task.SystemSettingTaskHelper;
import com.eldanex.user.TeamsUser;
import com.weldero.mediamanager.otds.OtdsServices;
import com.weldero.mediamanager.otds.admin.OtdsAdminUtil;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Update the password of an user in the Eldanex system. 
 * The user with specified login name must exist in the Eldanex 
 * system prior to execution of this task.  Unless the two-argument
 * constructor is used, the user's old password must be specified; it
 * is passed to OTDS together with the new password.  With the
 * two-argument constructor the OTDS administrator sets the new password.
 * 
 * 
 */
public class UpdateUserPasswordTask extends UserTask
{
	//---------------------------------------------------------------------------
	//	Static Members
	//---------------------------------------------------------------------------
	private static final Log log = LogFactory.getLog(UpdateUserPasswordTask.class);
	
	private String		m_loginName		= null;
	private String		m_oldPasswd		= null;
	private String		m_newPasswd		= null;
	/**
	 * True only for the three-argument constructor; executeTask then requires the old password.
	 */
	private boolean		_verifyOldPassword;

	/**
	 * Constructures the task to execute with the information passed in.
	 * 
	 * @param loginName Login name of user to update password for
	 * @param oldPassword The user's old password
	 * @param newPassword The user's new password
	 */
	public UpdateUserPasswordTask( String loginName, String oldPassword, String newPassword ) {
		m_loginName		= loginName;
		m_oldPasswd		= oldPassword;
		m_newPasswd		= newPassword;
		_verifyOldPassword = true;
	}
	
	/**
	 * This constructor leaves the old password null, so executeTask skips the old-password
	 * check and has the OTDS administrator set the new password.
	 */
	public UpdateUserPasswordTask( String loginName, String newPassword ) {
		m_loginName		= loginName;
		m_oldPasswd		= null;
		m_newPasswd		= newPassword;
		_verifyOldPassword = false;
	}
	
	@Override
	protected TaskResult executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException
	{
		log.debug(">>>updateUserPasswordTask");
	
		assertParameterNotNull("Login Name",	m_loginName);
		// The old password is required when verification is requested because it is passed on to
		// OTDS together with the new one.
		if ( _verifyOldPassword ) {
			assertParameterNotNull("Old password",	m_oldPasswd);
		}
		assertParameterNotNull("New password",	m_newPasswd);		
		
		TeamsUser user = retrieveUser( m_loginName, request, session );
		// If no single user matches the login, nothing is changed and a success result is still
		// returned.
		if ( user != null ) {
			
			///////////////////////// begin check to disallow writing to Sync Partition ///////////////////////////////
			TeamsTask<Boolean> task = null;
			TaskResult<Boolean> result = null;
			
			task = new RetrieveIsSynchronizedPartitionTask(user.getDomainName());
			result = task.execute(request, session);
			Boolean isSyncPartition = result.getResultObject();
			// Passwords of users in a synchronized partition are not changed here; a null result
			// would throw NullPointerException when unboxed.
			if(isSyncPartition){
				throw new BaseTeamsException( "message.error.security.write.to.ldap", "Update user password failed. Contact system administrator." );
			}
			////////////////////////////////////////////////////////////////////////////////////////////////////////
			
			try {
				// Password rules are checked against the user's domain. An invalid password throws
				// here, and the catch below wraps it in the generic "change user password failed"
				// error.
				PasswordValidation validator = new PasswordValidation( m_newPasswd, user.getDomainName() );
				if ( !validator.passwordIsOK() ) {
					throw new BaseTeamsException( "message.error.user.update.passwdinvalid", "Invalid new password: " + validator.getErrorMessage() );
				}

				// OTDS is addressed as login@domain, so login "ann" in domain "corp" becomes
				// "ann@corp".
				String otdsLoginName = new StringBuffer( user.getLoginName() )
					.append( '@' )
					.append( user.getDomainName() )
					.toString();
				
				// Without the old password the OTDS administrator sets the new one, as a reset does.
				if ( _verifyOldPassword ) {
					OtdsServices.changeUserPassword( otdsLoginName, m_newPasswd, m_oldPasswd );
				} else {
					new OtdsAdminUtil().resetUserPassword( otdsLoginName, m_newPasswd );
				}
				
			} catch ( Exception e ) {
				throw new BaseTeamsException( "Change user password failed", "Unable to change user password", e );
			}
		}
		
		TaskResult taskResult = new TaskResult();
		taskResult.getResultDetails().setResultCode(0);

		log.debug("<<<updateUserPasswordTask");
		
		return taskResult;
	}
	
	protected TeamsUser retrieveUser( String loginName, TaskRequest request, SecuritySession session ) throws BaseTeamsException {
		TeamsUser user = null;
		// The lookup uses the field m_loginName; the loginName parameter appears only in the error
		// message.
		String[] loginNames = {m_loginName};
		RetrieveTeamsUsersByLoginNameTask task = new RetrieveTeamsUsersByLoginNameTask(loginNames);
		TaskResult<TeamsUser[]> result = task.execute( request, session );
		
		// Case-sensitive login names are allowed unless the setting is "N", in any case; a missing
		// setting defaults to "Y".
		boolean caseSensitiveLoginNamesAllowed = !SystemSettingTaskHelper.getSystemSetting(
				"SECURITY",
				"SERVER",
				"ALLOW_CASE_SENSITIVE_LOGIN_NAMES",
				"Y" ).equalsIgnoreCase("N");
		
		if ( result != null ) {
			TeamsUser[] users = result.getResultObject();
			
			// more than one entry for the same login name is only allowed with case sensitive login names
			if ( users != null && users.length > 1 && !caseSensitiveLoginNamesAllowed ) {
				throw new BaseTeamsException( "message.error.user.unable-to-retrieve-user", "More than one user exists with same login name:" + loginName );
			}
			if ( users != null && users.length == 1 ) {
				 user = users[0];
			}
		}

		return user;
	}
	
}
