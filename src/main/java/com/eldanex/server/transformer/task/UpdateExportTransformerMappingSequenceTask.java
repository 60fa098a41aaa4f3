/*
 * Moves one export transformer mapping to sit before or after another in the stored sequence, then
 * tells the server cache topic to drop its transformer info. The constructor only stores the two
 * mappings and the position. validateRequestAndParameters rejects a null in any of the three.
 * executeTask hands all three, with the request's storage context, to the storage manager
 * singleton and wraps the boolean it returns in a TaskResult.
 */
package com.eldanex.server.transformer.task;

import com.eldanex.cache.CacheConstants;
import com.eldanex.cache.CacheManagerBroadcastHelper;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.transformer.entity.TransformerMappingStorageManager;
import com.eldanex.transformer.ContentTypeTransformerDetails;
import com.weldero.common.SequencePosition;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class UpdateExportTransformerMappingSequenceTask extends TeamsTask<Boolean>{
	
	private static final Log log =LogFactory.getLog(UpdateExportTransformerMappingSequenceTask.class);
	
	private ContentTypeTransformerDetails source = null;
	
	private ContentTypeTransformerDetails target = null;
	
	/**
	 * Where source ends up relative to target; null until the constructor assigns it, and
	 * validation rejects a null passed in.
	 */
	private SequencePosition relativePosition = null;
	

	public UpdateExportTransformerMappingSequenceTask(ContentTypeTransformerDetails source,
			ContentTypeTransformerDetails destination,
			SequencePosition position) {
		this.source=source;
		this.target=destination;
		this.relativePosition=position;
		
	}


	@Override
protected void validateRequestAndParameters(TaskRequest request,
			SecuritySession session) throws BaseTeamsException {
		
		super.assertParameterNotNull("source", source);
		super.assertParameterNotNull("destionation", target);
		super.assertParameterNotNull("position", relativePosition);
		

	}

	
	@Override
protected TaskResult<Boolean> executeTask(TaskRequest request, 
			SecuritySession session) throws BaseTeamsException 
	{
		log.trace(">>executeTask()");
		TaskResult<Boolean>  taskResult = new TaskResult<Boolean>();
		// Storage runs first; if it throws, the exception leaves the method before any cache
		// message is sent, so remote caches are cleared only after storage returns normally.
		boolean result = TransformerMappingStorageManager.getInstance()
								.updateExportTransformerMappingSequence(source,
												target, relativePosition,
												request.getStorageContext());
		taskResult.setResultObject(result);
		
		// Only the TRANSFORMER_INFO category is named, so other categories cached under the server
		// topic stay as they are.
		CacheManagerBroadcastHelper cacheClearHelper = new CacheManagerBroadcastHelper(
				CacheConstants.CACHE_TOPIC_SERVER,
				new String[] {
						"TRANSFORMER_INFO" });
		cacheClearHelper.clearRemoteCacheCategories();  
		log.trace("<<executeTask()");
		return taskResult;
	}


	

}
