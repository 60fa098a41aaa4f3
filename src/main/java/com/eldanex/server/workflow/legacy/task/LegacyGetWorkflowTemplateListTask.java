/*
 * Returns the names of the available workflow templates, as given by
 * TemplateHelper.getTemplateNames, wrapped in a TaskResult.
 */
package com.eldanex.server.workflow.legacy.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import evsara.workflow.TemplateHelper;

/**
 * Retrieves the list of names of available workflow templates.
 */
public class LegacyGetWorkflowTemplateListTask extends TeamsTask<String[]>
{
    private static final Log log = LogFactory.getLog(LegacyGetWorkflowTemplateListTask.class);

    /**
     * The task has no constructor arguments, so there is nothing to check.
     */
    @Override
    protected void validateRequestAndParameters(TaskRequest request, SecuritySession session)
            throws BaseTeamsException
    {
    }

    @Override
    protected TaskResult<String[]> executeTask(TaskRequest request, SecuritySession session)
            throws BaseTeamsException
    {
        log.trace(">>executeTask()");

        // Whatever array TemplateHelper returns, empty or not, becomes the result object as it is.
        String[] names = TemplateHelper.getTemplateNames();

        TaskResult<String[]> result = new TaskResult<String[]>();
        result.setResultObject(names);

        log.trace("<<executeTask()");
        return result;
    }
}
