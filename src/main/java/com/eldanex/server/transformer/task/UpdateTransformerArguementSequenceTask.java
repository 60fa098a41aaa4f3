/*
 * Moves one transformer argument before or after another in its sequence, then clears the
 * TRANSFORMER_INFO cache category on the server topic. The constructor fixes the three fields, and
 * all must be non-null to pass validateRequestAndParameters. executeTask forwards them with the
 * request's storage context to TransformerStorageManager and returns the Boolean it gives back.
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
import com.weldero.common.SequencePosition;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class UpdateTransformerArguementSequenceTask extends TeamsTask<Boolean>{
	private static final Log log = LogFactory
	.getLog(UpdateTransformerArguementSequenceTask.class);
	
	private TransformerArgument source=null;

	private TransformerArgument target=null;
	
	/**
	 * Says on which side of target the source argument is placed.
	 */
	private SequencePosition  position=null;
	
	/**
	 * Constructor 
	 * @param source 
	 * @param target
	 * @param position
	 */
	public UpdateTransformerArguementSequenceTask(
			TransformerArgument source,
			TransformerArgument target,
			SequencePosition position) {
		this.source=source;
		this.target=target;
		this.position=position;
		
	}

	@Override
	protected void validateRequestAndParameters(TaskRequest request,
			SecuritySession session) throws BaseTeamsException {
		super.assertParameterNotNull("source", source);
		super.assertParameterNotNull("target", target);
		super.assertParameterNotNull("position", position);
		
	}

	@Override
	protected TaskResult<Boolean> executeTask(TaskRequest request,
			SecuritySession session) throws BaseTeamsException {
		
		log.trace(">>executeTask()");
		TaskResult<Boolean> taskResult = new TaskResult<Boolean>();
		// The null start is replaced by the storage call's return value before anything reads it.
		Boolean result=null;
		
		result = TransformerStorageManager.getInstance()
					.updateTransformerArgumentSequence(source,target,position,
					request.getStorageContext());
		
		taskResult.setResultObject(result);
		
		// clear caches on server ...
		CacheManagerBroadcastHelper cacheClearHelper = new CacheManagerBroadcastHelper(
				CacheConstants.CACHE_TOPIC_SERVER,
				new String[] {
						"TRANSFORMER_INFO" });
		// Clearing follows setting the result, and a failed storage call throws before reaching
		// it, so caches are cleared only after a successful reorder.
		cacheClearHelper.clearRemoteCacheCategories();
		
		
		
		log.trace("<<executeTask()");
		
		return taskResult;
	}
	

}
