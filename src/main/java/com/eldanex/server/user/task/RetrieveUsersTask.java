/*
 * Returns the users matching a UserCriteria as a raw List from UserStorageManager. executeTask
 * null-checks the criteria before any storage access, passes the storage context and session
 * through, and sets result code 0 on success; the count for the same criteria comes from
 * RetrieveUsersPaginationCountTask.
 */
package com.eldanex.server.user.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.security.UserCriteria;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.user.entity.UserStorageManager;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RetrieveUsersTask extends UserTask{
    private static final Log log = LogFactory.getLog(RetrieveUsersTask.class);
    private UserCriteria criteria;
    
    public RetrieveUsersTask(UserCriteria criteria){
        this.criteria = criteria;
    }
    
    @Override
    protected TaskResult executeTask(TaskRequest request, SecuritySession session)
            throws BaseTeamsException {
        log.debug(">>>RetrieveUsersTask");
        
        assertParameterNotNull("UserCritera", criteria);
        
        // Raw List type: the element type is not enforced here, so callers must cast the elements.
        List results = UserStorageManager.getInstance().retrieveUsers(criteria,request.getStorageContext(),session);
      
        TaskResult taskResult = new TaskResult();
        taskResult.setResultObject(results);
        taskResult.getResultDetails().setResultCode(0);
        log.debug("<<<RetrieveUsersTask");
        return taskResult;
    }

}
