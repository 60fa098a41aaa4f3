/*
 * Reorders one import transformer MIME type configuration, named by its key, relative to another,
 * then clears the CONTENT_INFO cache category on the server topic. The constructor sets the fields
 * once, validateRequestAndParameters checks them for null, and executeTask reads them. executeTask
 * passes them with the request's storage context to the mapping storage manager and returns its
 * Boolean in a TaskResult.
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
import com.eldanex.transformer.ImportTransMimeTypeConfKey;
import com.weldero.common.SequencePosition;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class UpdateImportTransMimeTypeConfigSeqTask extends TeamsTask<Boolean> {
	private static final Log log = LogFactory.getLog(UpdateImportTransMimeTypeConfigSeqTask.class);
	
	private ImportTransMimeTypeConfKey source = null;
	private ImportTransMimeTypeConfKey target = null;
	/**
	 * The BEFORE default never survives construction because the constructor always assigns the
	 * argument, so a null passed in stays null and fails validation.
	 */
	private SequencePosition relativePosition = SequencePosition.BEFORE;

	public UpdateImportTransMimeTypeConfigSeqTask(ImportTransMimeTypeConfKey source,
						ImportTransMimeTypeConfKey destination,
						SequencePosition relativePosition) {
		this.source = source;
		this.target = destination;
		this.relativePosition = relativePosition;
	}

	@Override
	protected void validateRequestAndParameters(TaskRequest request,
						SecuritySession session) throws BaseTeamsException {
		super.assertParameterNotNull("source", source);
		super.assertParameterNotNull("destination", target);
		super.assertParameterNotNull("relativePosition", relativePosition);
	}

	@Override
	protected TaskResult<Boolean> executeTask(TaskRequest request,
											  SecuritySession session) throws BaseTeamsException 
	{
		log.trace(">>executeTask()");
		TaskResult<Boolean> taskResult = null;
		taskResult = new TaskResult<Boolean>();
		
		
		// The Boolean is taken as returned, so a null from the storage manager would reach the
		// caller unchanged.
		Boolean result = TransformerMappingStorageManager
							.getInstance()
							.updateImportTransMimeTypeConfSequence(source, target,
								relativePosition, request.getStorageContext());
		// clear caches on server ...
		CacheManagerBroadcastHelper cacheClearHelper = new CacheManagerBroadcastHelper(
				CacheConstants.CACHE_TOPIC_SERVER,
				new String[] {
						"CONTENT_INFO" });
		cacheClearHelper.clearRemoteCacheCategories();
		// The result is stored only after the cache clear returns; an exception from the broadcast
		// would leave the method without it.
		taskResult.setResultObject(result);
		log.trace(">>executeTask()");
		return taskResult;
	}

}
