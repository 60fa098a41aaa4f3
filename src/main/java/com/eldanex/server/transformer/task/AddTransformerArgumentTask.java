/*
 * Server task that adds one transformer argument and returns the numeric identifier that storage
 * assigns to it. The constructor takes the argument and validation asserts that it is not null.
 * executeTask passes it with the request's storage context to
 * TransformerStorageManager.addTransformerArgument, then tells other servers to clear their
 * TRANSFORMER_INFO cache category.
 */
package com.eldanex.server.transformer.task;

import com.eldanex.cache.CacheConstants;
import com.eldanex.cache.CacheManagerBroadcastHelper;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.transformer.entity.TransformerStorageManager;
import com.eldanex.transformer.TransformerArgument;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AddTransformerArgumentTask extends
		TeamsTask<TeamsNumberIdentifier> {

	private static final Log log = LogFactory
			.getLog(AddTransformerArgumentTask.class);

	private TransformerArgument transformerArgument = null;

	public AddTransformerArgumentTask(TransformerArgument transformerArgument) {
		this.transformerArgument = transformerArgument;
	}

	@Override
	protected void validateRequestAndParameters(TaskRequest request,
			SecuritySession session) throws BaseTeamsException {
		super.assertParameterNotNull("TransformerArgument", transformerArgument);
	}

	@Override
	protected TaskResult<TeamsNumberIdentifier> executeTask(TaskRequest request,
			SecuritySession session) throws BaseTeamsException {
		// The entry and exit markers here use debug level, while several neighbouring transformer
		// tasks log them at trace.
		log.debug(">>executeTask()");

		TaskResult<TeamsNumberIdentifier> taskResult = new TaskResult<TeamsNumberIdentifier>();
		TeamsNumberIdentifier transformerArgumentId = TransformerStorageManager.getInstance().addTransformerArgument(transformerArgument, request.getStorageContext());
		taskResult.setResultObject(transformerArgumentId);
		
		// Reached only once the identifier has been obtained, because an exception from the
		// storage call leaves the method before this point.
		CacheManagerBroadcastHelper helper = new CacheManagerBroadcastHelper(
				CacheConstants.CACHE_TOPIC_SERVER,
				new String[] { "TRANSFORMER_INFO" });
		helper.clearRemoteCacheCategories();
		
		log.debug("<<executeTask()");
		return taskResult;
	}
}
