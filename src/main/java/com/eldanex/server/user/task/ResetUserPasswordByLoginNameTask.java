/*
 * Resets a user's password indirectly. It looks up the user by login name and refuses when the
 * user's partition is synchronized, when the user has no email address, or when no administrator
 * email address is configured; otherwise it publishes a password-reset security event carrying
 * both addresses, the login name, the domain and the user id. executeTask stores the request and
 * session in fields before it calls retrieveUser and getAdministratorEmailAddress, which read
 * those fields, so both helpers only work once executeTask has started. Every failure inside the
 * try block is rethrown as one BaseTeamsException with the reset-failed message key.
 */
package com.eldanex.server.user.task;

import com.eldanex.common.NameValue;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.event.Event;
import com.eldanex.event.EventConstants;
import com.eldanex.event.EventPublisher;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.system.task.RetrieveAdministratorEmailAddressTask;
import com.eldanex.server.system.task.SystemSettingTaskHelper;
import com.eldanex.user.TeamsUser;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import evsara.common.common.WorkflowEvents;

public class ResetUserPasswordByLoginNameTask extends TeamsTask
{
	private static final Log log = LogFactory.getLog(ResetUserPasswordByLoginNameTask.class);

	protected String _loginName;
	protected TaskRequest _request;
	protected SecuritySession _session;

	/**
	 *
	 * @param loginName The login name of the user whose password is to be reset.
	 */
	public ResetUserPasswordByLoginNameTask(String loginName)
	{
		_loginName = loginName;
	}

	protected void validateRequestAndParameters(TaskRequest request,
			SecuritySession session) throws BaseTeamsException
	{
	}

	protected TaskResult<String> executeTask(TaskRequest request,
			SecuritySession session) throws BaseTeamsException
	{
        log.debug(">>ResetUserPasswordByLoginNameTask");

        // These fields feed retrieveUser and getAdministratorEmailAddress, which take no
        // parameters; without this assignment those helpers would run with a null request and
        // session.
        _request = request;
        _session = session;

        //Create a result object
        TaskResult taskResult = new TaskResult();

        try
		{
        	//Retrieve the user using the login name
			TeamsUser user = retrieveUser();

			// retrieveUser also returns null when several accounts share the login name and
			// case-sensitive login names are allowed, so that case also ends here as "not found".
			if(user == null)
			{
				throw new BaseTeamsException("message.error.user.reset.password.usernotfound",
											"Could not reset password.  User "+_loginName+" was not found in the system.");
			}

			TeamsTask task = null;
			TaskResult result = null;
			//check whether the user's partition is synchronized
			task = new RetrieveIsSynchronizedPartitionTask(user.getDomainName());
			result = task.execute(request, session);
			// The partition check uses the user's domain name, and a true answer stops the reset
			// before any email data is read.
			Boolean isSyncPartition = (Boolean )result.getResultObject();
			//if the user is in a synchronized partition, the operation is not allowed
			if(isSyncPartition){
				
				throw new BaseTeamsException("message.error.security.write.to.ldap",
						"Reset user password failed.  Contact system administrator.");
			
			}
        	//Get the users email address.  If no email address, the user gets
			//no reset password email.
			String userEmailAddress = user.getEmailAddress();

			// isBlank rejects empty and whitespace-only addresses as well as null.
			if(StringUtils.isBlank(userEmailAddress))
			{
				throw new BaseTeamsException("message.error.user.no.emailaddress",
										     "The password could not be reset because user "
										     +_loginName
										     +" has no email address.");
			}

			//Get the administrator's email address.
			String adminEmailAddress = getAdministratorEmailAddress();

			// Only null is rejected here, unlike the blank check on the user's address above.
			if(adminEmailAddress == null)
			{
				throw new BaseTeamsException("message.error.user.reset.password.failed",
											 "The user's password could not be reset because " +
											 "the administrator's email address is null.");
			}

			Event event = new Event(EventConstants.EventContextType.SECURITY,
            						12,
            						WorkflowEvents.PASSWORD_RESET_EVENT_ID);

			event.setObjectData(_loginName, _loginName, "USER");
            event.setMessage("User password has been reset successfully.");

	        // These five names must match the keys SendUserResetPasswordEmailTask reads: that task
	        // fails when the from address, to address, domain or login name is missing, and it
	        // uses the user id only for the locale lookup.
	        List<NameValue> dataList = new ArrayList<NameValue>();
	        dataList.add(new NameValue("from.email.address", adminEmailAddress));
	        dataList.add(new NameValue("to.email.address", userEmailAddress));
	        dataList.add(new NameValue("loginname", _loginName));
	        dataList.add(new NameValue("domain.name", user.getDomainName()));
	        dataList.add(new NameValue("User Id", user.getUserId().asString()));
	        event.setData(dataList);
	        // The event is sent under a fresh session that identifies the target user, not under
	        // the caller's session.
	        SecuritySession securitySession = new SecuritySession();
         	securitySession.setUserId(user.getUserId());
         	securitySession.setLoginName(_loginName);

	        EventPublisher.sendTeamsEvent(event, true,securitySession);
	    
	        log.debug("Event is send successfully to reset the user password");
		}
        catch(Exception e)
        {
            // This catch also captures the BaseTeamsExceptions thrown above, so callers always see
            // the generic reset-failed key, with the specific exception as its cause.
            log.error("Error resetting user's password:  "+e);

            throw new BaseTeamsException("message.error.user.reset.password.failed",
            							 "Error resetting user's password", e);
        }

        log.debug("<<ResetUserPasswordByLoginNameTask");

        return taskResult;
	}

