/*
 * Handles a password reset for one login name by checking the user and then publishing a security
 * event that carries the administrator's email address, the user's email address, the login name
 * and the domain. The password is not written in this class; the event is its only output.
 * executeTask copies the request and session into fields, and retrieveUser and
 * getAdministratorEmailAddress read those fields, so the helpers may only run after executeTask
 * has set them. The checks run in a fixed order: user found, partition not synchronized, user
 * email present, administrator email present. The first one that fails aborts before any event is
 * sent.
 */
package com.eldanex.server.user.task;

import com.eldanex.common.NameValue;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.prefs.Preferences;
import com.eldanex.event.Event;
import com.eldanex.event.EventConstants;
import com.eldanex.event.EventPublisher;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.system.task.RetrieveAdministratorEmailAddressTask;
import com.eldanex.user.TeamsUser;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import evsara.common.common.WorkflowEvents;

/**
 * Resets the password of the user identified by a login name.
 */
public class ResetUserPasswordByLoginNameTask extends TeamsTask
{
    //=========================================================================
    //= Private Data Members
    //=========================================================================

    private static final Log log = LogFactory.getLog(ResetUserPasswordByLoginNameTask.class);
    
    /**
     * Protected so that subclasses can reuse them; _request and _session stay null until
     * executeTask sets them.
     */
    protected String _loginName = null;
    protected TaskRequest _request = null;
    protected SecuritySession _session = null;

    /**
     * Read once when the class loads, so a later change to the preference has no effect here. It
     * is true unless the value is "N" in any case: the default "Y" gives true and "n" gives false.
     * It decides whether several matches for one login name are an error in retrieveUser.
     */
    private static final boolean CaseSensitiveLoginNamesAllowed = !(Preferences.getPreference("SECURITY", "SERVER", "ALLOW_CASE_SENSITIVE_LOGIN_NAMES", "Y").equalsIgnoreCase("N"));



    //=========================================================================
    //= Constructors
    //=========================================================================

    /**
     * @param loginName
     */
    public ResetUserPasswordByLoginNameTask(String loginName)
    {
        _loginName = loginName;
    }


    //=========================================================================
    //= Protected Operations
    //=========================================================================

