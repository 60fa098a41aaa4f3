package evsara.uoi.engine;

import java.io.Serializable;

/**
 * The meta scalar of evsara.uoi.engine (the members its callers use).
 */
public class MetaScalar implements Serializable
{
	private static final long serialVersionUID = 1L;

	private String value;
	private String promptId;

	public String getValue()
	{
		return value;
	}

	public void setValue(String value)
	{
		this.value = value;
	}

	public String getPromptId()
	{
		return promptId;
	}

	public void setPromptId(String promptId)
	{
		this.promptId = promptId;
	}

}
