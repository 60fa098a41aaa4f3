/*
 * Records a new proxy queue status for one video asset, together with a queue start time and
 * process instance id. It passes the values from the constructor to the singleton
 * VideoAssetStorageManager along with the request's storage context.
 */
package com.eldanex.server.video.task;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.task.AssetTask;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.video.entity.VideoAssetStorageManager;

import java.util.Date;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class UpdateVideoToProxyQueueStatusTask extends AssetTask {
	
	private static final Log log = LogFactory.getLog(GetNextShotListIdTask.class);

	public static final String shotListIdSeq = "SLE_IPV_CLIP_LIST_ID_SEQ";

	private AssetIdentifier _videoAssetId;
	private String _proxyQueueStatus;
	private String _processInstanceId;
	private Date _queueStartTime;
	
	/**
	 * Updates the proxy queue status of a video asset.
	 * @param videoAssetId
	 * @param proxyQueueStatus
	 * @param startTime
	 * @param processInstanceId
	 */
	public UpdateVideoToProxyQueueStatusTask(AssetIdentifier videoAssetId, String proxyQueueStatus, Date startTime, String processInstanceId) {
		// Values are stored exactly as given and forwarded unchanged to updateQueueStatus.
		_videoAssetId = videoAssetId;
		_proxyQueueStatus = proxyQueueStatus;
		_processInstanceId = processInstanceId;
		_queueStartTime = startTime;
	}


	/**
	 * No parameter is checked, so null values reach updateQueueStatus as they are.
	 */
	@Override
	protected void validateRequestAndParameters(TaskRequest request,
			SecuritySession session) throws BaseTeamsException {
		
	}

	@Override
	protected TaskResult executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException {
		log.trace(">>GetVideoAssetsFromProxyQueueTask");
		// The returned result is always a new, empty TaskResult that does not reflect the update's
		// outcome; errors reach the caller only as exceptions from updateQueueStatus.
		TaskResult result = new TaskResult();

		VideoAssetStorageManager.getInstance().updateQueueStatus(_videoAssetId,_proxyQueueStatus, _queueStartTime, _processInstanceId, request.getStorageContext());
		
		log.trace("<<GetVideoAssetsFromProxyQueueTask");
		return result;
	}
}
