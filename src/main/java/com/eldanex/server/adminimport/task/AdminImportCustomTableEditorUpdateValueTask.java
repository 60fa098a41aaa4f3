/*
 * Writes the values of lookup tables and then of cascading mapping tables from a custom table
 * configuration during an admin import. Each list is skipped when isConfigurationEmpty reports it
 * empty. Otherwise every table gets its own UpdateLookupTableValuesTask or
 * UpdateCascadingDomainTableValuesTask, run with the shared request and session. The first failing
 * table stops the import: its error is logged, a text naming the table is attached to the
 * exception, and the exception is rethrown. Values already written for earlier tables are not
 * undone by this code.
 */
package com.eldanex.server.adminimport.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.metadata.admin.CascadingLookupTable;
import com.eldanex.metadata.admin.CustomTableConfiguration;
import com.eldanex.metadata.admin.LookupTable;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.metadata.admin.task.UpdateCascadingDomainTableValuesTask;
import com.eldanex.server.metadata.admin.task.UpdateLookupTableValuesTask;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Imports the values of the {@link CascadingLookupTable}s and {@link LookupTable}s in the passed {@link CustomTableConfiguration}
 */
public class AdminImportCustomTableEditorUpdateValueTask extends AdminImportBaseTask<Void> {

    private static final Log log = LogFactory.getLog(AdminImportCustomTableEditorUpdateValueTask.class);
    private CustomTableConfiguration conf;

    /**
     * Default constructor
     * @param customTableConf the configuration holding the table values
     * @param isOverwrite whether existing configuration may be overwritten
     */
    public AdminImportCustomTableEditorUpdateValueTask(
            CustomTableConfiguration customTableConf, boolean isOverwrite) {
        this.conf = customTableConf;
        this.isOverwrite = isOverwrite;
    }

    @Override
    protected void validateRequestAndParameters(TaskRequest request, SecuritySession session)
            throws BaseTeamsException {
        // Rejects a missing configuration, because executeTask reads both table lists from conf
        // without a null check.
        assertParameterNotNull("customTableConf", conf);
    }

    @Override
    protected TaskResult<Void> executeTask(
            TaskRequest request, SecuritySession session) throws BaseTeamsException {
        TaskResult<Void> result = new TaskResult<Void>();

        // Lookup table values
        if (!isConfigurationEmpty(conf.getLookupTables())) {
            // Tables are updated in list order, one subtask each; for example, with tables A, B
            // and C and a failure on B, A stays updated and C is never run.
            for (LookupTable table : conf.getLookupTables()) {
                try {
                    // Execute update of lookup table values
                    UpdateLookupTableValuesTask updateLookupTableValuesTask = new UpdateLookupTableValuesTask(table);
                    updateLookupTableValuesTask.execute(request, session);

                    // Logged as an overwrite because values go straight to the update subtask; no
                    // existence check is made first, unlike the table-creation tasks.
                    log.info(String.format("Import Configuration -> [Type: %s] -> [Id: %s; Name: %s]: overwrite.",
                            "Lookup Table", table.getTableName(),
                            table.getTableName()));
                } catch (BaseTeamsException bte) {
                    log.error(String.format("ERROR -> Import Configuration -> [Type: %s] -> [Id: %s; Name: %s]. ",
                            "Lookup Table", table.getTableName(),
                            table.getTableName()) + bte.getMessage());

                    String errorText = "Error updating Lookup Table values in table [" +
                            table.getTableName() + "]";
                    // Attaches a message naming the failing table before the rethrow, so the
                    // caller can tell which table stopped the import.
                    addErrorMessageToExceptionData(bte, errorText, true);

                    throw bte;
                }
            }
        }

        // Cascading mapping tables
        if (!isConfigurationEmpty(conf.getCascadingMappingTables())) {
            // Reached only after every lookup table has succeeded, since any lookup failure throws
            // out of the method first and leaves the cascading tables untouched.
            for (CascadingLookupTable table : conf.getCascadingMappingTables()) {
                try {
                    // Execute update of cascading mapping table values
                    UpdateCascadingDomainTableValuesTask updateCascadingDomainTableValuesTask = new UpdateCascadingDomainTableValuesTask(table);
                    updateCascadingDomainTableValuesTask.execute(request, session);

                    log.info(String.format("Import Configuration -> [Type: %s] -> [Id: %s; Name: %s]: overwrite.",
                            "Cascading Mapping Table", table
                            .getTableName(), table.getTableName()));
                } catch (BaseTeamsException bte) {
                    log.error(String.format("ERROR -> Import Configuration -> [Type: %s] -> [Id: %s; Name: %s]. ",
                            "Cascading Lookup Table", table.getTableName(),
                            table.getTableName()) + bte.getMessage());

                    String errorText = "Error updating Cascading Mapping Table values in table [" +
                            table.getTableName() + "]";
                    // Like the lookup branch, the message carries the table name, and the
                    // exception is then rethrown, skipping the remaining cascading tables.
                    addErrorMessageToExceptionData(bte, errorText, true);

                    throw bte;
                }
            }
        }

        // Carries no result object; success is signalled only by returning without an exception.
        return result;
    }
}
