package com.eldanex.test;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;

import javax.ejb.Remote;
import javax.ejb.Stateless;
import javax.naming.InitialContext;

/**
 * Deployed by {@link InServer} beside teams.jar (not part of the program): looks up a local view and calls it, as a
 * caller inside the server would, and hands back the result or the bean's exception.
 */
@Stateless
@Remote(LocalCaller.class)
public class LocalCallerBean implements LocalCaller
{
	@Override
	public Object call(String jndiName, String method, String[] parameterTypes, Object[] args) throws Exception
	{
		Object bean = new InitialContext().lookup(jndiName);
		for (Method m : bean.getClass().getMethods())
		{
			if (m.getName().equals(method)
				&& Arrays.equals(Arrays.stream(m.getParameterTypes()).map(Class::getName).toArray(), parameterTypes))
			{
				try
				{
					return m.invoke(bean, args);
				}
				catch (InvocationTargetException e)
				{
					throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
				}
			}
		}
		throw new NoSuchMethodException(jndiName + "." + method);
	}
}
