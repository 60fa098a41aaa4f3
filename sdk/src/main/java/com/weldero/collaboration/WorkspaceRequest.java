/*
 * Serializable request bean carrying a workspace name, a description, and two String lists of
 * users and managers; all four start null.
 */
package com.weldero.collaboration;

import java.io.Serializable;
import java.util.List;

/**
 * WorkspaceRequest value type of the collaboration area, carried between the server and its clients.
 */
public class WorkspaceRequest implements Serializable {

	private static final long serialVersionUID = 1L;

	private String name;
	private String description;
	/**
	 * setUsers and setManagers keep the caller's list object, so later edits to that list show
	 * through the getters.
	 */
	private List<String> users;
	private List<String> managers;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public List<String> getUsers() {
		return users;
	}

	public void setUsers(List<String> users) {
		this.users = users;
	}

	public List<String> getManagers() {
		return managers;
	}

	public void setManagers(List<String> managers) {
		this.managers = managers;
	}


}
