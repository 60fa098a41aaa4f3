/*
 * Creates a contact style sheet as a server task. The constructor keeps the style sheet, and
 * validateRequestAndParameters passes it to the inherited not-null assertion. executeTask then
 * hands it, with the request's storage context, to the shared TransformerStorageManager instance.
 * It returns an empty TaskResult, so nothing about the stored sheet comes back to the caller.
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

public class CreateContactStyleSheetTask extends TeamsTask 
{
    private static final Log log = LogFactory.getLog(CreateContactStyleSheetTask.class);
    /**
     * The constructor accepts null here; the value is checked only during validation, which must
     * run before executeTask uses it.
     */
    private ContactStyleSheet styleSheet = null;

    public CreateContactStyleSheetTask(ContactStyleSheet styleSheet) 
    {
        this.styleSheet = styleSheet;
    }

    @Override
    protected void validateRequestAndParameters(TaskRequest taskRequest, SecuritySession securitySession) throws BaseTeamsException 
    {
        super.assertParameterNotNull("styleSheet", styleSheet);
    }

    @Override
    protected TaskResult executeTask(TaskRequest taskRequest, SecuritySession securitySession) throws BaseTeamsException 
    {
        log.trace(">>executeTask()");
        TransformerStorageManager.getInstance().createContactStyleSheet(styleSheet, taskRequest.getStorageContext());
        log.trace(">>executeTask()");
        return new TaskResult();
    }
}
