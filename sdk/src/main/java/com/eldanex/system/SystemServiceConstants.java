package com.eldanex.system;

/**
 * Names of system settings (COMMON/CLIENT) that the server's services read.
 */
public class SystemServiceConstants
{
	/** Setting: the system's default locale, e.g. en_US. */
	public static final String DEFAULT_LOCALE = "DEFAULT_LOCALE";

	/** Setting: the comma separated locales the system supports. */
	public static final String SUPPORTED_LOCALES = "SUPPORTED_LOCALES";

	/** Base name of the application's message bundle, read in the user's locale. */
	public static final String APPLICATION_LOCALE_FILE = "ApplicationResources";

	private SystemServiceConstants()
	{
	}
}
