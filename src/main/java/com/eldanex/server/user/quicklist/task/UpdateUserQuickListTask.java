/*
 * Saves changes to an existing quick list. The constructor stores the UserQuickList, and
 * validation rejects it when null. executeTask passes it with the request's storage context to
 * UserQuickListStorageManager.updateQuickList and returns a TaskResult with no result object.
 */
package com.eldanex.server.user.quicklist.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.user.quicklist.entity.UserQuickListStorageManager;
import com.eldanex.user.quicklist.UserQuickList;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class UpdateUserQuickListTask extends TeamsTask {  
	
	private static final Log log = LogFactory.getLog(UpdateUserQuickListTask.class);
    
    private UserQuickList _list;
    
    
    
    public UpdateUserQuickListTask(UserQuickList  list) {
    	_list = list;
    }

    
    @Override
	protected TaskResult executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException {
        
    	log.trace(">>>ExecuteTask. UpdateUserQuickListTask");

		
    	// Unlike CreateUserQuickListTask, this task fills in no owner from the session. The list
    	// goes to storage with whatever owner it carries.
    	UserQuickListStorageManager.getInstance().updateQuickList(_list, request.getStorageContext());
        
        TaskResult r = new TaskResult();
        
        log.trace("<<<ExecuteTask. UpdateUserQuickListTask");
        
        return r;
    }

 
    @Override
	protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException {
        super.assertParameterNotNull("quicklist", _list);
        
    }


}
