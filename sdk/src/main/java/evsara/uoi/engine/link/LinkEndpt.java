package evsara.uoi.engine.link;

import java.io.Serializable;

/**
 * One end of a link in the legacy form: its type (e.g. "UOI") and value (id).
 */
public class LinkEndpt implements Serializable
{
	private static final long serialVersionUID = 1L;

	private String type;
	private String value;

	public LinkEndpt()
	{
	}

	public LinkEndpt(String type, String value)
	{
		this.type = type;
		this.value = value;
	}

	public String getType()
	{
		return type;
	}

	public void setType(String type)
	{
		this.type = type;
	}

	public String getValue()
	{
		return value;
	}

	public void setValue(String value)
	{
		this.value = value;
	}
}
