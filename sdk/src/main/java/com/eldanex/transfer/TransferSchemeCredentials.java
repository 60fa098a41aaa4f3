/*
 * Bundles the user id, domain and token that a ServerTransferScheme session uses.
 * TransferSchemeManager.getTransferSchemeInfo copies these three into entries one to three of its
 * answer once the first alternate scheme's getTransferSchemeCredentials returns them.
 */
package com.eldanex.transfer;

import java.io.Serializable;

/**
 * The credentials a transfer scheme session runs with: user id, domain and an authentication token.
 */
public class TransferSchemeCredentials implements Serializable
{
	private static final long serialVersionUID = 1L;

	private String userId;
	private String domain;
	private String authenticationToken;

	/**
	 * Leaves all three fields null; the other constructor sets them in one step.
	 */
	public TransferSchemeCredentials()
	{
	}

	public TransferSchemeCredentials(String userId, String domain, String authenticationToken)
	{
		this.userId = userId;
		this.domain = domain;
		this.authenticationToken = authenticationToken;
	}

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
