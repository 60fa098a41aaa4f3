/*
 * Each test hands one static parser of HightailUtils a small JSON answer and checks the result.
 * The token parser takes the JSON, a Calendar for the present moment and a session, and returns
 * tokens that carry the session's user id, or null when a needed value is missing. The upload
 * parser fills the HightailFile it is given and returns whether it could.
 */
package com.eldanex.server.hightail.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.eldanex.hightail.HightailFile;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.hightail.HightailOauthTokens;
import com.eldanex.user.UserIdentifier;

import java.util.Calendar;

import org.junit.Test;

/**
 * Reading Hightail's answers: the OAuth tokens that HightailBean stores and the ids of an uploaded
 * file.
 */
public class HightailUtilsTest
{
	/**
	 * Builds a session whose only set value is user id 1001, which the first test expects to find
	 * on the parsed tokens.
	 */
	private static SecuritySession session()
	{
		SecuritySession session = new SecuritySession();
		session.setUserId(new UserIdentifier("1001"));
		return session;
	}

	@Test
	public void tokensExpireTheGivenSecondsFromNow()
	{
		Calendar now = Calendar.getInstance();
		// The start time is read from the same Calendar that is passed in, so the exact match
		// below holds only if the parser adds expires_in to that Calendar's time and does not read
		// the clock again: 3600 s gives start + 3,600,000 ms.
		long start = now.getTimeInMillis();
		HightailOauthTokens tokens = HightailUtils.parseHightailTokensJson(
			"{\"access_token\":\"A\",\"refresh_token\":\"R\",\"expires_in\":3600}", now, session());
		assertEquals("A", tokens.getAccessToken());
		assertEquals("R", tokens.getRefreshToken());
		assertEquals("1001", tokens.getUserId().asString());
		assertEquals(start + 3600000L, tokens.getExpiryDate().getTime());
	}

	@Test
	public void tokensWithoutRefreshTokenAreNotKept()
	{
		// A refresh token of one blank space counts as missing, so no tokens are returned.
		assertNull(HightailUtils.parseHightailTokensJson(
			"{\"access_token\":\"A\",\"refresh_token\":\" \",\"expires_in\":60}", Calendar.getInstance(), session()));
	}

	@Test
	public void tokensWithoutExpiryAreNotKept()
	{
		assertNull(HightailUtils.parseHightailTokensJson(
			"{\"access_token\":\"A\",\"refresh_token\":\"R\"}", Calendar.getInstance(), session()));
	}

	@Test
	public void uploadAnswerGivesTheFileItsIds() throws Exception
	{
		HightailFile file = new HightailFile();
		assertTrue(HightailUtils.parseHightailUploadJson("{\"fileId\":\"F1\",\"versionId\":\"V1\"}", file));
		assertEquals("F1", file.getFileId());
		assertEquals("V1", file.getVersionId());
	}

	@Test
	public void uploadAnswerWithoutVersionIsRefused() throws Exception
	{
		HightailFile file = new HightailFile();
		assertFalse(HightailUtils.parseHightailUploadJson("{\"fileId\":\"F1\"}", file));
		// The fileId was present in the answer, yet it is not set, so the parser sets the ids only
		// when both are found.
		assertNull("no id is set without the other", file.getFileId());
	}
}
