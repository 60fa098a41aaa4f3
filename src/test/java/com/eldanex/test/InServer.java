package com.eldanex.test;

import com.eldanex.common.ejb.util.EjbJndiUtil;
import com.eldanex.security.SecuritySession;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

/**
 * Calls of a bean that has only a local view, as its caller inside the server makes them: the first use deploys
 * {@link LocalCallerBean} (teams-local-caller.jar, sharing teams.jar's classes) into the running WildFly's
 * deployments directory ($JBOSS_HOME, else the WildFly beside $TEAMS_HOME), and the proxy hands each call to it; a
 * task that a handler runs after its refused login is run there too ({@link TaskCallerBean}).
 */
public final class InServer
{
	private static final String JAR = "teams-local-caller.jar";

	private static LocalCaller caller;

	private InServer()
	{
	}

	/** A proxy of the bean's local interface whose calls run inside the server. */
	@SuppressWarnings("unchecked")
	public static <T> T local(String beanName, Class<T> localInterface) throws Exception
	{
		LocalCaller c = caller();
		String jndiName = "java:global/teams/" + beanName + "!" + localInterface.getName();
		return (T) Proxy.newProxyInstance(localInterface.getClassLoader(), new Class<?>[] { localInterface },
			(proxy, method, args) -> c.call(jndiName, method.getName(),
				Arrays.stream(method.getParameterTypes()).map(Class::getName).toArray(String[]::new), args));
	}

	/** Runs a task of the server (its class, constructor arguments) inside it with the session; gives its result object. */
	public static Object task(Class<?> taskClass, SecuritySession session, Object... args) throws Exception
	{
		return task(taskClass, Collections.emptyMap(), session, args);
	}

	/** Runs a task as {@link #task(Class, SecuritySession, Object...)} does, with what its caller sets by setters (property: value). */
	public static Object task(Class<?> taskClass, Map<String, ?> setters, SecuritySession session, Object... args) throws Exception
	{
		caller();
		return ((TaskCaller) EjbJndiUtil.getInitialContext().lookup("ejb:/teams-local-caller/TaskCallerBean!" + TaskCaller.class.getName()))
			.execute(taskClass.getName(), args, setters, session);
	}

	/** Runs a handler's own method (e.g. a message bean's private work after its login) on a new handler inside the server with the session. */
	public static Object handler(Class<?> handlerClass, String method, SecuritySession session, Object... args) throws Exception
	{
		caller();
		return ((TaskCaller) EjbJndiUtil.getInitialContext().lookup("ejb:/teams-local-caller/TaskCallerBean!" + TaskCaller.class.getName()))
			.handle(handlerClass.getName(), method, args, session);
	}

	private static synchronized LocalCaller caller() throws Exception
	{
		if (caller == null)
		{
			String jboss = System.getenv("JBOSS_HOME");
			File dir = new File(jboss != null ? jboss : new File(System.getenv("TEAMS_HOME")).getParent() + "/wildfly-26.1.3.Final",
				"standalone/deployments");
			byte[] jar = jar();
			File file = new File(dir, JAR);
			File deployed = new File(dir, JAR + ".deployed");
			if (!deployed.exists() || !file.exists() || !Arrays.equals(jar, Files.readAllBytes(file.toPath())))
			{
				deployed.delete();
				new File(dir, JAR + ".failed").delete();
				Files.write(file.toPath(), jar);
				for (int i = 0; i < 120 && !deployed.exists(); i++)
				{
					if (new File(dir, JAR + ".failed").exists())
					{
						throw new IllegalStateException(JAR + " failed to deploy: see the server log");
					}
					Thread.sleep(500);
				}
			}
			caller = (LocalCaller) EjbJndiUtil.getInitialContext()
				.lookup("ejb:/teams-local-caller/LocalCallerBean!" + LocalCaller.class.getName());
		}
		return caller;
	}

	/** Plays the web layer's web socket endpoint inside the server ({@link WebSocketEndpointBean}). */
	public static WebSocketEndpoint webSocketEndpoint() throws Exception
	{
		caller();
		return (WebSocketEndpoint) EjbJndiUtil.getInitialContext().lookup("ejb:/teams-local-caller/WebSocketEndpointBean!" + WebSocketEndpoint.class.getName());
	}

	/** Hands a job's step or decision to ExecutorBean inside the server ({@link ExecutorCallerBean}). */
	public static ExecutorCaller executor() throws Exception
	{
		caller();
		return (ExecutorCaller) EjbJndiUtil.getInitialContext().lookup("ejb:/teams-local-caller/ExecutorCallerBean!" + ExecutorCaller.class.getName());
	}

	private static byte[] jar() throws Exception
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (JarOutputStream out = new JarOutputStream(bytes))
		{
			for (Class<?> c : new Class<?>[] { LocalCaller.class, LocalCallerBean.class, TaskCaller.class, TaskCallerBean.class,
				ExecutorCaller.class, ExecutorCallerBean.class, WebSocketEndpoint.class, WebSocketEndpointBean.class })
			{
				String name = c.getName().replace('.', '/') + ".class";
				try (InputStream in = c.getClassLoader().getResourceAsStream(name))
				{
					put(out, name, in.readAllBytes());
				}
			}
			put(out, "META-INF/jboss-deployment-structure.xml", ("<jboss-deployment-structure><deployment><dependencies>"
				+ "<module name=\"deployment.teams.jar\"/></dependencies></deployment></jboss-deployment-structure>")
				.getBytes(StandardCharsets.UTF_8));
		}
		return bytes.toByteArray();
	}

	private static void put(JarOutputStream out, String name, byte[] content) throws Exception
	{
		JarEntry entry = new JarEntry(name);
		entry.setTime(0);
		out.putNextEntry(entry);
		out.write(content);
		out.closeEntry();
	}
}
