package com.eldanex.common.video;

import java.io.Serializable;
import java.util.HashMap;

/**
 * One destination of a delivery profile output: its type ("file", "ftp", "grassValley") and its
 * parameters (e.g. path, hostname, username, password).
 */
public class DeliveryProfileDestination implements Serializable
{
	private static final long serialVersionUID = 1L;

	private final String type;
	private final HashMap<String, String> parms;

	public DeliveryProfileDestination(String type, HashMap<String, String> parms)
	{
		this.type = type;
		this.parms = parms == null ? new HashMap<String, String>() : parms;
	}

	public String getType()
	{
		return type;
	}

	/**
	 * @return a copy of the parameters, so callers may add to it
	 */
	public HashMap<String, String> getParms()
	{
		return new HashMap<String, String>(parms);
	}
}
