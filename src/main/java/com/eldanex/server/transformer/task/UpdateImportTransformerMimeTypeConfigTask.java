/*
 * Saves a batch of import transformer MIME type configurations, returns the list the storage
 * manager hands back, and broadcasts a CONTENT_INFO cache clear on the server topic. The
 * constructor keeps the caller's list reference as it is. validateRequestAndParameters refuses an
 * empty list through the inherited assertListNotEmpty. executeTask passes the whole list with the
 * request's storage context in a single storage call rather than one call per entry.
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

public class UpdateImportTransformerMimeTypeConfigTask extends TeamsTask<List<ImportTransformerMimeTypeConfiguration>>{
	private static final Log log = LogFactory
	.getLog(UpdateImportTransformerMimeTypeConfigTask.class);
	
	/**
	 * Held by reference, so changes the caller makes to the list before execution are what gets
	 * saved.
	 */
	private List<ImportTransformerMimeTypeConfiguration> listOfImportMimeTypeMapping = null;
	
	
	/**
	 * Constructor
	 * @param listOfImportMimeTypeMapping
	 */
	public UpdateImportTransformerMimeTypeConfigTask(
			List<ImportTransformerMimeTypeConfiguration> listOfImportMimeTypeMapping ) {
		this.listOfImportMimeTypeMapping=listOfImportMimeTypeMapping;
	}
	

	@Override
	protected void validateRequestAndParameters(TaskRequest request,
			SecuritySession session) throws BaseTeamsException {
		super.assertListNotEmpty("listOfImportMimeTypeMapping",
						listOfImportMimeTypeMapping);
	}

	@Override
	protected TaskResult<List<ImportTransformerMimeTypeConfiguration>> executeTask(
			TaskRequest request, SecuritySession session)
	throws BaseTeamsException {
		log.trace(">>executeTask()");
		TaskResult<List<ImportTransformerMimeTypeConfiguration>>  taskResult = new TaskResult<List<ImportTransformerMimeTypeConfiguration>>();
		// The returned list, not the input, becomes the result, so callers see whatever the
		// storage layer produced for the entries.
		List<ImportTransformerMimeTypeConfiguration> result = TransformerMappingStorageManager
								.getInstance()
										.updateImportTransformerMimeTypeConfigurations(
												listOfImportMimeTypeMapping,
		request.getStorageContext());
		taskResult.setResultObject(result);
		
		CacheManagerBroadcastHelper cacheClearHelper = new CacheManagerBroadcastHelper(
				CacheConstants.CACHE_TOPIC_SERVER,
				new String[] {
						"CONTENT_INFO" });
		// Runs only when the storage call returned normally, since any exception from it leaves
		// the method first.
		cacheClearHelper.clearRemoteCacheCategories();
			
		log.trace("<<executeTask()");
		return taskResult;
	}

	

}
