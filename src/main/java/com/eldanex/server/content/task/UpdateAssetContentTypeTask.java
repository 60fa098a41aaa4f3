/*
 * Saves a list of asset content types through the content type storage manager, using the storage
 * context of the task request. It then tells remote servers to clear their cached transformer
 * info. The result carries result code 0 once both steps return without an exception.
 */
package com.eldanex.server.content.task;

import com.eldanex.cache.CacheConstants;
import com.eldanex.cache.CacheManagerBroadcastHelper;
import com.eldanex.common.AssetContentType;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.export.entity.ContentTypeStorageManager;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class UpdateAssetContentTypeTask extends TeamsTask
{
    private static final Log log = LogFactory.getLog(UpdateAssetContentTypeTask.class);
    
    /**
     * Set once by the constructor and read only by executeTask.
     */
    private List<AssetContentType> _contentTypeList;

    
    public UpdateAssetContentTypeTask(List<AssetContentType> contentTypeList)
    {
        super();
        _contentTypeList = contentTypeList;
    }


    /**
     * No checks are made here, so the list goes to the storage manager as given.
     */
    @Override
    protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException
    {
    }

    @Override
    protected TaskResult executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException
    {
        log.debug(">>>UpdateAssetContentTypeTask");
        // Storage is updated first, so the remote cache is cleared only after this call has
        // returned without an exception.
        ContentTypeStorageManager.getInstance().updateAssetContentType(_contentTypeList, request.getStorageContext());
        
        TaskResult taskResult =new TaskResult();
        taskResult.getResultDetails().setResultCode(0);
        
        //Clear the transformer info cache category on the remote servers.
        CacheManagerBroadcastHelper helper = new CacheManagerBroadcastHelper(CacheConstants.CACHE_TOPIC_SERVER, new String[]{"TRANSFORMER_INFO"});
        // Runs after the result is built; an exception here means no result is returned, even
        // though storage was already updated.
        helper.clearRemoteCacheCategories();
        log.debug("<<<UpdateAssetContentTypeTask");
        
        return taskResult;
    }

}
