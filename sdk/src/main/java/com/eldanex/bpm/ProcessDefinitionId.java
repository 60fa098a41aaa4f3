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

	private String processClassId;

	/** The id of the process class the definition belongs to; the definition's own id when none was set. */
	public String getProcessClassId()
	{
		return processClassId != null ? processClassId : asString();
	}

	public void setProcessClassId(String processClassId)
	{
		this.processClassId = processClassId;
	}
}
