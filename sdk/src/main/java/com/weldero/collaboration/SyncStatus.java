package com.weldero.collaboration;

/**
 * Constants of SyncStatus in the collaboration area.
 */
public enum SyncStatus {

	COMPLETED, FAILED, IN_PROGRESS, PARTIAL_COMPLETED;


}
