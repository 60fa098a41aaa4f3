package com.eldanex.server.workflow.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.entity.util.SequenceUtil;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Execute a task to generate a sequence number which is then used as the ID for a new workflow node.
 */
public class GenerateWorkflowIdFromSequenceTask extends TeamsTask<Long>
{
	/** log */
	private static final Log					log	= LogFactory.getLog(GenerateWorkflowIdFromSequenceTask.class);
	
	/** Name of the sequence contains the sequence number to generate. */
	private String								_sequenceName			= null;
	
	/**
	 * Construct this task setting the sequence name to get the next value for.
	 * 
	 * @param name Name of the sequence to get the next value for.  
	 *  A sequence with the passed in value must exist or an error will occur when the task is run.  
	 */
	public GenerateWorkflowIdFromSequenceTask(String name)
	{
		super();
		
		_sequenceName	 = name;
	}
	

	@Override
	protected void validateRequestAndParameters(TaskRequest request, SecuritySession session)
			throws BaseTeamsException
	{
		// Fails before executeTask runs when the task was built with a null name, so the sequence
		// lookup never sees null.
		super.assertParameterNotNull("sequenceName", _sequenceName);	
	}

	@Override
	protected TaskResult<Long> executeTask(TaskRequest request, SecuritySession session)
			throws BaseTeamsException
	{
		log.trace(">>executeTask()");

		if (log.isDebugEnabled())
		{
			log.debug("Getting next value for sequence " + _sequenceName);
		}
				
		// Each call consumes one value from the named sequence on the request's own JDBC
		// connection, so the ID is drawn inside that storage context.
		long next = SequenceUtil.getNextValueInSequence(_sequenceName, request.getStorageContext().getJDBCConnection());
				
		TaskResult<Long> result = new TaskResult<Long>();
		// The primitive long is autoboxed into the Long result object.
		result.setResultObject(next);
		
		log.trace("<<executeTask()");
		
		return result;
	}
}
