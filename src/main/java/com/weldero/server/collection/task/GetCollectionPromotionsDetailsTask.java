/*
 * Returns the user groups a collection is promoted to, or an empty list when it has none.
 * Promotion records are read from CollectionStorageManager and their user group IDs are collected.
 * Those IDs are then resolved into UserGroup objects through RetrieveUserGroupsTask, using the
 * caller's request and session.
 */
package com.weldero.server.collection.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.security.UserGroup;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.security.task.RetrieveUserGroupsTask;
import com.weldero.server.collection.entity.CollectionPromotionEntity;
import com.weldero.server.collection.entity.CollectionStorageManager;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * <p>
 * The <code>GetCollectionPromotionsDetailsTask</code> is used to retrieve
 * collection promotions details.
 * 
 */
public class GetCollectionPromotionsDetailsTask extends TeamsTask<List<UserGroup>>
{
	private final static Log log = LogFactory.getLog(GetCollectionPromotionsDetailsTask.class);
	/**
	 * The collection whose promotions are looked up. Validation rejects null before executeTask
	 * runs.
	 */
	TeamsIdentifier _collectionId = null;

    /**
     * Constructor for GetCollectionPromotionsDetailsTask
     * @param collectionId
     */
    public GetCollectionPromotionsDetailsTask(TeamsIdentifier collectionId)
    {
    	_collectionId = collectionId;
    }

    @Override
    protected void validateRequestAndParameters(TaskRequest request,
            SecuritySession session) throws BaseTeamsException
    {
        super.assertParameterNotNull(
        		"Collection Id", _collectionId);
        
    }

    @Override
    protected TaskResult<List<UserGroup>> executeTask(TaskRequest request,
            SecuritySession session) throws BaseTeamsException
    {
    	log.trace(">>>ExecuteTask. GetCollectionPromotionsDetailsTask");
        List<UserGroup> userGroupList = new ArrayList<UserGroup>();
        List<TeamsNumberIdentifier> _userGroupIdList = new ArrayList<TeamsNumberIdentifier>();

     	// Retrieve the collection promotions.
    	List<CollectionPromotionEntity> collPromotionEntityList = 
    			CollectionStorageManager.getInstance().retrieveCollectionPromotions(_collectionId, request.getStorageContext());
    	if(collPromotionEntityList != null && !collPromotionEntityList.isEmpty() ){
    		log.debug("Collection promotions user groups retrieved for collection with id : "+_collectionId);
    		for(CollectionPromotionEntity entity : collPromotionEntityList)
    		{    
    	    	//retrieve groupids
    			TeamsNumberIdentifier userGroupId = new TeamsNumberIdentifier(entity.getUserGroupId().asLong());
    			_userGroupIdList.add(userGroupId);
    		}
    	} else {
    		log.debug("No collection promotions found for collection with id : "+_collectionId);
    	}
    	
    	// The group lookup is skipped when no promotions exist, so the result stays the empty list
    	// created above rather than null.
    	if(!_userGroupIdList.isEmpty()){
    		RetrieveUserGroupsTask userGroupTask = new RetrieveUserGroupsTask(_userGroupIdList, session);
    		TaskResult userGroupResult = userGroupTask.execute(request, session);
    		// The raw TaskResult is cast to a list of UserGroup, and whatever the group task
    		// returns becomes this task's result.
    		userGroupList = (List<UserGroup>) userGroupResult.getResultObject();
    	}
		log.trace("<<<ExecuteTask. GetCollectionPromotionsDetailsTask");

        TaskResult<List<UserGroup>> result = new TaskResult<List<UserGroup>>();
        result.setResultObject(userGroupList); 
        return result;
    }    
    
}
