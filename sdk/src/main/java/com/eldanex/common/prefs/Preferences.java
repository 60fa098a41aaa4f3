package com.eldanex.common.prefs;

import org.apache.commons.logging.LogFactory;

/**
 * Reads settings by component, key and name, with a default where the setting has no value
 * (see {@link TPrefJApi} for where settings come from).
 */
public class Preferences
{
	private Preferences()
	{
	}

	/**
	 * @return the setting's value, or null when it has none
	 */
	public static String getPreference(String component, String key, String name)
	{
		return getPreference(component, key, name, null);
	}

	/**
	 * @return the setting's value, or the default when it has none
	 */
	public static String getPreference(String component, String key, String name, String defaultValue)
	{
		PrefData data = new TPrefJApi().getPrefData(component, key, name);
		return data == null || data.getValue() == null ? defaultValue : data.getValue();
	}

	/**
	 * The setting's value, or null when it has none; the flag says a missing setting is expected
	 * (optional settings, looked up by derived names), so it is not worth a log line.
	 */
	public static String getPreference(String component, String key, String name, boolean optional)
	{
		String value = getPreference(component, key, name, (String) null);
		if (value == null && !optional)
		{
			LogFactory.getLog(Preferences.class).debug("No setting " + component + "/" + key + "/" + name);
		}
		return value;
	}

	/**
	 * @return the setting's value as an int, or the default when it has none or is not a number
	 */
	public static int getIntPreference(String component, String key, String name, int defaultValue)
	{
		String value = getPreference(component, key, name, null);
		if (value == null)
		{
			return defaultValue;
		}
		try
		{
			return Integer.parseInt(value.trim());
		}
		catch (NumberFormatException e)
		{
			return defaultValue;
		}
	}
}
