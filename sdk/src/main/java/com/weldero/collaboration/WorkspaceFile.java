/*
 * Serializable bean linking one workspace file to an asset: the workspace id, the AssetIdentifier,
 * the file and version ids, and an upload status. The accessors only store and return the fields,
 * so any consistency between them is up to the caller.
 */
package com.weldero.collaboration;

import com.eldanex.asset.AssetIdentifier;
import java.io.Serializable;

/**
 * WorkspaceFile value type of the collaboration area, carried between the server and its clients.
 */
public class WorkspaceFile implements Serializable {

	private static final long serialVersionUID = 1L;

	private String workspaceId;
	private AssetIdentifier assetId;
	/**
	 * FileUploadStatus stays null until set; no default status is assigned here.
	 */
	private FileUploadStatus fileUploadStatus;
	private String versionId;
	private String fileId;

	public String getWorkspaceId() {
		return workspaceId;
	}

	public void setWorkspaceId(String workspaceId) {
		this.workspaceId = workspaceId;
	}

	public AssetIdentifier getAssetId() {
		return assetId;
	}

	public void setAssetId(AssetIdentifier assetId) {
		this.assetId = assetId;
	}

	public FileUploadStatus getFileUploadStatus() {
		return fileUploadStatus;
	}

	public void setFileUploadStatus(FileUploadStatus fileUploadStatus) {
		this.fileUploadStatus = fileUploadStatus;
	}

	public String getVersionId() {
		return versionId;
	}

	public void setVersionId(String versionId) {
		this.versionId = versionId;
	}

	public String getFileId() {
		return fileId;
	}

	public void setFileId(String fileId) {
		this.fileId = fileId;
	}


}
