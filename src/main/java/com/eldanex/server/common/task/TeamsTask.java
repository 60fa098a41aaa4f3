package com.eldanex.server.common.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.validation.ParameterValidation;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class serves as the abstract superclass for all Teams tasks.  A task performs
 * a specific operation (such as creating an asset) within the system.  This class is
 * extended by other classes in order to add specific behaviors for that class of operation,
 * such as bulk operations or query operations.
 *
 * @see TaskResult
 */
public abstract class TeamsTask<ResultType>
{
	/**
	 * local Logger.
	 */
	private static final Log log = LogFactory.getLog(TeamsTask.class);
	
	/**
	 * Use this flag to determine if events should be generated.
	 */
	private boolean _eventGenerationSuppressed = false;

	/**
	 * Main message execution method, calls {@link #validateRequestAndParameters(TaskRequest, SecuritySession)}, {@link #executeTask(TaskRequest, SecuritySession)}.
	 *
	 * @param request          TaskRequest
	 * @param sessionInfo      SecuritySession
	 * @return the task result
	 * @throws BaseTeamsException if validation or execution fails; any other Throwable is wrapped
	 */
	@SuppressWarnings("unchecked")
	public final TaskResult<ResultType> execute(TaskRequest request, SecuritySession sessionInfo) throws BaseTeamsException
	{		
		// Validation always runs before executeTask; if it throws, executeTask is skipped and
		// taskFailed runs.
		log.debug(">>execute()");
		
		// success is set only after executeTask returns. The finally block uses it to call exactly
		// one of taskSuccessful or taskFailed.
		boolean success = false;
		TaskResult<ResultType> result = null;
		try
		{
			validateRequestAndParameters(request, sessionInfo);
			// The unchecked cast is why the method suppresses warnings; the raw TaskResult from
			// executeTask is trusted to carry ResultType.
			result = (TaskResult<ResultType>)executeTask(request, sessionInfo);
			success = true;
			// The finally block runs after this return value is computed but before the caller
			// receives it, so taskSuccessful sees the same result object.
			return result;
		}
		catch (BaseTeamsException bte)
		{
			//Throw "known" exceptions.
			if (log.isWarnEnabled())
			{
				log.warn("Caught BaseTeamsException: " + bte);
			}

			// BaseTeamsException is rethrown unchanged so that its message key reaches the caller.
			throw bte;
		}
		catch (Throwable t)
		{
			//Unknown exceptions always -> "message.error.default"
			if (log.isWarnEnabled())
			{
				log.warn("Caught Throwable in TeamsTask:" + t);
			}

			// Any other Throwable, including Errors and runtime exceptions, becomes a
			// BaseTeamsException with the default key and keeps the original as the cause.
			BaseTeamsException bte = new BaseTeamsException("message.error.default", "unknown error", t);
			throw bte;

		}
		finally
		{
			//Perform task specific cleanup.
			log.debug("Calling taskCompleted()...");			
			// The cleanup hooks run in the finally block, so they still run when execution throws.
			try
			{
				if (success)
				{
					// This runs only when both validation and executeTask completed without
					// throwing, and result may still be null if executeTask returned null.
					taskSuccessful(result, request, sessionInfo);
				}
				else
				{
					// This also runs when validation fails, so the hook cannot assume executeTask
					// ran.
					taskFailed(request, sessionInfo);
				}
			}
			catch (Throwable t)
			{
				// A throw from a cleanup hook is logged and dropped. It never replaces the result
				// or the exception already leaving execute().
				String msg = new StringBuilder("An error occurred during task cleanup: ").append(t).toString();
				log.warn(msg, t);
			}
			log.debug("<<execute()");
		}		
	}

	/**
	 * Subclass should perform the desired work in this method.
	 *
	 * @param 	taskRequest TaskRequest
	 * @param 	sessionInfo SecuritySession
	 * @return 	a task result that contains a result object.
	 * @throws 	BaseTeamsException If an error in the store occurs
	 */
	protected abstract TaskResult executeTask(TaskRequest taskRequest, SecuritySession sessionInfo) throws BaseTeamsException;

	/**
	 * Subclass should perform necessary task validation logic and throw an exception if necessary.
	 *
	 * @param 	taskRequest TaskRequest
	 * @param 	sessionInfo SecuritySession
	 * @throws 	BaseTeamsException If an error in the store occurs
	 */
	protected abstract void validateRequestAndParameters(TaskRequest taskRequest, SecuritySession sessionInfo) throws BaseTeamsException;

	/**
	 * Subclasses can implement this method to perform task specific cleanup if the task is successful.
	 * The default implementation does nothing.
	 * 
	 * @param successfulResult The result from executeTask
	 * @param taskRequest The task request passed to this task
	 * @param securitySession The security session.
	 */
	protected void taskSuccessful(TaskResult successfulResult, TaskRequest taskRequest, SecuritySession securitySession)
	{
	}

