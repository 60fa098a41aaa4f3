/*
 * Reads every trigger mapping from storage in the request's storage context and returns them as
 * the task result. It takes no parameters, and its validation checks nothing.
 */
package com.eldanex.server.metadata.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.metadata.TriggerMapping;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.metadata.entity.TriggerMappingEntityStorageManager;

import java.util.List;

/**
 * Retrieve Trigger Mappings
 */
public class RetrieveAllTriggerMappingsTask extends TeamsTask<List<TriggerMapping> >
{   
	/**
	 * No state is needed, since the whole query comes from the request's storage context.
	 */
	public RetrieveAllTriggerMappingsTask()
	{

	}
		
    @Override
    protected void validateRequestAndParameters (TaskRequest request,
                                                 SecuritySession session)
                                                 throws BaseTeamsException
    {
    }    
    
    @Override
    protected TaskResult<List<TriggerMapping>> executeTask (TaskRequest request, SecuritySession session) throws BaseTeamsException
    {
        // The result object is whatever list the storage manager returns, passed through with no
        // filtering or copying here.
        TaskResult<List<TriggerMapping> > taskResult = new TaskResult<List<TriggerMapping>>();
		
        List<TriggerMapping> triggerMappings = TriggerMappingEntityStorageManager.getInstance().retrieveAllTriggerMappings (request.getStorageContext());
        taskResult.setResultObject(triggerMappings);

		return taskResult;
    }    
    
}
