/*
 * Tree node pairing a UserGroup with the SecurityPermissions it holds on a policy, plus its child
 * nodes. getChildNodeList returns the live list, so a tree is built by adding to it.
 */
package com.eldanex.security;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A node of the user group tree with the permissions the group holds on one security policy.
 */
public class SecurityPolicyPermissionsTreeNode implements Serializable
{
	private static final long serialVersionUID = 1L;

	private UserGroup userGroup;
	private SecurityPermissions permissions;
	/**
	 * Starts as an empty list, so children can be added at once. The setter accepts any list, null
	 * included.
	 */
	private List<SecurityPolicyPermissionsTreeNode> childNodeList = new ArrayList<SecurityPolicyPermissionsTreeNode>();

	public SecurityPolicyPermissionsTreeNode()
	{
	}

	public UserGroup getUserGroup()
	{
		return userGroup;
	}

	public void setUserGroup(UserGroup userGroup)
	{
		this.userGroup = userGroup;
	}

	public SecurityPermissions getPermissions()
	{
		return permissions;
	}

	public void setPermissions(SecurityPermissions permissions)
	{
		this.permissions = permissions;
	}

	public List<SecurityPolicyPermissionsTreeNode> getChildNodeList()
	{
		return childNodeList;
	}

	public void setChildNodeList(List<SecurityPolicyPermissionsTreeNode> childNodeList)
	{
		this.childNodeList = childNodeList;
	}
}
