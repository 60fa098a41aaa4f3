package com.eldanex.container;

import java.io.Serializable;

/**
 * Counts of the children of a container.
 */
public class ContainerChildCounts implements Serializable {

	private static final long serialVersionUID = 1L;

	private Long assetCount;
	private Long containerCount;
	private Long totalChildCount;

	/** Returns the assetCount. */
	public Long getAssetCount() {
		return assetCount;
	}

	/** Sets the assetCount. */
	public void setAssetCount(Long assetCount) {
		this.assetCount = assetCount;
	}

	/** Returns the containerCount. */
	public Long getContainerCount() {
		return containerCount;
	}

	/** Sets the containerCount. */
	public void setContainerCount(Long containerCount) {
		this.containerCount = containerCount;
	}

	/** Returns the totalChildCount. */
	public Long getTotalChildCount() {
		return totalChildCount;
	}

	/** Sets the totalChildCount. */
	public void setTotalChildCount(Long totalChildCount) {
		this.totalChildCount = totalChildCount;
	}

}
