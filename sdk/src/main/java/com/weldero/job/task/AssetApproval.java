/*
 * Records one approval decision on an asset: its AssetApprovalState, the asset and user
 * identifiers, the task and job ids, a date and a comment. The class only stores these values. It
 * does not check that the ids fit together or that a date is set.
 */
package com.weldero.job.task;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.user.UserIdentifier;
import java.io.Serializable;
import java.util.Date;

/**
 * AssetApproval value type of the job.task area, carried between the server and its clients.
 */
public class AssetApproval implements Serializable {

	private static final long serialVersionUID = 1L;

	private AssetApprovalState assetApprovalState;
	private AssetIdentifier assetId;
	/**
	 * Boxed Long ids, so an approval may carry null for the task or the job.
	 */
	private Long taskId;
	private UserIdentifier userId;
	/**
	 * Date is mutable and kept by reference, so changing the passed Date later changes this record
	 * too.
	 */
	private Date approvalDate;
	private String approvalComment;
	private Long jobId;

	public AssetApprovalState getAssetApprovalState() {
		return assetApprovalState;
	}

	public void setAssetApprovalState(AssetApprovalState assetApprovalState) {
		this.assetApprovalState = assetApprovalState;
	}

	public AssetIdentifier getAssetId() {
		return assetId;
	}

	public void setAssetId(AssetIdentifier assetId) {
		this.assetId = assetId;
	}

	public Long getTaskId() {
		return taskId;
	}

	public void setTaskId(Long taskId) {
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

	public String getApprovalComment() {
		return approvalComment;
	}

	public void setApprovalComment(String approvalComment) {
		this.approvalComment = approvalComment;
	}

	public Long getJobId() {
		return jobId;
	}

	public void setJobId(Long jobId) {
		this.jobId = jobId;
	}


}
