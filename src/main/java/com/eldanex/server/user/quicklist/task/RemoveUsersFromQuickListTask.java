/*
 * Removes the given users from a quick list by identifier. The constructor stores the list
 * identifier and the user identifiers, and validation rejects either when null. executeTask passes
 * both in one call to UserQuickListStorageManager.removeUsersFromQuickList with the request's
 * storage context and returns a TaskResult with no result object.
 */
package com.eldanex.server.user.quicklist.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.user.quicklist.entity.UserQuickListStorageManager;
import com.eldanex.user.UserIdentifier;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RemoveUsersFromQuickListTask extends TeamsTask { 
	
	private static final Log log = LogFactory.getLog(RemoveUsersFromQuickListTask.class);
    
    private TeamsIdentifier _listId;
    /**
     * Holds UserIdentifier values rather than UserQuickListUser objects. That is the form
     * removeUsersFromQuickList takes, as the mapping step in DeleteUserQuickListTask also shows.
     */
    private List<UserIdentifier> _userIds;
    
    
    
    public RemoveUsersFromQuickListTask(TeamsIdentifier listId, List<UserIdentifier> userIds) {
    	_listId = listId;
    	_userIds = userIds;
    }

    
    @Override
	protected TaskResult executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException {
        
    	log.trace(">>>ExecuteTask. CreateUserQuickListTask");
    	

    	// An empty identifier list passes validation and is handed to storage unchanged.
    	UserQuickListStorageManager.getInstance().removeUsersFromQuickList(_listId, _userIds, request.getStorageContext());
        
        TaskResult r = new TaskResult();
        
        log.trace("<<<ExecuteTask. CreateUserQuickListTask");
        
        return r;
    }

 
    @Override
	protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException {
        super.assertParameterNotNull("lsitId", _listId); 
        super.assertParameterNotNull("userIds", _userIds);
        
    }


}
