package com.weldero.collection.security;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * The permissions one user holds on one collection, by permission name (for instance
 * "text.collection.permission.AssetViewPermission"); a permission never set counts as not granted.
 */
public class CollectionAccessControlDescriptor implements Serializable {

	private static final long serialVersionUID = 1L;

	private final Map<String, Boolean> permissions = new HashMap<String, Boolean>();

	/**
	 * @return whether the named permission is granted
	 */
	public boolean hasPermission(String permissionName) {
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
