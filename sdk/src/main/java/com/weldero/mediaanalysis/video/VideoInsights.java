package com.weldero.mediaanalysis.video;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * VideoInsights value type of the mediaanalysis.video area, carried between the server and its clients.
 */
public class VideoInsights implements Serializable {

	private static final long serialVersionUID = 1L;

	private List<VideoSpeechText> speechText;
	private List<VideoSentimentsInfo> sentiments;
	private List<VideoFaceInfo> faces;
	private List<VideoBrandInfo> brands;

	public List<VideoSpeechText> getSpeechText() {
		return speechText;
	}

	public void setSpeechText(List<VideoSpeechText> speechText) {
		this.speechText = speechText;
	}

	public List<VideoSentimentsInfo> getSentiments() {
		return sentiments;
	}

	public void setSentiments(List<VideoSentimentsInfo> sentiments) {
		this.sentiments = sentiments;
	}

	public List<VideoFaceInfo> getFaces() {
		return faces;
	}

	public void setFaces(List<VideoFaceInfo> faces) {
		this.faces = faces;
	}

	public List<VideoBrandInfo> getBrands() {
		return brands;
	}

	public void setBrands(List<VideoBrandInfo> brands) {
		this.brands = brands;
	}

	/** appearances of each label in the video, by label name */
	private Map<String, List<Appearance>> labels;
	/** appearances of each keyword in the video, by keyword */
	private Map<String, List<Appearance>> keywords;

	public Map<String, List<Appearance>> getLabels() {
		return labels;
	}

	public void setLabels(Map<String, List<Appearance>> labels) {
		this.labels = labels;
	}

	public Map<String, List<Appearance>> getKeywords() {
		return keywords;
	}

	public void setKeywords(Map<String, List<Appearance>> keywords) {
		this.keywords = keywords;
	}

}
