/*
 * Reports the outcome of a task operation: SUCCESS or FAILURE, a failure reason and a comment id.
 */
package com.weldero.job.task;

import java.io.Serializable;

/**
 * TaskOperationResult value type of the job.task area, carried between the server and its clients.
 */
public class TaskOperationResult implements Serializable {

	private static final long serialVersionUID = 1L;

	public enum FAILURE_REASON {
		ALREADY_APPROVED, ALREADY_REJECTED, INVALID_USER
	}

	public enum STATUS {
		FAILURE, SUCCESS
	}

	/**
	 * Reason is one of ALREADY_APPROVED, ALREADY_REJECTED or INVALID_USER; nothing here ties it to
	 * status, so read it together with getStatus().
	 */
	private FAILURE_REASON error;
	private STATUS status;
	private Long commentId;

	public FAILURE_REASON getError() {
		return error;
	}

	public void setError(FAILURE_REASON error) {
		this.error = error;
	}

	public STATUS getStatus() {
		return status;
	}

	public void setStatus(STATUS status) {
		this.status = status;
	}

	public Long getCommentId() {
		return commentId;
	}

	public void setCommentId(Long commentId) {
		this.commentId = commentId;
	}


}
