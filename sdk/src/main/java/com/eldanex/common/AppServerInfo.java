package com.eldanex.common;

/**
 * Facts about the application server the code runs in. A property is read from the system property
 * "teams.appserver.&lt;KEY&gt;" when set; APPLICATION_SERVER is otherwise found from the server's own
 * system properties (WildFly/JBoss, TomEE), and is null outside a known server.
 */
public final class AppServerInfo
{
	/** Value of APPLICATION_SERVER inside WildFly (or another JBoss server). */
	public static final String WILDFLY = "WildFly";
	/** Value of APPLICATION_SERVER inside TomEE. */
	public static final String TOMEE = "TomEE";

	private AppServerInfo()
	{
	}

	/**
	 * The property with the given key; null when it is not known.
	 */
	public static String getProperty(String key)
	{
		String value = System.getProperty("teams.appserver." + key);
		if (value == null && "APPLICATION_SERVER".equals(key))
		{
			if (System.getProperty("jboss.home.dir") != null || System.getProperty("jboss.server.base.dir") != null)
			{
				value = WILDFLY;
			}
			else if (System.getProperty("tomee.version") != null || System.getProperty("openejb.home") != null)
			{
				value = TOMEE;
			}
		}
		return value;
	}

	/**
	 * Whether the code runs in TomEE.
	 */
	public static boolean isTomeeServer()
	{
		return TOMEE.equalsIgnoreCase(getProperty("APPLICATION_SERVER"));
	}
}
