package com.eldanex.server.user.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.security.UserGroup;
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
 * Provides support for retrieving all user groups that an administratory has
 * admin roles assigned for.
 */

public class RetrieveAdministratorUserGroupsTask extends UserTask
{
    private static final Log log = LogFactory.getLog(RetrieveAdministratorUserGroupsTask.class);

    //=========================================================================
    //= Private Data Members
    //=========================================================================

    private UserIdentifier user;

    //=========================================================================
    //= Constructors
    //=========================================================================

    /**
     * RetrieveAdministratorUserGroupsTask Constructor
     * 
     * @param user Identifies the user who is an administrator.
     */
    public RetrieveAdministratorUserGroupsTask(UserIdentifier user)
    {
        // The identifier is held as given. Null is rejected only at execution.
        this.user = user;
    }

    //=========================================================================
    //= Public Operations
    //=========================================================================

    /**
     * Executes the RetrieveAdministratorUserGroupsTask.  This operation
     * will retrieve all user groups an administrator has admin roles assigned for.
     * 
     * @exception BaseTeamsException Error occurred while processing task.
     */
    @Override
    protected TaskResult executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException
    {
        log.debug(">>>RetrieveAdministratorUserGroupsTask");
        
        // Validate the parameters.
        assertParameterNotNull("User Identifier", user);

        // Pass the id to the storage manager.   
        UserGroup[] userGroups = UserStorageManager.getInstance().retrieveAdministratorUserGroups(user,
                                                                                 request.getStorageContext(),
                                                                                 session);
        
        // Build the task results.
        TaskResult taskResult = new TaskResult();
        // The result object goes on the result details, matching the policies task.
        taskResult.getResultDetails().setResultCode(0);
        // The user group array is passed through unchanged from the storage manager.
        taskResult.getResultDetails().setResultObject(userGroups);
        
        log.debug("<<<RetrieveAdministratorUserGroupsTask");
        
        return taskResult;
    }
}
