/*
 * Serializable holder for one access type, namely its name, numeric id, and separate manage and
 * download flags, all set and read through plain accessors with no checks.
 */
package com.weldero.collection.security;

import com.eldanex.entity.TeamsNumberIdentifier;
import java.io.Serializable;

/**
 * AccessType value type of the collection.security area, carried between the server and its clients.
 */
public class AccessType implements Serializable {

	private static final long serialVersionUID = 1L;

	private String name;
	/**
	 * Both permission flags are primitives and default to false until set.
	 */
	private boolean managePermission;
	private boolean downloadPermission;
	/**
	 * Has the same type as CollectionShareAccessInfo's accessId.
	 */
	private TeamsNumberIdentifier id;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean getManagePermission() {
		return managePermission;
	}

	public void setManagePermission(boolean managePermission) {
		this.managePermission = managePermission;
	}

	public boolean getDownloadPermission() {
		return downloadPermission;
	}

	public void setDownloadPermission(boolean downloadPermission) {
		this.downloadPermission = downloadPermission;
	}

	public TeamsNumberIdentifier getId() {
		return id;
	}

	public void setId(TeamsNumberIdentifier id) {
		this.id = id;
	}


}
