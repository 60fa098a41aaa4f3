package com.eldanex.search;

import java.io.Serializable;

/**
 * Hit counts of a search by object type: assets, folders and users.
 */
public class SearchTypeCounts implements Serializable {

	private static final long serialVersionUID = 1L;

	private Long assetCount;
	private Long folderCount;
	private Long userCount;

	/** Returns the assetCount. */
	public Long getAssetCount() {
		return assetCount;
	}

	/** Sets the assetCount. */
	public void setAssetCount(Long assetCount) {
		this.assetCount = assetCount;
	}

	/** Returns the folderCount. */
	public Long getFolderCount() {
		return folderCount;
	}

	/** Sets the folderCount. */
	public void setFolderCount(Long folderCount) {
		this.folderCount = folderCount;
	}

	/** Returns the userCount. */
	public Long getUserCount() {
		return userCount;
	}

	/** Sets the userCount. */
	public void setUserCount(Long userCount) {
		this.userCount = userCount;
	}

public SearchTypeCounts() {
}

/** The given counts. */
public SearchTypeCounts(Long assetCount, Long folderCount, Long userCount) {
	this.assetCount = assetCount;
	this.folderCount = folderCount;
	this.userCount = userCount;
}
}
