/*
 * Turns a list of speech and on-screen text items for one video asset into storage entities, then
 * saves them all with a single call to the media analysis storage manager using the request's
 * storage context.
 */
package com.weldero.server.mediaanalysis.task;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.weldero.mediaanalysis.video.VideoSpeechText;
import com.weldero.server.mediaanalysis.entity.MediaAnalysisStorageManager;
import com.weldero.server.mediaanalysis.entity.VideoSpeechTextEntity;
import com.weldero.server.mediaanalysis.entity.VideoSpeechTextMapping;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class stores the speech and on-screen text of a video asset.
 */
public class UpdateVideoSpeechTextTask extends TeamsTask<Void> {
    private static Log log = LogFactory.getLog(UpdateVideoSpeechTextTask.class);

    /**
     * Items to store; validation rejects only null, so an empty list still reaches the storage
     * manager with no entities.
     */
    private List<VideoSpeechText> videoSpeechTextList;
    private AssetIdentifier assetId;

    @Override
    protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException {
        super.assertParameterNotNull("VideoSpeechTexList", videoSpeechTextList);
        super.assertParameterNotNull("Asset Id", assetId);
    }

    public UpdateVideoSpeechTextTask(AssetIdentifier assetId, List<VideoSpeechText> videoSpeechTextList) {
        this.assetId = assetId;
        this.videoSpeechTextList = videoSpeechTextList;
    }

    @Override
    protected TaskResult<Void> executeTask(TaskRequest taskRequest, SecuritySession session) throws BaseTeamsException {
        log.trace(">>UpdateVideoSpeechTextTask.executeTask");
        // One entity per input item, kept in input order.
        List<VideoSpeechTextEntity> videoSpeechTextEntityList = new ArrayList<VideoSpeechTextEntity>(videoSpeechTextList.size());
        for (VideoSpeechText videoSpeechText : videoSpeechTextList) {
            // The mapping becomes the entity's id, built from the text id, asset id and text type;
            // the same text id and text type are also copied onto the entity's own fields.
            VideoSpeechTextMapping videoSpeechTextMapping = new VideoSpeechTextMapping();
            videoSpeechTextMapping.setSpeechId(new Long(videoSpeechText.getTextId()));
            videoSpeechTextMapping.setAssetId(assetId);
            videoSpeechTextMapping.setTextType(videoSpeechText.getTextType());
            VideoSpeechTextEntity videoSpeechTextEntity = new VideoSpeechTextEntity();
            videoSpeechTextEntity.setVideoSpeechText(videoSpeechText);
            videoSpeechTextEntity.setAssetId(assetId);
            videoSpeechTextEntity.setId(videoSpeechTextMapping);
            videoSpeechTextEntity.setText(videoSpeechText.getText());
            videoSpeechTextEntity.setStartTime(videoSpeechText.getStartTime());
            videoSpeechTextEntity.setEndTime(videoSpeechText.getEndTime());
            videoSpeechTextEntity.setTextType(videoSpeechText.getTextType());
            videoSpeechTextEntity.setTextId(new Long(videoSpeechText.getTextId()));
            videoSpeechTextEntityList.add(videoSpeechTextEntity);
        }
        // All entities go to the storage manager in one call after the whole list is built, so
        // nothing is stored if building fails partway.
        MediaAnalysisStorageManager.getInstance().updateVideoSpeechText(videoSpeechTextEntityList, taskRequest.getStorageContext());
        log.trace("<<UpdateVideoSpeechTextTask.executeTask");
        return new TaskResult<Void>();
    }
}
