package com.eldanex.bpm;

import java.io.Serializable;
import java.util.List;

/**
 * A business process definition: its id, name and the warnings its rules gave for a context.
 */
public class ProcessDefinition implements Serializable
{
	private static final long serialVersionUID = 1L;

	private ProcessDefinitionId processDefinitionId;
	private String name;
	private String description;
	private List<String> warnings;

	/**
	 * @return the definition's id
	 */
	public ProcessDefinitionId getId()
	{
		return processDefinitionId;
	}

	/** Definitions are the same when their names are. */
	@Override
	public boolean equals(Object o)
	{
		return o instanceof ProcessDefinition && name != null && name.equals(((ProcessDefinition) o).name);
	}

	@Override
	public int hashCode()
	{
		return name == null ? 0 : name.hashCode();
	}

	public ProcessDefinitionId getProcessDefinitionId()
	{
		return processDefinitionId;
	}

	public void setProcessDefinitionId(ProcessDefinitionId processDefinitionId)
	{
		this.processDefinitionId = processDefinitionId;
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

	public List<String> getWarnings()
	{
		return warnings;
	}

	public void setWarnings(List<String> warnings)
	{
		this.warnings = warnings;
	}
}
