package com.eldanex.role;

import com.eldanex.entity.TeamsIdentifier;

/**
 * The identifier of a restricted functionality token.
 */
public class RestrictedFunctionalityTokenIdentifier extends TeamsIdentifier
{
	private static final long serialVersionUID = 1L;

	public RestrictedFunctionalityTokenIdentifier()
	{
	}

	public RestrictedFunctionalityTokenIdentifier(String id)
	{
		super(id);
	}

	/**
	 * @return the token id string
	 */
	public String getId()
	{
		return asString();
	}

}
