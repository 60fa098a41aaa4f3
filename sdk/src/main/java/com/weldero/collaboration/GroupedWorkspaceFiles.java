/*
 * Holds workspace files in three groups: files that are new versions, files that are new, and a
 * string map of ignored versions.
 */
package com.weldero.collaboration;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * GroupedWorkspaceFiles value type of the collaboration area, carried between the server and its clients.
 */
public class GroupedWorkspaceFiles implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * The two lists are independent; nothing here stops one file from appearing in both.
	 */
	private List<WorkspaceFileData> newVersionFileList;
	private List<WorkspaceFileData> newFileList;
	/**
	 * Both key and value are strings; the map is null until set and returned without a copy.
	 */
	private Map<String,String> ignoredVersionsMap;

	public List<WorkspaceFileData> getNewVersionFileList() {
		return newVersionFileList;
	}

	public void setNewVersionFileList(List<WorkspaceFileData> newVersionFileList) {
		this.newVersionFileList = newVersionFileList;
	}

	public List<WorkspaceFileData> getNewFileList() {
		return newFileList;
	}

	public void setNewFileList(List<WorkspaceFileData> newFileList) {
		this.newFileList = newFileList;
	}

	public Map<String,String> getIgnoredVersionsMap() {
		return ignoredVersionsMap;
	}

	public void setIgnoredVersionsMap(Map<String,String> ignoredVersionsMap) {
		this.ignoredVersionsMap = ignoredVersionsMap;
	}


}
