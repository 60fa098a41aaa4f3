/*
 * Server task that adds configuration attributes, given as name-value string pairs, to the
 * transformer named by an identifier. Validation requires both the identifier and the map.
 * executeTask passes them, with the security session and the storage context, to
 * TransformerStorageManager.addTransformerConfigAttr and returns the map that call produces. It
 * then broadcasts a TRANSFORMER_INFO cache clear so other servers drop cached transformer
 * information.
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

public class AddTransformerConfigurationAttributeTask extends
		TeamsTask<Map<String, String>> {

	private static final Log log = LogFactory
			.getLog(AddTransformerConfigurationAttributeTask.class);

	private TeamsIdentifier transformerId = null;
	/**
	 * Keys and values are both String; the map is kept as given, not copied.
	 */
	private Map<String, String> configAttrValue = null;

	public AddTransformerConfigurationAttributeTask(TeamsIdentifier transformerId,
			Map<String, String> configAttrValue) {
		this.transformerId = transformerId;
		this.configAttrValue = configAttrValue;
	}

	@Override
	protected void validateRequestAndParameters(TaskRequest request,
			SecuritySession session) throws BaseTeamsException {
		super.assertParameterNotNull("transformerId", transformerId);
		// Only a not-null assertion is made, so an empty map is accepted here and passed on to the
		// storage manager.
		super.assertParameterNotNull("configurationAttibuteMap", configAttrValue);
	}

	@Override
	protected TaskResult<Map<String, String>> executeTask(TaskRequest request,
			SecuritySession session) throws BaseTeamsException {
		log.trace(">>executeTask()");

		TaskResult<Map<String, String>> taskResult = new TaskResult<Map<String, String>>();
		// Unlike addOrUpdateTransformerInfo, this call takes the session before the storage
		// context.
		Map<String, String> transformerConfigAttr = TransformerStorageManager
				.getInstance().addTransformerConfigAttr(transformerId,
						configAttrValue, session, request.getStorageContext());
		taskResult.setResultObject(transformerConfigAttr);
		
		CacheManagerBroadcastHelper helper = new CacheManagerBroadcastHelper(
				CacheConstants.CACHE_TOPIC_SERVER,
				new String[] { "TRANSFORMER_INFO" });
		helper.clearRemoteCacheCategories();
		
		log.trace("<<executeTask()");
		return taskResult;
	}
}
