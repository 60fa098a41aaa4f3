package com.eldanex.bpm;

import com.eldanex.entity.TeamsIdentifier;

/**
 * Identifies a business process definition by its id string.
 */
public class ProcessDefinitionId extends TeamsIdentifier
{

	private static final long serialVersionUID = 1L;

	public ProcessDefinitionId()
	{
	}

	public ProcessDefinitionId(String id)
	{
		super(id);
	}
}
