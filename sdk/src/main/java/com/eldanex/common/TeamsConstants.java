package com.eldanex.common;

import com.eldanex.server.system.task.SystemSettingTaskHelper;

import java.io.File;

/**
 * Constants of the installation: where TEAMS_HOME lies, the flag values, and the server URLs.
 */
public class TeamsConstants
{
	/** The TEAMS_HOME directory (environment variable or system property TEAMS_HOME); null when neither is set. */
	public static final File TEAMS_HOME_DIR = SystemProperty.getTeamsHome() == null ? null : new File(SystemProperty.getTeamsHome());

	/** The value of a true flag in settings and flag columns. */
	public static final String TEAMS_TRUE = "Y";

	/** The value of a false flag in settings and flag columns. */
	public static final String TEAMS_FALSE = "N";

	/**
	 * The directory that content paths (data/repository/...) of the file system store are relative to:
	 * system property teams.repository.home, else TEAMS_HOME.
	 */
	public static final String REPOSITORY_HOME_DIR = System.getProperty("teams.repository.home", SystemProperty.getTeamsHome());

	private TeamsConstants()
	{
	}

	/**
	 * @return the base URL of the web applications (setting WEB_APPLICATIONS/CONFIG/WEB_APPS_BASE_URL)
	 */
	public static String getBaseWebApplicationsUrl()
	{
		return SystemSettingTaskHelper.getSystemSetting("WEB_APPLICATIONS", "CONFIG", "WEB_APPS_BASE_URL");
	}

	/**
	 * @return the base URL of the TEAMS server that outside services call back (setting
	 *         COMMON/SERVER/TEAMS_URL, else the web applications' base URL)
	 */
	public static String getTeamsURL()
	{
		String url = SystemSettingTaskHelper.getSystemSetting("COMMON", "SERVER", "TEAMS_URL");
		return url != null ? url : getBaseWebApplicationsUrl();
	}

	/**
	 * @return {@link #REPOSITORY_HOME_DIR}
	 */
	public static String getTeamsRepositoryHomeString()
	{
		return REPOSITORY_HOME_DIR;
	}
}
