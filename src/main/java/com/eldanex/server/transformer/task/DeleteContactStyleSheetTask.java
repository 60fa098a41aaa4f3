/*
 * Deletes a contact style sheet by name as a server task. The name given to the constructor is
 * checked with the inherited not-null assertion during validation. executeTask then passes it,
 * with the request's storage context, to the shared TransformerStorageManager instance. The
 * returned TaskResult carries no result object.
 */
package com.eldanex.server.transformer.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.transformer.entity.TransformerStorageManager;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DeleteContactStyleSheetTask extends TeamsTask 
{
    private static final Log log = LogFactory.getLog(DeleteContactStyleSheetTask.class);
    private String styleSheetName = null;

    public DeleteContactStyleSheetTask(String styleSheetName) 
    {
        this.styleSheetName = styleSheetName;
    }

    @Override
    protected void validateRequestAndParameters(TaskRequest taskRequest, SecuritySession securitySession) throws BaseTeamsException 
    {
        super.assertParameterNotNull("styleSheetName", styleSheetName);
    }

    @Override
    protected TaskResult executeTask(TaskRequest taskRequest, SecuritySession securitySession) throws BaseTeamsException 
    {
        log.trace(">>executeTask");
        // The storage context is read from each request, not held by the task, so the same task
        // object deletes from whichever context the request supplies.
        TransformerStorageManager.getInstance().deleteContactStyleSheet(styleSheetName, taskRequest.getStorageContext());
        log.trace(">executeTask");
        return new TaskResult();
    }
}
