/*
 * Server task that adds or updates a list of transformer argument values in storage, then
 * broadcasts a clear of the TRANSFORMER_INFO cache category to other servers. The constructor
 * keeps the list and validateRequestAndParameters asserts that it is not empty. executeTask passes
 * the list and the request's storage context to the TransformerStorageManager singleton and
 * returns the list that call gives back as the task result.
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
import com.eldanex.transformer.TransformerArgumentValue;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AddOrUpdateTransformerArgumentValuesTask extends
		TeamsTask<List<TransformerArgumentValue>> {

	private static final Log log = LogFactory
			.getLog(AddOrUpdateTransformerArgumentValuesTask.class);

	private List<TransformerArgumentValue> transformerArgumentValues = null;

	public AddOrUpdateTransformerArgumentValuesTask(
			List<TransformerArgumentValue> transformerArgumentValue) {
		this.transformerArgumentValues = transformerArgumentValue;
	}

	@Override
	protected void validateRequestAndParameters(TaskRequest request,
			SecuritySession session) throws BaseTeamsException {
		// The label passed is the constructor parameter's singular name, not the field's plural
		// name.
		super.assertListNotEmpty("transformerArgumentValue",
				transformerArgumentValues);
	}

	@Override
	protected TaskResult<List<TransformerArgumentValue>> executeTask(
			TaskRequest request, SecuritySession session)
			throws BaseTeamsException {
		log.trace(">>executeTask()");

		TaskResult<List<TransformerArgumentValue>> taskResult = new TaskResult<List<TransformerArgumentValue>>();
		List<TransformerArgumentValue> result = TransformerStorageManager
				.getInstance().addOrUpdateTransformerArgumentValues(
						transformerArgumentValues, request.getStorageContext());
		taskResult.setResultObject(result);
		
		// The clear is broadcast after the result is set and before the return; if the storage
		// call throws, neither step happens.
		CacheManagerBroadcastHelper helper = new CacheManagerBroadcastHelper(
				CacheConstants.CACHE_TOPIC_SERVER,
				new String[] { "TRANSFORMER_INFO" });
		helper.clearRemoteCacheCategories();
		
		log.trace("<<executeTask()");
		return taskResult;
	}
}
