/*
 * Counts the keyframes of a video asset at one SMPTE timecode and returns the count as an Integer
 * task result. executeTask first loads the asset's video metadata through VideoMetadataUtil. It
 * then asks the keyframe storage manager for the count, using the asset id taken from that
 * metadata and the request's storage context.
 */
package com.eldanex.server.video.task;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.video.entity.VideoKeyframeEntityStorageManager;
import com.eldanex.server.video.util.VideoMetadataUtil;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RetrieveKeyframeAtTimeCodeCountTask extends TeamsTask<Integer> {

    private static final Log log = LogFactory.getLog(RetrieveKeyframeAtTimeCodeCountTask.class);
    
    /**
     * Asset whose keyframes are counted; set only by the two-argument constructor.
     */
    private AssetIdentifier assetId = null;
    private String _smpteTimeCode;
    
    /**
     * Always throws, so the task can only be built with an asset and a timecode.
     */
    public RetrieveKeyframeAtTimeCodeCountTask()
    {
        throw new IllegalArgumentException("the empty constructor is not valid for this class.  use alternative constructor.");        
    }
    
    public RetrieveKeyframeAtTimeCodeCountTask(AssetIdentifier assetId, String smpteTimecode)
    {
        this.assetId = assetId;
        _smpteTimeCode = smpteTimecode;
    }
    
    @Override
    public TaskResult<Integer> executeTask(TaskRequest taskRequest, SecuritySession securitySession) throws BaseTeamsException {
        log.trace(">>executeTask()");

        // load and populate the video metadata util.
        VideoMetadataUtil videoMetadataUtil = new VideoMetadataUtil();
        videoMetadataUtil.load(assetId, taskRequest, securitySession);
        
        // The same timecode fills both timecode arguments, and the asset id is read from the
        // loaded metadata rather than from the field directly.
        int keyframeCount =
        		VideoKeyframeEntityStorageManager.getInstance().retrieveKeyframeCount(
                videoMetadataUtil.getAssetId(), _smpteTimeCode, _smpteTimeCode, taskRequest.getStorageContext());

        // build the result
        TaskResult<Integer> taskResult = new TaskResult();
        taskResult.getResultDetails().setResultObject(new Integer(keyframeCount));
        // Code 0 marks success; errors from loading metadata or counting propagate as
        // BaseTeamsException instead of a result code.
        taskResult.getResultDetails().setResultCode(0);

        log.trace("<<executeTask()");
        return taskResult;
    }

    @Override
    protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException {
    }
    
   
}
