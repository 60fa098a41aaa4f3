/*
 * Links one import template, named by a string id, to one user group id; both are filled through
 * setters after the no-argument constructor.
 */
package com.eldanex.security;

import java.io.Serializable;

/**
 * The assignment of a user group to an import template.
 */
public class UserGroupImportTemplate implements Serializable
{
	private static final long serialVersionUID = 1L;

	private String importTemplateId;
	/**
	 * A primitive long, so an unset group id reads as 0 and never as null.
	 */
	private long userGroupId;

	public UserGroupImportTemplate()
	{
	}

	public String getImportTemplateId()
	{
		return importTemplateId;
	}

	public void setImportTemplateId(String importTemplateId)
	{
		this.importTemplateId = importTemplateId;
	}

	public long getUserGroupId()
	{
		return userGroupId;
	}

	public void setUserGroupId(long userGroupId)
	{
		this.userGroupId = userGroupId;
	}
}
