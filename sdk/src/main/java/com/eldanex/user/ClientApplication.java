package com.eldanex.user;

import java.io.Serializable;

/**
 * The client a login comes from: its host name and IP address.
 */
public class ClientApplication implements Serializable
{
	private static final long serialVersionUID = 1L;

	private String clientHost;
	private String clientIpAddress;

	public ClientApplication()
	{
	}

	/**
	 * A client known by its host name only.
	 */
	public ClientApplication(String clientHost)
	{
		this.clientHost = clientHost;
	}

	public String getClientHost()
	{
		return clientHost;
	}

	public void setClientHost(String clientHost)
	{
		this.clientHost = clientHost;
	}

	public String getClientIpAddress()
	{
		return clientIpAddress;
	}

	public void setClientIpAddress(String clientIpAddress)
	{
		this.clientIpAddress = clientIpAddress;
	}
}
