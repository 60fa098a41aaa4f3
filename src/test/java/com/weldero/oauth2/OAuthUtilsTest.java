/*
 * Checks that parseOauthTokens reads both tokens and sets the expiry to the given time plus
 * expires_in seconds. It also checks that expiryDateTooClose treats a missing expiry, or one
 * inside a window given in seconds, as due for renewal.
 */
package com.weldero.oauth2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;
import java.util.Date;

import org.junit.Test;

/**
 * Reading OAuth token responses and telling when an access token (kept as a Date) must be renewed.
 */
public class OAuthUtilsTest
{
	@Test
	public void tokenResponseExpiresAfterExpiresInSeconds() throws Exception
	{
		Calendar now = Calendar.getInstance();
		now.setTimeInMillis(1_000_000L);
		OAuthTokens tokens = OAuthUtils.parseOauthTokens(
			"{\"access_token\":\"a\",\"refresh_token\":\"r\",\"expires_in\":3600}", now);
		assertEquals("a", tokens.getAccessToken());
		assertEquals("r", tokens.getRefreshToken());
		// 1,000,000 ms plus 3600 s × 1000 = 3,600,000 ms gives an expiry at 4,600,000 ms.
		assertEquals(new Date(1_000_000L + 3_600_000L), tokens.getExpiryTime());
		assertEquals("the given time is not moved", 1_000_000L, now.getTimeInMillis());
	}

	@Test
	public void responseWithoutExpiresInHasNoExpiryTime() throws Exception
	{
		// Without expires_in no expiry is computed, so a null current time is accepted here.
		assertNull(OAuthUtils.parseOauthTokens("{\"access_token\":\"a\"}", null).getExpiryTime());
	}

	@Test
	public void unknownExpiryIsTooClose()
	{
		assertTrue(OAuthUtils.expiryDateTooClose((Date) null, 86400));
	}

	@Test
	public void expiryWithinTheWindowIsTooCloseAndBeyondItIsNot()
	{
		long now = System.currentTimeMillis();
		// One hour ahead falls inside an 86400-second (one-day) window; two days ahead falls
		// outside it.
		assertTrue(OAuthUtils.expiryDateTooClose(new Date(now + 3_600_000L), 86400));
		assertFalse(OAuthUtils.expiryDateTooClose(new Date(now + 2 * 86_400_000L), 86400));
	}
}
