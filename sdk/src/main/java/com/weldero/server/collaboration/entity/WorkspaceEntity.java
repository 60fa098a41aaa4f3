/*
 * Holds one workspace row: a String id, a name and url, and two Long references, toolId and jobId.
 * The getters return exactly what the setters stored, and a new instance has every field null.
 */
package com.weldero.server.collaboration.entity;

import java.io.Serializable;

/**
 * Persistent WorkspaceEntity record of the collaboration.entity area, with the members the storage code uses.
 */
public class WorkspaceEntity implements Serializable {

	private static final long serialVersionUID = 1L;

	private Long toolId;
	private Long jobId;
	/**
	 * Unlike toolId and jobId, this id is a String, the same type as
	 * WorkspaceFileEntity.workspaceId.
	 */
	private String id;
	private String name;
	private String url;

	public Long getToolId() {
		return toolId;
	}

	public void setToolId(Long toolId) {
		this.toolId = toolId;
	}

	public Long getJobId() {
		return jobId;
	}

	public void setJobId(Long jobId) {
		this.jobId = jobId;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}


}
