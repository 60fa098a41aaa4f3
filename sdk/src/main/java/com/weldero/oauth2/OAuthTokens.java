/*
 * Holds an OAuth access token, a refresh token and the access token's expiry time, as filled by
 * OAuthUtils.parseOauthTokens.
 */
package com.weldero.oauth2;

import java.io.Serializable;
import java.util.Date;

/**
 * OAuth tokens: the access and refresh tokens and when the access token expires.
 */
public class OAuthTokens implements Serializable
{
	private static final long serialVersionUID = 1L;

	private String accessToken;
	private String refreshToken;
	/**
	 * Null when the token response had no expires_in. OAuthUtils.expiryDateTooClose then answers
	 * true, so such a token counts as about to expire.
	 */
	private Date expiryTime;

	public OAuthTokens()
	{
	}

	public String getAccessToken()
	{
		return accessToken;
	}

	public void setAccessToken(String accessToken)
	{
		this.accessToken = accessToken;
	}

	public String getRefreshToken()
	{
		return refreshToken;
	}

	public void setRefreshToken(String refreshToken)
	{
		this.refreshToken = refreshToken;
	}

	public Date getExpiryTime()
	{
		return expiryTime;
	}

	public void setExpiryTime(Date expiryTime)
	{
		this.expiryTime = expiryTime;
	}
}
