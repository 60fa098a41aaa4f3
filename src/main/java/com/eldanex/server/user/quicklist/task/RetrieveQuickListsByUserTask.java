/*
 * Lists the quick lists stored for a user and module, with a flag for including public lists, a
 * sort criteria, and an optional start index and count. executeTask makes two storage calls.
 * retrieveQuickListsByUserId returns a map keyed by list identifier, and the whole map is passed
 * to retrieveQuickListsByIds to load the entities. The UserQuickList objects from those entities
 * are collected into the result.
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
import com.eldanex.user.UserIdentifier;
import com.eldanex.user.quicklist.QuickListSortCriteria;
import com.eldanex.user.quicklist.UserQuickList;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RetrieveQuickListsByUserTask extends TeamsTask<List<UserQuickList>>  {

	private static final Log log = LogFactory.getLog(RetrieveQuickListsByUserTask.class);
    
    private UserIdentifier _userId;
    private String _moduleId;
    private boolean _includePublic;
    private QuickListSortCriteria _criteria;
    /**
     * _startIndex and _count stay 0 when the four-argument constructor is used. What 0 means for
     * paging is decided inside the storage manager.
     */
    private int _startIndex = 0;
    private int _count = 0;
    
    
    public RetrieveQuickListsByUserTask(UserIdentifier userId, String moduleId, 
    		boolean includePublic, QuickListSortCriteria criteria ) {
    	_userId = userId;
    	_moduleId = moduleId;
    	_includePublic = includePublic;
    	_criteria = criteria;
    }
    
    public RetrieveQuickListsByUserTask(UserIdentifier userId, String moduleId, 
    		boolean includePublic, QuickListSortCriteria criteria, int startIndex, int count ) {
    	_userId = userId;
    	_moduleId = moduleId;
    	_includePublic = includePublic;
    	_criteria = criteria;
    	_startIndex = startIndex;
    	_count = count;
    }

    
    @Override
	protected TaskResult<List<UserQuickList>> executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException {
        
    	log.trace(">>>ExecuteTask. RetieveQuickListByIdTask");
    	
        List<UserQuickList> result = new ArrayList<UserQuickList>();
        
        // The map's String values are not read here; the map is handed on whole to the second
        // call.
        Map<TeamsIdentifier, String> quicklistIds = UserQuickListStorageManager.getInstance().
							retrieveQuickListsByUserId(_userId, _moduleId, _includePublic, _criteria,
									_startIndex, _count, request.getStorageContext());
        
        // A null map skips loading, so the caller then receives an empty list rather than null.
        if(quicklistIds != null){
        	List<UserQuickListEntity> qlEntities = UserQuickListStorageManager.getInstance().retrieveQuickListsByIds(
        			quicklistIds, request.getStorageContext());
        	
        	// Extract User Quicklists
        	for(UserQuickListEntity e : qlEntities){
        		// The result keeps the order in which retrieveQuickListsByIds returns the
        		// entities.
        		result.add(e.getUserQuickList());
        	}
        }
       
        TaskResult<List<UserQuickList>> r = new TaskResult<List<UserQuickList>> ();
        r.setResultObject(result);

        log.trace("<<<ExecuteTask. RetieveQuickListByIdTask");

        return r;
    }

 
    @Override
	protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException {
         // Only the user identifier is checked. A null module id or sort criteria reaches storage
         // as given.
         super.assertParameterNotNull("quicklistId", _userId); 
        
    }


}
