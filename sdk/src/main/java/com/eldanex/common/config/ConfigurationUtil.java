package com.eldanex.common.config;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.eldanex.common.SystemProperty;

/**
 * Expands configuration variables (${NAME}, e.g. ${TEAMS_HOME}) in setting values from system properties and the environment.
 */
public final class ConfigurationUtil
{
	private static final Pattern VARIABLE = Pattern.compile("\\$\\{(.*?)\\}");

	private ConfigurationUtil()
	{
	}

	/**
	 * The value with each ${NAME} replaced by the system property NAME, else the environment variable NAME
	 * (TEAMS_HOME as {@link SystemProperty#getTeamsHome()} gives it); a variable with no value stays as it is.
	 * Null stays null.
	 */
	public static String expandConfigVariables(String value)
	{
		if (value == null || value.indexOf("${") < 0)
		{
			return value;
		}
		StringBuffer expanded = new StringBuffer();
		Matcher matcher = VARIABLE.matcher(value);
		while (matcher.find())
		{
			String replacement = lookup(matcher.group(1).trim());
			matcher.appendReplacement(expanded, Matcher.quoteReplacement(replacement != null ? replacement : matcher.group()));
		}
		matcher.appendTail(expanded);
		return expanded.toString();
	}

	private static String lookup(String name)
	{
		if (SystemProperty.TEAMS_HOME.equals(name))
		{
			return SystemProperty.getTeamsHome();
		}
		String value = System.getProperty(name);
		return value != null ? value : System.getenv(name);
	}
}
