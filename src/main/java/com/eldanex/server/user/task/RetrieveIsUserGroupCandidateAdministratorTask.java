package com.eldanex.server.user.task;

import com.eldanex.common.exception.BaseTeamsException;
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
 * Provides support for determining if a user is a user group candidate
 * administrator.
 */

public class RetrieveIsUserGroupCandidateAdministratorTask extends UserTask
{
    private static final Log log = LogFactory.getLog(RetrieveIsUserGroupCandidateAdministratorTask.class);

    //=========================================================================
    //= Private Data Members
    //=========================================================================

    private UserIdentifier user;

    //=========================================================================
    //= Constructors
    //=========================================================================

    /**
     * RetrieveIsUserGroupCandidateAdministratorTask Constructor
     * 
     * @param user Identifies the user who is an administrator.
     */
    public RetrieveIsUserGroupCandidateAdministratorTask(UserIdentifier user)
    {
        // The identifier is held as given. Null is rejected only at execution.
        this.user = user;
    }

    //=========================================================================
    //= Public Operations
    //=========================================================================

    /**
     * Executes the RetrieveIsUserGroupCandidateAdministratorTask.  This operation
     * will determine whether or not a user is a candidate user group
     * administrator.
     * 
     * @exception BaseTeamsException Error occurred while processing task.
     */
    @Override
    protected TaskResult executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException
    {
        log.debug(">>>RetrieveIsUserGroupCandidateAdministratorTask");

        // Validate the parameters.
        assertParameterNotNull("User Identifier", user);
       
        // Pass the id to the storage manager.    
        Boolean isAdmin = UserStorageManager.getInstance().retrieveIsUserGroupCandidateAdministrator(user,
                                                                                                   request.getStorageContext(),
                                                                                                   session);
        
        // Build the task results.
        TaskResult taskResult = new TaskResult();
        taskResult.getResultDetails().setResultCode(0);
        // The Boolean from storage is stored as is.
        taskResult.getResultDetails().setResultObject(isAdmin);
        
        log.debug("<<<RetrieveIsUserGroupCandidateAdministratorTask");
        
        return taskResult;
    }
}
