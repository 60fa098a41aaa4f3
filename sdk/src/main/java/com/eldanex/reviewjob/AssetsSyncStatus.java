package com.eldanex.reviewjob;

/**
 * The state of a run that syncs a Hightail review job's assets back.
 */
public enum AssetsSyncStatus
{

	IN_PROGRESS, COMPLETED, PARTIAL_COMPLETED, FAILED
}
