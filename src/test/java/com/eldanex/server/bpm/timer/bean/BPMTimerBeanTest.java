/*
 * Tests BPMTimerBean.cancelManagedDirectoryCleanupTimer without a container by using dynamic
 * proxies. The timer helper builds a Timer whose getInfo returns a given object and whose cancel
 * records that object. The beanWithTimers helper builds a TimerService that returns a fixed timer
 * collection and a SessionContext that returns that service, then puts the context into a new bean
 * by reflection.
 */
package com.eldanex.server.bpm.timer.bean;

import static org.junit.Assert.assertEquals;

import com.eldanex.server.common.bean.TeamsSessionBean;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import javax.ejb.SessionContext;
import javax.ejb.Timer;
import javax.ejb.TimerService;

import org.junit.Test;

/**
 * Stopping the managed directory cleanup timer of the BPM timer bean.
 */
public class BPMTimerBeanTest
{
	/**
	 * Infos of cancelled timers in the order cancel was called, shared by every proxy Timer this
	 * test makes.
	 */
	private final List<Object> cancelled = new ArrayList<Object>();

	private Timer timer(final Object info)
	{
		return (Timer) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { Timer.class }, (proxy, method, args) -> {
			if ("getInfo".equals(method.getName()))
			{
				return info;
			}
			if ("cancel".equals(method.getName()))
			{
				cancelled.add(info);
			}
			// Every other Timer method does nothing and returns null.
			return null;
		});
	}

	private BPMTimerBean beanWithTimers(final Collection<Timer> timers) throws Exception
	{
		final TimerService timerService = (TimerService) Proxy.newProxyInstance(getClass().getClassLoader(),
			new Class<?>[] { TimerService.class }, (proxy, method, args) -> "getTimers".equals(method.getName()) ? timers : null);
		InvocationHandler contextHandler = (proxy, method, args) -> "getTimerService".equals(method.getName()) ? timerService : null;
		SessionContext context = (SessionContext) Proxy.newProxyInstance(getClass().getClassLoader(),
			new Class<?>[] { SessionContext.class }, contextHandler);
		BPMTimerBean bean = new BPMTimerBean();
		// The field is declared on TeamsSessionBean, so it is looked up there rather than on
		// BPMTimerBean, and made accessible before it is set.
		Field field = TeamsSessionBean.class.getDeclaredField("_sessionContext");
		field.setAccessible(true);
		field.set(bean, context);
		return bean;
	}

	@Test
	public void cancellingTheCleanupTimerLeavesOtherTimersRunning() throws Exception
	{
		// TimerType is a nested enum reached through its binary name; constant 0 is checked to be
		// WORKING_DIRECTORY_CLEANUP, and constant 1 serves as a timer of another type.
		Object[] types = Class.forName(BPMTimerBean.class.getName() + "$TimerType").getEnumConstants();
		Object cleanup = types[0];
		Object subscriptions = types[1];
		assertEquals("WORKING_DIRECTORY_CLEANUP", cleanup.toString());
		// One timer of the other type, then two cleanup timers.
		BPMTimerBean bean = beanWithTimers(Arrays.asList(timer(subscriptions), timer(cleanup), timer(cleanup)));
		bean.cancelManagedDirectoryCleanupTimer();
		// Only one cleanup info is recorded, so the second cleanup timer and the timer of the
		// other type are left running.
		assertEquals("only the first cleanup timer is cancelled", Arrays.asList(cleanup), cancelled);
	}
}
