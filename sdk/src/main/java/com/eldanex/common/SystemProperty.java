package com.eldanex.common;

/**
 * The installation's system-wide settings: where TEAMS is installed and which kind of
 * operating system it runs on.
 */
public class SystemProperty
{
	public static final String TEAMS_HOME = "TEAMS_HOME";

	/**
	 * @return the TEAMS installation folder, from the TEAMS_HOME system property or, failing
	 *         that, the TEAMS_HOME environment variable; null when neither is set
	 */
	public static String getTeamsHome()
	{
		String home = System.getProperty( TEAMS_HOME );
		return home != null ? home : System.getenv( TEAMS_HOME );
	}

	public static boolean isWindowsEnv()
	{
		return System.getProperty( "os.name", "" ).toLowerCase().startsWith( "windows" );
	}

	public static boolean isUnixEnv()
	{
		return !isWindowsEnv();
	}
}
