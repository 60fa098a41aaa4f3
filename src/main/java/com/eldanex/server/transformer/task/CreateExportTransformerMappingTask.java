/*
 * Server task that creates export transformer mappings from a list of
 * ContentTypeTransformerDetails. executeTask passes the list and the request's storage context to
 * TransformerMappingStorageManager.createExportTransfomerMapping and returns a TaskResult whose
 * only content is result code 0. It then broadcasts a clear of the TRANSFORMER_INFO cache category
 * to other servers.
 */
package com.eldanex.server.transformer.task;

import com.eldanex.cache.CacheConstants;
import com.eldanex.cache.CacheManagerBroadcastHelper;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.transformer.entity.TransformerMappingStorageManager;
import com.eldanex.transformer.ContentTypeTransformerDetails;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * TeamsTask is used raw, so the task's result type is unchecked; the annotation silences the
 * raw-type warnings this causes.
 */
@SuppressWarnings("rawtypes")
public class CreateExportTransformerMappingTask extends TeamsTask {

	private static final Log log = LogFactory.getLog(CreateExportTransformerMappingTask.class);
	private List<ContentTypeTransformerDetails> _contentTypeTransDetailsList = null;
	
	/**
	 * Instantiates a new create export Transformer mapping task.
	 *
	 * @param contentTypeTransDetailsList the list of content type and export Transformer identifier.
	 */
	public CreateExportTransformerMappingTask(List<ContentTypeTransformerDetails> contentTypeTransDetailsList) {
		
		_contentTypeTransDetailsList = contentTypeTransDetailsList;
	}

	/**
	 * Left empty, so no parameter check is made; a null or empty list reaches the storage manager
	 * as given.
	 */
	@Override
	protected void validateRequestAndParameters(TaskRequest request,
			SecuritySession session) throws BaseTeamsException {
		
	}

	@Override
	protected TaskResult executeTask(TaskRequest request, SecuritySession session)
			throws BaseTeamsException {

		log.debug(">>>CreateExportTransformerTask");

		TransformerMappingStorageManager.getInstance().createExportTransfomerMapping(_contentTypeTransDetailsList,
				request.getStorageContext());

		// No result object is set, so callers get only the result code.
		TaskResult taskResult = new TaskResult();
		taskResult.getResultDetails().setResultCode(0);

		// Broadcast to other servers so they get this cache category updated
		CacheManagerBroadcastHelper helper = new CacheManagerBroadcastHelper(
				CacheConstants.CACHE_TOPIC_SERVER,
				new String[] { "TRANSFORMER_INFO" });
		// Reached only if the mapping call returned without throwing, so remote caches are not
		// cleared after a failed create.
		helper.clearRemoteCacheCategories();
		
		log.debug("<<<CreateExportTransformerTask");

		return taskResult;
	}
}
