/*
 * Deletes a quick list in two storage steps: first its member entries, then the list itself.
 * executeTask reads the current members through retrieveQuickLstUsers and maps each to its
 * UserIdentifier. It removes them with removeUsersFromQuickList before calling removeQuickList,
 * and all calls use the same storage context.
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
import com.eldanex.user.quicklist.UserQuickListUser;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DeleteUserQuickListTask extends TeamsTask {  
	
	private static final Log log = LogFactory.getLog(DeleteUserQuickListTask.class);
    
    private TeamsIdentifier _listId;
    
    
    
    public DeleteUserQuickListTask(TeamsIdentifier listId	) {
    	_listId = listId;
    }

    
    @Override
	protected TaskResult executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException {
        
    	log.trace(">>>ExecuteTask. DeleteUserQuickListTask");
    	
    	// Get listed users
    	List<UserQuickListUser> users = UserQuickListStorageManager.getInstance().retrieveQuickLstUsers(
    			_listId, request.getStorageContext());
    	
    	// Remove all listed users
    	if(users != null && users.size() > 0){
    		// The removal call takes user identifiers rather than UserQuickListUser objects, so
    		// the members are mapped first. A null or empty member list skips this step, and the
    		// list itself is still removed.
    		List<UserIdentifier> userIds = new ArrayList<UserIdentifier>();
    		for(UserQuickListUser user : users){
    			userIds.add(user.getUserId());
    		}
    		
    		// This runs before removeQuickList. If it throws, the exception leaves this method and
    		// the list itself is not removed.
    		UserQuickListStorageManager.getInstance().removeUsersFromQuickList(_listId, userIds, request.getStorageContext());
    	}
        
        // Remove QuickList
        UserQuickListStorageManager.getInstance().removeQuickList(_listId, request.getStorageContext());

        // No result object is set, so success shows only as a normal return.
        TaskResult r = new TaskResult();
        
        log.trace("<<<ExecuteTask. DeleteUserQuickListTask");
        
        return r;
    }

 
    @Override
	protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException {
        super.assertParameterNotNull("lsitId", _listId); 
        
    }


}
