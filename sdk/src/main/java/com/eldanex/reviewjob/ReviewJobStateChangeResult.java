/*
 * Carries the outcome for one job after a state change. The service returns one of these per
 * single-job call, and a list of them for the batch calls, each naming its job through
 * reviewJobId.
 */
package com.eldanex.reviewjob;

import com.eldanex.entity.TeamsIdentifier;
import java.io.Serializable;

/**
 * The outcome of a state change of a review job, task or asset: success, or failure with its reason.
 */
public class ReviewJobStateChangeResult implements Serializable
{
	private static final long serialVersionUID = 1L;

	private TeamsIdentifier reviewJobId;
	/**
	 * Set independently of error: nothing here fills error when result becomes FAILURE or clears
	 * it on SUCCESS, so check result before reading error.
	 */
	private STATUS result;
	private FAILURE_REASON error;
	private CloseReviewJobResult closeReviewJobResult;

	/** Whether the change went through. */
	public enum STATUS
	{
		SUCCESS, FAILURE
	}

	/** Why a change failed. */
	public enum FAILURE_REASON
	{
		/**
		 * The same reasons are reused by ReviewJobTaskStatusChangeError for failures on single
		 * tasks.
		 */
		ALREADY_APPROVED, ALREADY_REJECTED, ASSET_LIMIT_REACHED, DATABASE_ERROR, DEEP_ZOOM_CONTENT_ALREADY_EXISTS,
		DEEP_ZOOM_NOT_ENABLED, DUPLICATE_COMMENT, INVALID_STATE_CHANGE, INVALID_USER, JOB_INACTIVE, JOB_IN_DRAFT,
		NOT_ADMIN, NOT_FOUND, NO_DUE_DATE, NO_VALID_ASSETS, TASK_DELETED, TASK_INACTIVE, TASK_IN_DRAFT,
		TASK_STATUS_NOT_IN_PROGRESS
	}

	public TeamsIdentifier getReviewJobId()
	{
		return reviewJobId;
	}

	public void setReviewJobId(TeamsIdentifier reviewJobId)
	{
		this.reviewJobId = reviewJobId;
	}

	public STATUS getResult()
	{
		return result;
	}

	public void setResult(STATUS result)
	{
		this.result = result;
	}

	public FAILURE_REASON getError()
	{
		return error;
	}

	public void setError(FAILURE_REASON error)
	{
		this.error = error;
	}

	public CloseReviewJobResult getCloseReviewJobResult()
	{
		return closeReviewJobResult;
	}

	public void setCloseReviewJobResult(CloseReviewJobResult closeReviewJobResult)
	{
		this.closeReviewJobResult = closeReviewJobResult;
	}
}
