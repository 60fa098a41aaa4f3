/*
 * Deletes named configuration attributes of one transformer, then broadcasts a clear of the
 * TRANSFORMER_INFO cache category on the server cache topic. The transformer id and the attribute
 * name list are fixed at construction. executeTask passes both, with the security session and the
 * request's storage context, to TransformerStorageManager before broadcasting.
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

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DeleteTransformerConfigurationAttributeTask extends TeamsTask {

	private static final Log log = LogFactory.getLog(DeleteTransformerConfigurationAttributeTask.class);
	private TeamsIdentifier transformerId = null;
	/**
	 * Stored as the caller's reference and never validated, so a null or empty list reaches the
	 * storage manager unchanged.
	 */
	private List<String> configAttrNames = null;

	
	public DeleteTransformerConfigurationAttributeTask(TeamsIdentifier transformerId, List<String> configAttrNames) {
		this.transformerId = transformerId;
		this.configAttrNames = configAttrNames;
	}
	
	@Override
	protected void validateRequestAndParameters(TaskRequest taskRequest, SecuritySession securitySession)
			throws BaseTeamsException {
		
		super.assertParameterNotNull("transformerId", this.transformerId);
	}

	@SuppressWarnings("unchecked")
	@Override
	protected TaskResult executeTask(TaskRequest taskRequest, SecuritySession securitySession)
			throws BaseTeamsException {
		 
	        log.trace(">>executeTask()");
	        
	        // The result is returned without any data added.
	        TaskResult taskResult = new TaskResult();
	        
	        //delete the transformer configuration attributes from the database
	        TransformerStorageManager.getInstance().deleteTransformerConfigAttr( this.transformerId, this.configAttrNames,
	                securitySession, taskRequest.getStorageContext());

	        //broadcast the cache clear event to all servers.
	        CacheManagerBroadcastHelper brodCastCacheHelper = new CacheManagerBroadcastHelper(
	                CacheConstants.CACHE_TOPIC_SERVER, new String[] { "TRANSFORMER_INFO" });
	        // Runs only after the delete returns, so a failed delete sends no clear for the remote
	        // TRANSFORMER_INFO caches.
	        brodCastCacheHelper.clearRemoteCacheCategories();

	        log.trace("<<executeTask()");
	        
	        return  taskResult;
	}

}
