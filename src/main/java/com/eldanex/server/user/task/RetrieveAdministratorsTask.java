package com.eldanex.server.user.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.AdministratorCriteria;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.user.entity.UserStorageManager;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

//=============================================================================
//= Class Definition
//=============================================================================

/**
 * Provides support for retrieving administrators based on certain criteria.
 * This task will take a administrator criteria object as a parameter and use
 * this to retrieve all administrators that fulfill the criteria.
 */

public class RetrieveAdministratorsTask extends UserTask
{
    //=========================================================================
    //= Private Data Members
    //=========================================================================

    private static final Log log = LogFactory.getLog(RetrieveAdministratorsTask.class);

    private AdministratorCriteria criteria;

    //=========================================================================
    //= Constructors
    //=========================================================================

    /**
     * RetrieveAdministratorsTask Constructor
     * 
     * @param criteria Identifies the criteria that administrators must fulfill.
     */
    public RetrieveAdministratorsTask(AdministratorCriteria criteria)
    {
        // No validation is done on the criteria at construction.
        this.criteria = criteria;
    }

    //=========================================================================
    //= Public Operations
    //=========================================================================

    /**
     * Executes the RetrieveAdministratorsTask.  This operation
     * will retrieve all administrators fulfilling the prescribed criteria.
     * 
     * @exception BaseTeamsException Error occurred while processing task.
     */
    @Override
    protected TaskResult executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException
    {
        log.debug(">>>RetrieveAdministratorsTask");

       // Pass the criteria to the storage manager.      
       List results = UserStorageManager.getInstance().retrieveAdministrators(criteria,
                                                               request.getStorageContext(),
                                                               session);
        
        // Build the task results.
        TaskResult taskResult = new TaskResult();
        // Unlike the other administrator tasks, this sets the object on the result itself rather
        // than on its details.
        taskResult.setResultObject(results);
        taskResult.getResultDetails().setResultCode(0);

        log.debug("<<<RetrieveAdministratorsTask");

        return taskResult;
    }
}
