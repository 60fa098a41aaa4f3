/*
 * Deletes one trigger mapping by identifier, clears the trigger-field flag on its field when no
 * mappings remain for that field, and then clears the METADATA_INFO cache category. The mapping is
 * first fetched through RetrieveTriggerMappingByIdTask because its field id is needed after the
 * delete. Once the row is gone, that id cannot be read from storage.
 */
package com.eldanex.server.metadata.task;

import com.eldanex.cache.CacheConstants;
import com.eldanex.cache.CacheManagerBroadcastHelper;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.metadata.TriggerMapping;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.metadata.entity.MetadataEntityStorageManager;
import com.eldanex.server.metadata.entity.MetadataFieldEntity;
import com.eldanex.server.metadata.entity.TriggerMappingEntityStorageManager;

import java.util.List;

/**
 * Delete the Trigger Mapping information from the database. If there is no other trigger for the field, 
 * we should make the flag as false.
 * 
 */
public class DeleteTriggerMappingTask extends TeamsTask
{
	/**
	 * Identifier of the mapping to remove, used both for the lookup and for the delete.
	 */
	private TeamsIdentifier _id = null;
	
	public DeleteTriggerMappingTask(TeamsIdentifier id)
	{
		_id = id;
	}
	
	@Override
    protected TaskResult executeTask(TaskRequest request, SecuritySession securitySession)
			throws BaseTeamsException 
	{
	    TriggerMapping triggerMapping = null;
	    //If the trigger is the only trigger for the field, we need to update the 
	    //field with trigger boolean as false.
	    
	    RetrieveTriggerMappingByIdTask retrieveTriggerMappingByIdTask = new RetrieveTriggerMappingByIdTask (_id);
	    // Must run before the delete below, because afterwards there is no mapping left to read
	    // the field id from.
	    triggerMapping = retrieveTriggerMappingByIdTask.execute (request, securitySession).getResultObject();
	    
        // To delete Trigger Mapping.
        TriggerMappingEntityStorageManager.getInstance().deleteTriggerMapping (_id, request.getStorageContext());
       
	    // Queried after the delete, so the list holds only the field's other mappings. For
	    // example, a field that had two mappings gets one back here and stays flagged, while a
	    // field that had one gets an empty list.
	    List<TriggerMapping> triggerMappings = TriggerMappingEntityStorageManager.getInstance().retrieveTriggerMappingsByFieldId(
	    		triggerMapping.getFieldId(), request.getStorageContext());	    
        // A null list is treated the same as an empty one, meaning no mapping is left for the
        // field.
        if (triggerMappings == null || triggerMappings.isEmpty())
        {
    	    TeamsIdentifier[] id = {new TeamsIdentifier(triggerMapping.getFieldId())};
    	    MetadataFieldEntity[] fieldEntity = MetadataEntityStorageManager.getInstance().retrieveFieldEntities (request.getStorageContext(), id);
    	    // Skips the write when the flag is already false.
    	    if (fieldEntity[0].getMetadataField().isTriggerField() == true)
    	    {
    	        fieldEntity[0].getMetadataField().setTriggerField(false);
    	        MetadataEntityStorageManager.getInstance().updateMetadataField(fieldEntity[0], request.getStorageContext());
    	    }
        }
	    
        //now clear the cache
        CacheManagerBroadcastHelper cachemanagerbroadcasthelper = new CacheManagerBroadcastHelper (CacheConstants.CACHE_TOPIC_SERVER, 
                new String[] {"METADATA_INFO"} );
        cachemanagerbroadcasthelper.clearRemoteCacheCategories ();
        
		// The result carries no object; the work is all in the storage changes and the cache
		// clear.
		return new TaskResult();		
	}	

    @Override
    protected void validateRequestAndParameters (TaskRequest request,
                                                 SecuritySession session)
                                                 throws BaseTeamsException
    {
    }	  	
}
