package com.weldero.oauth2;

import java.util.Calendar;
import java.util.Date;

import com.eldanex.common.exception.BaseTeamsException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Helpers for OAuth 2 token responses: reading the tokens out of a token response and telling
 * whether an access token is about to expire.
 */
public class OAuthUtils
{
	private static final ObjectMapper MAPPER = new ObjectMapper();

	/**
	 * Reads access_token, refresh_token and expires_in (seconds) from a token response; the expiry
	 * time is the given time plus expires_in (no expiry time when the response has none).
	 */
	public static OAuthTokens parseOauthTokens(String response, Calendar now) throws BaseTeamsException
	{
		JsonNode root;
		try
		{
			root = MAPPER.readTree(response);
		}
		catch (Exception e)
		{
			throw new BaseTeamsException("message.error.oauth.invalid.token.response", "The OAuth token response is not valid JSON.", e);
		}
		if (root == null || !root.hasNonNull("access_token"))
		{
			throw new BaseTeamsException("message.error.oauth.invalid.token.response", "The OAuth token response holds no access token.");
		}
		OAuthTokens tokens = new OAuthTokens();
		tokens.setAccessToken(root.get("access_token").asText());
		if (root.hasNonNull("refresh_token"))
		{
			tokens.setRefreshToken(root.get("refresh_token").asText());
		}
		if (root.hasNonNull("expires_in"))
		{
			Calendar expiry = (Calendar) (now == null ? Calendar.getInstance() : now).clone();
			expiry.add(Calendar.SECOND, root.get("expires_in").asInt());
			tokens.setExpiryTime(expiry.getTime());
		}
		return tokens;
	}

	/**
	 * @return true when the expiry time is unknown or less than the given number of seconds away
	 */
	public static boolean expiryDateTooClose(Calendar expiryTime, int seconds)
	{
		if (expiryTime == null)
		{
			return true;
		}
		Calendar limit = Calendar.getInstance();
		limit.add(Calendar.SECOND, seconds);
		return expiryTime.before(limit);
	}

	/**
	 * @return true when the expiry time is unknown or less than the given number of seconds away
	 */
	public static boolean expiryDateTooClose(Date expiryTime, int seconds)
	{
		if (expiryTime == null)
		{
			return true;
		}
		Calendar expiry = Calendar.getInstance();
		expiry.setTime(expiryTime);
		return expiryDateTooClose(expiry, seconds);
	}
}
