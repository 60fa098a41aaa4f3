package com.eldanex.bpm;

import com.eldanex.entity.TeamsIdentifier;

/**
 * Identifies an instance of a business process by its id string.
 */
public class ProcessInstanceId extends TeamsIdentifier
{
	private static final long serialVersionUID = 1L;

	public ProcessInstanceId(String id)
	{
		super(id);
	}

	/**
	 * @return the id string
	 */
	public String getId()
	{
		return asString();
	}
}
