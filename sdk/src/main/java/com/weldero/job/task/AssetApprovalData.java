/*
 * Groups asset identifiers into three lists: assets with no operation, approved assets and
 * rejected assets. Each list is read and written whole through plain accessors, with no copying
 * and no checks between the lists.
 */
package com.weldero.job.task;

import com.eldanex.asset.AssetIdentifier;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * AssetApprovalData value type of the job.task area, carried between the server and its clients.
 */
public class AssetApprovalData implements Serializable {

	private static final long serialVersionUID = 1L;

	private List<AssetIdentifier> noOperationAssets;
	/**
	 * Approved and rejected lists are typed ArrayList, unlike the List of no-operation assets, so
	 * their setters accept only an ArrayList; all three stay null until set.
	 */
	private ArrayList<AssetIdentifier> approvedAssets;
	private ArrayList<AssetIdentifier> rejectedAssets;

	public List<AssetIdentifier> getNoOperationAssets() {
		return noOperationAssets;
	}

	public void setNoOperationAssets(List<AssetIdentifier> noOperationAssets) {
		this.noOperationAssets = noOperationAssets;
	}

	public ArrayList<AssetIdentifier> getApprovedAssets() {
		return approvedAssets;
	}

	public void setApprovedAssets(ArrayList<AssetIdentifier> approvedAssets) {
		this.approvedAssets = approvedAssets;
	}

	public ArrayList<AssetIdentifier> getRejectedAssets() {
		return rejectedAssets;
	}

	public void setRejectedAssets(ArrayList<AssetIdentifier> rejectedAssets) {
		this.rejectedAssets = rejectedAssets;
	}


}
