package com.eldanex.server.bpm.pool;

import java.util.ArrayDeque;
import java.util.Deque;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import com.eldanex.common.exception.BaseTeamsException;

/**
 * A bounded pool of reusable objects, made up to the minimum on the first borrow: borrowObject
 * hands out an idle object or makes a new one while fewer than the maximum are out, and waits
 * for a return otherwise; objects idle longer than the validation interval (seconds) are
 * dropped, down to the minimum.
 */
public abstract class ObjectPool<T>
{
	private static final Log log = LogFactory.getLog(ObjectPool.class);

	private final int minObjects;
	private final int maxObjects;
	private final long validationIntervalMillis;

	/** Idle objects, most recently returned first, each with the time it was returned. */
	private final Deque<Idle<T>> idle = new ArrayDeque<Idle<T>>();

	/** Objects handed out and not returned yet. */
	private int borrowed;

	/** Whether the minimum number of objects has been made. */
	private boolean filled;

	private static final class Idle<T>
	{
		final T object;
		final long since;

		Idle(T object, long since)
		{
			this.object = object;
			this.since = since;
		}
	}

	/**
	 * Creates the pool; its first borrow makes minObjects objects.
	 * @param validationInterval seconds an object may stay idle before it is dropped
	 */
	protected ObjectPool(int minObjects, int maxObjects, long validationInterval) throws BaseTeamsException
	{
		this.minObjects = Math.max(0, minObjects);
		this.maxObjects = Math.max(1, maxObjects);
		this.validationIntervalMillis = validationInterval * 1000L;
	}

	/**
	 * Makes a new object for the pool.
	 */
	protected abstract T createObject() throws BaseTeamsException;

	/**
	 * Hands out an idle object, or a new one while fewer than the maximum are out; otherwise
	 * waits until one is returned.
	 */
	public T borrowObject() throws BaseTeamsException
	{
		synchronized (this)
		{
			if (!filled)
			{
				long now = System.currentTimeMillis();
				for (int i = idle.size(); i < Math.min(minObjects, maxObjects); i++)
				{
					idle.addLast(new Idle<T>(createObject(), now));
				}
				filled = true;
			}
			dropExpired(System.currentTimeMillis());
			while (idle.isEmpty() && borrowed + idle.size() >= maxObjects)
			{
				try
				{
					wait();
				}
				catch (InterruptedException e)
				{
					Thread.currentThread().interrupt();
					throw new BaseTeamsException("message.error.pool.interrupted", "Interrupted while waiting for a pooled object", e);
				}
			}
			if (!idle.isEmpty())
			{
				borrowed++;
				return idle.removeFirst().object;
			}
			borrowed++;
		}
		try
		{
			return createObject();
		}
		catch (BaseTeamsException e)
		{
			release();
			throw e;
		}
		catch (RuntimeException e)
		{
			release();
			throw e;
		}
	}

	/**
	 * Takes a borrowed object back; a null object only frees its place.
	 */
	public synchronized void returnObject(T object)
	{
		if (borrowed > 0)
		{
			borrowed--;
		}
		if (object != null && idle.size() < maxObjects)
		{
			idle.addFirst(new Idle<T>(object, System.currentTimeMillis()));
		}
		notifyAll();
	}

	/**
	 * @return the number of idle objects
	 */
	public synchronized int getIdleCount()
	{
		return idle.size();
	}

	/**
	 * @return the number of objects handed out and not returned
	 */
	public synchronized int getBorrowedCount()
	{
		return borrowed;
	}

	private synchronized void release()
	{
		borrowed--;
		notifyAll();
	}

	/** Drops the objects idle longer than the interval, oldest first, keeping the minimum. */
	private void dropExpired(long now)
	{
		while (idle.size() > minObjects && now - idle.peekLast().since > validationIntervalMillis)
		{
			idle.removeLast();
			log.debug("Dropped a pooled object idle for more than " + validationIntervalMillis + " ms");
		}
	}
}
