package evsara.common.teamsi18n;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import com.eldanex.common.prefs.Preferences;

/**
 * Localized texts of the older (evsara) desktop code: looks a key up in a named resource bundle of
 * the default locale; a key the bundle lacks stands for itself.
 */
public class TeamsI18n
{
	private static final Log log = LogFactory.getLog(TeamsI18n.class);

	/**
	 * The text stored under the key in the bundle (e.g. "evsara.common.teamsi18n.TeamsCodedMessageBundle"):
	 * the key itself when the bundle has no entry for it, null when the bundle cannot be found.
	 */
	public static String getText(Object key, String bundleName)
	{
		if (key == null || bundleName == null)
			return null;
		ResourceBundle bundle;
		try
		{
			bundle = ResourceBundle.getBundle(bundleName, Locale.getDefault());
		}
		catch (MissingResourceException e)
		{
			log.error("Resource bundle " + bundleName + " not found");
			return null;
		}
		String text = String.valueOf(key);
		if (!bundle.containsKey(text))
		{
			log.debug("No text for key " + text + " in bundle " + bundleName);
			return text;
		}
		return bundle.getString(text);
	}

	/**
	 * @return the default date format of the older code: the COMMON/SERVER/JDK_DISPLAY_DATE_FMT
	 *         setting, else MM/dd/yyyy
	 */
	public static String getDateFormatString()
	{
		String format = Preferences.getPreference("COMMON", "SERVER", "JDK_DISPLAY_DATE_FMT");
		return format == null || format.trim().length() == 0 ? "MM/dd/yyyy" : format.trim();
	}

	/**
	 * @return the date in the default date format; null for null
	 */
	public static String formatDate(Date date)
	{
		return date == null ? null : new SimpleDateFormat(getDateFormatString()).format(date);
	}
}
