package com.eldanex.dmts;

import java.io.Serializable;

/**
 * The status of a DMTS job or operation (e.g. "Completed", "Error") with its message.
 */
public class TransformationStatus implements Serializable
{
	private static final long serialVersionUID = 1L;

	private String code;
	private String message;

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
}
