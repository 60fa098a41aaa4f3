package evsara.uoi.engine;

import java.io.Serializable;

/**
 * The code name of evsara.uoi.engine (the members its callers use).
 */
public class CodeName implements Serializable
{
	private static final long serialVersionUID = 1L;

	private String code;
	private String name;

	public CodeName()
	{
	}

	public CodeName(String code, String name)
	{
		this.code = code;
		this.name = name;
	}

	public String getCode()
	{
		return code;
	}

	public String getName()
	{
		return name;
	}
}
