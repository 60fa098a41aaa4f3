package com.eldanex.reviewjob;

import java.io.Serializable;

/**
 * A participant role on a review job: its id and display name; classic and simplified jobs have their own roles.
 */
public class ReviewJobRole implements Serializable
{
	private static final long serialVersionUID = 1L;

	private Integer id;
	private String name;

	public ReviewJobRole()
	{
	}

	public ReviewJobRole(Integer id, String name)
	{
		this.id = id;
		this.name = name;
	}

	/**
	 * @return true when this is a role of classic review jobs
	 */
	public boolean isOldStyleRole()
	{
		return ReviewJobConstants.ORIGINAL_ROLE.valueOfRoleId(id) != null;
	}

	/**
	 * @return true when this is a role of simplified review jobs
	 */
	public boolean isSimpleStyleRole()
	{
		return ReviewJobConstants.SIMPLE_ROLE.valueOfRoleId(id) != null;
	}

	@Override
	public boolean equals(Object o)
	{
		return o instanceof ReviewJobRole && id != null && id.equals(((ReviewJobRole) o).id);
	}

	@Override
	public int hashCode()
	{
		return id == null ? 0 : id.hashCode();
	}

	public Integer getId()
	{
		return id;
	}

	public void setId(Integer id)
	{
		this.id = id;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}
}
