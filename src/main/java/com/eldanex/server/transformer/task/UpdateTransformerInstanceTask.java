/*
 * Saves an edited transformer instance and returns the stored version, then clears
 * TRANSFORMER_INFO on the server cache topic. The constructor keeps the instance, and
 * validateRequestAndParameters requires it to be non-null. executeTask sends it with the request's
 * storage context to the typed TransformerInstanceStorageManager singleton.
 */
package com.eldanex.server.transformer.task;

import com.eldanex.cache.CacheConstants;
import com.eldanex.cache.CacheManagerBroadcastHelper;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.transformer.entity.TransformerInstanceEntity;
import com.eldanex.server.transformer.entity.TransformerInstanceStorageManager;
import com.eldanex.transformer.TransformerInstance;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class UpdateTransformerInstanceTask extends TeamsTask<TransformerInstance>{
	
	private static final Log log = LogFactory
	.getLog(UpdateTransformerInstanceTask.class);

	
	/**
	 * Replaced in executeTask by what the storage manager returns, so after a run it holds the
	 * stored instance rather than the caller's.
	 */
	private TransformerInstance transformerInstance=null;

	
	/**
	 * Context object for editing TransformerInstance
	 * @param transformerInstance
	 */
	public UpdateTransformerInstanceTask(
			TransformerInstance transformerInstance) {
		this.transformerInstance=transformerInstance;
		
		
	}

	@Override
	protected void validateRequestAndParameters(TaskRequest request,
			SecuritySession session) throws BaseTeamsException {
		super.assertParameterNotNull("TransformerInstance",
				transformerInstance);
		
		
	}

	@Override
	protected TaskResult<TransformerInstance> executeTask(TaskRequest request,
			SecuritySession session)
	throws BaseTeamsException {
		log.trace(">>executeTask()");
		TaskResult<TransformerInstance> taskResult =null;
		
		taskResult = new TaskResult<TransformerInstance>();
		TransformerInstanceStorageManager<TransformerInstance, TransformerInstanceEntity> 
				transformerInstanceStorageManager=TransformerInstanceStorageManager.getInstance();
		
		// Because the field is overwritten, a second executeTask would send the already stored
		// instance, not the original argument.
		transformerInstance = transformerInstanceStorageManager.updateTransformerInstance(transformerInstance,request.getStorageContext());
		
		// clear caches on server ...
		CacheManagerBroadcastHelper cacheClearHelper = new CacheManagerBroadcastHelper(
				CacheConstants.CACHE_TOPIC_SERVER,
				new String[] {
						"TRANSFORMER_INFO" });
		cacheClearHelper.clearRemoteCacheCategories();
		
		// The result is set only after the cache clear, so an exception there leaves the method
		// with no result set.
		taskResult.setResultObject(transformerInstance);
		log.trace("<<executeTask()");
		return taskResult;
	}
}
