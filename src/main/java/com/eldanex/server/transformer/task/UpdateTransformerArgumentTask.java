/*
 * Saves changes to a single transformer argument and returns the argument as stored, then clears
 * the TRANSFORMER_INFO cache category on the server topic. validateRequestAndParameters only
 * checks that an argument was given. executeTask passes it with the request's storage context to
 * TransformerStorageManager and wraps what comes back.
 */
package com.eldanex.server.transformer.task;

import com.eldanex.cache.CacheConstants;
import com.eldanex.cache.CacheManagerBroadcastHelper;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.transformer.entity.TransformerStorageManager;
import com.eldanex.transformer.TransformerArgument;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class UpdateTransformerArgumentTask extends TeamsTask<TransformerArgument>{
	
	private static final Log log = LogFactory
	.getLog(UpdateTransformerArgumentTask.class);

	
	/**
	 * Set once by the constructor and never reassigned, so repeated runs send the same object.
	 */
	private TransformerArgument transformerArgument=null;
	
	
	/**
	 * Context object for updating transformerArgument
	 * @param transformerArgument
	 */
	public UpdateTransformerArgumentTask(
			TransformerArgument transformerArgument) {
		 this.transformerArgument=transformerArgument;
		
	}

	@Override
	protected void validateRequestAndParameters(TaskRequest request,
			SecuritySession session) throws BaseTeamsException {
		
		super.assertParameterNotNull("transformerArgument", transformerArgument);
		
	}

	@Override
	protected TaskResult<TransformerArgument> executeTask(TaskRequest request,
			SecuritySession session) throws BaseTeamsException {
			log.trace(">>executeTask()");
		
		TaskResult<TransformerArgument> taskResult = new TaskResult<TransformerArgument>();
		
		// The returned object, not the one passed in, becomes the result, so callers get the
		// storage layer's view of the argument.
		TransformerArgument transformerArguments=TransformerStorageManager.getInstance().updateTransformerArgument(transformerArgument,request.getStorageContext());
		

		taskResult.setResultObject(transformerArguments);
		
		// clear caches on server ...
		CacheManagerBroadcastHelper cacheClearHelper = new CacheManagerBroadcastHelper(
				CacheConstants.CACHE_TOPIC_SERVER,
				new String[] {
						"TRANSFORMER_INFO" });
		// Sent after the update and after the result is set; a failed update throws first and
		// skips it.
		cacheClearHelper.clearRemoteCacheCategories();
		log.trace("<<executeTask()");
		return taskResult;
	}
}
