package evsara.uoi.engine;

import java.io.Serializable;

/**
 * One scalar metadata value of the legacy UOI API: the field's legacy (FMC) prompt id and the value as a string.
 */
public class MetaScalar implements Serializable
{
	private static final long serialVersionUID = 1L;

	private int promptId;
	private String value;

	public MetaScalar()
	{
	}

	public MetaScalar(int promptId, String value)
	{
		this.promptId = promptId;
		this.value = value;
	}

	public int getPromptId()
	{
		return promptId;
	}

	public void setPromptId(int promptId)
	{
		this.promptId = promptId;
	}

	public String getValue()
	{
		return value;
	}

	public void setValue(String value)
	{
		this.value = value;
	}

	@Override
	public String toString()
	{
		return "MetaScalar[" + "promptId=" + promptId + ", " + "value=" + value + "]";
	}
}
