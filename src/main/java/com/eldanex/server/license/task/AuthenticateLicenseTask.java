package com.eldanex.server.license.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.exception.LicenseException;
import com.eldanex.role.RoleIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.security.session.util.LicenseInfoManager;
import com.eldanex.server.user.entity.UserStorageManager;
import com.eldanex.user.TeamsUser;

import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Checks the license trial period and the licensed user count,
 * throwing a LicenseException when the license does not allow access.
 */

public class AuthenticateLicenseTask extends TeamsTask 
{
	//Status codes for license information
	public static final int LICENSE_STATUS_OK = 0;
	public static final int LICENSE_USERS_EXCEEDED = -1;
	public static final int LICENSE_TIME_EXPIRED = -2;
	public static final int LICENSE_USERS_EXCEEDED_ALLOWING_ADMIN = -3;

	/**
	 * Shared by every task instance and created by the first constructor call; later tasks reuse
	 * the same manager.
	 */
	private static LicenseInfoManager _license = null;


	private static final Log log 
	= LogFactory.getLog(AuthenticateLicenseTask.class);

	private RoleIdentifier _role = null;
	
	/**
	 * The role decides whether an exceeded user limit still lets the login through, so it must be
	 * the role of the user who is logging in.
	 */
	public AuthenticateLicenseTask(RoleIdentifier role) throws BaseTeamsException
	{
		if (_license == null)
		{
			_license = new LicenseInfoManager();
		}
		_role = role;
	}
	

	/**
	 * Do the actual work
	 * @return a TaskResult object with the Integer license status as the result object
	 * @throws BaseTeamsException
	 */
	@Override
	protected TaskResult<Integer> executeTask(TaskRequest parameters,
			SecuritySession session) throws BaseTeamsException
	{
		log.debug(">>AuthenticateLicenseTask");

		// Stays 0 when neither check below fires, including when both the trial days and the
		// maximum users are 0 or less, since those values turn their check off.
		int status  = LICENSE_STATUS_OK;
		
		// Get the current user count
		//NOTE: a better implementation would track a running user
		// count in the database.

		Map<String, Integer> UserCount 
		= UserStorageManager.getInstance().retrieveUserTypeToCountMap(session,
				parameters.getStorageContext());

		// Only the count stored under "StandardEnabled" is checked against the license limit;
		// other user types are not counted.
		int currentUserCount = UserCount.get("StandardEnabled").intValue();

		// Time since the trial start, in milliseconds, because both values come from the
		// millisecond clock.
		long elapsedTime = System.currentTimeMillis() - _license.getTrialStartTime();

		log.debug("Current user count: " + currentUserCount);
		log.debug("License max users: " + _license.getMaxUsers());


		// First check for trial time expired, if in trial mode
		if (_license.getTrialDays() > 0 && elapsedTime > _license.getTrialDays())
		{
			status = LICENSE_TIME_EXPIRED;
		}

		// Now check for max users
		else if ((_license.getMaxUsers() > 0) &&  (currentUserCount > _license.getMaxUsers()))
		{

			//if user is admin, allow the login
			if(!TeamsUser.isSystemAdministrator(_role))
				status = LICENSE_USERS_EXCEEDED;
			else
				status = LICENSE_USERS_EXCEEDED_ALLOWING_ADMIN;
		}

		log.debug("Status: " + status);

		// If a negative status, throw the appropriate exception to the client
		if (status < 0)
		{
			// When the limit is exceeded, a system administrator is only warned and still gets in;
			// the other two negative codes end the login with a LicenseException.
			if (status == LICENSE_USERS_EXCEEDED_ALLOWING_ADMIN)
			{
				log.warn("Warning: The maximum number of licensed Eldanex users has been exceeded.");
			}
			else if (status == LICENSE_TIME_EXPIRED ||
					status == LICENSE_USERS_EXCEEDED)
			{
				this.throwLicenseException(status);
			}
		}


		TaskResult<Integer> taskResult = new TaskResult<Integer>();
		// The status is returned in the result even though the result code is always 0; only the
		// admin-allowed code (-3) or 0 reach this point.
		taskResult.setResultObject(new Integer(status));
		taskResult.getResultDetails().setResultCode(0);

		log.debug("<<AuthenticateLicenseTask");
		return taskResult;
	}

	@Override
	protected void validateRequestAndParameters(TaskRequest parameters,
			SecuritySession session) throws BaseTeamsException {
		// no-op
	}

	
	/**
	 * Throws a LicenseException based on current license status
	 * @param status
	 * @throws BaseTeamsException
	 * @throws LicenseException
	 */
	private void throwLicenseException(int status) 
	throws BaseTeamsException, LicenseException
	{
		// Any status other than the two handled below keeps a null message id and the generic
		// debug text.
		String messageId = null;
		String debugMsg = "Unknown license error.";

		if (status == LICENSE_TIME_EXPIRED)
		{
			messageId = "message.error.security.license.trialover";
			debugMsg = "The Eldanex license has expired.";
		}
		else if (status == LICENSE_USERS_EXCEEDED)
		{
			messageId = "message.error.security.license.maxusers";
			debugMsg = "The maximum number of licensed Eldanex users has been exceeded.";
		}

		LicenseException ex 
		= new LicenseException(messageId,
				debugMsg);
		// The license limits are attached so the caller can report the maximum users and the trial
		// period.
		ex.setMaxUsers(_license.getMaxUsers());
		ex.setTrialDays(_license.getTrialDays());
		ex.setTrialStartTime(_license.getTrialStartTime());

		throw ex;
	}

	
}
