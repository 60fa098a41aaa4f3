package com.eldanex.security;

import java.io.Serializable;

/**
 * One permission of a security policy for a user group: its name (a message key), whether it
 * is granted, whether it may be edited, and whether a child group differs from it.
 */
public class SecurityPermission implements Serializable
{
	private static final long serialVersionUID = 1L;

	private String permissionName;
	private boolean granted;
	private boolean editable = true;
	private boolean childDifferent;

	public SecurityPermission()
	{
	}

	public SecurityPermission(String permissionName, boolean granted)
	{
		this.permissionName = permissionName;
		this.granted = granted;
	}

	public String getPermissionName()
	{
		return permissionName;
	}

	public void setPermissionName(String permissionName)
	{
		this.permissionName = permissionName;
	}

	public boolean isGranted()
	{
		return granted;
	}

	/**
	 * @return the same as {@link #isGranted()}
	 */
	public boolean getGranted()
	{
		return granted;
	}

	public void setGranted(boolean granted)
	{
		this.granted = granted;
	}

	public boolean isEditable()
	{
		return editable;
	}

	public void setEditable(boolean editable)
	{
		this.editable = editable;
	}

	/**
	 * @return true when a child user group holds this permission differently
	 */
	public boolean isChildDifferent()
	{
		return childDifferent;
	}

	public void setChildDifferent(boolean childDifferent)
	{
		this.childDifferent = childDifferent;
	}

	@Override
	public String toString()
	{
		return permissionName + "=" + granted;
	}
}
