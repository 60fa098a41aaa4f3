/*
 * Retrieves users matching a UserCriteria through the storage layer's paged lookup, passing the
 * criteria, start index and page size, and returns the List it gives as the result object with
 * result code 0. The one-argument constructor leaves both paging values at 0.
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

public class RetrieveUsersPaginationTask extends UserTask{
    private static final Log log = LogFactory.getLog(RetrieveUsersPaginationTask.class);
    private int startIndex = 0;
    private int pageSize = 0;
    private UserCriteria criteria;
    
    public RetrieveUsersPaginationTask(UserCriteria criteria){
        this.criteria = criteria;
    }
    
    /**
     * The Integer arguments are unboxed into int fields, so a null for either throws a
     * NullPointerException here rather than in executeTask. For example, (criteria, 20, 10) stores
     * 20 and 10, which reach the storage call unchanged.
     */
    public RetrieveUsersPaginationTask(UserCriteria criteria, Integer startIndex, Integer pageSize){
        this.criteria = criteria;
        this.startIndex = startIndex;
        this.pageSize = pageSize;
    }
    @Override
    protected TaskResult executeTask(TaskRequest request, SecuritySession session)
            throws BaseTeamsException {
        log.debug(">>>RetrieveUsersPaginationTask");
        
        assertParameterNotNull("UserCritera", criteria);
        
        List results = UserStorageManager.getInstance().retrievePagedUsers(criteria, startIndex,pageSize, request.getStorageContext(), session);
      
        TaskResult taskResult = new TaskResult();
        taskResult.setResultObject(results);
        taskResult.getResultDetails().setResultCode(0);
        log.debug("<<<RetrieveUsersPaginationTask");
        return taskResult;
    }

}
