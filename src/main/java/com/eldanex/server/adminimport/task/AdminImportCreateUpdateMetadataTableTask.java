package com.eldanex.server.adminimport.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.metadata.admin.DatabaseTable;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.metadata.admin.task.CreateMetadataDatabaseTableTask;
import com.eldanex.server.metadata.admin.task.RetrieveEditableMetadataTablesTask;
import com.eldanex.server.metadata.admin.task.UpdateDatabaseTableTask;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class is responsible for creating a new metadata table if it doesn't already exist or to update it
 */
public class AdminImportCreateUpdateMetadataTableTask extends AdminImportBaseTask<Void> {

    private static final Log log = LogFactory.getLog(AdminImportCreateUpdateMetadataTableTask.class);

    private DatabaseTable _table;

    /**
     * Default Constructor
     *
     * @param table       - the metadata table to create or update
     * @param isOverwrite - whether existing configuration may be overwritten
     */
    public AdminImportCreateUpdateMetadataTableTask(DatabaseTable table, boolean isOverwrite) {
        this._table = table;
        this.isOverwrite = isOverwrite;
    }

    @Override
    protected void validateRequestAndParameters(TaskRequest request, SecuritySession session)
            throws BaseTeamsException {
        // Guarantees _table is non-null when executeTask reads its name.
        assertParameterNotNull("table", _table);
    }

    @Override
    protected TaskResult<Void> executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException {
        TaskResult<Void> result = new TaskResult<>();

        try {
            // Execute retrieve metadata tables
            RetrieveEditableMetadataTablesTask retrieveEditableMetadataTablesTask = new RetrieveEditableMetadataTablesTask();
            // The retrieve task's result object is untyped, so it is cast to a list of database
            // tables.
            @SuppressWarnings("unchecked") List<DatabaseTable> existingEditableTables = retrieveEditableMetadataTablesTask
                    .execute(request, session).getResultObject();

            // Only editable metadata tables are listed, so a table with the same name that is not
            // returned as editable falls to the create branch.
            List<String> existingEditableTablesNames = new ArrayList<>();
            for (DatabaseTable table : existingEditableTables) {
                existingEditableTablesNames.add(table.getTableName());
            }

            // A name match means the table exists and is updated in place when overwrite is allowed;
            // any other name leads to a create, so at most one of the two tasks runs per call.
            if (existingEditableTablesNames.contains(_table.getTableName())) {
                if (isOverwrite) {
                    // Execute database table update
                    UpdateDatabaseTableTask updateDatabaseTableTask = new UpdateDatabaseTableTask(_table);
                    // The update runs only when isOverwrite is set, so an import replaces the
                    // definition of a same-named editable table only when overwrite is allowed.
                    updateDatabaseTableTask.execute(request, session);

                    log.info(String.format("Import Configuration -> [Type: %s] -> [Id: %s; Name: %s]: overwrite.",
                            "Database Table", _table.getTableName(), _table.getTableName()));
                }
            } else {
                // Execute create metadata database table
                CreateMetadataDatabaseTableTask createMetadataDatabaseTableTask = new CreateMetadataDatabaseTableTask(_table);
                createMetadataDatabaseTableTask.execute(request, session);

                log.info(String.format("Import Configuration -> [Type: %s] -> [Id: %s; Name: %s]: new config.",
                        "Database Table", _table.getTableName(), _table
                        .getTableName()));
            }
        } catch (BaseTeamsException bte) {
            log.error(String.format("ERROR -> Import Configuration -> [Type: %s] -> [Id: %s; Name: %s]. ",
                    "Database Table", _table.getTableName(), _table
                    .getTableName()) + bte.getMessage());

            // Rethrown after logging so the surrounding import stops on this table; the logged
            // line carries the table name and the exception message.
            throw bte;
        }

        return result;
    }
}
