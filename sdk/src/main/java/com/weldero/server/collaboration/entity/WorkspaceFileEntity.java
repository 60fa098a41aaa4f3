/*
 * Ties one file to a workspace. workspaceId and fileId are Strings, originalAssetId is a
 * TeamsIdentifier, and workspaceFile is the full WorkspaceFile value. The accessors only store and
 * return references, so no field is checked or copied.
 */
package com.weldero.server.collaboration.entity;

import com.eldanex.entity.TeamsIdentifier;
import com.weldero.collaboration.WorkspaceFile;
import java.io.Serializable;

/**
 * Persistent WorkspaceFileEntity record of the collaboration.entity area, with the members the storage code uses.
 */
public class WorkspaceFileEntity implements Serializable {

	private static final long serialVersionUID = 1L;

	private WorkspaceFile workspaceFile;
	private TeamsIdentifier originalAssetId;
	/**
	 * Same String type as WorkspaceEntity.id, but nothing here checks that such a workspace
	 * exists.
	 */
	private String workspaceId;
	private String fileId;

	public WorkspaceFile getWorkspaceFile() {
		return workspaceFile;
	}

	public void setWorkspaceFile(WorkspaceFile workspaceFile) {
		this.workspaceFile = workspaceFile;
	}

	public TeamsIdentifier getOriginalAssetId() {
		return originalAssetId;
	}

	public void setOriginalAssetId(TeamsIdentifier originalAssetId) {
		this.originalAssetId = originalAssetId;
	}

	public String getWorkspaceId() {
		return workspaceId;
	}

	public void setWorkspaceId(String workspaceId) {
		this.workspaceId = workspaceId;
	}

	public String getFileId() {
		return fileId;
	}

	public void setFileId(String fileId) {
		this.fileId = fileId;
	}


}
