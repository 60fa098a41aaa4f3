package com.eldanex.server.notifications.bean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.notifications.OtmmNotificationMessage;
import com.eldanex.notifications.interfaces.OtmmNotificationService;
import com.eldanex.security.SecuritySession;
import com.eldanex.test.DeployedServer;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.Test;

/**
 * OtmmNotificationBean on the deployed server: the e-mail messages of a notification are added in two
 * locales that had none (each locale gets its default message and joins the supported locales), an
 * unknown locale is refused, and a custom subject is removed again.
 */
public class OtmmNotificationBeanRemoteTest
{
	private static final TeamsIdentifier NOTIFICATION = new TeamsIdentifier("1");
	private static final TeamsIdentifier EMAIL = new TeamsIdentifier("1");

	private static OtmmNotificationMessage message(String locale, String subject)
	{
		OtmmNotificationMessage message = new OtmmNotificationMessage();
		message.setNotificationId(NOTIFICATION);
		message.setType(EMAIL);
		message.setLocale(locale);
		message.setSubject(subject);
		message.setCustomSubject("custom " + subject);
		return message;
	}

	@Test
	public void messagesAreAddedInNewLocalesWithTheirDefaults() throws Exception
	{
		SecuritySession session = DeployedServer.session();
		OtmmNotificationService notifications = DeployedServer.bean("OtmmNotificationBean", OtmmNotificationService.class);
		// two locales of the JVM that have no message yet (the database outlives a test run)
		List<String> locales = new ArrayList<String>();
		for (Locale locale : Locale.getAvailableLocales())
		{
			// language and country of two letters: the form that the locale check reads (LocaleUtils)
			if (locales.size() < 2 && locale.getLanguage().length() == 2 && locale.getCountry().length() == 2
				&& locale.getVariant().isEmpty() && locale.getScript().isEmpty()
				&& notifications.retrieveNotificationMessage(NOTIFICATION, EMAIL, locale.toString(), session) == null)
			{
				locales.add(locale.toString());
			}
		}

		List<OtmmNotificationMessage> added = new ArrayList<OtmmNotificationMessage>();
		added.add(message(locales.get(0), "first"));
		added.add(message(locales.get(1), "second"));
		notifications.addNotificationMessages(added, session);
		assertEquals("second", notifications.retrieveNotificationMessage(NOTIFICATION, EMAIL, locales.get(1), session).getSubject());
		for (String locale : locales)
		{
			assertNotNull("the locale's default message is made", notifications.retrieveNotificationMessage(new TeamsIdentifier("0"), new TeamsIdentifier("0"), locale, session));
		}

		List<OtmmNotificationMessage> unknown = new ArrayList<OtmmNotificationMessage>();
		unknown.add(message("xx_YY", "unknown"));
		try
		{
			notifications.addNotificationMessages(unknown, session);
			fail("a locale the system does not know is refused");
		}
		catch (BaseTeamsException e)
		{
			assertEquals("message.error.localization.locale-code.not-found", e.getMessageId());
		}

		OtmmNotificationMessage first = notifications.retrieveNotificationMessage(NOTIFICATION, EMAIL, locales.get(0), session);
		assertEquals("custom first", first.getCustomSubject());
		notifications.deleteCustomNotificationMessage(first, false, false, true, false, false, session);
		assertNull(notifications.retrieveNotificationMessage(NOTIFICATION, EMAIL, locales.get(0), session).getCustomSubject());
	}
}
