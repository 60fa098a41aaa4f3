/*
 * Creates a lookup database table during an admin import, but only when no editable lookup domain
 * table already has the same name. executeTask first runs RetrieveEditableLookupDomainTablesTask
 * with the same request and session and collects the table names from its result. It then runs
 * CreateLookupDatabaseTableTask only when that list does not hold the name. A failure from either
 * subtask is logged with the table name and rethrown unchanged, and the returned TaskResult
 * carries no result object.
 */
package com.eldanex.server.adminimport.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.metadata.admin.LookupTable;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.metadata.admin.task.CreateLookupDatabaseTableTask;
import com.eldanex.server.metadata.admin.task.RetrieveEditableLookupDomainTablesTask;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class is responsible for creating a new lookup table if it doesn't already exist
 */
public class AdminImportCreateLookupTableTask extends AdminImportBaseTask<Void> {

    private static final Log log = LogFactory.getLog(AdminImportCreateLookupTableTask.class);

    /**
     * The table to create; its table name is both the existence key and the value logged for Id
     * and Name.
     */
    private LookupTable _table;

    /**
     * Default Constructor
     *
     * @param table       - the lookup table to create
     * @param isOverwrite - whether existing configuration may be overwritten
     */
    public AdminImportCreateLookupTableTask(LookupTable table, boolean isOverwrite) {
        this._table = table;
        this.isOverwrite = isOverwrite;
    }

    @Override
    protected void validateRequestAndParameters(TaskRequest request, SecuritySession session)
            throws BaseTeamsException {
        // Rejects a missing table under the parameter name "table", since executeTask calls
        // _table.getTableName() without its own null check.
        assertParameterNotNull("table", _table);
    }

    @Override
    protected TaskResult<Void> executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException {
        TaskResult<Void> result = new TaskResult<>();

        try {
            // Execute retrieve editable lookup domain tables
            RetrieveEditableLookupDomainTablesTask retrieveEditableLookupDomainTablesTask = new
                    RetrieveEditableLookupDomainTablesTask();
            // The unchecked cast expects the subtask's result object to be a List of LookupTable;
            // only editable lookup tables are listed, so a same-named table outside that list is
            // not counted as existing.
            @SuppressWarnings("unchecked") List<LookupTable> existingEditableLookupTables =
                    retrieveEditableLookupDomainTablesTask
                    .execute
                            (request, session).getResultObject();

            // Names are copied out so that contains compares by String equality, which is exact
            // and case-sensitive: for example "COLOR" does not match an existing "color", and a
            // create is attempted.
            List<String> existingEditableTablesNames = new ArrayList<>();
            for (LookupTable table : existingEditableLookupTables) {
                existingEditableTablesNames.add(table.getTableName());
            }

            // if the table does not exist in database, create it
            if (!existingEditableTablesNames.contains(_table.getTableName())) {
                // Execute create table
                CreateLookupDatabaseTableTask createLookupDatabaseTableTask = new CreateLookupDatabaseTableTask(_table);
                // The create subtask's result is ignored; a failure reaches the caller only as a
                // thrown BaseTeamsException.
                createLookupDatabaseTableTask.execute(request, session);

                log.info(String.format("Import Configuration -> [Type: %s] -> [Id: %s; Name: %s]: new config.",
                        "Lookup Table", _table.getTableName(), _table
                        .getTableName()));
            }
        } catch (BaseTeamsException bte) {
            // Logs and rethrows the same exception so the caller sees the original error; unlike
            // the custom-table tasks, no error text is attached here.
            log.error(String.format("ERROR -> Import Configuration -> [Type: %s] -> [Id: %s; Name: %s]. ",
                    "Lookup Table", _table.getTableName(), _table.getTableName()) + bte
                    .getMessage());

            throw bte;
        }

        // Returned empty on both the create path and the already-exists path, so callers cannot
        // tell from it whether a table was created.
        return result;
    }
}
