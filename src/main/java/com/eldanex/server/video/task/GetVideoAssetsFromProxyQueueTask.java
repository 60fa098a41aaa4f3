/*
 * Looks up the video assets held in the proxy queue for a given status and priority and returns
 * their identifiers. The filter values are fixed at construction and passed unchanged to the video
 * asset storage manager together with the request's storage context, and the list it returns
 * becomes the result object as is.
 */
package com.eldanex.server.video.task;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.task.AssetTask;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.video.entity.VideoAssetStorageManager;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class GetVideoAssetsFromProxyQueueTask extends AssetTask {
	/**Logger instance*/
    private static final Log log = LogFactory.getLog(GetNextShotListIdTask.class);
    public static final String shotListIdSeq="SLE_IPV_CLIP_LIST_ID_SEQ";
    
    private String _proxyQueueStatus;
    private Integer _priority;
    
    /**
     * Both values are stored without checks, so a null status or priority reaches the storage
     * manager query unchanged.
     */
    public GetVideoAssetsFromProxyQueueTask(String proxyQueueStatus, Integer priority)
    {
    	_proxyQueueStatus = proxyQueueStatus;
    	_priority = priority;
    }
    
 	@Override
	protected void validateRequestAndParameters(TaskRequest request,
            SecuritySession session) throws BaseTeamsException {
	}

	@Override
    protected TaskResult executeTask(TaskRequest request,
            SecuritySession session) throws BaseTeamsException
    {
        log.trace(">>GetVideoAssetsFromProxyQueueTask");
        
        TaskResult result = new TaskResult();
        
        List<AssetIdentifier> assetIds = VideoAssetStorageManager.getInstance().
        	getVideoAssetsFromProxyQueue(_proxyQueueStatus, _priority, request.getStorageContext());
        
        // No null or empty check: whatever list the storage manager returns is what the caller
        // receives.
        result.setResultObject(assetIds);

        log.trace("<<GetVideoAssetsFromProxyQueueTask");

       return result;
    }
}
