package com.eldanex.server.user.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecurityPolicy;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.user.entity.UserStorageManager;
import com.eldanex.user.UserIdentifier;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

//=============================================================================
//= Class Definition
//=============================================================================

/**
 * Provides support for retrieving all policies that an administratory has
 * admin roles assigned for.
 */

public class RetrieveAdministratorSecurityPoliciesTask extends UserTask
{
    private static final Log log = LogFactory.getLog(RetrieveAdministratorSecurityPoliciesTask.class);

    //=========================================================================
    //= Private Data Members
    //=========================================================================

    private UserIdentifier user;

    //=========================================================================
    //= Constructors
    //=========================================================================

    /**
     * RetrieveAdministratorSecurityPoliciesTask Constructor
     * 
     * @param user Identifies the user who is an administrator.
     */
    public RetrieveAdministratorSecurityPoliciesTask(UserIdentifier user)
    {
        // The identifier is held as given. Null is rejected only at execution.
        this.user = user;
    }

    //=========================================================================
    //= Public Operations
    //=========================================================================

    /**
     * Executes the RetrieveAdministratorSecurityPoliciesTask.  This operation
     * will retrieve all policies an administrator has admin roles assigned for.
     * 
     * @exception BaseTeamsException Error occurred while processing task.
     */
    @Override
    protected TaskResult executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException
    {
        log.debug(">>>RetrieveAdministratorSecurityPoliciesTask");
 
        // Validate the parameters.
        assertParameterNotNull("User Identifier", user);

        // Pass the id to the storage manager.   
        SecurityPolicy[] policies = UserStorageManager.getInstance().retrieveAdministratorSecurityPolicies(user,
                                                                                             request.getStorageContext(),
                                                                                             session);
        
        // Build the task results.
        TaskResult taskResult = new TaskResult();
        // The policies are set on the result details, not through setResultObject as some sibling
        // tasks do.
        taskResult.getResultDetails().setResultCode(0);
        // The array is passed through unchanged. Whether it may be null or empty depends on the
        // storage manager.
        taskResult.getResultDetails().setResultObject(policies);
        
        log.debug("<<<RetrieveAdministratorSecurityPoliciesTask");
        
        return taskResult;
    }
}
