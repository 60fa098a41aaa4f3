package com.eldanex.security;

import java.io.Serializable;
import java.util.Map;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.user.UserIdentifier;

/**
 * The permissions a user holds on an asset: the summary over all policies and the permissions
 * per security policy, with the policies themselves.
 */
public class SecurityPermissionsSummary implements Serializable
{
	private static final long serialVersionUID = 1L;

	private UserIdentifier userId;
	private AssetIdentifier assetId;
	private SecurityPermissions summaryPermissions;
	private Map<TeamsNumberIdentifier, SecurityPermissions> securityPolicyPermissions;
	private SecurityPolicy[] securityPolicies;

	public SecurityPermissionsSummary()
	{
	}

	public SecurityPermissionsSummary(UserIdentifier userId, AssetIdentifier assetId, SecurityPermissions summaryPermissions,
			Map<TeamsNumberIdentifier, SecurityPermissions> securityPolicyPermissions)
	{
		this.userId = userId;
		this.assetId = assetId;
		this.summaryPermissions = summaryPermissions;
		this.securityPolicyPermissions = securityPolicyPermissions;
	}

	public UserIdentifier getUserId()
	{
		return userId;
	}

	public AssetIdentifier getAssetId()
	{
		return assetId;
	}

	public SecurityPermissions getSummaryPermissions()
	{
		return summaryPermissions;
	}

	public Map<TeamsNumberIdentifier, SecurityPermissions> getSecurityPolicyPermissions()
	{
		return securityPolicyPermissions;
	}

	/**
	 * @return the ids of the policies the summary holds permissions for, or null when it holds none
	 */
	public TeamsNumberIdentifier[] getSummarySecurityPolicyIds()
	{
		if (securityPolicyPermissions == null || securityPolicyPermissions.isEmpty())
		{
			return null;
		}
		return securityPolicyPermissions.keySet().toArray(new TeamsNumberIdentifier[securityPolicyPermissions.size()]);
	}

	public SecurityPolicy[] getSecurityPolicies()
	{
		return securityPolicies;
	}

	public void setSecurityPolicies(SecurityPolicy[] securityPolicies)
	{
		this.securityPolicies = securityPolicies;
	}
}
