package com.weldero.collection.security;

import java.io.Serializable;

/**
 * CollectionAccessPermissions value type of the collection.security area, carried between the server and its clients.
 */
public class CollectionAccessPermissions implements Serializable {

	private static final long serialVersionUID = 1L;

	private String[] permissionNames;

	public String[] getPermissionNames() {
		return permissionNames;
	}

	public void setPermissionNames(String[] permissionNames) {
		this.permissionNames = permissionNames;
	}


}
