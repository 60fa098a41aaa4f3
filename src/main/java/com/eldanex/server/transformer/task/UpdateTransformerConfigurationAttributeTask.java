/*
 * Updates the configuration attributes of the transformer named by an identifier and returns the
 * attribute map the storage manager gives back, then clears TRANSFORMER_INFO on the server cache
 * topic. The map of new values is never checked, so it reaches the storage manager as given, null
 * included. executeTask also passes the security session to storage, which the other update tasks
 * here do not.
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

import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class UpdateTransformerConfigurationAttributeTask extends TeamsTask<Map<String, String>>{
	
	private static final Log log = LogFactory
	.getLog(UpdateTransformerConfigurationAttributeTask.class);

	
	private TeamsIdentifier transformerId=null;
	
	/**
	 * Attribute names mapped to their new values; may be null, since validation ignores it.
	 */
	private Map<String, String> configAttrValue =null;
	
	
	/**
	 * Constructor - Context object for updating 
	 * Transformer config attribute
	 * @param transformerId
	 * @param configAttrValue
	 */
	public UpdateTransformerConfigurationAttributeTask(
			TeamsIdentifier transformerId, Map<String, String> configAttrValue
						) {
		 this.transformerId=transformerId;
		 this.configAttrValue = configAttrValue;
	}

	@Override
	protected void validateRequestAndParameters(TaskRequest request,
			SecuritySession session) throws BaseTeamsException {
		
		// Only the identifier is required; an empty or null map still passes.
		super.assertParameterNotNull("transformerId", transformerId);
	}

	@Override
	protected TaskResult<Map<String, String>> executeTask(TaskRequest request,
			SecuritySession session) throws BaseTeamsException {
		
		log.trace(">>executeTask()");
		
		TaskResult<Map<String, String>> taskResult = new TaskResult<Map<String, String>>();
		
		// The returned map becomes the result, so callers see the attributes as storage reports
		// them rather than only the ones they sent.
		Map<String, String> tranformerConfigAttrs = TransformerStorageManager.getInstance()
														.updateTransformerConfigAttr(transformerId, 
																configAttrValue, session,
																request.getStorageContext());
		
		taskResult.setResultObject(tranformerConfigAttrs);
		
		// clear caches on server ...
		CacheManagerBroadcastHelper cacheClearHelper = new CacheManagerBroadcastHelper(
				CacheConstants.CACHE_TOPIC_SERVER,
				new String[] {
						"TRANSFORMER_INFO" });
		cacheClearHelper.clearRemoteCacheCategories();
		log.trace("<<executeTask()");
		return taskResult;
	}

}
