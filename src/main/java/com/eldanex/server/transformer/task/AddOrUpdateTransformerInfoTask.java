/*
 * Server task that adds a transformer definition or updates an existing one, chosen by a flag
 * given at construction. executeTask forwards the TransformerInfo, that flag, the request's
 * storage context and the caller's security session to the TransformerStorageManager singleton. It
 * returns the TransformerInfo it gets back, then broadcasts a clear of the TRANSFORMER_INFO cache
 * category.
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
import com.eldanex.transformer.TransformerInfo;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AddOrUpdateTransformerInfoTask extends
		TeamsTask<TransformerInfo> {

	private static final Log log = LogFactory
			.getLog(AddOrUpdateTransformerInfoTask.class);

	private TransformerInfo transformerInfo = null;
	
	/**
	 * Passed unchanged to addOrUpdateTransformerInfo; this class makes no check of whether the
	 * transformer already exists.
	 */
	private boolean isUpdate = false;

	public AddOrUpdateTransformerInfoTask(
			TransformerInfo transformerInfo, boolean isUpdate) {
		this.transformerInfo = transformerInfo;
		this.isUpdate = isUpdate;
	}

	@Override
	protected void validateRequestAndParameters(TaskRequest request,
			SecuritySession session) throws BaseTeamsException {
		// Only transformerInfo is asserted, because isUpdate is a primitive and always holds a
		// value.
		super.assertParameterNotNull("transformerInfo",
				transformerInfo);
	}

	@Override
	protected TaskResult<TransformerInfo> executeTask(
			TaskRequest request, SecuritySession session)
			throws BaseTeamsException {
		log.trace(">>executeTask()");

		TaskResult<TransformerInfo> taskResult = new TaskResult<TransformerInfo>();
		TransformerInfo info = TransformerStorageManager.getInstance()
				.addOrUpdateTransformerInfo(transformerInfo, isUpdate, request.getStorageContext(), session);
		
		taskResult.setResultObject(info);
		CacheManagerBroadcastHelper helper = new CacheManagerBroadcastHelper(
				CacheConstants.CACHE_TOPIC_SERVER,
				new String[] { "TRANSFORMER_INFO" });
		helper.clearRemoteCacheCategories();
		
		log.trace("<<executeTask()");
		return taskResult;
	}
}
