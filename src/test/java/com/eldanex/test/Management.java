package com.eldanex.test;

import com.eldanex.common.ejb.util.EjbJndiUtil;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;
import javax.naming.Context;

/**
 * The running server's MBeans (the program's JMX interfaces, e.g. the timer managers'), through WildFly's management
 * endpoint on the server's host (the clients' provider URL) and MGMT_PORT as scripts/settings.sh names it (local
 * authentication).
 */
public final class Management
{
	private Management()
	{
	}

	private static String env(String name, String defaultValue)
	{
		String value = System.getenv(name);
		return value != null && !value.isEmpty() ? value : defaultValue;
	}

	private static JMXConnector connect() throws Exception
	{
		return JMXConnectorFactory.connect(new JMXServiceURL("service:jmx:remote+http://"
			+ URI.create((String) EjbJndiUtil.getInitialContext().getEnvironment().get(Context.PROVIDER_URL)).getHost() + ":"
			+ env("MGMT_PORT", "9990")));
	}

	/** Invokes an operation of the MBean with the String arguments given (or reads an attribute: "getName"); gives its result. */
	public static Object invoke(String objectName, String operation, String... arguments) throws Exception
	{
		try (JMXConnector connector = connect())
		{
			MBeanServerConnection server = connector.getMBeanServerConnection();
			ObjectName name = new ObjectName(objectName);
			return operation.startsWith("get") ? server.getAttribute(name, operation.substring(3))
				: server.invoke(name, operation, arguments, Collections.nCopies(arguments.length, String.class.getName()).toArray(new String[0]));
		}
	}

	/** The MBeans matching the pattern whose attribute equals the value (null for null). */
	public static List<ObjectName> query(String pattern, String attribute, Object value) throws Exception
	{
		List<ObjectName> names = new ArrayList<ObjectName>();
		try (JMXConnector connector = connect())
		{
			MBeanServerConnection server = connector.getMBeanServerConnection();
			for (ObjectName name : server.queryNames(new ObjectName(pattern), null))
			{
				if (Objects.equals(value, server.getAttribute(name, attribute)))
				{
					names.add(name);
				}
			}
		}
		return names;
	}
}
