/*
 * Imports metadata locales by handing the list given at construction to UpdateLocaleListTask with
 * the caller's request and session, then logging the result; a failure from that task is logged,
 * given an error text and rethrown, and success returns an empty result.
 */
package com.eldanex.server.adminimport.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.metadata.MetadataLocale;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.metadata.admin.task.UpdateLocaleListTask;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Task for metadata locales import.
 */
public class AdminImportMetadataLocalesTask extends AdminImportBaseTask<Void>
{
    private static final Log log = LogFactory.getLog(AdminImportMetadataLocalesTask.class);

    /**
     * Locale list held from construction until executeTask; validateRequestAndParameters rejects
     * it when null.
     */
    private List<MetadataLocale> _localeList;

    public AdminImportMetadataLocalesTask(List<MetadataLocale> localeList, boolean isOverwrite)
    {
        super();
        _localeList = localeList;
        this.isOverwrite = isOverwrite;
    }

    @Override
    protected void validateRequestAndParameters(final TaskRequest request, final SecuritySession session) throws BaseTeamsException
    {
        assertParameterNotNull("localeList", _localeList);
    }
    
    @Override
    protected TaskResult<Void> executeTask(TaskRequest request, final SecuritySession session) throws BaseTeamsException
    {
        TaskResult<Void> result = new TaskResult<Void>();

        try {
            UpdateLocaleListTask updateLocaleListTask = new UpdateLocaleListTask(_localeList);
            updateLocaleListTask.execute(request, session);
        } catch (BaseTeamsException bte) {
            log.error(String.format("ERROR -> Import Configuration -> [Type: %s]. ", "Metadata Languages") + bte.getMessage());
            String errorText = "Error updating Metadata Languages";
            // The same exception is annotated and rethrown, so the caller still sees the original
            // failure, now carrying the readable error text.
            addErrorMessageToExceptionData(bte, errorText, true);
            throw(bte);
        }

        log.info(String.format("Import Configuration -> [Type: %s].", "Metadata Languages"));
        // The result holds no object because the task is typed as Void.
        return result;
    }
}
