/*
 * Serializable triple of a locale's code, name and pack version, the element type of the list that
 * retrieveLanguagePackSummaries returns.
 */
package com.eldanex.localization;

import java.io.Serializable;

/**
 * The summary of a language pack: locale code, locale name and version.
 */
public class LanguagePackSummary implements Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * The value the service's other calls, such as retrieveLanguagePack and deleteLanguagePack,
	 * use to address the pack.
	 */
	private String localeCode;
	private String localeName;
	private String version;

	public LanguagePackSummary()
	{
	}

	/**
	 * Sets all three fields at once; the no-argument constructor leaves them null for the setters
	 * to fill.
	 */
	public LanguagePackSummary(String localeCode, String localeName, String version)
	{
		this.localeCode = localeCode;
		this.localeName = localeName;
		this.version = version;
	}

	public String getLocaleCode()
	{
		return localeCode;
	}

	public void setLocaleCode(String localeCode)
	{
		this.localeCode = localeCode;
	}

	public String getLocaleName()
	{
		return localeName;
	}

	public void setLocaleName(String localeName)
	{
		this.localeName = localeName;
	}

	public String getVersion()
	{
		return version;
	}

	public void setVersion(String version)
	{
		this.version = version;
	}
}
