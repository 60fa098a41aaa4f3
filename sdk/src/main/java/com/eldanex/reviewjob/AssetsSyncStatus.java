package com.eldanex.reviewjob;

/**
 * The state of a run that syncs a Hightail review job's assets back, each with the text shown for it.
 */
public enum AssetsSyncStatus
{

	IN_PROGRESS("In Progress"), COMPLETED("Completed"), PARTIAL_COMPLETED("Partially Completed"), FAILED("Failed");

	private final String prompt;

	AssetsSyncStatus(String prompt)
	{
		this.prompt = prompt;
	}

	public String getPrompt()
	{
		return prompt;
	}
}
