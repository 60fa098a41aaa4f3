package com.weldero.collaboration;

import java.io.Serializable;

/**
 * Workspace value type of the collaboration area, carried between the server and its clients.
 */
public class Workspace implements Serializable {

	private static final long serialVersionUID = 1L;

	private String url;
	private String id;
	private String name;

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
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


}
