package com.eldanex.server.user.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.user.entity.UserStorageManager;
import com.eldanex.user.UserIdentifier;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

//=============================================================================
//= Class Definition
//=============================================================================

/**
 * Tasks associated with granting administrator roles to users.
 */

public class GrantCandidateUserGroupAdministratorTask extends TeamsTask
{
    private static final Log log = LogFactory.getLog(GrantCandidateUserGroupAdministratorTask.class);

    //=========================================================================
    //= Private Data Members
    //=========================================================================
    
    private UserIdentifier user;

    
    //=========================================================================
    //= Constructors
    //=========================================================================
    
    /**
     * GrantCandidateUserGroupAdministratorTask Constructor
     * 
     * @param user The user Identifier.
     */
    public GrantCandidateUserGroupAdministratorTask(UserIdentifier user)
    {        
        // The identifier is held as given. Neither the constructor nor validation rejects null.
        this.user = user;
    }

    
    //=========================================================================
    //= Public Operations
    //=========================================================================

    /**
     * Executes the GrantCandidateUserGroupAdministratorTask.
     * 
     * @exception BaseTeamsException Error occurred while processing task.
     */
    @Override
    protected TaskResult executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException
    {
        // No null check is made on the user here, and validateRequestAndParameters is empty, so a
        // null identifier reaches the storage manager as is.
        log.trace(">>>GrantCandidateUserGroupAdministratorsTask");
        
        // Pass the user to the storage manager.                      
        UserStorageManager.getInstance().grantCandidateUserGroupAdministrator(user,
                                                                              request.getStorageContext(),
                                                                              session);
        
        // Build the task results.
        TaskResult taskResult = new TaskResult();
        // A result code of 0 is set without any result object, so callers learn success only from
        // the absence of an exception.
        taskResult.getResultDetails().setResultCode(0);
        
        log.trace("<<<GrantCandidateUserGroupAdministratorsTask");
        
        // Any failure in the storage manager propagates as BaseTeamsException before this result
        // is built.
        return taskResult;
    }

    /**
     * Validates the GrantCandidateUserGroupAdministratorTask task request.  This
     * operation will check the validity of the incoming task request prior to 
     * execution.
     * 
     * @exception BaseTeamsException Validation of request failed.
     */    
    @Override
    protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException
    {
    }
}