	/**
	 * Subclasses can implement this method to perform task specific cleanup if the task fails
	 * <b>before</b> <code>taskSuccessful</code> is called.
	 * The default implementation does nothing.
	 * 
	 * @param taskRequest The task request passed to this task
	 * @param securitySession The security session.
	 */
	protected void taskFailed(TaskRequest taskRequest, SecuritySession securitySession)
	{
	}

	/**
	 * This helper method allows subclasses to perform basic validation and throw an exception. Example:
	 * <code>
	 * assertParameterNotNull("example.parm1", param1);
	 * assertParameterNotNull("example.parm2", param2);
	 * </code>
	 *
	 * @param parameterName 	- the parameter we are checking
	 * @param condition 	 	- true/false state, if false, throw an exception
	 * @param debugMessage 		- use to display information that assists in diagnosing errors
	 *
	 * @throws 	BaseTeamsException If an error occurs
	 */
	protected void assertParameter(String parameterName, boolean condition, String debugMessage) throws BaseTeamsException
	{
		// All assert helpers delegate to ParameterValidation, which decides the exception and
		// message key.
		ParameterValidation.assertParameter(parameterName, condition, debugMessage);
	}

	/**
	 * This helper method allows subclasses to perform basic validation on the given parameter
	 *
	 * @param value						- value we are checking for
	 * @param parameterName	 	 	- use when a value is invalid.
	 *
	 * @throws 	BaseTeamsException If an error occurs
	 */
	protected void assertParameterNotNull(String parameterName, Object value) throws BaseTeamsException
	{
		ParameterValidation.assertParameterNotNull(parameterName, value);
	}

	/**
	 * This helper method allows subclasses to perform basic validation on the given parameter
	 *
	 * @param parameterName		- parameter name
	 * @param value				- value we are checking for
	 * @param length	 	 	- length to check for
	 *
	 * @throws 	BaseTeamsException If an error occurs
	 */
	protected void assertParameterLength(String parameterName, String value, int length) throws BaseTeamsException
	{
		ParameterValidation.assertParameterLength(parameterName, value, length);
	}

	/**
	 * Asserts that the list has at least one item in it.
	 *
	 * @param parameterName      - use when a value is invalid.
	 * @param value              - the list to check.
	 *
	 * @throws 	BaseTeamsException If an error occurs
	 */
	protected void assertListNotEmpty(String parameterName, List value) throws BaseTeamsException
	{
		ParameterValidation.assertListNotEmpty(parameterName, value);
	}

	/**
	 * Asserts that the every object in the list is a type of the class name passed in.
	 *
	 * @param value               a list of object types we expect, e.g. a list of PropertyValue objects[expectedName].
	 * @param expectedName        the fully qualified class name of the type we are validating for, e.g "com.eldanex.entity.PropertyValue".
	 * @param debugMessage        extra text for debugging
	 *
	 * @throws 	BaseTeamsException If an error occurs
	 */
	protected void assertListContainsType(List value, String debugMessage, String expectedName) throws BaseTeamsException
	{
		ParameterValidation.assertListContainsType(value, debugMessage, expectedName);
	}

	/**
	 * Method to check to see if events should be generated for this message.
	 * Subclasses can override this method but generally they should call this method in
	 * order to receive a value based on the message parameters.
	 *
	 * @return true if events for this method should be generated.
	 * @deprecated Use isEventSendingSuppressed, eventGenerationSuppressed is not generic enough to support the various
	 * different event suppression requirements if you want to generate some and not others.
	 */
	@Deprecated
	public boolean isEventGenerationSuppressed()
	{
		// This flag belongs to the task object and is separate from
		// TaskRequest.isEventSendingSuppressed, which lives in the request's execution options.
		return _eventGenerationSuppressed;
	}

	/**
	 * Set whether to generate events for this message.  If eventGenerationSupressed is true, events will not be generated.
	 *
	 * @param eventGenerationSupressed True to suppress event generation, otherwise false.
	 */
	public void setEventGenerationSuppressed(boolean eventGenerationSupressed)
	{
		_eventGenerationSuppressed = eventGenerationSupressed;
	}

	/**
	 * This helper method allows subclasses to perform basic validation on the given parameter.
	 *
	 * @param expectedClass			 Text is valid if it can be cast to this class.
	 * @param value                  Text to validate.
	 *
	 * @throws BaseTeamsException If an error occurs
	 */
	protected void assertValueType(String value, String expectedClass) throws BaseTeamsException
	{
		ParameterValidation.assertValueType(value, expectedClass);
	}



}
