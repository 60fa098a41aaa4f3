/*
 * Looks up the security policies that one given user may administer and returns them as the task
 * result. executeTask first decides whether that user is the system administrator by loading the
 * user's record through the user storage manager and checking its role id in
 * isUserSystemAdministrator. A system administrator gets every security policy; any other user
 * gets only the policies the security policy storage manager lists for that user. The role check
 * and the policy retrieval both use the storage context from the request and the same session. The
 * policy array is placed in the result details with result code 0.
 */
package com.eldanex.server.security.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecurityPolicy;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.security.entity.SecurityPolicyStorageManager;
import com.eldanex.server.storage.StorageContext;
import com.eldanex.server.user.entity.UserStorageManager;
import com.eldanex.user.TeamsUser;
import com.eldanex.user.UserIdentifier;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RetrieveAdministratorSecurityPoliciesTask extends SecurityTask {
	
	private final static Log log = LogFactory.getLog(RetrieveAdministratorSecurityPoliciesTask.class);
	/**
	 * Id of the user whose administrable policies are fetched. It is set only by the constructor
	 * and checked for null at the start of executeTask.
	 */
	private UserIdentifier user;
    /**
     * Constructor
     */
    public RetrieveAdministratorSecurityPoliciesTask(UserIdentifier user_id)
    {
        super();
        user=user_id;
    }

    /**
     * This method returns the security policies that the specified user can
     * administer. If the user is the system administrator then all security
     * policies are returned.
     */
    protected TaskResult executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException 
    {
    	log.debug(">>>RetrieveAdministratorSecurityPoliciesTask. UserId = " +  user);
        
        // This runs before any storage access, so a null id stops the task before the role lookup
        // or policy retrieval starts.
        assertParameterNotNull("User Id Parameter", user);

        SecurityPolicy[] policies = null; 

        // The role is read from the stored record of the given user, not from the session, so the
        // answer depends on the user passed to the constructor.
        if(isUserSystemAdministrator(user, request.getStorageContext(), session))
        {
        	log.debug("User is SystemAdministrator (role=1). Return all security policies.");
            policies = SecurityPolicyStorageManager.getInstance().retrieveAllSecurityPolicies(request.getStorageContext(), session);
        }
        else
        {
        	log.debug("Return security policies administered by user = " + user);
            policies = SecurityPolicyStorageManager.getInstance().retrieveAdministratorSecurityPolicies(user, request.getStorageContext(), session);
        }
        
        TaskResult taskResult = new TaskResult();
        taskResult.getResultDetails().setResultCode(0);
        taskResult.getResultDetails().setResultObject(policies);
        
        log.debug("<<<RetrieveAdministratorSecurityPoliciesTask");
        return taskResult;
    }
    /**
     * retrieveTeamsUsers takes an array of ids, so the single id is wrapped in a one-element
     * array. The result is true only when a record comes back and its role id passes
     * TeamsUser.isSystemAdministrator.
     */
    private boolean isUserSystemAdministrator(UserIdentifier userId,StorageContext context,SecuritySession session) throws BaseTeamsException
    {
    	boolean rc = false;
    	log.debug("Checking to see if user [" +  userId + "] is system administrator.");

    	log.debug("Calling retrieveTeamsUsers...");
    	UserIdentifier[] userIdArray = new UserIdentifier[1];
    	userIdArray[0] = userId;
    	TeamsUser[] teamsUsers = UserStorageManager.getInstance().retrieveTeamsUsers(userIdArray, context, session);
    	// A null or empty result means the user was not found, so it is not treated as a
    	// system administrator.
    	if (teamsUsers == null)
    	{
    		log.debug("Method retrieveTeamsUsers returned null.");
    		return rc;
    	}
    	else
    	{
    		log.debug("Method retrieveTeamsUsers returned array of length: " + teamsUsers.length);
    	}
    	if (teamsUsers.length == 0)
    	{
    		return rc;
    	}
    	// Only the first returned record is examined, since the request array held just this one
    	// id.
    	rc = TeamsUser.isSystemAdministrator(teamsUsers[0].getRoleId());
    	return rc;
    }
	
}
