package evsara.admin.eventlog.workflow;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import com.eldanex.common.SystemProperty;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.system.task.SystemSettingTaskHelper;

/**
 * Reads the email configuration of event notifications: the mail server, web server URL and date
 * format (system settings COMMON/SERVER), and the email templates per event and locale.
 * <p>
 * Templates are properties files (UTF-8) named email-templates_LOCALE.properties (e.g. _en_US),
 * email-templates_LANGUAGE.properties or email-templates.properties, looked for in
 * $TEAMS_HOME/config/email and then on the class path under email/; the most specific file that
 * has the key wins. Keys: EVENT_ID.from, EVENT_ID.subject, EVENT_ID.body and EVENT_ID.contentType;
 * a named template (or an email type) adds its name: EVENT_ID.NAME.subject. Transformer emails:
 * transformer.INSTANCE_ID.body.
 */
public final class ConfigReader
{
	private static final Log log = LogFactory.getLog(ConfigReader.class);

	private static final String FILE_PREFIX = "email-templates";

	private static final Map<String, Properties> TEMPLATES = new ConcurrentHashMap<String, Properties>();

	private ConfigReader()
	{
	}

	/**
	 * @return the mail server (COMMON/SERVER/EMAIL_SERVER), null when not set
	 */
	public static String getEmailServer()
	{
		return SystemSettingTaskHelper.getSystemSetting("COMMON", "SERVER", "EMAIL_SERVER");
	}

	/**
	 * @return the base URL of the web applications (WEB_APPLICATIONS/CONFIG/WEB_APPS_BASE_URL)
	 */
	public static String getWebserverURL()
	{
		return SystemSettingTaskHelper.getSystemSetting("WEB_APPLICATIONS", "CONFIG", "WEB_APPS_BASE_URL");
	}

	/**
	 * @return the date format of emails (COMMON/SERVER/JDK_DISPLAY_DATE_FMT, else MM/dd/yyyy)
	 */
	public static String getDateFormat()
	{
		String format = SystemSettingTaskHelper.getSystemSetting("COMMON", "SERVER", "JDK_DISPLAY_DATE_FMT");
		return format == null ? "MM/dd/yyyy" : format;
	}

	public static String getEmailFrom(String eventId, String locale)
	{
		return lookup(locale, eventId + ".from");
	}

	public static String getEmailSubject(String eventId, String locale)
	{
		return lookup(locale, eventId + ".subject");
	}

	public static String getEmailBody(String eventId, String locale)
	{
		return lookup(locale, eventId + ".body");
	}

	/**
	 * The subject of the named template of the event, else the event's subject.
	 */
	public static String getEmailSubject(String eventId, String locale, String templateName)
	{
		return named(locale, eventId, templateName, "subject");
	}

	/**
	 * The body of the named template of the event, else the event's body.
	 */
	public static String getEmailBody(String eventId, String locale, String templateName)
	{
		return named(locale, eventId, templateName, "body");
	}

	/**
	 * The sender of the event's template for the email type, else the event's sender.
	 */
	public static String getEmailFrom(String eventId, String locale, String emailType, SecuritySession session)
	{
		return named(locale, eventId, emailType, "from");
	}

	public static String getEmailSubject(String eventId, String locale, String emailType, SecuritySession session)
	{
		return named(locale, eventId, emailType, "subject");
	}

	public static String getEmailBody(String eventId, String locale, String emailType, SecuritySession session)
	{
		return named(locale, eventId, emailType, "body");
	}

	/**
	 * @return the event's template in the locale (its content type is text/plain unless set)
	 */
	public static CustomEmail getCustomEmail(String eventId, String locale)
	{
		String contentType = lookup(locale, eventId + ".contentType");
		return new CustomEmail(getEmailFrom(eventId, locale), getEmailSubject(eventId, locale), getEmailBody(eventId, locale),
				contentType == null ? "text/plain" : contentType);
	}

	/**
	 * @return the email body template of the transformer instance in the locale
	 */
	public static String getTransformerEmailBody(String transformerInstanceId, String locale)
	{
		return lookup(locale, "transformer." + transformerInstanceId + ".body");
	}

	private static String named(String locale, String eventId, String name, String part)
	{
		String value = null;
		if (name != null && name.length() > 0)
		{
			value = lookup(locale, eventId + "." + name + "." + part);
		}
		return value != null ? value : lookup(locale, eventId + "." + part);
	}

	private static String lookup(String locale, String key)
	{
		String loc = locale == null ? "" : locale.trim();
		String[] suffixes = loc.length() == 0 ? new String[] { "" }
				: loc.indexOf('_') > 0 ? new String[] { "_" + loc, "_" + loc.substring(0, loc.indexOf('_')), "" } : new String[] { "_" + loc, "" };
		for (String suffix : suffixes)
		{
			String value = templates(suffix).getProperty(key);
			if (value != null)
			{
				return value;
			}
		}
		return null;
	}

	private static Properties templates(String suffix)
	{
		Properties props = TEMPLATES.get(suffix);
		if (props == null)
		{
			props = new Properties();
			String fileName = FILE_PREFIX + suffix + ".properties";
			String home = SystemProperty.getTeamsHome();
			File file = home == null ? null : new File(new File(new File(home, "config"), "email"), fileName);
			try
			{
				if (file != null && file.isFile())
				{
					try (Reader reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))
					{
						props.load(reader);
					}
				}
				else
				{
					InputStream in = ConfigReader.class.getClassLoader().getResourceAsStream("email/" + fileName);
					if (in != null)
					{
						try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8))
						{
							props.load(reader);
						}
					}
				}
			}
			catch (IOException e)
			{
				log.warn("Unable to read email templates " + fileName + ": " + e);
			}
			TEMPLATES.put(suffix, props);
		}
		return props;
	}
}
