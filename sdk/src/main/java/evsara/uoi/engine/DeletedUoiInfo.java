package evsara.uoi.engine;

import java.io.Serializable;

/**
 * The deleted uoi info of evsara.uoi.engine (the members its callers use).
 */
public class DeletedUoiInfo implements Serializable
{
	private static final long serialVersionUID = 1L;

	private String uoiId;
	private String[] constraints;
	private String errorCode;
	private String name;

	public String getUoiId()
	{
		return uoiId;
	}

	public void setUoiId(String uoiId)
	{
		this.uoiId = uoiId;
	}

	public String[] getConstraints()
	{
		return constraints;
	}

	public void setConstraints(String[] constraints)
	{
		this.constraints = constraints;
	}

	public String getErrorCode()
	{
		return errorCode;
	}

	public void setErrorCode(String errorCode)
	{
		this.errorCode = errorCode;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

}
