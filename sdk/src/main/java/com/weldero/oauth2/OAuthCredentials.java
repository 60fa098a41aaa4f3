/*
 * Holds the OAuth client settings of an outside service as four plain strings: client id, client
 * secret, redirect URI and authorization URL. They are set only through the no-argument
 * constructor and the setters.
 */
package com.weldero.oauth2;

import java.io.Serializable;

/**
 * The OAuth client settings of an outside service: client id and secret, redirect URI and authorization URL.
 */
public class OAuthCredentials implements Serializable
{
	private static final long serialVersionUID = 1L;

	private String clientId;
	/**
	 * A plain String with no masking; it travels with the object whenever the object is
	 * serialized.
	 */
	private String clientSecret;
	private String redirectURI;
	private String authURL;

	public OAuthCredentials()
	{
	}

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

	public String getRedirectURI()
	{
		return redirectURI;
	}

	public void setRedirectURI(String redirectURI)
	{
		this.redirectURI = redirectURI;
	}

	public String getAuthURL()
	{
		return authURL;
	}

	public void setAuthURL(String authURL)
	{
		this.authURL = authURL;
	}
}
