/*
 * Serializable bean describing one workspace file: its name, file and version ids, linked
 * AssetIdentifier, approval type and date, MIME type, creator name, and preview and file URLs.
 * WorkspaceFileCollection carries a list of these, and WorkspaceFileCriteria holds the same
 * ApprovalType type. Getters and setters pass values straight through with no checks.
 */
package com.weldero.collaboration;

import com.eldanex.asset.AssetIdentifier;
import java.io.Serializable;
import java.util.Date;

/**
 * WorkspaceFileData value type of the collaboration area, carried between the server and its clients.
 */
public class WorkspaceFileData implements Serializable {

	private static final long serialVersionUID = 1L;

	private String name;
	private ApprovalType approvalType;
	private String fileId;
	private String versionId;
	private AssetIdentifier assetId;
	/**
	 * getApprovalDate returns the stored Date instance itself, and Date is mutable, so a caller
	 * that changes the returned object changes this bean's value too.
	 */
	private Date approvalDate;
	private String mimeType;
	private String creatorName;
	/**
	 * Both URLs are plain Strings; nothing here checks their form.
	 */
	private String previewUrl;
	private String fileUrl;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public ApprovalType getApprovalType() {
		return approvalType;
	}

	public void setApprovalType(ApprovalType approvalType) {
		this.approvalType = approvalType;
	}

	public String getFileId() {
		return fileId;
	}

	public void setFileId(String fileId) {
		this.fileId = fileId;
	}

	public String getVersionId() {
		return versionId;
	}

	public void setVersionId(String versionId) {
		this.versionId = versionId;
	}

	public AssetIdentifier getAssetId() {
		return assetId;
	}

	public void setAssetId(AssetIdentifier assetId) {
		this.assetId = assetId;
	}

	public Date getApprovalDate() {
		return approvalDate;
	}

	public void setApprovalDate(Date approvalDate) {
		this.approvalDate = approvalDate;
	}

	public String getMimeType() {
		return mimeType;
	}

	public void setMimeType(String mimeType) {
		this.mimeType = mimeType;
	}

	public String getCreatorName() {
		return creatorName;
	}

	public void setCreatorName(String creatorName) {
		this.creatorName = creatorName;
	}

	public String getPreviewUrl() {
		return previewUrl;
	}

	public void setPreviewUrl(String previewUrl) {
		this.previewUrl = previewUrl;
	}

	public String getFileUrl() {
		return fileUrl;
	}

	public void setFileUrl(String fileUrl) {
		this.fileUrl = fileUrl;
	}


}
