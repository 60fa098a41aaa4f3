package com.weldero.collection.security;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * The permissions one user holds on one collection, by permission name (for instance
 * "text.collection.permission.AssetViewPermission"); a permission never set counts as not granted,
 * except in a full-access descriptor (the collection's owner), which grants every permission.
 */
public class CollectionAccessControlDescriptor implements Serializable {

	private static final long serialVersionUID = 1L;

	private final Map<String, Boolean> permissions = new HashMap<String, Boolean>();

	/** Whether every permission is granted, set or not (the owner's descriptor). */
	private boolean fullAccess;

	public CollectionAccessControlDescriptor() {
	}

	/**
	 * A descriptor that grants every permission when fullAccess is true (the collection's owner).
	 */
	public CollectionAccessControlDescriptor(Boolean fullAccess) {
		this.fullAccess = fullAccess != null && fullAccess.booleanValue();
	}

	public boolean isFullAccess() {
		return fullAccess;
	}

	/**
	 * @return whether the named permission is granted
	 */
	public boolean hasPermission(String permissionName) {
		if (fullAccess) {
			return true;
		}
		Boolean granted = permissions.get(permissionName);
		return granted != null && granted.booleanValue();
	}

	/**
	 * Grants or withdraws the named permission.
	 */
	public void setPermission(String permissionName, boolean granted) {
		permissions.put(permissionName, Boolean.valueOf(granted));
	}

	/**
	 * @return the permissions set on the descriptor, granted or not, by name
	 */
	public Map<String, Boolean> getPermissions() {
		return new HashMap<String, Boolean>(permissions);
	}
}
