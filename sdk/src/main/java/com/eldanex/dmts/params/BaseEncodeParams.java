package com.eldanex.dmts.params;

import java.io.Serializable;

/**
 * The output encoding of a DMTS operation (see EncodeType).
 */
public class BaseEncodeParams implements Serializable
{
	private static final long serialVersionUID = 1L;

	private String encodeType;

	public BaseEncodeParams()
	{
	}

	public String getEncodeType()
	{
		return encodeType;
	}

	public void setEncodeType(String encodeType)
	{
		this.encodeType = encodeType;
	}
}
