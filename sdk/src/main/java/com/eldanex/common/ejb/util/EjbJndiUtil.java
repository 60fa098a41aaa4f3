package com.eldanex.common.ejb.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import com.eldanex.common.SystemProperty;
import com.eldanex.common.ejb.JNDIConstants;
import com.eldanex.common.exception.BaseTeamsException;

/**
 * JNDI access to the server's beans, from inside the server or from a client JVM.
 * <p>
 * Inside WildFly (the system property jboss.home.dir is set) the context is a plain
 * {@code new InitialContext()} and beans are named {@code java:global/teams/<Bean>!<interface>}.
 * In a client JVM the context is WildFly's naming client
 * ({@code org.wildfly.naming.client.WildFlyInitialContextFactory}, URL {@code remote+http://HOST:PORT})
 * and beans are named {@code ejb:/teams/<Bean>!<interface>}.
 * <p>
 * Client settings, first found wins: system properties {@code teams.server.host},
 * {@code teams.server.port}, {@code teams.server.user}, {@code teams.server.password}
 * (user/password are optional: without them a client on the server's own host authenticates
 * as the local user); then the same keys in {@code $TEAMS_HOME/config/teams-client.properties};
 * then in {@code teams-client.properties} on the classpath. Host defaults to localhost, port to 8080.
 */
public class EjbJndiUtil
{
	private static final Log log = LogFactory.getLog(EjbJndiUtil.class);

	public static final String HOST_PROPERTY = "teams.server.host";
	public static final String PORT_PROPERTY = "teams.server.port";
	public static final String USER_PROPERTY = "teams.server.user";
	public static final String PASSWORD_PROPERTY = "teams.server.password";

	/** Name of the client settings file (classpath, or TEAMS_HOME/config). */
	public static final String CLIENT_PROPERTIES_FILE = "teams-client.properties";

	public static final String DEFAULT_HOST = "localhost";
	public static final String DEFAULT_PORT = "8080";

	/** The naming client's context factory. */
	public static final String REMOTE_CONTEXT_FACTORY = "org.wildfly.naming.client.WildFlyInitialContextFactory";

	private static InitialContext remoteContext;
	private static Properties clientProperties;

	private EjbJndiUtil()
	{
	}

	/**
	 * @return true when running inside the application server
	 */
	public static boolean isInsideServer()
	{
		return System.getProperty("jboss.home.dir") != null;
	}

	/**
	 * The JNDI context for where this runs: the server's own context inside the server, the
	 * naming client's remote context (kept and reused) in a client JVM.
	 */
	public static InitialContext getInitialContext() throws NamingException
	{
		if (isInsideServer())
		{
			return new InitialContext();
		}
		synchronized (EjbJndiUtil.class)
		{
			if (remoteContext == null)
			{
				remoteContext = new InitialContext(getRemoteEnvironment());
			}
			return remoteContext;
		}
	}

	/**
	 * The JNDI name of a bean's business interface for where this runs:
	 * java:global/teams/Bean!iface inside the server, ejb:/teams/Bean!iface in a client.
	 */
	public static String getBeanJndiName(String beanName, Class<?> iface)
	{
		String prefix = isInsideServer() ? JNDIConstants.EJB_JNDI_LOCAL_PREFIX : JNDIConstants.EJB_JNDI_REMOTE_PREFIX;
		return prefix + "/" + beanName + "!" + iface.getName();
	}

	/**
	 * Looks a bean up by its name (the bean class's simple name, e.g. "SystemBean") and its
	 * remote interface.
	 * @throws BaseTeamsException when the lookup fails
	 */
	public static <T> T lookupRemote(String beanName, Class<T> iface) throws BaseTeamsException
	{
		String name = getBeanJndiName(beanName, iface);
		try
		{
			return iface.cast(getInitialContext().lookup(name));
		}
		catch (NamingException e)
		{
			throw new BaseTeamsException("message.error.ejb.lookup", "Unable to look up " + name + ": " + e.getMessage(), e);
		}
	}

	/**
	 * The naming client's environment: factory, provider URL and optional credentials.
	 */
	static Hashtable<String, Object> getRemoteEnvironment()
	{
		Hashtable<String, Object> env = new Hashtable<String, Object>();
		env.put(Context.INITIAL_CONTEXT_FACTORY, REMOTE_CONTEXT_FACTORY);
		env.put(Context.PROVIDER_URL, "remote+http://" + getSetting(HOST_PROPERTY, DEFAULT_HOST) + ":"
			+ getSetting(PORT_PROPERTY, DEFAULT_PORT));
		String user = getSetting(USER_PROPERTY, null);
		if (user != null)
		{
			env.put(Context.SECURITY_PRINCIPAL, user);
			env.put(Context.SECURITY_CREDENTIALS, getSetting(PASSWORD_PROPERTY, ""));
		}
		return env;
	}

	/**
	 * A client setting: the system property, else the client settings file, else the default.
	 */
	static String getSetting(String key, String defaultValue)
	{
		String value = System.getProperty(key);
		if (value == null || value.trim().length() == 0)
		{
			value = getClientProperties().getProperty(key);
		}
		return value == null || value.trim().length() == 0 ? defaultValue : value.trim();
	}

	private static synchronized Properties getClientProperties()
	{
		if (clientProperties == null)
		{
			Properties props = new Properties();
			InputStream in = EjbJndiUtil.class.getClassLoader() == null ? null
				: EjbJndiUtil.class.getClassLoader().getResourceAsStream(CLIENT_PROPERTIES_FILE);
			load(props, in, "classpath:" + CLIENT_PROPERTIES_FILE);
			String home = SystemProperty.getTeamsHome();
			if (home != null)
			{
				File f = new File(new File(home, "config"), CLIENT_PROPERTIES_FILE);
				if (f.isFile())
				{
					try
					{
						load(props, new FileInputStream(f), f.getPath());
					}
					catch (IOException e)
					{
						log.warn("Unable to read " + f + ": " + e);
					}
				}
			}
			clientProperties = props;
		}
		return clientProperties;
	}

	private static void load(Properties props, InputStream in, String where)
	{
		if (in == null)
		{
			return;
		}
		try
		{
			props.load(in);
		}
		catch (IOException e)
		{
			log.warn("Unable to read " + where + ": " + e);
		}
		finally
		{
			try
			{
				in.close();
			}
			catch (IOException e)
			{
				// nothing to do
			}
		}
	}
}
