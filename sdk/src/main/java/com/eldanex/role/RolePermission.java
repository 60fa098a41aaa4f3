package com.eldanex.role;

import java.io.Serializable;

/**
 * Whether a role may use one restricted function.
 */
public class RolePermission implements Serializable
{
	private static final long serialVersionUID = 1L;

	private RoleIdentifier roleId;
	private RestrictedFunctionalityTokenIdentifier rft;
	private boolean hasPermission;

	public RolePermission()
	{
	}

	public RoleIdentifier getRoleId()
	{
		return roleId;
	}

	public void setRoleId(RoleIdentifier roleId)
	{
		this.roleId = roleId;
	}

	public RestrictedFunctionalityTokenIdentifier getRft()
	{
		return rft;
	}

	public void setRft(RestrictedFunctionalityTokenIdentifier rft)
	{
		this.rft = rft;
	}

	/**
	 * @return true when the role may use the function
	 */
	public boolean hasPermission()
	{
		return hasPermission;
	}

	public void setHasPermission(boolean hasPermission)
	{
		this.hasPermission = hasPermission;
	}

}
