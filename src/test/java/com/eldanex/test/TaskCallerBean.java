package com.eldanex.test;

import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TeamsTask;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

import javax.ejb.Remote;
import javax.ejb.Stateless;

/**
 * Deployed by {@link InServer} beside teams.jar (not part of the program): makes a task of the server from its
 * constructor arguments and runs it as a bean or handler does, and hands back its result or the task's exception.
 */
@Stateless
@Remote(TaskCaller.class)
public class TaskCallerBean implements TaskCaller
{
	@Override
	public Object execute(String taskClass, Object[] args, SecuritySession session) throws Exception
	{
		for (Constructor<?> constructor : Class.forName(taskClass).getConstructors())
		{
			if (fits(constructor.getParameterTypes(), args))
			{
				TaskRequest request = new TaskRequest();
				try
				{
					return ((TeamsTask<?>) constructor.newInstance(args)).execute(request, session).getResultObject();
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
