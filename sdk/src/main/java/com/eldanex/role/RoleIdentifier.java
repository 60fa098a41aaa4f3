package com.eldanex.role;

import com.eldanex.entity.TeamsNumberIdentifier;

/**
 * The identifier of a role (its numeric role id).
 */
public class RoleIdentifier extends TeamsNumberIdentifier
{
	private static final long serialVersionUID = 1L;

	public RoleIdentifier()
	{
	}

	public RoleIdentifier(Long roleId)
	{
		super(roleId);
	}

	public RoleIdentifier(long roleId)
	{
		super(roleId);
	}
}
