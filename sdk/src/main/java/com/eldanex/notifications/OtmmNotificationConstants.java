package com.eldanex.notifications;

/**
 * Constants of notifications: message types and the tokens of the notification template.
 */
public class OtmmNotificationConstants
{

	/** The message type of e-mail notifications. */
	public static final String EMAIL_TYPE = "1";

	/** The name of the default notification template. */
	public static final String DEFAULT_TEMPLATE_NAME = "Template";

	/** Template tokens that a notification fills in. */
	public static final String WEB_CLIENT_URL_TOKEN = "$WEB_CLIENT_URL";
	public static final String TEAMS_WEBSERVER_URL_TOKEN = "$TEAMS_WEBSERVER_URL";
	public static final String TITLE_TOKEN = "$EMAIL_TITLE";
	public static final String BODY_TOKEN = "$EMAIL_BODY";
	public static final String FOOTER_TOKEN = "$EMAIL_FOOTER";

	/** The path of the web client below the web server's URL. */
	public static final String WEB_CLIENT_PATH = "/otmm/ux-html";

	/** The locale used when no default locale is set. */
	public static final String FALLBACK_LOCALE = "en_US";

	private OtmmNotificationConstants()
	{
	}
}
