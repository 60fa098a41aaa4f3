package com.eldanex.notifications;

import com.eldanex.common.prefs.Preferences;
import com.eldanex.security.SecuritySession;

/**
 * Helpers for notifications: the default locale and filling in the notification template.
 */
public class OtmmNotificationHelper
{

	private OtmmNotificationHelper()
	{
	}

	/**
	 * The system's default locale (setting COMMON/CLIENT/DEFAULT_LOCALE), else en_US.
	 */
	public static String getDefaultLocale(SecuritySession session)
	{
		String locale = Preferences.getPreference("COMMON", "CLIENT", "DEFAULT_LOCALE");
		return locale == null || locale.trim().length() == 0 ? OtmmNotificationConstants.FALLBACK_LOCALE : locale.trim();
	}

	/**
	 * Fills the template's tokens: web client URL (and the web server URL it lies under), title,
	 * body and footer. A null value leaves its token empty.
	 */
	public static String replaceTokens(String template, String webClientURL, String title, String body, String footer)
	{
		if (template == null)
		{
			return null;
		}
		String result = template;
		if (webClientURL != null && webClientURL.endsWith(OtmmNotificationConstants.WEB_CLIENT_PATH))
		{
			result = result.replace(OtmmNotificationConstants.TEAMS_WEBSERVER_URL_TOKEN,
				webClientURL.substring(0, webClientURL.length() - OtmmNotificationConstants.WEB_CLIENT_PATH.length()));
		}
		result = result.replace(OtmmNotificationConstants.WEB_CLIENT_URL_TOKEN, webClientURL == null ? "" : webClientURL);
		result = result.replace(OtmmNotificationConstants.TITLE_TOKEN, title == null ? "" : title);
		result = result.replace(OtmmNotificationConstants.BODY_TOKEN, body == null ? "" : body);
		result = result.replace(OtmmNotificationConstants.FOOTER_TOKEN, footer == null ? "" : footer);
		return result;
	}
}
