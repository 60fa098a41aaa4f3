/*
 * Deletes the info of one transformer, identified by a TeamsIdentifier, then broadcasts a clear of
 * the TRANSFORMER_INFO cache category on the server cache topic. The validation hook rejects a
 * null id. executeTask deletes through TransformerStorageManager in the request's storage context
 * and broadcasts only after that call returns.
 */
package com.eldanex.server.transformer.task;

import com.eldanex.cache.CacheConstants;
import com.eldanex.cache.CacheManagerBroadcastHelper;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.transformer.entity.TransformerStorageManager;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DeleteTransformerInfoTask extends TeamsTask {

	private static final Log log = LogFactory.getLog(DeleteTransformerInfoTask.class);
	/**
	 * Set only by the constructor and read by both the validation hook and executeTask.
	 */
	private TeamsIdentifier transformerId;
	
	public DeleteTransformerInfoTask(TeamsIdentifier transformerId) {
		this.transformerId =transformerId;
	}
	
	@Override
	protected void validateRequestAndParameters(TaskRequest taskRequest, SecuritySession securitySession)
			throws BaseTeamsException {

		super.assertParameterNotNull("transformerId", this.transformerId);
	}

	@Override
	protected TaskResult executeTask(TaskRequest taskRequest, SecuritySession securitySession)
			throws BaseTeamsException {

		 log.trace(">>executeTask()");
	        
	     //delete the transformer info from the database
	     TransformerStorageManager.getInstance().deleteTransformerInfo(this.transformerId, taskRequest.getStorageContext());
	        //broadcast the cache clear event to all servers.
	     CacheManagerBroadcastHelper brodCastCacheHelper = new CacheManagerBroadcastHelper(
	             CacheConstants.CACHE_TOPIC_SERVER, new String[] { "TRANSFORMER_INFO" });
	     brodCastCacheHelper.clearRemoteCacheCategories();

	     log.trace("<<executeTask()");
	     // A new, empty result is returned; nothing from the delete is reported back in it.
	     return  new TaskResult();
	}

}
