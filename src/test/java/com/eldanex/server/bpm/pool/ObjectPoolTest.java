/*
 * Tests ObjectPool through CountingPool, a subclass whose createObject hands out increasing
 * integers from a counter the test holds, so a test can tell reused objects from new ones. The
 * pool is built with a minimum, a maximum and an idle interval. The tests cover the reuse of a
 * returned object, borrowObject blocking while the maximum is lent out, and the dropping of
 * expired idle objects down to the minimum.
 */
package com.eldanex.server.bpm.pool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;

import com.eldanex.common.exception.BaseTeamsException;

/**
 * The pool that BPMRouteActiveStepBean borrows its internal-user BPM connections from.
 */
public class ObjectPoolTest
{
	/** A pool of numbered objects that counts how many it made. */
	private static class CountingPool extends ObjectPool<Integer>
	{
		/**
		 * Held by the test so it can be read after pool calls; each createObject adds one.
		 */
		final AtomicInteger created;

		CountingPool(int min, int max, long interval, AtomicInteger created) throws BaseTeamsException
		{
			super(min, max, interval);
			this.created = created;
		}

		@Override
		protected Integer createObject()
		{
			return Integer.valueOf(created.incrementAndGet());
		}
	}

	@Test
	public void returnedObjectIsLentAgain() throws Exception
	{
		AtomicInteger created = new AtomicInteger();
		CountingPool pool = new CountingPool(1, 2, 60, created);
		Integer first = pool.borrowObject();
		pool.returnObject(first);
		// The returned object is lent again and the counter stays at 1, so no second object was
		// made.
		assertSame(first, pool.borrowObject());
		assertEquals(1, created.get());
	}

	@Test
	public void borrowWaitsWhileAllObjectsAreOut() throws Exception
	{
		// With minimum 0 and maximum 1, nothing more can be made once the single object is lent.
		final CountingPool pool = new CountingPool(0, 1, 60, new AtomicInteger());
		Integer only = pool.borrowObject();
		final AtomicReference<Integer> second = new AtomicReference<Integer>();
		Thread waiter = new Thread()
		{
			@Override
			public void run()
			{
				try
				{
					second.set(pool.borrowObject());
				}
				catch (BaseTeamsException e)
				{
					throw new RuntimeException(e);
				}
			}
		};
		waiter.start();
		// join waits at most 300 ms; a thread that is still alive after that is blocked in
		// borrowObject rather than failed.
		waiter.join(300);
		assertTrue("the second borrower must wait while the maximum is out", waiter.isAlive());
		// Returning the only object must wake the waiting thread, which then gets that same
		// object.
		pool.returnObject(only);
		waiter.join(5000);
		assertSame(only, second.get());
	}

	@Test
	public void objectsIdleTooLongAreDroppedDownToTheMinimum() throws Exception
	{
		AtomicInteger created = new AtomicInteger();
		// An interval of 0 makes both returned objects expired at the next check, and the 20 ms
		// sleep makes sure time has passed before the borrow.
		CountingPool pool = new CountingPool(1, 3, 0, created);
		Integer a = pool.borrowObject();
		Integer b = pool.borrowObject();
		pool.returnObject(a);
		pool.returnObject(b);
		Thread.sleep(20);
		// This borrow takes the one object kept idle, so the idle count ends at 0.
		pool.borrowObject();
		assertEquals("one object is kept idle, the other expired one is dropped", 0, pool.getIdleCount());
	}
}
