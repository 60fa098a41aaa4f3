/*
 * Server task that stores a batch of import transformer MIME type configurations, then tells other
 * servers to clear cached content information. The constructor keeps the list and
 * validateRequestAndParameters asserts that it is not empty. executeTask passes the list and the
 * request's storage context to the TransformerMappingStorageManager singleton and wraps the list
 * that call returns in a TaskResult. It then broadcasts a clear of the CONTENT_INFO cache category
 * on the server topic.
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
import com.eldanex.transformer.ImportTransformerMimeTypeConfiguration;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AddImportTransformerMimeTypeConfigTask extends
		TeamsTask<List<ImportTransformerMimeTypeConfiguration>> {

	private static final Log log = LogFactory
			.getLog(AddImportTransformerMimeTypeConfigTask.class);

	/**
	 * Held as passed, not copied, so changes the caller makes to the same list before the task
	 * runs are seen by it.
	 */
	private List<ImportTransformerMimeTypeConfiguration> listOfImportMimeTypeMapping = null;

	public AddImportTransformerMimeTypeConfigTask(
			List<ImportTransformerMimeTypeConfiguration> importTransformerMimeTypeConfigurations) {
		this.listOfImportMimeTypeMapping = importTransformerMimeTypeConfigurations;
	}

	@Override
	protected void validateRequestAndParameters(TaskRequest request,
			SecuritySession session) throws BaseTeamsException {
		super.assertListNotEmpty("listOfImportMimeTypeMapping",
				listOfImportMimeTypeMapping);
	}

	@Override
	protected TaskResult<List<ImportTransformerMimeTypeConfiguration>> executeTask(
			TaskRequest request,
			SecuritySession session) throws BaseTeamsException {
		log.trace(">>executeTask()");

		TaskResult<List<ImportTransformerMimeTypeConfiguration>> taskResult = new TaskResult<List<ImportTransformerMimeTypeConfiguration>>();
		List<ImportTransformerMimeTypeConfiguration> result = TransformerMappingStorageManager
				.getInstance()
				.addImportTransformerMimeTypeConfigurations(
						listOfImportMimeTypeMapping,
						request.getStorageContext());
		taskResult.setResultObject(result);

		// This task clears CONTENT_INFO rather than TRANSFORMER_INFO. The broadcast runs only
		// after the storage call returns, so a BaseTeamsException thrown there leaves remote
		// caches untouched.
		CacheManagerBroadcastHelper helper = new CacheManagerBroadcastHelper(
				CacheConstants.CACHE_TOPIC_SERVER,
				new String[] { "CONTENT_INFO" });
		helper.clearRemoteCacheCategories();

		log.trace("<<executeTask()");
		return taskResult;
	}

}
