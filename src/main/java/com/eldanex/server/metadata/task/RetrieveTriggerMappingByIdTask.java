/*
 * Looks up a single trigger mapping by its identifier and returns it as the task result.
 * DeleteTriggerMappingTask runs this task to learn a mapping's field id before deleting it.
 * Validation checks nothing, so the identifier reaches storage as given.
 */
package com.eldanex.server.metadata.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.metadata.TriggerMapping;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.metadata.entity.TriggerMappingEntityStorageManager;

/**
 * Retrieve Trigger Mapping by Id
 */
public class RetrieveTriggerMappingByIdTask extends TeamsTask<TriggerMapping>
{
	/**
	 * Identifier set once at construction and read only by executeTask.
	 */
	private TeamsIdentifier _id = null;
	
	public RetrieveTriggerMappingByIdTask(TeamsIdentifier id)
	{
		_id = id;
	}
	
	@Override
    protected TaskResult<TriggerMapping> executeTask (TaskRequest request, SecuritySession securitySession)
			throws BaseTeamsException 
	{
        TaskResult<TriggerMapping> taskResult = new TaskResult<TriggerMapping>();        
	    // The mapping from storage is set on the result without further checks.
	    TriggerMapping triggerMapping = TriggerMappingEntityStorageManager.getInstance().retrieveTriggerMappingById(_id, request.getStorageContext());	    
	    taskResult.setResultObject(triggerMapping);
		return taskResult;		
	}

    @Override
    protected void validateRequestAndParameters (TaskRequest request,
                                                 SecuritySession session)
                                                 throws BaseTeamsException
    {
    }	
}
