package com.eldanex.common;

/**
 * Constants of the installation: where TEAMS_HOME lies.
 */
public class TeamsConstants
{
	/** The TEAMS_HOME directory (environment variable or system property TEAMS_HOME). */
	public static final String TEAMS_HOME_DIR = SystemProperty.getTeamsHome();

	private TeamsConstants()
	{
	}
}
