package com.eldanex.hightail;

import java.io.Serializable;

/**
 * The OAuth client id and secret the server uses with Hightail.
 */
public class HightailCredentials implements Serializable
{
	private static final long serialVersionUID = 1L;

	private String clientId;
	private String clientSecret;

	public String getClientId()
	{
		return clientId;
	}

	public void setClientId(String clientId)
	{
		this.clientId = clientId;
	}

	public String getClientSecret()
	{
		return clientSecret;
	}

	public void setClientSecret(String clientSecret)
	{
		this.clientSecret = clientSecret;
	}
}
