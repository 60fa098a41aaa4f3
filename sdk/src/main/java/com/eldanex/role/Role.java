package com.eldanex.role;

import java.io.Serializable;

/**
 * A role: the set of features and restricted functions its users may use.
 */
public class Role implements Serializable
{
	private static final long serialVersionUID = 1L;

	/** The administrator role: every feature is enabled for it. */
	public static final RoleIdentifier ADMIN_ACCESS_ID = new RoleIdentifier(1L);

	/** The no-access role: no feature is enabled for it. */
	public static final RoleIdentifier NO_ACCESS_ID = new RoleIdentifier(2L);

	/** The administrator role. */
	public static final RoleIdentifier ROLE_ID_ADMINISTRATOR = ADMIN_ACCESS_ID;

	/** The role of registered consumers (portal users). */
	public static final RoleIdentifier ROLE_ID_PORTAL = new RoleIdentifier(3L);

	private Long id;
	private String name;
	private String description;

	public Role()
	{
	}

	public Long getId()
	{
		return id;
	}

	public void setId(Long id)
	{
		this.id = id;
	}

	/**
	 * @return the role id as an identifier, or null without id
	 */
	public RoleIdentifier getRoleId()
	{
		return id == null ? null : new RoleIdentifier(id);
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	@Override
	public String toString()
	{
		return "Role[" + id + ", " + name + "]";
	}
}
