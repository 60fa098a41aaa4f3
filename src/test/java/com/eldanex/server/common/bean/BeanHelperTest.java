/*
 * Unit tests of BeanHelper that run without a server. They cover validateSession with a null
 * session and how executeTask treats the bean's transaction, with setRollbackOnly calls counted
 * through a proxy EJBContext. Each test builds a task that returns a given result code or throws a
 * given exception. A code of 0 leaves the transaction alone. A nonzero code rolls it back unless
 * the request's bulk action is CONTINUE_AND_PROCESS_REMAINING. A thrown exception rolls back and
 * is rethrown unchanged, and a null session throws and rolls back.
 */
package com.eldanex.server.common.bean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.concurrent.atomic.AtomicInteger;

import javax.ejb.EJBContext;

import org.junit.Test;

import com.eldanex.common.bulk.BulkProcessingConstants;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.exception.ErrorCode;
import com.eldanex.common.exception.InvalidSecuritySessionException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.security.util.SecuritySessionValidationUtil;

import evsara.admin.security.TSecCtx;

/**
 * BeanHelper: session validation branches, and rollback of the bean's transaction when the task
 * fails or reports failure.
 */
public class BeanHelperTest
{
	/**
	 * JUnit 4 creates a new test instance for each test method, so every test starts counting from
	 * zero.
	 */
	private final AtomicInteger rollbacks = new AtomicInteger();

	/** An EJB context that only counts setRollbackOnly calls. */
	private EJBContext ejbContext()
	{
		// Every method of the proxy returns null; setRollbackOnly additionally bumps the counter,
		// so rollbacks equals the number of calls.
		InvocationHandler h = (proxy, method, args) -> {
			if ("setRollbackOnly".equals(method.getName()))
			{
				rollbacks.incrementAndGet();
			}
			return null;
		};
		return (EJBContext) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { EJBContext.class }, h);
	}

	private static SecuritySession session()
	{
		// The session is built from fixed values and given its validation key, which is what lets
		// executeTask run the task in the passing tests.
		SecuritySession session = new SecuritySession(new TSecCtx(7, "101", "jdoe", 2, "Editor", "J Doe", "101", "local"));
		SecuritySessionValidationUtil.setValidationKey(session);
		return session;
	}

	/** A task that gives the result code it is built with, or throws. */
	private static TeamsTask<String> task(final int resultCode, final BaseTeamsException failure)
	{
		return new TeamsTask<String>()
		{
			// Throws the given failure when one is set; otherwise returns the given result code
			// with the object "ok". Request validation is left empty so it cannot affect the
			// outcome.
			@Override
			protected TaskResult executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException
			{
				if (failure != null)
				{
					throw failure;
				}
				TaskResult<String> result = new TaskResult<String>();
				result.getResultDetails().setResultCode(resultCode);
				result.setResultObject("ok");
				return result;
			}

			@Override
			protected void validateRequestAndParameters(TaskRequest request, SecuritySession session)
			{
			}
		};
	}

	@Test
	public void missingSessionIsRejected() throws Exception
	{
		try
		{
			// A null session with a fresh request must fail with the INVALID_SECURITY_SESSION
			// error code.
			BeanHelper.validateSession(new TaskRequest(), null, true, false);
			fail("expected InvalidSecuritySessionException");
		}
		catch (InvalidSecuritySessionException e)
		{
			assertEquals(ErrorCode.SECURITY.INVALID_SECURITY_SESSION, e.getErrorCode());
		}
	}

	@Test
	public void successfulTaskKeepsTheTransaction() throws Exception
	{
		TaskResult<String> result = BeanHelper.executeTask(task(0, null), new TaskRequest(), session(), true, false, ejbContext());
		assertEquals("ok", result.getResultObject());
		assertEquals(0, rollbacks.get());
	}

	@Test
	public void taskReportingFailureRollsBack() throws Exception
	{
		// Code 2 reaches the caller unchanged, and exactly one rollback is recorded.
		TaskResult<String> result = BeanHelper.executeTask(task(2, null), new TaskRequest(), session(), true, false, ejbContext());
		assertEquals(2, result.getResultDetails().getResultCode());
		assertEquals(1, rollbacks.get());
	}

	@Test
	public void continueAndProcessRemainingKeepsTheTransactionOnPartialFailure() throws Exception
	{
		TaskRequest request = new TaskRequest();
		// With this bulk action a partial failure (code 1) is reported but the transaction is
		// kept.
		request.setBulkErrorHandlingAction(BulkProcessingConstants.ErrorHandlingActions.CONTINUE_AND_PROCESS_REMAINING);
		TaskResult<String> result = BeanHelper.executeTask(task(1, null), request, session(), true, false, ejbContext());
		assertEquals(1, result.getResultDetails().getResultCode());
		assertEquals(0, rollbacks.get());
	}

	@Test
	public void taskThrowingRollsBackAndRethrows() throws Exception
	{
		BaseTeamsException failure = new BaseTeamsException("message.error.x", "failed");
		try
		{
			BeanHelper.executeTask(task(0, failure), new TaskRequest(), session(), true, false, ejbContext());
			fail("expected BaseTeamsException");
		}
		catch (BaseTeamsException e)
		{
			// The same exception object comes back, not a wrapper.
			assertSame(failure, e);
		}
		assertEquals(1, rollbacks.get());
	}

	@Test
	public void invalidSessionStopsTheTaskAndRollsBack() throws Exception
	{
		try
		{
			BeanHelper.executeTask(task(0, null), new TaskRequest(), null, true, false, ejbContext());
			fail("expected InvalidSecuritySessionException");
		}
		catch (InvalidSecuritySessionException e)
		{
			// The invalid session surfaces as the exception, and one rollback was recorded before
			// it reached the test.
			assertTrue(rollbacks.get() == 1);
		}
	}
}
