package com.eldanex.server.common.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.validation.ParameterValidation;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Template for tasks: execute validates, runs executeTask, then always calls exactly one of
 * taskSuccessful or taskFailed.
 */
public abstract class TeamsTask<ResultType>
{
	private static final Log log =
    LogFactory.getLog(TeamsTask.class);
	
	//==========================================================================
	//                                MEMBERS
	//==========================================================================

	private boolean _eventGenerationSuppressed = false;
	

	//==========================================================================
	//                           PUBLIC METHODS
	//==========================================================================


	//======================== UTILITY METHODS =================================
    /** 
     * <p>
     * This method should be called to run the task.  It should always be called by 
     * the execution controller. 
     * </p>
     */
	public final TaskResult<ResultType> execute( TaskRequest request, SecuritySession session )
	throws BaseTeamsException
	{
		log.debug(">>execute()");
		
		// Set only after executeTask returns, so a failure in validation or execution leads to
		// taskFailed.
		boolean success = false;
		TaskResult<ResultType> result = null;
		
		try {
			
			// verify the request and parameters
			validateRequestAndParameters( request, session );
			
			// delegate to the concrete task
			result = executeTask( request, session );

			success = true;
			
			// The finally block still runs the success hook before this value reaches the caller.
			return result;
		}
	    // rethrow BaseTeamsException as is
	    catch (BaseTeamsException bte ) {
			if (log.isWarnEnabled())
			{
				log.warn("Caught BaseTeamsException: " + bte );
			}
			throw bte;
	    }
	    // catch and bundle any other Throwable and throw as a BaseTeamsException
	    catch (Throwable t) {
		    if (log.isWarnEnabled())
		    {
		    	log.warn("Caught Throwable in TeamsTask:" + t);
		    }
		    BaseTeamsException bte = new BaseTeamsException("message.error.default", "unknown error", t);
		    throw bte;
	    }
	    finally 
	    {
	    	log.debug("Calling taskCompleted()...");
			
			// Hook failures are logged and swallowed so they never replace the task's own result
			// or exception.
			try 
			{
				if (success)
				{
					this.taskSuccessful(result, request, session );
				}
				else
				{
					this.taskFailed(request, session );
				}
			}
			catch (Throwable t) 
			{
				String msg = new StringBuilder("An error occurred during task cleanup: ")
								.append(t).toString();
				log.warn(msg, t);
			}

			log.debug("<<execute()");
	    }
	}


    /** 
     * <p>
     * This method must be overriden to verify the request and its parameters
     * before the task is executed.
     * </p>
     * 
     * @throws BaseTeamsException if the request or parameters are invalid
     */
	protected abstract void validateRequestAndParameters( TaskRequest request, SecuritySession session )
	throws BaseTeamsException;

	
    /** 
     * <p>
     * This method runs if the task generates an exception and thus fails. 
     * </p>
     */
    protected void taskFailed(TaskRequest request, SecuritySession session)
    {}

    
    /** 
     * <p>
     * This method runs when the task exits successfully. 
     * </p>
     */
    protected void taskSuccessful(TaskResult result, TaskRequest request, SecuritySession session)
    {}
    

    /** 
     * <p>
     * This is the tasks main body. 
     * </p>
     */
	protected abstract TaskResult executeTask( TaskRequest request, SecuritySession session )
	throws BaseTeamsException;


	/**
	 * <p>Convenience method to call ParameterValidation.assertParameter().</p>
	 */
	protected void assertParameter(String parameterName, boolean condition, String debugMessage)
	throws BaseTeamsException
	{
		ParameterValidation.assertParameter(parameterName, condition, debugMessage);
	}


	/**
	 * <p>Convenience method to call ParameterValidation.assertParameterNotNull().</p>
	 */
	protected void assertParameterNotNull(String parameterName, Object obj) 
	throws BaseTeamsException
	{
		ParameterValidation.assertParameterNotNull(parameterName, obj);
	}


	/**
	 * <p>Convenience method to call ParameterValidation.assertParameterLength().</p>
	 */
	protected void assertParameterLength(String parameterName, String parameter, int length)
	throws BaseTeamsException
	{
		ParameterValidation.assertParameterLength(parameterName, parameter, length);
	}


	/**
	 * <p>Convenience method to call ParameterValidation.assertListNotEmpty().</p>
	 */
	protected void assertListNotEmpty(String parameterName, List list) 
	throws BaseTeamsException
	{
		ParameterValidation.assertListNotEmpty(parameterName, list);
	}


	/**
	 * <p>Convenience method to call ParameterValidation.assertListContainsType().</p>
	 */
	protected void assertListContainsType(List list, String debugMessage, String className) 
	throws BaseTeamsException
	{
		ParameterValidation.assertListContainsType(list, debugMessage, className);
	}


	/** 
	 * <p>Determines whether event generation from the task is suppressed.</p>
	 */
	@Deprecated
	public boolean isEventGenerationSuppressed() {
		return _eventGenerationSuppressed;
	}

	/** 
	 * <p>Sets whether event generation from the task is suppressed.</p>
	 */
	public void setEventGenerationSuppressed(boolean eventGenerationSuppressed) {
		this._eventGenerationSuppressed = eventGenerationSuppressed;
	}



}
