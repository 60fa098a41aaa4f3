package com.weldero.mediaanalysis.video;

/**
 * Kind of text found in a video by analysis: spoken words or text shown on screen.
 */
public enum VideoTextType {
	SPEECH, OCR
}
