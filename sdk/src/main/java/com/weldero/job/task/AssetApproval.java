package com.weldero.job.task;

import com.eldanex.user.UserIdentifier;
import java.io.Serializable;
import java.util.Date;

/**
 * AssetApproval value type of the job.task area, carried between the server and its clients.
 */
public class AssetApproval implements Serializable {

	private static final long serialVersionUID = 1L;

	private Object assetApprovalState;
	private boolean assetId;
	private Object taskId;
	private UserIdentifier userId;
	private Date approvalDate;
	private Object approvalComment;
	private Object jobId;

	public Object getAssetApprovalState() {
		return assetApprovalState;
	}

	public void setAssetApprovalState(Object assetApprovalState) {
		this.assetApprovalState = assetApprovalState;
	}

	public boolean getAssetId() {
		return assetId;
	}

	public void setAssetId(boolean assetId) {
		this.assetId = assetId;
	}

	public Object getTaskId() {
		return taskId;
	}

	public void setTaskId(Object taskId) {
		this.taskId = taskId;
	}

	public UserIdentifier getUserId() {
		return userId;
	}

	public void setUserId(UserIdentifier userId) {
		this.userId = userId;
	}

	public Date getApprovalDate() {
		return approvalDate;
	}

	public void setApprovalDate(Date approvalDate) {
		this.approvalDate = approvalDate;
	}

	public Object getApprovalComment() {
		return approvalComment;
	}

	public void setApprovalComment(Object approvalComment) {
		this.approvalComment = approvalComment;
	}

	public Object getJobId() {
		return jobId;
	}

	public void setJobId(Object jobId) {
		this.jobId = jobId;
	}


}
