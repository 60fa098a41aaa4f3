/*
 * Counts the keyframes stored for an asset's video that fall within that video's SMPTE in and out
 * points. executeTask loads the asset's video metadata through VideoMetadataUtil, passes the id
 * and SMPTE range it yields to the keyframe storage manager, and returns the count as an Integer
 * with result code 0.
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

/**
 * Gets number of video keyframes that are associated with an asset's video, and
 * that are within the asset's video clipping range.
 *
 */
public class RetrieveKeyframeCountTask extends TeamsTask<Integer>
{
    private static final Log log = LogFactory.getLog(RetrieveKeyframeCountTask.class);
    private AssetIdentifier assetId = null;

    /**
     * Always throws, so a task can only be built with an asset id.
     */
    public RetrieveKeyframeCountTask()
    {
        throw new IllegalArgumentException("the empty constructor is not valid for this class.  use alternative constructor.");
    }

    public RetrieveKeyframeCountTask(AssetIdentifier assetId)
    {
        this.assetId = assetId;
    }

    @Override
    public TaskResult<Integer> executeTask(TaskRequest taskRequest, SecuritySession securitySession) throws BaseTeamsException
    {
        log.trace(">>executeTask()");

        VideoMetadataUtil videoMetadataUtil = new VideoMetadataUtil();
        // The getters below read the asset id and SMPTE range after this load, and those values
        // bound the count.
        videoMetadataUtil.load(assetId, taskRequest, securitySession);

        int keyframeCount = VideoKeyframeEntityStorageManager.getInstance().retrieveKeyframeCount(videoMetadataUtil.getAssetId(), videoMetadataUtil.getSmpteIn(), videoMetadataUtil.getSmpteOut(), taskRequest.getStorageContext());

        TaskResult<Integer> taskResult = new TaskResult<Integer>();
        // The count is set on the result details together with code 0; no other result code is
        // produced here.
        taskResult.getResultDetails().setResultObject(new Integer(keyframeCount));
        taskResult.getResultDetails().setResultCode(0);

        log.trace("<<executeTask()");
        return taskResult;
    }

    /**
     * No parameter checks are made for this task.
     */
    protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException
    {
    }


}
