/*
 * Returns the member entries of one quick list. executeTask passes the list identifier and the
 * request's storage context to UserQuickListStorageManager.retrieveQuickLstUsers. It places the
 * returned list, unchanged, as the result object.
 */
package com.eldanex.server.user.quicklist.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.user.quicklist.entity.UserQuickListStorageManager;
import com.eldanex.user.quicklist.UserQuickListUser;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RetrieveQuickListUsersTask extends TeamsTask<List<UserQuickListUser>>  {

	private static final Log log = LogFactory.getLog(RetrieveQuickListUsersTask.class);
    
    private TeamsIdentifier _listId;
    
    
    public RetrieveQuickListUsersTask(TeamsIdentifier listId ) {
    	_listId = listId;
    }

    
    @Override
	protected TaskResult executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException {
        
    	log.trace(">>>ExecuteTask. RetrieveQuickListUsersTask");
    	
    	List<UserQuickListUser> result = null;
    	
    	// Whatever storage returns, including null or an empty list, reaches the caller without
    	// filtering or copying. DeleteUserQuickListTask reads members through this same call.
    	result = UserQuickListStorageManager.getInstance().retrieveQuickLstUsers(_listId, request.getStorageContext());

        TaskResult<List<UserQuickListUser>> r = new TaskResult<List<UserQuickListUser>>();
        r.setResultObject(result);
        
        log.trace("<<<ExecuteTask. RetrieveQuickListUsersTask");
        
        return r;
    }
    
    @Override
	protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException {
        super.assertParameterNotNull("listId", _listId);
    }
    
    
}
