package com.weldero.job.task;

/**
 * Constants of AssetApprovalState in the job.task area.
 */
public enum AssetApprovalState {

	APPROVED, NONE, REJECTED;
}
