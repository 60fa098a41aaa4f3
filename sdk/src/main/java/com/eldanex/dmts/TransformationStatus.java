package com.eldanex.dmts;

import java.io.Serializable;

/**
 * The status of a DMTS job or operation (e.g. "Completed", "Error") with its message and details.
 */
public class TransformationStatus implements Serializable
{
	private static final long serialVersionUID = 1L;

	private String code;
	private String message;
	private String details;

	public TransformationStatus()
	{
	}

	public String getCode()
	{
		return code;
	}

	public void setCode(String code)
	{
		this.code = code;
	}

	public String getMessage()
	{
		return message;
	}

	public void setMessage(String message)
	{
		this.message = message;
	}

	/**
	 * @return what went wrong, in detail, when the status is an error
	 */
	public String getDetails()
	{
		return details;
	}

	public void setDetails(String details)
	{
		this.details = details;
	}
}
