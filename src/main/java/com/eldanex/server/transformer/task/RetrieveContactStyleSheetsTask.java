/*
 * Lists the contact style sheets available through the request's storage context, as a server
 * task. It takes no parameters, so validation has nothing to check. executeTask wraps the list
 * from the shared TransformerStorageManager instance as the result object.
 */
package com.eldanex.server.transformer.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.transformer.entity.TransformerStorageManager;
import com.eldanex.transformer.ContactStyleSheet;

import java.util.List;

public class RetrieveContactStyleSheetsTask extends TeamsTask<List<ContactStyleSheet>> {


    @Override
    protected void validateRequestAndParameters(TaskRequest taskRequest, SecuritySession securitySession) throws BaseTeamsException {
    }

    @Override
    protected TaskResult<List<ContactStyleSheet>> executeTask(TaskRequest taskRequest, SecuritySession securitySession) throws BaseTeamsException {
        TaskResult<List<ContactStyleSheet>> taskResult = new TaskResult<List<ContactStyleSheet>>();
        // The list is placed in the result as returned, without copying or filtering.
        List<ContactStyleSheet> styleSheets =TransformerStorageManager.getInstance().retrieveContactStyleSheets(taskRequest.getStorageContext());
        taskResult.setResultObject(styleSheets);
        return taskResult;
    }
}
