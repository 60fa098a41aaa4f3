package com.eldanex.test;

import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TeamsTask;

import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Map;

import javax.ejb.Remote;
import javax.ejb.Stateless;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;

/**
 * Deployed by {@link InServer} beside teams.jar (not part of the program): makes a task of the server from its
 * constructor arguments (and setters) and runs it as a bean or handler does, and hands back its result or the task's
 * exception; or runs a handler's own (private) method that it calls after its login, with a task request of its own,
 * the session and an HTTP client of its own.
 */
@Stateless
@Remote(TaskCaller.class)
public class TaskCallerBean implements TaskCaller
{
	@Override
	public Object execute(String taskClass, Object[] args, Map<String, ?> setters, SecuritySession session) throws Exception
	{
		for (Constructor<?> constructor : Class.forName(taskClass).getConstructors())
		{
			if (fits(constructor.getParameterTypes(), args))
			{
				TaskRequest request = new TaskRequest();
				try
				{
					TeamsTask<?> task = (TeamsTask<?>) constructor.newInstance(args);
					for (Map.Entry<String, ?> setter : setters.entrySet())
					{
						task.getClass().getMethod("set" + setter.getKey(), setter.getValue().getClass()).invoke(task, setter.getValue());
					}
					Object result = task.execute(request, session).getResultObject();
					// a result that cannot travel (a server-side object) stays in the server
					return result instanceof Serializable ? result : null;
				}
				catch (InvocationTargetException e)
				{
					throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
				}
				finally
				{
					request.getStorageContext().close();
				}
			}
		}
		throw new NoSuchMethodException(taskClass + " with " + args.length + " arguments");
	}

	@Override
	public Object handle(String handlerClass, String method, Object[] args, SecuritySession session) throws Exception
	{
		for (Method m : Class.forName(handlerClass).getDeclaredMethods())
		{
			Class<?>[] types = m.getParameterTypes();
			if (m.getName().equals(method)
				&& types.length == args.length + Arrays.stream(types).filter(t -> t == TaskRequest.class || t == SecuritySession.class || t == HttpClient.class).count())
			{
				TaskRequest request = new TaskRequest();
				CloseableHttpClient http = HttpClients.createDefault();
				Object[] values = new Object[types.length];
				for (int i = 0, a = 0; i < types.length; i++)
				{
					values[i] = types[i] == TaskRequest.class ? request : types[i] == SecuritySession.class ? session : types[i] == HttpClient.class ? http : args[a++];
				}
				m.setAccessible(true);
				try
				{
					return m.invoke(m.getDeclaringClass().getDeclaredConstructor().newInstance(), values);
				}
				catch (InvocationTargetException e)
				{
					throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
				}
				finally
				{
					request.getStorageContext().close();
					http.close();
				}
			}
		}
		throw new NoSuchMethodException(handlerClass + "." + method);
	}

	private static boolean fits(Class<?>[] types, Object[] args)
	{
		if (types.length != args.length)
		{
			return false;
		}
		for (int i = 0; i < types.length; i++)
		{
			if (types[i].isPrimitive() ? args[i] == null : args[i] != null && !types[i].isInstance(args[i]))
			{
				return false;
			}
		}
		return true;
	}
}
