/*
 * Counts the users matching a UserCriteria. executeTask null-checks the criteria, asks
 * UserStorageManager for the paged count with the storage context and session, and returns the
 * Integer as the result object with result code 0. It pairs with RetrieveUsersTask, which takes
 * the same criteria type and returns the matching list.
 */
package com.eldanex.server.user.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.security.UserCriteria;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.user.entity.UserStorageManager;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RetrieveUsersPaginationCountTask extends UserTask{

    private static final Log log = LogFactory.getLog(RetrieveUsersPaginationCountTask.class);
    /**
     * Filter supplied by the caller; checked for null only when executeTask runs.
     */
    private UserCriteria criteria;
    
    public RetrieveUsersPaginationCountTask(UserCriteria criteria){
        this.criteria = criteria;
    }
    
    @Override
    protected TaskResult executeTask(TaskRequest request, SecuritySession session)
            throws BaseTeamsException {
        log.debug(">>>RetrieveUsersPaginationCountTask");
        
        assertParameterNotNull("UserCritera", criteria);
        
        Integer results = UserStorageManager.getInstance().getPagedUsersCount(criteria, request.getStorageContext(), session);
      
        TaskResult taskResult = new TaskResult();
        taskResult.setResultObject(results);
        taskResult.getResultDetails().setResultCode(0);
        log.debug("<<<RetrieveUsersPaginationCountTask");
        return taskResult;
    }

}
