/*
 * Server task that stores a new transformer instance and returns the identifier it receives.
 * executeTask gets the TransformerInstanceStorageManager singleton, typed for TransformerInstance
 * and TransformerInstanceEntity, and calls addTransformerInstance with the request's storage
 * context. It then broadcasts a clear of the TRANSFORMER_INFO cache category and only after that
 * places the identifier in the TaskResult.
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
import com.eldanex.server.transformer.entity.TransformerInstanceEntity;
import com.eldanex.server.transformer.entity.TransformerInstanceStorageManager;
import com.eldanex.transformer.TransformerInstance;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AddTransformerInstanceTask extends
		TeamsTask<TeamsIdentifier> {

	private static final Log log = LogFactory.getLog(AddTransformerInstanceTask.class);

	/**
	 * Set only by the constructor, which accepts null; the not-null assertion in
	 * validateRequestAndParameters is the only check on it.
	 */
	private TransformerInstance transformerInstance;

	/**
	 * Instantiates a new add transformer instance task.
	 * 
	 * @param transformerInstance
	 *            the transformer instance
	 */
	public AddTransformerInstanceTask(TransformerInstance transformerInstance) {

		this.transformerInstance = transformerInstance;
	}

	@Override
	protected void validateRequestAndParameters(TaskRequest request,
			SecuritySession session) throws BaseTeamsException {

		super.assertParameterNotNull("transformerInstance", transformerInstance);
	}

	@Override
	protected TaskResult<TeamsIdentifier> executeTask(
			TaskRequest request, SecuritySession session)
			throws BaseTeamsException {

		log.trace(">>executeTask()");

		TaskResult<TeamsIdentifier> taskResult = new TaskResult<TeamsIdentifier>();
		TransformerInstanceStorageManager<TransformerInstance, TransformerInstanceEntity> transformerInstanceStorageManager = TransformerInstanceStorageManager
				.getInstance();

		TeamsIdentifier teamsIdentifier = transformerInstanceStorageManager
				.addTransformerInstance(transformerInstance, request.getStorageContext());
		
		//broadcasts to clear cache
		CacheManagerBroadcastHelper helper  = new CacheManagerBroadcastHelper(CacheConstants.CACHE_TOPIC_SERVER, 
				new String[]{ "TRANSFORMER_INFO" });
		helper.clearRemoteCacheCategories();
		
		// Set after the broadcast, unlike the sibling tasks. The order does not change the
		// returned value, because the identifier is already held in a local variable.
		taskResult.setResultObject(teamsIdentifier);

		log.trace("<<executeTask()");
		return taskResult;
	}
}