    /**
     * @param request
     * @param session
     * @return
     * @throws BaseTeamsException
     */
    @Override
    protected TaskResult<String> executeTask (TaskRequest request, SecuritySession session) throws BaseTeamsException
    {
        log.debug(">>ResetUserPasswordByLoginNameTask");

        // These fields must be set before retrieveUser and getAdministratorEmailAddress run,
        // because both pass them to their nested tasks.
        _request = request;
        _session = session;

        // Returned empty; callers learn of success only because no exception was thrown.
        TaskResult taskResult = new TaskResult();
        try
        {
        	// Get the user object.
            TeamsUser user = this.retrieveUser();
            
            // retrieveUser also returns null when several users match and case-sensitive login
            // names are allowed, so that case is reported as user not found as well.
            if(user == null) {
            	throw new BaseTeamsException("message.error.user.reset.password.usernotfound", "Could not reset password.  User " + _loginName + " was not found in the system." );
            }
            TeamsTask task = null;
            TaskResult result = null;
			task = new RetrieveIsSynchronizedPartitionTask(user.getDomainName());
			result = task.execute(request, session);
			Boolean isSyncPartition = (Boolean)result.getResultObject();
            // Users whose domain is a synchronized partition are refused before any event is
            // built.
            if(isSyncPartition){
				throw new BaseTeamsException("message.error.security.write.to.ldap", "Reset user password failed.  Contact system administrator.");
            }
            String userEmailAddress = user.getEmailAddress();
            // Only null is rejected; an empty address is passed on to the event unchanged.
            if(userEmailAddress == null){
            	throw new BaseTeamsException("message.error.user.no.emailaddress", "The password could not be reset because user " + _loginName + " has no email address.");
            	
            }
            String adminEmailAddress = getAdministratorEmailAddress();
            if(adminEmailAddress == null){
            	throw new BaseTeamsException("message.error.user.reset.password.failed", "The user's password could not be reset because the administrator's email address is null.");
            	
            }
            
			Event event = null;
		    event = new Event(EventConstants.EventContextType.SECURITY, 12, WorkflowEvents.PASSWORD_RESET_EVENT_ID );
            event.setObjectData (_loginName, _loginName, "USER");
            event.setMessage("User password has been reset successfully." );
			List<NameValue> dataList = new ArrayList<NameValue>();
            // The from address is the administrator's and the to address is the reset user's;
            // these key strings are what the event's data list exposes to whoever handles the
            // event.
            dataList.add(new NameValue("from.email.address", adminEmailAddress));
            dataList.add(new NameValue("to.email.address", userEmailAddress));
            dataList.add(new NameValue("loginname", _loginName));
            dataList.add(new NameValue("domain.name", user.getDomainName()));
            event.setData(dataList);
            // The event is sent with a new session holding the reset user's id and login name, not
            // with the caller's session.
            SecuritySession securitySession = new SecuritySession();
            securitySession.setUserId(user.getUserId());
            securitySession.setLoginName(_loginName);
			EventPublisher.sendTeamsEvent(event, true, securitySession);
			log.debug("Event is send successfully to reset the user password");
		    
        }
        catch (Exception ex)
        {
            // The exception is concatenated into the message, so its stack trace is not logged
            // here.
            log.error("Error resetting user's password:  "+ex);
            // Every exception, including the specific ones thrown above such as usernotfound, is
            // rewrapped with the generic reset-failed key; the specific one stays reachable as the
            // cause.
            throw new BaseTeamsException("message.error.user.reset.password.failed", "Error resetting user's password", ex);
        }

        log.debug("<<ResetUserPasswordByLoginNameTask");

        return taskResult;
    }

    /*
     * (non-Javadoc)
     *
     * @see com.eldanex.server.common.task.TeamsTask#validateRequestAndParameters(com.eldanex.server.common.task.TaskRequest, com.eldanex.security.SecuritySession)
     */
    @Override
    protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException
    {
    }


    /**
     * Looks the user up by a one-element login name array and returns the single match. It returns
     * null when the task result is null, when it holds no users, or when it holds more than one
     * user and case-sensitive names are allowed.
     */
    protected TeamsUser retrieveUser() throws BaseTeamsException
    {
    	TeamsUser user = null;

        String[] loginNames = {_loginName};
        RetrieveTeamsUsersByLoginNameTask task = new RetrieveTeamsUsersByLoginNameTask(loginNames);

        TaskResult<TeamsUser[]> result = task.execute(_request, _session);

        if(result != null)
        {
            TeamsUser[] users = result.getResultObject();
            // Several matches are an error only when case-sensitive login names are disallowed.
            // With the default "Y", two users returned for the name fall through to the check
            // below and give null.
            if ( users != null && users.length > 1 && !CaseSensitiveLoginNamesAllowed )
            {
            	throw new BaseTeamsException("message.error.user.unable-to-retrieve-user", "More than one user exists with same login name:" + _loginName);
            }

            if (users != null && users.length == 1)
            {
                user = users[0];
            }
        }

        return user;
    }

 	/**
 	* Gets the email address of the administrator.
 	*
 	* @return Email address of the administrator.
	* @throws BaseTeamsException
 	*/
 	protected String getAdministratorEmailAddress() throws BaseTeamsException
 	{
        RetrieveAdministratorEmailAddressTask task = new RetrieveAdministratorEmailAddressTask();
        TaskResult<String> result = task.execute(_request, _session);

        // May be null when no administrator address is configured; executeTask checks for that and
        // throws.
        return result.getResultObject();
 	}
 	
}
