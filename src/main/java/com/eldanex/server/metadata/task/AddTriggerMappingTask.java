/*
 * Stores a new trigger mapping, then makes sure the metadata field it points at carries the
 * trigger-field flag, and finally clears the METADATA_INFO cache category through the broadcast
 * helper. The mapping is fixed at construction and is used only in executeTask, while validation
 * accepts any request.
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

/**
 * Adds a Trigger Mapping and marks its field as a trigger field.
 * 
 */
public class AddTriggerMappingTask extends TeamsTask
{
	/**
	 * Mapping to persist; its field id also selects which metadata field gets flagged.
	 */
	private TriggerMapping triggerMapping = null;

	public AddTriggerMappingTask(TriggerMapping triggerMapping) 
	{
		this.triggerMapping = triggerMapping;
	}
	
	@Override
	protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException 
	{
	    // Nothing to validate on the request directly.
	}
	
	@Override
	protected TaskResult executeTask(TaskRequest request, SecuritySession session) 
	                                                           throws BaseTeamsException 
	{
	    // To Add Trigger Mapping.
	    TriggerMappingEntityStorageManager.getInstance().addTriggerMapping (triggerMapping, request.getStorageContext());
	    
	    // We need to update the Trigger Field property as true.
	    
	    TeamsIdentifier[] id = {new TeamsIdentifier(triggerMapping.getFieldId())};
	    // The field is looked up by the mapping's field id, wrapped as a one-element identifier
	    // array, and only index zero of the result is read.
	    MetadataFieldEntity[] fieldEntity = MetadataEntityStorageManager.getInstance().retrieveFieldEntities (request.getStorageContext(), id);
	    // Writes the field only when the flag is not already set, so adding a second mapping to an
	    // already flagged field costs no update.
	    if (fieldEntity[0].getMetadataField().isTriggerField() != true)
	    {
	        fieldEntity[0].getMetadataField().setTriggerField(true);
	        MetadataEntityStorageManager.getInstance().updateMetadataField(fieldEntity[0], request.getStorageContext());
	    }
        //now clear the cache
        CacheManagerBroadcastHelper cachemanagerbroadcasthelper = new CacheManagerBroadcastHelper (CacheConstants.CACHE_TOPIC_SERVER, 
                new String[] {"METADATA_INFO"} );
        // Runs after both storage writes, so the cleared category is reloaded with the new mapping
        // and the flag already in place.
        cachemanagerbroadcasthelper.clearRemoteCacheCategories ();
	    
		return new TaskResult();
	} 	  
}
