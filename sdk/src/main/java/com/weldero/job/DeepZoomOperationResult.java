/*
 * Serializable result of a deep zoom request: an overall status, one failure reason, the asset
 * total, the job id, and a map of ignored entries with their reasons. The three nested enums give
 * the allowed values for status and reasons.
 */
package com.weldero.job;

import java.io.Serializable;
import java.util.Map;

/**
 * DeepZoomOperationResult value type of the job area, carried between the server and its clients.
 */
public class DeepZoomOperationResult implements Serializable {

	private static final long serialVersionUID = 1L;

	public enum STATUS {
		FAILED, PARTIAL_SUCCESS, SUCCESS
	}

	/**
	 * Reasons that fail the whole request, as against the per-entry IGNORED_REASON values.
	 */
	public enum FAILURE_REASON {
		ASSET_LIMIT_REACHED, DEEP_ZOOM_CONTENT_ALREADY_EXISTS, DEEP_ZOOM_NOT_ENABLED, NO_VALID_ASSETS
	}

	/**
	 * DEEP_ZOOM_CONTENT_ALREADY_EXISTS appears in both reason enums, so callers must check which
	 * enum they hold.
	 */
	public enum IGNORED_REASON {
		CONTENT_LOCKED, DEEP_ZOOM_CONTENT_ALREADY_EXISTS, INVALID_CONTENT_TYPE, NO_PERMISSIONS
	}

	private STATUS status;
	private FAILURE_REASON failureReason;
	/**
	 * A primitive that reads 0 until set.
	 */
	private long totalAssetCount;
	/**
	 * A boxed Long that stays null until set.
	 */
	private Long jobId;
	/**
	 * Stored and returned as given; it is null until set.
	 */
	private Map<String,IGNORED_REASON> ignoredAssetsMap;

	public STATUS getStatus() {
		return status;
	}

	public void setStatus(STATUS status) {
		this.status = status;
	}

	public FAILURE_REASON getFailureReason() {
		return failureReason;
	}

	public void setFailureReason(FAILURE_REASON failureReason) {
		this.failureReason = failureReason;
	}

	public long getTotalAssetCount() {
		return totalAssetCount;
	}

	public void setTotalAssetCount(long totalAssetCount) {
		this.totalAssetCount = totalAssetCount;
	}

	public Long getJobId() {
		return jobId;
	}

	public void setJobId(Long jobId) {
		this.jobId = jobId;
	}

	public Map<String,IGNORED_REASON> getIgnoredAssetsMap() {
		return ignoredAssetsMap;
	}

	public void setIgnoredAssetsMap(Map<String,IGNORED_REASON> ignoredAssetsMap) {
		this.ignoredAssetsMap = ignoredAssetsMap;
	}


}
