/*
 * Pairs a role id with a feature id and a flag saying whether that feature is on for that role;
 * retrieveFeaturePermissions returns lists of these.
 */
package com.eldanex.role;

import com.eldanex.entity.TeamsIdentifier;
import java.io.Serializable;

/**
 * Whether a feature is enabled for a role.
 */
public class RoleFeatureEnablement implements Serializable
{
	private static final long serialVersionUID = 1L;

	private RoleIdentifier roleId;
	private TeamsIdentifier featureId;
	/**
	 * A primitive boolean, so a newly built instance reads as disabled until setEnabled(true) is
	 * called.
	 */
	private boolean enabled;

	public RoleFeatureEnablement()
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

	public TeamsIdentifier getFeatureId()
	{
		return featureId;
	}

	public void setFeatureId(TeamsIdentifier featureId)
	{
		this.featureId = featureId;
	}

	public boolean isEnabled()
	{
		return enabled;
	}

	public void setEnabled(boolean enabled)
	{
		this.enabled = enabled;
	}
}
