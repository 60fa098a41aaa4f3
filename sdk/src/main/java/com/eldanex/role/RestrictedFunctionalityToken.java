package com.eldanex.role;

import java.io.Serializable;

/**
 * A restricted functionality token: a function of the product that roles may or may not use.
 */
public class RestrictedFunctionalityToken implements Serializable
{
	private static final long serialVersionUID = 1L;

	private RestrictedFunctionalityTokenIdentifier id;
	private String name;
	private String description;

	public RestrictedFunctionalityToken()
	{
	}

	public RestrictedFunctionalityTokenIdentifier getId()
	{
		return id;
	}

	public void setId(RestrictedFunctionalityTokenIdentifier id)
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

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}
}
