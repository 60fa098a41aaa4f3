/*
 * Serializable bean for one piece of text from a video: an id, its kind as a VideoTextType (SPEECH
 * or OCR), the text itself, and start and end times kept as Strings.
 */
package com.weldero.mediaanalysis.video;

import java.io.Serializable;

/**
 * VideoSpeechText value type of the mediaanalysis.video area, carried between the server and its clients.
 */
public class VideoSpeechText implements Serializable {

	private static final long serialVersionUID = 1L;

	private String textId;
	/**
	 * Null until set; otherwise one of the two VideoTextType constants.
	 */
	private VideoTextType textType;
	private String text;
	/**
	 * Start and end are Strings, so ordering or subtracting them needs parsing first; the class
	 * does not check that end comes after start.
	 */
	private String startTime;
	private String endTime;

	public String getTextId() {
		return textId;
	}

	public void setTextId(String textId) {
		this.textId = textId;
	}

	public VideoTextType getTextType() {
		return textType;
	}

	public void setTextType(VideoTextType textType) {
		this.textType = textType;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public String getStartTime() {
		return startTime;
	}

	public void setStartTime(String startTime) {
		this.startTime = startTime;
	}

	public String getEndTime() {
		return endTime;
	}

	public void setEndTime(String endTime) {
		this.endTime = endTime;
	}


}
