package com.eldanex.transfer;

import java.io.Serializable;

/**
 * The transfer scheme credentials of com.eldanex.transfer (the members its callers use).
 */
public class TransferSchemeCredentials implements Serializable
{
	private static final long serialVersionUID = 1L;

	private String userId;
	private String domain;
	private String authenticationToken;

	public String getUserId()
	{
		return userId;
	}

	public void setUserId(String userId)
	{
		this.userId = userId;
	}

	public String getDomain()
	{
		return domain;
	}

	public void setDomain(String domain)
	{
		this.domain = domain;
	}

	public String getAuthenticationToken()
	{
		return authenticationToken;
	}

	public void setAuthenticationToken(String authenticationToken)
	{
		this.authenticationToken = authenticationToken;
	}

}
