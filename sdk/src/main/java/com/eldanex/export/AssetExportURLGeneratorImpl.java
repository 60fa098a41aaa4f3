/*
 * Builds export URLs from the preference EXPORT/SERVER/EMAIL_URL_BASE, trimmed of surrounding
 * spaces.
 */
package com.eldanex.export;

import com.eldanex.common.prefs.Preferences;
import com.eldanex.export.interfaces.AssetURLGenerator;

import java.io.Serializable;

/**
 * The default export URL generator: the URL base is the setting EXPORT/SERVER/EMAIL_URL_BASE.
 */
public class AssetExportURLGeneratorImpl implements AssetURLGenerator, Serializable
{
	private static final long serialVersionUID = 1L;

	public static final String URL_BASE_SETTING = "EMAIL_URL_BASE";

	public AssetExportURLGeneratorImpl()
	{
	}

	public String createURL() throws Exception
	{
		String base = Preferences.getPreference("EXPORT", "SERVER", URL_BASE_SETTING);
		// A missing or blank setting is an error rather than an empty URL, e.g. "  " throws.
		if (base == null || base.trim().length() == 0)
		{
			throw new IllegalStateException("The setting EXPORT/SERVER/" + URL_BASE_SETTING + " (the base of export URLs) has no value");
		}
		return base.trim();
	}
}
