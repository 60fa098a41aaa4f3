package com.eldanex.system;

import java.io.Serializable;

/**
 * A user's locale (e.g. en_US) together with the name of the application's message bundle to read in it.
 */
public class LocaleBundle implements Serializable
{
	private static final long serialVersionUID = 1L;

	private String localeString;
	private String bundleName;

	public LocaleBundle(String localeString, String bundleName)
	{
		this.localeString = localeString;
		this.bundleName = bundleName;
	}

	/**
	 * @return the locale, as language_COUNTRY (e.g. en_US)
	 */
	public String getLocaleString()
	{
		return localeString;
	}

	public String getBundleName()
	{
		return bundleName;
	}
}
