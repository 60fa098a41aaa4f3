/*
 * Groups a role id with that role's RolePermission entries, one record per role as returned by the
 * permission lookups.
 */
package com.eldanex.role;

import java.io.Serializable;

/**
 * The permissions of one role on the restricted functions.
 */
public class RolePermissions implements Serializable
{
	private static final long serialVersionUID = 1L;

	private RoleIdentifier roleId;
	private RolePermission[] permissions;

	public RolePermissions()
	{
	}

	/**
	 * Stores the array reference it is given; later changes to that array by the caller show
	 * through getPermissions.
	 */
	public RolePermissions(RoleIdentifier roleId, RolePermission[] permissions)
	{
		this.roleId = roleId;
		this.permissions = permissions;
	}

	public RoleIdentifier getRoleId()
	{
		return roleId;
	}

	public void setRoleId(RoleIdentifier roleId)
	{
		this.roleId = roleId;
	}

	public RolePermission[] getPermissions()
	{
		return permissions;
	}

	public void setPermissions(RolePermission[] permissions)
	{
		this.permissions = permissions;
	}
}
