package com.weldero.server.mediaanalysis.entity;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.server.common.entity.TeamsEntity;
import com.weldero.mediaanalysis.video.VideoSpeechText;
import com.weldero.mediaanalysis.video.VideoTextType;

import java.io.Serializable;

/**
 * text, startTime and endTime are stored both here and on the wrapped VideoSpeechText. Their
 * getters read the wrapped object and fall back to the local copies when it is absent.
 */
public class VideoSpeechTextEntity implements TeamsEntity, Serializable {
	private VideoSpeechText videoSpeechText = new VideoSpeechText();
	/**
	 * The composite VideoSpeechTextMapping id is held here, separate from the wrapped text id.
	 */
	private VideoSpeechTextMapping id;
	private AssetIdentifier assetId;
	private String text;
	private String startTime;
	private String endTime;

	public VideoSpeechTextMapping getId() {
		return id;
	}
	public void setId(VideoSpeechTextMapping id) {
		this.id = id;
	}
	public AssetIdentifier getAssetId() {
		return this.assetId;
	}
	public void setAssetId(AssetIdentifier assetId) {
		this.assetId = assetId;
	}
	/**
	 * Long.valueOf throws NumberFormatException when the stored text id is not numeric; a null one gives null.
	 */
	public Long getTextId() {
		if (videoSpeechText != null && videoSpeechText.getTextId() != null) {
			return Long.valueOf(videoSpeechText.getTextId());
		}
		return null;
	}
	public void setTextId(Long id) {
		if (videoSpeechText != null) {
			// A null id is stored as null, which getTextId gives back as null.
			videoSpeechText.setTextId(id == null ? null : String.valueOf(id));
		}
	}
	public String getText() {
		if (videoSpeechText != null) {
			return videoSpeechText.getText();
		}
		// Without a wrapped object, returns the locally stored text, set only through setText.
		return this.text;
	}
	public void setText(String text) {
		if (videoSpeechText != null) {
			videoSpeechText.setText(text);
		}
		// Written to both copies so that the getter and the wrapped object agree.
		this.text = text;
	}
	public VideoTextType getTextType() {
		if (videoSpeechText != null) {
			return videoSpeechText.getTextType();
		}
		return null;
	}
	public void setTextType(VideoTextType textType) {
		if (videoSpeechText != null) {
			videoSpeechText.setTextType(textType);
		}
	}
	public String getStartTime() {
		if (videoSpeechText != null) {
			return videoSpeechText.getStartTime();
		}
		// Without a wrapped object, returns the local copy, which only setStartTime keeps up to date.
		return this.startTime;
	}
	public void setStartTime(String startTime) {
		if (videoSpeechText != null) {
			videoSpeechText.setStartTime(startTime);
		}
		this.startTime = startTime;
	}
	public String getEndTime() {
		if (videoSpeechText != null) {
			return videoSpeechText.getEndTime();
		}
		// Without a wrapped object, returns the local copy, which is kept in step by setEndTime.
		return this.endTime;
	}
	public void setEndTime(String endTime) {
		if (videoSpeechText != null) {
			videoSpeechText.setEndTime(endTime);
		}
		this.endTime = endTime;
	}
	public VideoSpeechText getVideoSpeechText() {
		return videoSpeechText;
	}
	public void setVideoSpeechText(VideoSpeechText videoSpeechText) {
		// Replacing the wrapped object does not refresh the local text and time fields.
		this.videoSpeechText = videoSpeechText;
	}
	@Override
	public TeamsIdentifier getEntityId() {
		// Speech text rows share their asset's identifier.
		return this.assetId;
	}

}
