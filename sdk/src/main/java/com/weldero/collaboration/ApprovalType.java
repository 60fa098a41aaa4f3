package com.weldero.collaboration;

/**
 * Constants of ApprovalType in the collaboration area.
 */
public enum ApprovalType {

	APPROVED, NONE, REJECTED;
}
