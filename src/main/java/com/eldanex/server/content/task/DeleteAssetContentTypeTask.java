/*
 * Deletes asset content types by code through the ContentTypeStorageManager singleton. Afterwards
 * it broadcasts on the server cache topic to clear the TRANSFORMER_INFO category on remote caches.
 * Because the broadcast comes after the delete, an exception from the delete skips both the result
 * and the broadcast.
 */
package com.eldanex.server.content.task;

import com.eldanex.cache.CacheConstants;
import com.eldanex.cache.CacheManagerBroadcastHelper;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.export.entity.ContentTypeStorageManager;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DeleteAssetContentTypeTask extends TeamsTask
{
	private static final Log log = LogFactory.getLog(DeleteAssetContentTypeTask.class);

    /**
     * Codes of the asset content types to remove, taken from the caller as is.
     */
    private List<String> _codeList;

    public DeleteAssetContentTypeTask(List<String> codeList)
    {
    	_codeList = codeList;
    }

	@Override
	protected void validateRequestAndParameters(TaskRequest taskRequest, SecuritySession securitySession) throws BaseTeamsException {}

	@Override
	protected TaskResult executeTask(TaskRequest taskRequest, SecuritySession securitySession) throws BaseTeamsException {

		log.debug(">>>DeleteAssetContentTypeTask");
		ContentTypeStorageManager.getInstance().deleteAssetContentType(_codeList,taskRequest.getStorageContext());
		TaskResult taskResult = new TaskResult();
		taskResult.getResultDetails().setResultCode(0);

		// This task clears TRANSFORMER_INFO, while the content manager tasks clear CONTENT_INFO.
		CacheManagerBroadcastHelper cacheBroadcastHelper = new CacheManagerBroadcastHelper(CacheConstants.CACHE_TOPIC_SERVER,
                new String[] {"TRANSFORMER_INFO"});
		cacheBroadcastHelper.clearRemoteCacheCategories();

		log.debug("<<<DeleteAssetContentTypeTask");
		return taskResult;
	}

}
