/*
 * Looks up one color filter option by identifier in ColorFilterDefinitions and returns it as the
 * task result. The identifier is fixed at construction and checked for null in
 * validateRequestAndParameters. No storage context or session data is used.
 */
package com.eldanex.server.search.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.search.colorfilter.ColorFilterOption;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.search.util.ColorFilterDefinitions;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public final class RetrieveColorFilterOptionByIdTask extends TeamsTask<ColorFilterOption>
{
    private static final Log log = LogFactory.getLog(RetrieveColorFilterOptionByIdTask.class);

    /**
     * The identifier of the option to look up; it is set only by the constructor.
     */
    private TeamsIdentifier _id;
    
    public RetrieveColorFilterOptionByIdTask(TeamsIdentifier id)
    {
        _id = id;
    }

    @Override
    public TaskResult<ColorFilterOption> executeTask(TaskRequest taskRequest, SecuritySession securitySession) 
        throws BaseTeamsException 
    {
        log.trace(">>executeTask()");
        
        //
        // first obtain the selected color option
        //
        ColorFilterOption option = ColorFilterDefinitions.getColorFilter(_id);
        
        //
        // construct result
        //        
        TaskResult<ColorFilterOption> taskResult = new TaskResult<ColorFilterOption>();
        // The option is stored through the result details even if the lookup returned nothing.
        taskResult.getResultDetails().setResultObject(option);
        
        log.trace("<<executeTask()");
        
        return taskResult;
    }
    
	@Override
	protected void validateRequestAndParameters(TaskRequest request,
			SecuritySession session) throws BaseTeamsException {
		// Rejects a missing identifier before the definitions are consulted.
		assertParameterNotNull("id", _id);
	}


}
