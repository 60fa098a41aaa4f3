/*
 * Fetches one contact style sheet by name as a server task. The name from the constructor is
 * checked by the inherited not-null assertion during validation. executeTask then asks the shared
 * TransformerStorageManager instance for the sheet under the request's storage context. It returns
 * that sheet as the result object and writes no trace log entries.
 */
package com.eldanex.server.transformer.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.transformer.entity.TransformerStorageManager;
import com.eldanex.transformer.ContactStyleSheet;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RetrieveContactStyleSheetTask extends TeamsTask<ContactStyleSheet> 
{
    private static Log log = LogFactory.getLog(RetrieveContactStyleSheetTask.class);

    private String styleSheetName = null;

    public RetrieveContactStyleSheetTask(String styleSheetName) 
    {
        this.styleSheetName = styleSheetName;
    }

    @Override
    protected void validateRequestAndParameters(TaskRequest request, SecuritySession securitySession) throws BaseTeamsException 
    {
        super.assertParameterNotNull("styleSheetName", styleSheetName);
    }

    @Override
    protected TaskResult<ContactStyleSheet> executeTask(TaskRequest request,
                SecuritySession securitySession) throws BaseTeamsException {

        TaskResult<ContactStyleSheet> taskResult = new TaskResult<ContactStyleSheet>();
        ContactStyleSheet styleSheet = TransformerStorageManager.getInstance().retrieveContactStyleSheet(styleSheetName, request.getStorageContext());
        // The sheet is passed through unchecked, so whatever the storage manager returns for an
        // unknown name is what the caller receives.
        taskResult.setResultObject(styleSheet);
        return taskResult;
    }
}
