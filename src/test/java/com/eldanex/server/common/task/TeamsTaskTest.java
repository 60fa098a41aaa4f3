/*
 * Tests TeamsTask.execute through RecordingTask, a task whose fields choose a failure for the
 * validation step, the body or the success hook and record which steps were reached. Each test
 * sets at most one failure, runs execute with a null session, and then checks the result or the
 * exception together with the recorded flags. A failure in the success hook must leave the result
 * in place, a wrapped body failure must keep its cause, and a validation failure must be rethrown
 * as the same object.
 */
package com.eldanex.server.common.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;

/**
 * How TeamsTask.execute runs a task: validation, then the task, then exactly one of the
 * success/failure hooks; unknown failures become "message.error.default".
 */
public class TeamsTaskTest
{
	/** A task whose validation and body are set by the test. */
	static class RecordingTask extends TeamsTask<String>
	{
		/**
		 * A failure field left null lets its step finish normally; the boolean flags record which
		 * steps were reached.
		 */
		BaseTeamsException validationFailure;
		RuntimeException bodyFailure;
		RuntimeException hookFailure;
		boolean executed;
		boolean succeeded;
		boolean failed;

		@Override
		protected TaskResult executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException
		{
			executed = true;
			if (bodyFailure != null)
			{
				throw bodyFailure;
			}
			TaskResult<String> result = new TaskResult<String>();
			// The result echoes the "in" attribute, so a test can see that the result was built
			// from its own request.
			result.setResultObject("done:" + request.getTaskAttribute("in"));
			return result;
		}

		@Override
		protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException
		{
			if (validationFailure != null)
			{
				throw validationFailure;
			}
		}

		@Override
		protected void taskSuccessful(TaskResult result, TaskRequest request, SecuritySession session)
		{
			succeeded = true;
			// The flag is set before the hook throws, so succeeded is true even when the hook
			// fails.
			if (hookFailure != null)
			{
				throw hookFailure;
			}
		}

		@Override
		protected void taskFailed(TaskRequest request, SecuritySession session)
		{
			failed = true;
		}
	}

	@Test
	public void executeReturnsTheTaskResultAndCallsTheSuccessHook() throws Exception
	{
		RecordingTask task = new RecordingTask();
		TaskRequest request = new TaskRequest();
		request.setTaskAttribute("in", "x");

		// A null session is accepted because RecordingTask's validation does not look at it.
		TaskResult<String> result = task.execute(request, null);

		assertEquals("done:x", result.getResultObject());
		// No result code was set, so a new TaskResult's default code counts as successful.
		assertTrue(result.isResultSuccessful());
		assertTrue(task.succeeded);
		assertFalse(task.failed);
	}

	@Test
	public void failingCleanupHookDoesNotReplaceTheResult() throws Exception
	{
		RecordingTask task = new RecordingTask();
		// The success hook throws after the result has been built.
		task.hookFailure = new IllegalStateException("cleanup");
		TaskRequest request = new TaskRequest();
		request.setTaskAttribute("in", "y");

		assertEquals("done:y", task.execute(request, null).getResultObject());
		// A failing success hook does not lead to taskFailed as well.
		assertFalse(task.failed);
	}

	@Test
	public void unknownFailureBecomesDefaultErrorWithItsCause() throws Exception
	{
		RecordingTask task = new RecordingTask();
		task.bodyFailure = new IllegalStateException("boom");
		try
		{
			task.execute(new TaskRequest(), null);
			fail("expected BaseTeamsException");
		}
		catch (BaseTeamsException e)
		{
			assertEquals("message.error.default", e.getMessageId());
			// The wrapping exception keeps the body's own exception as its cause.
			assertSame(task.bodyFailure, e.getCause());
		}
		assertTrue(task.failed);
		assertFalse(task.succeeded);
	}

	@Test
	public void validationFailureIsRethrownUnchangedAndTheTaskDoesNotRun() throws Exception
	{
		RecordingTask task = new RecordingTask();
		task.validationFailure = new BaseTeamsException("message.error.invalid-parameter", "bad");
		try
		{
			task.execute(new TaskRequest(), null);
			fail("expected BaseTeamsException");
		}
		catch (BaseTeamsException e)
		{
			// The same object comes back, not a wrapper, since it is already a BaseTeamsException.
			assertSame(task.validationFailure, e);
		}
		assertFalse(task.executed);
		// taskFailed runs for a validation failure too, even though executeTask never ran.
		assertTrue(task.failed);
	}
}