	/**
	 * Returns the single account matching _loginName, or null when there is no match. It also
	 * returns null when there are several matches and case-sensitive login names are allowed; when
	 * ALLOW_CASE_SENSITIVE_LOGIN_NAMES is "N", several matches raise an error instead. For
	 * example, two matches with the setting at "Y" yield null, which executeTask reports as user
	 * not found.
	 */
	protected TeamsUser retrieveUser() throws BaseTeamsException
	{
		TeamsUser user = null;
		String[] loginNames = new String[1];
		loginNames[0] = _loginName;

		RetrieveTeamsUsersByLoginNameTask task =
			new RetrieveTeamsUsersByLoginNameTask(loginNames);

		// The lookup session carries the same login name that is being requested, which satisfies
		// the self-only rule that RetrieveTeamsUsersByLoginNameTask applies to non-administrators.
		SecuritySession session = new SecuritySession();
		session.setLoginName(_loginName);
		TaskResult<TeamsUser[]> result = task.execute(_request, session);

		// Only "N", compared ignoring case, turns case-sensitive login names off; any other value
		// counts as allowed.
		boolean caseSensitiveLoginNamesAllowed = !SystemSettingTaskHelper.getSystemSetting("SECURITY",
                "SERVER",
                "ALLOW_CASE_SENSITIVE_LOGIN_NAMES", "Y").equalsIgnoreCase("N");

		if(result != null)
		{
			TeamsUser[] users = result.getResultObject();

			if(users != null && users.length > 1 && !caseSensitiveLoginNamesAllowed)
			{
				throw new BaseTeamsException("message.error.user.unable-to-retrieve-user",
						"More than one user exists with same login name:"+_loginName);
			}

			if(users != null && users.length == 1)
			{
				user = users[0];
			}
		}

		return user;
	}

	/**
	 * Relies on the _request and _session saved by executeTask. It returns whatever the
	 * administrator-address task yields, possibly null, which executeTask then rejects.
	 */
	protected String getAdministratorEmailAddress() throws BaseTeamsException
	{

		RetrieveAdministratorEmailAddressTask task =
			new RetrieveAdministratorEmailAddressTask();
		TaskResult<String> result = task.execute(_request, _session);

		return result.getResultObject();
	}

}
