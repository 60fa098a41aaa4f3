/*
 * Removes a set of import transformer mime-type configurations identified by their keys, then
 * broadcasts a request on the server cache topic to clear the CONTENT_INFO cache category. The key
 * list is fixed at construction, and the validation hook rejects only a null list. executeTask
 * deletes the keys in the request's storage context before broadcasting, so a failed delete throws
 * before any cache clear is sent.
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

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 
 * Delete Import Transformer MimeType Configuration Task Class.
 *
 */
public class DeleteImportTransforerMimeTypeConfigTask extends TeamsTask {

	private static final Log log = LogFactory
			.getLog(DeleteImportTransforerMimeTypeConfigTask.class);
	/**
	 * Holds the same list reference the caller passed to the constructor, so entries the caller
	 * adds or removes before execution change what gets deleted.
	 */
	private List<ImportTransMimeTypeConfKey> listOfKeys = null;

	/**
	 * 
	 * {@link DeleteImportTransforerMimeTypeConfigTask} parameterized Constructor to set the values of listOfKeys
	 * @param listOfKeys list of {@link ImportTransMimeTypeConfKey}
	 * Reference variables of this class are assigned values 
	 */
	public DeleteImportTransforerMimeTypeConfigTask(List<ImportTransMimeTypeConfKey> listOfKeys) {
		this.listOfKeys = listOfKeys;
	}

	@Override
	protected void validateRequestAndParameters(TaskRequest taskRequest,
			SecuritySession securitySession) throws BaseTeamsException {
		// Only null is rejected; an empty list passes and is handed to the storage manager as it
		// is.
		super.assertParameterNotNull("listOfKeys", listOfKeys);
	}

	@SuppressWarnings("unchecked")
	@Override
	protected TaskResult executeTask(TaskRequest taskRequest,
			SecuritySession securitySession) throws BaseTeamsException {
		log.trace(">>executeTask()");
		TaskResult taskResult = new TaskResult();
		TransformerMappingStorageManager.getInstance().deleteImportTransforerMimeTypeConfigurations(listOfKeys, taskRequest.getStorageContext());
		//cache clear code
		CacheManagerBroadcastHelper brodCastCacheHelper = new CacheManagerBroadcastHelper(
				CacheConstants.CACHE_TOPIC_SERVER, new String[] { "CONTENT_INFO" });
		// Runs only after the delete returns. The category cleared here is CONTENT_INFO, unlike
		// the TRANSFORMER_INFO category cleared by the other delete tasks.
		brodCastCacheHelper.clearRemoteCacheCategories();
		log.trace("<<executeTask()");
		return taskResult;
	}

}
