package com.weldero.job;

/**
 * Status of a job instance. The value orders the statuses when job lists are sorted by status;
 * the prompt is the text shown for a step in that status.
 */
public enum Status {

	INPROGRESS(1, "In Progress"), COMPLETED(2, "Completed"), COMPLETED_WITH_ERRORS(3, "Completed with errors"), FAILED(4, "Failed");

	private final int value;
	private final String prompt;

	Status(int value, String prompt) {
		this.value = value;
		this.prompt = prompt;
	}

	public int getValue() {
		return value;
	}

	public String getPrompt() {
		return prompt;
	}
}
