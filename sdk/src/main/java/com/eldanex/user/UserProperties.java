/*
 * Bundles one TeamsUser with the groups it belongs to, the groups and security policies it
 * administers and two candidate-administrator flags, as the single serializable result that
 * retrieveUserProperties in the user service interfaces returns.
 */
package com.eldanex.user;

import com.eldanex.security.SecurityPolicy;
import com.eldanex.security.UserGroup;
import java.io.Serializable;

/**
 * A user with the groups the user belongs to and the groups and policies the user administers.
 */
public class UserProperties implements Serializable
{
	private static final long serialVersionUID = 1L;

	private TeamsUser teamsUser;
	private UserGroup[] userGroups;
	private UserGroup[] userGroupsAdministered;
	private SecurityPolicy[] securityPoliciesAdministered;
	/**
	 * Boolean objects rather than primitives, so both candidate flags start as null; unboxing
	 * either without a null check throws NullPointerException.
	 */
	private Boolean candidateSecurityPolicyAdmin;
	private Boolean candidateUserGroupAdmin;

	public UserProperties()
	{
	}

	/**
	 * Null until setTeamsUser is called.
	 */
	public TeamsUser getTeamsUser()
	{
		return teamsUser;
	}

	public void setTeamsUser(TeamsUser teamsUser)
	{
		this.teamsUser = teamsUser;
	}

	/**
	 * The three array getters return the stored arrays themselves and each is null until set, so
	 * callers must check for null before looping.
	 */
	public UserGroup[] getUserGroups()
	{
		return userGroups;
	}

	public void setUserGroups(UserGroup[] userGroups)
	{
		this.userGroups = userGroups;
	}

	public UserGroup[] getUserGroupsAdministered()
	{
		return userGroupsAdministered;
	}

	public void setUserGroupsAdministered(UserGroup[] userGroupsAdministered)
	{
		this.userGroupsAdministered = userGroupsAdministered;
	}

	public SecurityPolicy[] getSecurityPoliciesAdministered()
	{
		return securityPoliciesAdministered;
	}

	public void setSecurityPoliciesAdministered(SecurityPolicy[] securityPoliciesAdministered)
	{
		this.securityPoliciesAdministered = securityPoliciesAdministered;
	}

	public Boolean getCandidateSecurityPolicyAdmin()
	{
		return candidateSecurityPolicyAdmin;
	}

	public void setCandidateSecurityPolicyAdmin(Boolean candidateSecurityPolicyAdmin)
	{
		this.candidateSecurityPolicyAdmin = candidateSecurityPolicyAdmin;
	}

	public Boolean getCandidateUserGroupAdmin()
	{
		return candidateUserGroupAdmin;
	}

	public void setCandidateUserGroupAdmin(Boolean candidateUserGroupAdmin)
	{
		this.candidateUserGroupAdmin = candidateUserGroupAdmin;
	}
}
