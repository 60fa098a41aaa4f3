package com.weldero.mediaanalysis;

/**
 * State of an asset in the media analysis queue; the prompt is the status name as stored and
 * compared (ALL selects every state in a retrieval).
 */
public enum MediaAnalysisQueueStatus {

	ALL("ALL"), QUEUED("QUEUED"), STARTED("STARTED"), INPROGRESS("INPROGRESS"), COMPLETED("COMPLETED"), ERROR("ERROR");

	private final String prompt;

	MediaAnalysisQueueStatus(String prompt) {
		this.prompt = prompt;
	}

	public String getPrompt() {
		return prompt;
	}
}
