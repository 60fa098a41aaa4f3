/*
 * Serializable set of seven boolean flags passed to retrieveVideoInsights. Six of them share names
 * with the parts of VideoInsights (speech text, labels, keywords, sentiments, faces, brands), and
 * the seventh is loadAllInsights.
 */
package com.weldero.mediaanalysis.video;

import java.io.Serializable;

/**
 * VideoInsightRequest value type of the mediaanalysis.video area, carried between the server and its clients.
 */
public class VideoInsightRequest implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Every flag is a primitive boolean, so a new request has all seven set to false until a
	 * setter changes them.
	 */
	private boolean loadSpeechText;
	/**
	 * Has no matching field in VideoInsights; the other six flags each pair with one part of that
	 * class.
	 */
	private boolean loadAllInsights;
	/**
	 * Matches the labels map in VideoInsights, which lists appearances by label name.
	 */
	private boolean loadLabels;
	/**
	 * Matches the keywords map in VideoInsights, keyed by keyword.
	 */
	private boolean loadKeywords;
	private boolean loadSentiments;
	private boolean loadFaces;
	private boolean loadBrands;

	public boolean isLoadSpeechText() {
		return loadSpeechText;
	}

	public void setLoadSpeechText(boolean loadSpeechText) {
		this.loadSpeechText = loadSpeechText;
	}

	public boolean isLoadAllInsights() {
		return loadAllInsights;
	}

	public void setLoadAllInsights(boolean loadAllInsights) {
		this.loadAllInsights = loadAllInsights;
	}

	public boolean isLoadLabels() {
		return loadLabels;
	}

	public void setLoadLabels(boolean loadLabels) {
		this.loadLabels = loadLabels;
	}

	public boolean isLoadKeywords() {
		return loadKeywords;
	}

	public void setLoadKeywords(boolean loadKeywords) {
		this.loadKeywords = loadKeywords;
	}

	public boolean isLoadSentiments() {
		return loadSentiments;
	}

	public void setLoadSentiments(boolean loadSentiments) {
		this.loadSentiments = loadSentiments;
	}

	public boolean isLoadFaces() {
		return loadFaces;
	}

	public void setLoadFaces(boolean loadFaces) {
		this.loadFaces = loadFaces;
	}

	public boolean isLoadBrands() {
		return loadBrands;
	}

	public void setLoadBrands(boolean loadBrands) {
		this.loadBrands = loadBrands;
	}


}
