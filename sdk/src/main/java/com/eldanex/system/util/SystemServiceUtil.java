package com.eldanex.system.util;

import com.eldanex.system.LocaleBundle;

/**
 * Helpers of the system service: the locale bundle of a locale.
 */
public final class SystemServiceUtil
{
	private SystemServiceUtil()
	{
	}

	/**
	 * The bundle of the given locale (e.g. en_US; null or blank gives en_US) for the given message bundle.
	 */
	public static LocaleBundle getLocaleBundle(String localeString, String bundleName)
	{
		String locale = localeString == null || localeString.trim().length() == 0 ? "en_US" : localeString.trim();
		return new LocaleBundle(locale, bundleName);
	}
}
