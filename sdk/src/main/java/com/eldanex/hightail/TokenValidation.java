/*
 * Reports whether the user's Hightail tokens are valid, with a client id and redirect URL for
 * logging in and optional subscription details. The one-argument constructor sets only the flag,
 * and the three-argument one adds the client id and redirect URL. subscriptionInfo stays null
 * until its setter is called.
 */
package com.eldanex.hightail;

import java.io.Serializable;

/**
 * Whether the user's Hightail tokens are valid; when not, what the client needs to log in to Hightail.
 */
public class TokenValidation implements Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * This field is primitive, so the no-argument constructor leaves it false.
	 */
	private boolean valid;
	private String clientId;
	private String redirectUrl;
	private SubscriptionInfo subscriptionInfo;

	public TokenValidation()
	{
	}

	public TokenValidation(boolean valid)
	{
		this.valid = valid;
	}

	public TokenValidation(boolean valid, String clientId, String redirectUrl)
	{
		this.valid = valid;
		this.clientId = clientId;
		this.redirectUrl = redirectUrl;
	}

	public boolean isValid()
	{
		return valid;
	}

	public void setValid(boolean valid)
	{
		this.valid = valid;
	}

	public String getClientId()
	{
		return clientId;
	}

	public void setClientId(String clientId)
	{
		this.clientId = clientId;
	}

	public String getRedirectUrl()
	{
		return redirectUrl;
	}

	public void setRedirectUrl(String redirectUrl)
	{
		this.redirectUrl = redirectUrl;
	}

	public SubscriptionInfo getSubscriptionInfo()
	{
		return subscriptionInfo;
	}

	public void setSubscriptionInfo(SubscriptionInfo subscriptionInfo)
	{
		this.subscriptionInfo = subscriptionInfo;
	}
}
