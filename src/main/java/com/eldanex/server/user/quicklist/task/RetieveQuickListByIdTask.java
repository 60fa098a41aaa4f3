/*
 * Loads one quick list by its identifier and returns it as a UserQuickList. executeTask asks
 * UserQuickListStorageManager.retrieveQuickListById for the stored UserQuickListEntity and unwraps
 * the list with getUserQuickList. It then places that list as the result object of a typed
 * TaskResult.
 */
package com.eldanex.server.user.quicklist.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.user.quicklist.entity.UserQuickListEntity;
import com.eldanex.server.user.quicklist.entity.UserQuickListStorageManager;
import com.eldanex.user.quicklist.UserQuickList;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RetieveQuickListByIdTask extends TeamsTask<UserQuickList>  {

    private static final Log log = LogFactory.getLog(RetieveQuickListByIdTask.class);

    private TeamsIdentifier _listId;


    public RetieveQuickListByIdTask(TeamsIdentifier listId) {
       _listId = listId;
    }


    @Override
    protected TaskResult<UserQuickList> executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException {

        log.trace(">>>ExecuteTask. RetieveQuickListByIdTask");

        UserQuickList result = null;

        // Storage returns the entity wrapper, and only the UserQuickList it holds is placed in the
        // result.
        UserQuickListEntity qlEntity =  UserQuickListStorageManager.getInstance().retrieveQuickListById(_listId, request.getStorageContext());
        
        result = qlEntity.getUserQuickList();
       
        TaskResult<UserQuickList> r = new TaskResult<UserQuickList> ();
        r.setResultObject(result);

        log.trace("<<<ExecuteTask. RetieveQuickListByIdTask");

        return r;
    }

 
    @Override
    protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException {
         // The identifier is the only parameter checked. The storage context is read from the
         // request when the task executes, not stored in the task.
         super.assertParameterNotNull("quicklistId", _listId); 
        
    }


}
