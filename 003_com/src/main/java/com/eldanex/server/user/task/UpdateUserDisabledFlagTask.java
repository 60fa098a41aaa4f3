/*
 * Enables or disables a user by id. Enabling first applies the license limit: the count from
 * RetrieveEnabledUserCountTask is compared with the maximum from GetLicenseInfoTask. The flag is
 * then written through UserStorageManager. The user is reloaded only to get its login name and
 * email, and disabling and enabling each log their own user event.
 */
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

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class UpdateUserDisabledFlagTask extends UserTask {
	private static final Log log = LogFactory.getLog(UpdateUserDisabledFlagTask.class);

	private UserIdentifier userId = null;
	private Boolean disabledFlag = null;


	public UpdateUserDisabledFlagTask(UserIdentifier userId, Boolean disabledFlag) {
		this.userId = userId;
		this.disabledFlag = disabledFlag;
	}

	@Override
	protected TaskResult executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException {
		log.debug(">>>UpdateUserDisabledFlagTask");
		assertParameterNotNull("User Identifier", userId);
		assertParameterNotNull("Flag", disabledFlag);

		// Disabling skips the license check entirely.
		if( !disabledFlag ){
			boolean canEnable = true;

			try{
				TeamsTask task = new GetLicenseInfoTask();
				TaskResult result = task.execute(request, session);
				LicenseInfo licenseInfo = (LicenseInfo)result.getResultObject();

				int maxUsers = licenseInfo.getMaxUsers();

				task = new RetrieveEnabledUserCountTask();
				result = task.execute(request, session);

				int currentUsers = ((Integer) result.getResultObject()).intValue();
				// A maximum of zero or less allows enabling; otherwise the current count must be
				// strictly below the maximum. Example: with a maximum of 10, 9 enabled users
				// allows it and 10 enabled users refuses it.
				canEnable = maxUsers <= 0 || maxUsers > currentUsers ? true : false;
			}catch( LicenseException le ){
				canEnable = false;
				LogUtils.logException(le);
			}

			if( !canEnable ){
				throw new BaseTeamsException(
						"message.error.security.license.cannotenableusers", 
						"No users can be enabled because the maximum number of licensed Eldanex users has been reached."  );
			}
		}

		UserStorageManager.getInstance().updateUserDisabledFlag(userId, disabledFlag, 
				request.getStorageContext(), session);
		TaskResult taskResult = new TaskResult();
		taskResult.getResultDetails().setResultCode(0);

		//get user (for logging)
		TeamsUser[] user = UserStorageManager.getInstance().retrieveTeamsUsers(new UserIdentifier []{userId}, request.getStorageContext(), session );

		// If the user lookup returns an empty array, no event is logged, although the flag update
		// has already been written.
		if( taskResult.isResultSuccessful() && user.length > 0){
			if( disabledFlag ){
				super.logUserEvent( request, session, 
						new TeamsIdentifier( String.valueOf(100010) ),
						10, user[0].getLoginName(), user[0].getEmailAddress() );
			}else{
				super.logUserEvent( request, session, 
						new TeamsIdentifier( String.valueOf(90009) ),
						9, user[0].getLoginName(), user[0].getEmailAddress() );
			}
		}

		log.debug("<<<UpdateUserDisabledFlagTask");
		return taskResult;
	}

}
