package com.weldero.mediaanalysis;

/**
 * Kind of media analysis a queued asset goes through; value is the name compared in the
 * response processing.
 */
public enum MediaAnalysisJobType {

	COLOR_ANALYSIS("COLOR_ANALYSIS"), IMAGE_ANALYSIS("IMAGE_ANALYSIS"), INTELLIGENT_CROP("INTELLIGENT_CROP"), VIDEO_ANALYSIS("VIDEO_ANALYSIS");

	public final String value;

	MediaAnalysisJobType(String value) {
		this.value = value;
	}
}
