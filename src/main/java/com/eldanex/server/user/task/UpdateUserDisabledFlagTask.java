package com.eldanex.server.user.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.exception.LicenseException;
import com.eldanex.common.utils.LogUtils;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.license.LicenseInfo;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.license.task.GetLicenseInfoTask;
import com.eldanex.server.user.entity.UserStorageManager;
import com.eldanex.user.TeamsUser;
import com.eldanex.user.UserIdentifier;

import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Update the disabled flag of an existing user. The user must exist in the Eldanex system prior to execution
 * of this task.
 * 
 * 
 */
public class UpdateUserDisabledFlagTask extends UserTask
{
	//---------------------------------------------------------------------------
	//	Static Members
	//---------------------------------------------------------------------------
	private static final Log log = LogFactory.getLog(UpdateUserDisabledFlagTask.class);
	/**
	 * Both fields stay null until the constructor sets them, and executeTask rejects either one if
	 * it is still null.
	 */
	private UserIdentifier userId = null;
	private Boolean disabledFlag = null;

	/**
	 * Constructures the task to execute with the information passed in.
	 * 
	 * @param userId User whose disabled flag will be update
	 * @param disabledFlag The new disabled flag for the user.
	 * 
	 */
	public UpdateUserDisabledFlagTask( UserIdentifier userId, Boolean disabledFlag )
	{
		this.userId	= userId;
		this.disabledFlag = disabledFlag;
	}

	@Override
	protected TaskResult executeTask(
			TaskRequest request, SecuritySession session)
			throws BaseTeamsException
	{
		log.debug(">>>UpdateUserDisabledFlagTask");
	
		assertParameterNotNull("User Identifier", userId);
		assertParameterNotNull("Flag", disabledFlag);
		
		// A license check is needed only when enabling a user; disabling never consumes a license.
		if(!disabledFlag)
		{
			// enabling a user so make sure there is an available license
			boolean canEnable = true;
			
			try
			{
				TeamsTask task = new GetLicenseInfoTask();
				TaskResult result = task.execute(request, session);
				
				LicenseInfo licenseInfo = (LicenseInfo)result.getResultObject();
				// A maximum of zero or less means no user limit. Otherwise enabling is allowed
				// only while the enabled count is strictly below the maximum: with a maximum of
				// 10, a count of 9 allows it and a count of 10 does not.
				int maxUsers = licenseInfo.getMaxUsers();
				
				task = new RetrieveUserTypeToCountMap();
				result = task.execute(request, session);
				
				@SuppressWarnings("unchecked")
			    Map<String, Integer> map = (Map<String, Integer>)result.getResultObject();
				// If the map has no "StandardEnabled" key, unboxing the null value throws
				// NullPointerException, and the catch below does not handle it.
				int currentUsers = map.get("StandardEnabled");
				
				canEnable = maxUsers <= 0 || maxUsers > currentUsers;
			}
			catch(LicenseException le)
			{
				// If the license information cannot be read, enabling is refused rather than
				// allowed.
				canEnable = false;
				LogUtils.logException(le);
			}
			
			if(!canEnable)
				throw new BaseTeamsException( "message.error.security.license.cannotenableusers", "No users can be enabled because the maximum number of licensed Eldanex users has been reached." );
		}
	
		UserStorageManager.getInstance().updateUserDisabledFlag(
				userId,
				disabledFlag,
				request.getStorageContext(),
				session );

		// The result carries no object; only its code is set, to 0, which makes the audit
		// condition depend on the user lookup alone.
		TaskResult taskResult = new TaskResult<TeamsUser[]>();
		taskResult.getResultDetails().setResultCode(0);
		
		// The user is read again after the write so the audit entry holds the stored login and
		// e-mail; if the lookup returns no user, no audit entry is written.
		TeamsUser user[] =  UserStorageManager.getInstance().retrieveTeamsUsers(new UserIdentifier[]{userId}, request.getStorageContext(), session); 

		// log message by admin user that a user has been enabled or disabled
		if (taskResult.isResultSuccessful() && user.length > 0)
		{
			// The flag's value picks the event: disabling and enabling are logged with different
			// event ids and types.
			if(disabledFlag)
			{
				super.logUserEvent(
					request,
					session,
					new TeamsIdentifier(String.valueOf(100010)),
					10,
					user[0].getLoginName(),
					user[0].getEmailAddress(),
					user[0].getUserId());
			}
			else
			{
				super.logUserEvent(
						request,
						session,
						new TeamsIdentifier(String.valueOf(90009)),
						9,
						user[0].getLoginName(),
						user[0].getEmailAddress(),
						user[0].getUserId());
			}
		}
		
		log.debug("<<<UpdateUserDisabledFlagTask");

		return taskResult;
	}
}
