/*
 * Returns the full list of color filter options from ColorFilterDefinitions as the task result.
 * The task takes no parameters and reads nothing from the request or the session, so each run
 * yields whatever list the definitions currently provide.
 */
package com.eldanex.server.search.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.search.colorfilter.ColorFilterOption;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.search.util.ColorFilterDefinitions;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public final class RetrieveColorFilterOptionsTask extends TeamsTask<List<ColorFilterOption>>
{
    private static final Log log = LogFactory.getLog(RetrieveColorFilterOptionsTask.class);

    @Override
    public TaskResult<List<ColorFilterOption>> executeTask(TaskRequest taskRequest, SecuritySession securitySession) 
        throws BaseTeamsException 
    {
        log.trace(">>executeTask()");
        
        //
        // first obtain all of the color filter options
        //
        List<ColorFilterOption> optionList = ColorFilterDefinitions.getColorFilterList();
        
        //
        // construct result
        //        
        TaskResult<List<ColorFilterOption>> taskResult = new TaskResult<List<ColorFilterOption>>();
        // The list object from ColorFilterDefinitions is placed in the result as it is.
        taskResult.getResultDetails().setResultObject(optionList);
        
        log.trace("<<executeTask()");
        
        return taskResult;
    }
    
	/**
	 * There are no parameters to check, so validation does nothing and never throws.
	 */
	@Override
	protected void validateRequestAndParameters(TaskRequest request,
			SecuritySession session) {
		
	}


}
