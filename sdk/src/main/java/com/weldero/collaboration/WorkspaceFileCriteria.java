package com.weldero.collaboration;

import java.io.Serializable;

/**
 * WorkspaceFileCriteria value type of the collaboration area, carried between the server and its clients.
 */
public class WorkspaceFileCriteria implements Serializable {

	private static final long serialVersionUID = 1L;

	private ApprovalType approvalType;

	public ApprovalType getApprovalType() {
		return approvalType;
	}

	public void setApprovalType(ApprovalType approvalType) {
		this.approvalType = approvalType;
	}


}
