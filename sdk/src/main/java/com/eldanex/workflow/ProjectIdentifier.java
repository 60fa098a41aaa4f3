package com.eldanex.workflow;

import com.eldanex.entity.TeamsIdentifier;

/**
 * Identifies a (legacy workflow) project by its id string.
 */
public class ProjectIdentifier extends TeamsIdentifier
{

	private static final long serialVersionUID = 1L;

	public ProjectIdentifier()
	{
	}

	public ProjectIdentifier(String id)
	{
		super(id);
	}
}
