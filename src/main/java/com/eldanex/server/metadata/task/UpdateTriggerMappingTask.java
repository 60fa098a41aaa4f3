/*
 * Saves changes to an existing trigger mapping and keeps the trigger-field flags of the affected
 * fields in step. The mapping's current field is flagged, and when a previous field id is
 * supplied, that field loses its flag if no mappings point at it any more. The METADATA_INFO cache
 * category is cleared at the end. Only the mapping must be non-null; the old field id is optional.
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
 * Update a Trigger Mapping
 * 
 */
public class UpdateTriggerMappingTask extends TeamsTask
{
	
	private TriggerMapping triggerMapping = null;
	/**
	 * Field the mapping pointed at before this update; null means the old field is not checked.
	 */
	private String oldFieldId = null;
	
	public UpdateTriggerMappingTask (TriggerMapping triggerMapping,String oldFieldId)
	{
		this.triggerMapping = triggerMapping;
		this.oldFieldId = oldFieldId;
	}
	
	@Override
	protected void validateRequestAndParameters (TaskRequest request, 
												 SecuritySession session) 
				              throws BaseTeamsException
	{
        super.assertParameterNotNull("triggerMapping", triggerMapping);
	}	

	@Override
	protected TaskResult executeTask (TaskRequest request, 
									  SecuritySession session) 
				throws BaseTeamsException 
	{
        //To Update Trigger Mapping Properties
		TriggerMappingEntityStorageManager.getInstance().updateTriggerMapping (triggerMapping, request.getStorageContext());	        
	    
        // We need to update the Trigger Field property as true.
        
        TeamsIdentifier[] newId = {new TeamsIdentifier(triggerMapping.getFieldId())};
        // Same flagging step as when adding a mapping: the new field is looked up and its flag is
        // set only if it is not already set.
        MetadataFieldEntity[] fieldEntity = MetadataEntityStorageManager.getInstance().retrieveFieldEntities (request.getStorageContext(), newId);
        if (fieldEntity[0].getMetadataField().isTriggerField() != true)
        {
            fieldEntity[0].getMetadataField().setTriggerField(true);
            MetadataEntityStorageManager.getInstance().updateMetadataField(fieldEntity[0], request.getStorageContext());
        }
        
        // Old Field Id
        if (oldFieldId != null)
        {
	        // Runs after the mapping update, so the moved mapping no longer counts for the old
	        // field. For example, moving the only mapping from field A to field B leaves A with an
	        // empty list, and A is unflagged. If oldFieldId equals the new field id, the list
	        // still contains the mapping and the flag is kept.
	        List<TriggerMapping> triggerMappings = TriggerMappingEntityStorageManager.getInstance().retrieveTriggerMappingsByFieldId(oldFieldId, request.getStorageContext());
	        if (triggerMappings == null || triggerMappings.isEmpty())
	        {
	    	    TeamsIdentifier[] oldId = {new TeamsIdentifier(oldFieldId)};
	    	    MetadataFieldEntity[] oldFieldEntity = MetadataEntityStorageManager.getInstance().retrieveFieldEntities (request.getStorageContext(), oldId);
	    	    // Skips the write when the old field is already unflagged.
	    	    if (oldFieldEntity[0].getMetadataField().isTriggerField() == true)
	    	    {
	    	        oldFieldEntity[0].getMetadataField().setTriggerField(false);
	    	        MetadataEntityStorageManager.getInstance().updateMetadataField(oldFieldEntity[0], request.getStorageContext());
	    	    }
	        }
        }
        
        //now clear the cache
        CacheManagerBroadcastHelper cachemanagerbroadcasthelper = new CacheManagerBroadcastHelper (CacheConstants.CACHE_TOPIC_SERVER, 
                new String[] {"METADATA_INFO"} );
        // Cleared after all writes, so reloaded metadata reflects both the new and the old field.
        cachemanagerbroadcasthelper.clearRemoteCacheCategories ();
	        
		return new TaskResult();
	}	
}
