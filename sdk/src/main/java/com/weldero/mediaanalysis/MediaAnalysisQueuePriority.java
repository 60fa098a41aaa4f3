package com.weldero.mediaanalysis;

/**
 * Constants of MediaAnalysisQueuePriority in the mediaanalysis area.
 */
public enum MediaAnalysisQueuePriority {

	NONE;
}
