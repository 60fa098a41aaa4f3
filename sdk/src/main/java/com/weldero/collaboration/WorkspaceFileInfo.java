package com.weldero.collaboration;

import java.io.Serializable;

/**
 * WorkspaceFileInfo value type of the collaboration area, carried between the server and its clients.
 */
public class WorkspaceFileInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private String fileId;
	private String name;
	private String versionId;

	public String getFileId() {
		return fileId;
	}

	public void setFileId(String fileId) {
		this.fileId = fileId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getVersionId() {
		return versionId;
	}

	public void setVersionId(String versionId) {
		this.versionId = versionId;
	}


}
