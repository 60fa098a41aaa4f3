package com.eldanex.security;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * The permissions a user holds on an object, by permission name; a permission never set is not held.
 */
public class AccessControlDescriptor implements Serializable
{
	private static final long serialVersionUID = 1L;

	private Map<String, Boolean> permissions = new HashMap<String, Boolean>();
	private boolean allGranted;

	public AccessControlDescriptor()
	{
	}

	/**
	 * A descriptor that holds every permission not set otherwise when allGranted is true.
	 */
	public AccessControlDescriptor(boolean allGranted)
	{
		this.allGranted = allGranted;
	}

	public void setPermission(String permissionName, boolean granted)
	{
		permissions.put(permissionName, Boolean.valueOf(granted));
	}

	/**
	 * @return true when the permission of that name is held
	 */
	public boolean hasPermission(String permissionName)
	{
		Boolean granted = permissions.get(permissionName);
		return granted == null ? allGranted : granted.booleanValue();
	}

}
