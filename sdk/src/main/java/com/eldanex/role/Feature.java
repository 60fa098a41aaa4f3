/*
 * Holds one feature as four descriptive strings (action, action details, target, target details)
 * plus a custom marker, keyed by a TeamsIdentifier. RoleService.findFeatures searches by the same
 * four strings, removeFeatures takes these ids, and RoleFeatureEnablement links this id to a role.
 */
package com.eldanex.role;

import com.eldanex.entity.TeamsIdentifier;
import java.io.Serializable;

/**
 * A feature (FET): an action on a target that roles can be allowed, system-defined or custom.
 */
public class Feature implements Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * The feature's key; RoleFeatureEnablement.featureId and the id list passed to removeFeatures
	 * use the same TeamsIdentifier type.
	 */
	private TeamsIdentifier id;
	private String action;
	private String actionDetails;
	private String target;
	private String targetDetails;
	private String customFET;

	public Feature()
	{
	}

	public TeamsIdentifier getId()
	{
		return id;
	}

	public void setId(TeamsIdentifier id)
	{
		this.id = id;
	}

	public String getAction()
	{
		return action;
	}

	public void setAction(String action)
	{
		this.action = action;
	}

	public String getActionDetails()
	{
		return actionDetails;
	}

	public void setActionDetails(String actionDetails)
	{
		this.actionDetails = actionDetails;
	}

	public String getTarget()
	{
		return target;
	}

	public void setTarget(String target)
	{
		this.target = target;
	}

	public String getTargetDetails()
	{
		return targetDetails;
	}

	public void setTargetDetails(String targetDetails)
	{
		this.targetDetails = targetDetails;
	}

	public String getCustomFET()
	{
		return customFET;
	}

	public void setCustomFET(String customFET)
	{
		this.customFET = customFET;
	}
}
