package com.eldanex.notifications;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Filling the notification template that NotificationStep mails.
 */
public class OtmmNotificationHelperTest
{
	@Test
	public void tokensAreReplacedAndTheWebServerUrlIsTakenFromTheClientUrl()
	{
		String template = "<a href='$WEB_CLIENT_URL'><img src='$TEAMS_WEBSERVER_URL/logo.png'/></a>$EMAIL_TITLE|$EMAIL_BODY|$EMAIL_FOOTER";
		String filled = OtmmNotificationHelper.replaceTokens(template, "http://host:8080/otmm/ux-html", "T", "B", null);
		assertEquals("<a href='http://host:8080/otmm/ux-html'><img src='http://host:8080/logo.png'/></a>T|B|", filled);
	}

	@Test
	public void webServerTokenStaysWhenTheClientUrlHasAnotherPath()
	{
		assertEquals("$TEAMS_WEBSERVER_URL x", OtmmNotificationHelper.replaceTokens("$TEAMS_WEBSERVER_URL $EMAIL_TITLE", "http://h/other", "x", null, null));
	}
}
