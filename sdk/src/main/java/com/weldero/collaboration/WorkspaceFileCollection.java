package com.weldero.collaboration;

import java.io.Serializable;
import java.util.List;

/**
 * WorkspaceFileCollection value type of the collaboration area, carried between the server and its clients.
 */
public class WorkspaceFileCollection implements Serializable {

	private static final long serialVersionUID = 1L;

	private List<WorkspaceFileData> workspaceFileDataList;

	public List<WorkspaceFileData> getWorkspaceFileDataList() {
		return workspaceFileDataList;
	}

	public void setWorkspaceFileDataList(List<WorkspaceFileData> workspaceFileDataList) {
		this.workspaceFileDataList = workspaceFileDataList;
	}


}
