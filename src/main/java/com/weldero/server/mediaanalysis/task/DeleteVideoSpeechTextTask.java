/*
 * Deletes a batch of video speech-text records for one asset by wrapping each record in a storage
 * entity and handing the whole batch to the shared MediaAnalysisStorageManager in a single call.
 * The asset id and the record list come from the constructor. validateRequestAndParameters
 * requires both to be non-null. executeTask builds one entity per record, each keyed by a
 * composite mapping of speech id, asset id and text type. It then issues the delete against the
 * request's storage context and returns an empty TaskResult.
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
 * The result type is Void, so callers get no deleted count or per-record outcome back.
 */
public class DeleteVideoSpeechTextTask extends TeamsTask<Void> {
	private static Log log = LogFactory.getLog(DeleteVideoSpeechTextTask.class);
	private List<VideoSpeechText> videoSpeechTextList;
	private AssetIdentifier assetId;
	@Override
	protected void validateRequestAndParameters(TaskRequest request,
			SecuritySession session) throws BaseTeamsException {
		// The parameter label passed here is the text that appears in the assertion for a null
		// list; a non-null but empty list passes this check.
		super.assertParameterNotNull( "VideoSpeechTexList", videoSpeechTextList );
		super.assertParameterNotNull( "Asset Id", assetId );
		
	}
	public DeleteVideoSpeechTextTask(AssetIdentifier id,List<VideoSpeechText> videoSpeechTextList) {
		this.assetId = id;
		this.videoSpeechTextList=videoSpeechTextList;
	}

	@Override
	protected TaskResult<Void> executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException {
		log.trace(">>DeleteVideoSpeechTextTask.executeTask");
		// The list is sized to the input so it never grows. An empty input list yields an empty
		// entity list, which is still passed to the storage manager.
		List<VideoSpeechTextEntity> videoSpeechTextEntityList = new ArrayList<VideoSpeechTextEntity>(videoSpeechTextList.size());
		for (VideoSpeechText videoSpeechText : videoSpeechTextList) {

			// The mapping is the composite key. Two input records with the same text id and text
			// type would produce equal keys for the same asset.
			VideoSpeechTextMapping id = new VideoSpeechTextMapping();
			// The record's text id becomes the speech id of the key, boxed as a Long.
			id.setSpeechId(new Long(videoSpeechText.getTextId()));
			id.setAssetId(assetId);
			id.setTextType(videoSpeechText.getTextType());

			VideoSpeechTextEntity entity = new VideoSpeechTextEntity();
			entity.setVideoSpeechText(videoSpeechText);
			entity.setAssetId(assetId);
			entity.setId(id);
			videoSpeechTextEntityList.add(entity);
		}
		// All entities go to the storage manager in one call, using the storage context carried by
		// the request rather than one held by the task.
		MediaAnalysisStorageManager.getInstance().deleteVideoSpeechText(videoSpeechTextEntityList, request.getStorageContext());
		log.trace("<<DeleteVideoSpeechTextTask.executeTask");
		return new TaskResult<Void>();
	}

}
