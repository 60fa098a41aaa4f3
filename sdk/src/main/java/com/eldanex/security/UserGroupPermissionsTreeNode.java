package com.eldanex.security;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A node of the user group tree with the flags of a permission search: whether the group matched the search and whether it holds the permission.
 */
public class UserGroupPermissionsTreeNode implements Serializable
{
	private static final long serialVersionUID = 1L;

	private UserGroup userGroup;
	private List<UserGroupPermissionsTreeNode> childNodeList = new ArrayList<UserGroupPermissionsTreeNode>();
	private boolean searchedUserGroup;
	private boolean userGroupHasPermission;

	public UserGroupPermissionsTreeNode()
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

	public List<UserGroupPermissionsTreeNode> getChildNodeList()
	{
		return childNodeList;
	}

	public void setChildNodeList(List<UserGroupPermissionsTreeNode> childNodeList)
	{
		this.childNodeList = childNodeList;
	}

	public void setUserGroupHasPermission(boolean userGroupHasPermission)
	{
		this.userGroupHasPermission = userGroupHasPermission;
	}

	/**
	 * @return true when the group matched the search
	 */
	public boolean getIsSearchableUserGroup()
	{
		return searchedUserGroup;
	}

	public void setIsSearchedUserGroup(boolean searchedUserGroup)
	{
		this.searchedUserGroup = searchedUserGroup;
	}

	public boolean getUserGroupHasPermission()
	{
		return userGroupHasPermission;
	}

}
