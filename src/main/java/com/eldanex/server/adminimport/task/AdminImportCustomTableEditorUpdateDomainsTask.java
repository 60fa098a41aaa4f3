/*
 * Saves or updates the lookup domain definitions of a custom table configuration during an admin
 * import, in one call to SaveOrUpdateLookupDomainsTask. The whole domain list is handed to that
 * subtask, and nothing runs when isConfigurationEmpty reports the list empty. On failure the list
 * size is logged, an explanatory text is attached to the exception through
 * addErrorMessageToExceptionData, and the same exception is rethrown.
 */
package com.eldanex.server.adminimport.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.metadata.admin.CustomTableConfiguration;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.metadata.admin.task.SaveOrUpdateLookupDomainsTask;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Imports the definitions of all the lookup domains in the passed {@link CustomTableConfiguration}
 */
public class AdminImportCustomTableEditorUpdateDomainsTask
        extends AdminImportBaseTask<Void> {

    private static final Log log = LogFactory.getLog(
            AdminImportCustomTableEditorUpdateDomainsTask.class);
    /**
     * Source of the domain list; conf.getLookupDomains() is read again for the emptiness check,
     * the subtask, and each log line.
     */
    private CustomTableConfiguration conf;

    /**
     * Default constructor
     * @param customTableConf the configuration holding the lookup domains
     * @param isOverwrite whether existing configuration may be overwritten
     */
    public AdminImportCustomTableEditorUpdateDomainsTask(
            CustomTableConfiguration customTableConf, boolean isOverwrite) {
        this.conf = customTableConf;
        this.isOverwrite = isOverwrite;
    }

    @Override
    protected void validateRequestAndParameters(TaskRequest request,
                                                SecuritySession session)
            throws BaseTeamsException {
        // Rejects a missing configuration, because executeTask calls conf.getLookupDomains()
        // without a null check.
        assertParameterNotNull("customTableConf", conf);
    }

    @Override
    protected TaskResult<Void> executeTask(TaskRequest request,
                                           SecuritySession session)
            throws BaseTeamsException {
        TaskResult<Void> result = new TaskResult<Void>();

        // Lookup domains
        if (!isConfigurationEmpty(conf.getLookupDomains())) {
            try {
                SaveOrUpdateLookupDomainsTask saveOrUpdateLookupDomainsTask =
                        new SaveOrUpdateLookupDomainsTask(conf.getLookupDomains());
                // All domains go in a single call, so a failure is reported for the list as a
                // whole and the log shows only its size, not which domain failed.
                saveOrUpdateLookupDomainsTask.execute(request, session);

                log.debug("Saved all lookup domains -size : " +
                        conf.getLookupDomains().size());
            } catch (BaseTeamsException bte) {
                log.error("Error while saving or updating lookup domain definitions -size : "
                        + conf.getLookupDomains().size());

                String errorText =
                        "Error while saving or updating lookup domain definitions";
                addErrorMessageToExceptionData(bte, errorText, true);

                throw bte;
            }
        }

        // Empty whether the domains were saved or skipped; success is signalled only by returning
        // without an exception.
        return result;
    }
}
