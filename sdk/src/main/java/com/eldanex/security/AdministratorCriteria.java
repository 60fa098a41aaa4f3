/*
 * Serializable bean holding criteria for finding administrators: a type code, department, name
 * parts, login name, role, user group and a flag read through isOrOperator. Every field starts
 * unset (0, null or false) and changes only through its setter, with no checks.
 */
package com.eldanex.security;

import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.role.RoleIdentifier;
import java.io.Serializable;

/**
 * Search criteria for the users who may administer user groups or security policies.
 */
public class AdministratorCriteria implements Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * Any int is accepted here, and it is 0 when never set.
	 */
	private int administratorType;
	private TeamsIdentifier department;
	private String firstName;
	private String lastName;
	private String loginName;
	private RoleIdentifier roleId;
	private TeamsNumberIdentifier userGroupId;
	/**
	 * False unless set. Nothing in this class applies the criteria, so the meaning of this flag
	 * lies with the code that reads it.
	 */
	private boolean orOperator;

	public AdministratorCriteria()
	{
	}

	public int getAdministratorType()
	{
		return administratorType;
	}

	public void setAdministratorType(int administratorType)
	{
		this.administratorType = administratorType;
	}

	public TeamsIdentifier getDepartment()
	{
		return department;
	}

	public void setDepartment(TeamsIdentifier department)
	{
		this.department = department;
	}

	public String getFirstName()
	{
		return firstName;
	}

	public void setFirstName(String firstName)
	{
		this.firstName = firstName;
	}

	public String getLastName()
	{
		return lastName;
	}

	public void setLastName(String lastName)
	{
		this.lastName = lastName;
	}

	public String getLoginName()
	{
		return loginName;
	}

	public void setLoginName(String loginName)
	{
		this.loginName = loginName;
	}

	public RoleIdentifier getRoleId()
	{
		return roleId;
	}

	public void setRoleId(RoleIdentifier roleId)
	{
		this.roleId = roleId;
	}

	public TeamsNumberIdentifier getUserGroupId()
	{
		return userGroupId;
	}

	public void setUserGroupId(TeamsNumberIdentifier userGroupId)
	{
		this.userGroupId = userGroupId;
	}

	public boolean isOrOperator()
	{
		return orOperator;
	}

	public void setOrOperator(boolean orOperator)
	{
		this.orOperator = orOperator;
	}
}
