package com.eldanex.bpm;

import com.eldanex.entity.TeamsIdentifier;

/**
 * Identifies a step of a business process instance by its id string.
 */
public class ProcessStepId extends TeamsIdentifier
{

	private static final long serialVersionUID = 1L;

	public ProcessStepId()
	{
	}

	public ProcessStepId(String id)
	{
		super(id);
	}
}
