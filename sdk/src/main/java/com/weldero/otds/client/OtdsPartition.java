package com.weldero.otds.client;

import java.io.Serializable;

/**
 * A user partition of OTDS, by its name (OtdsServices.retrieveUserPartitions).
 */
public class OtdsPartition implements Serializable
{
	private static final long serialVersionUID = 1L;

	private String name;

	public OtdsPartition()
	{
	}

	public OtdsPartition(String name)
	{
		this.name = name;
	}

	/** The partition's name in OTDS. */
	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}
}
