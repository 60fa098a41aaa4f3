package com.eldanex.server.embedded.metadata.task;

import com.eldanex.common.cache.CacheManager;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.embedded.metadata.EmbeddedMetadataConfiguration;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.embedded.metadata.entity.EmbeddedMetadataConfigStorageManager;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This task will do an update of embedded metadata mappings field value based on changes to the mapping records stored
 */
public class UpdateFieldValueEmbeddedMetadataConfigsTask
                            extends TeamsTask<Boolean>{
    
    /** The log. */
    private static final Log log = LogFactory.getLog(UpdateFieldValueEmbeddedMetadataConfigsTask.class);
	
    /** The added mappings. */
	private List<EmbeddedMetadataConfiguration> addedMappings = null;
	
	/** The removed mappings. */
	private List<EmbeddedMetadataConfiguration> removedMappings = null;
	
	
	/**
	 * Instantiates a new update field value embedded metadata configs task.
	 * 
	 * @param addedMappings the added mappings
	 * @param removedMappings the removed mappings
	 */
	public UpdateFieldValueEmbeddedMetadataConfigsTask(List<EmbeddedMetadataConfiguration> addedMappings,
													   List<EmbeddedMetadataConfiguration> removedMappings) {
		this.addedMappings = addedMappings;
		this.removedMappings = removedMappings;
	}
	
	/* (non-Javadoc)
	 * @see com.eldanex.server.common.task.TeamsTask#executeTask(com.eldanex.server.common.task.TaskRequest, com.eldanex.security.SecuritySession)
	 */
	@Override
	protected TaskResult<Boolean> executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException {
	    
	    log.trace(">>>UpdateFieldValueEmbeddedMetadataConfigsTask");
	    
		// Mappings are saved first and the cache cleared afterwards; if saving throws, the cache
		// is left as it was.
		EmbeddedMetadataConfigStorageManager.getInstance().updateFieldValueEmbeddedMetadataConfigurations(addedMappings, 
				removedMappings, request.getStorageContext());
		// clear the cache so metadata map can be reloaded correctly after changes are saved
		CacheManager.getInstance().removeCachedObject("EMBEDDED_METADATA", 
				"EMBEDDED_MAPPINGS");
		
		//Build an result
		TaskResult<Boolean> taskResult = new TaskResult<Boolean>();
		// TRUE is returned whenever the save does not throw; no check is made on the mapping
		// contents.
		taskResult.setResultObject(Boolean.TRUE);
		
		//Return the result
		log.trace("<<<UpdateFieldValueEmbeddedMetadataConfigsTask");
		return taskResult;
		
	}

	/* (non-Javadoc)
	 * @see com.eldanex.server.common.task.TeamsTask#validateRequestAndParameters(com.eldanex.server.common.task.TaskRequest, com.eldanex.security.SecuritySession)
	 */
	@Override
	protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException {

		// Verify 'addedMappings' is not null
		assertParameterNotNull("addedMappings", addedMappings);
		
		// Verify 'removedMappings' is not null
		assertParameterNotNull("removedMappings", removedMappings);
		
	}

}
