/*
 * Imports custom-table definitions in a fixed order: metadata tables, then lookup tables, then
 * cascading lookup tables. For each kind it first fetches the names of the editable tables that
 * already exist, then walks the configured tables of that kind. Existing metadata tables are
 * updated; for the other two kinds an existing table is left unchanged. Each newly created table
 * adds SQL to a shared rollback script, which is returned as the result object. Any failure is
 * logged and rethrown, ending the import at that table.
 */
package com.eldanex.server.adminimport.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.metadata.admin.CascadingLookupTable;
import com.eldanex.metadata.admin.CustomTableConfiguration;
import com.eldanex.metadata.admin.DatabaseTable;
import com.eldanex.metadata.admin.LookupTable;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.metadata.admin.task.CreateCascadingDatabaseTableTask;
import com.eldanex.server.metadata.admin.task.CreateLookupDatabaseTableTask;
import com.eldanex.server.metadata.admin.task.CreateMetadataDatabaseTableTask;
import com.eldanex.server.metadata.admin.task.RetrieveEditableCascadingDomainTableTask;
import com.eldanex.server.metadata.admin.task.RetrieveEditableLookupDomainTablesTask;
import com.eldanex.server.metadata.admin.task.RetrieveEditableMetadataTablesTask;
import com.eldanex.server.metadata.admin.task.UpdateDatabaseTableTask;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AdminImportCustomTableEditorCreateTableTask extends AdminImportCustomTableEditorBaseTask {

    private final static Log log = LogFactory.getLog(AdminImportCustomTableEditorCreateTableTask.class);

    public AdminImportCustomTableEditorCreateTableTask(CustomTableConfiguration customTableConf, boolean isOverwrite) {
        super(customTableConf, isOverwrite);
    }

    @Override
    protected TaskResult<String> executeTask(TaskRequest request, SecuritySession session)
            throws BaseTeamsException {
        // With nothing to import, an empty result is returned and no retrieval task runs, so the
        // result object is not set.
        if(isCTEConfigurationEmpty()) {
            return new TaskResult<String>();
        }
        
        List<String> errorsIds = new ArrayList<String>();
        // Collects, across all three kinds, the SQL that would remove only the tables this run
        // created; existing tables that were updated or skipped add nothing.
        StringBuilder rollBackSql = new StringBuilder();
        
        RetrieveEditableMetadataTablesTask retrieveEditableMetadataTablesTask = new RetrieveEditableMetadataTablesTask();
        List<DatabaseTable> existingEditableTables = retrieveEditableMetadataTablesTask
                .execute(request, session).getResultObject();
        // Names of existing editable metadata tables; the membership check below decides update
        // versus create purely by table name.
        List<String> existingEditableTablesNames = new ArrayList<>();
        for (DatabaseTable table : existingEditableTables) {
            existingEditableTablesNames.add(table.getTableName());
        }

        for (DatabaseTable table : conf.getMetadataTables()) {
            try {               
                // A metadata table whose name already exists is replaced through
                // UpdateDatabaseTableTask, so no rollback SQL is added for it.
                if (existingEditableTablesNames.contains(table.getTableName())) {
                    UpdateDatabaseTableTask updateDatabaseTableTask = new UpdateDatabaseTableTask(table);
                    updateDatabaseTableTask.execute(request, session);
                    log.info(String.format("Import Configuration -> [Type: %s] -> [Id: %s; Name: %s]: overwrite.",
                            "Database Table", table.getTableName(), table.getTableName()));
                } else {
                    CreateMetadataDatabaseTableTask createMetadataDatabaseTableTask =
                            new CreateMetadataDatabaseTableTask(table);
                    createMetadataDatabaseTableTask.execute(request, session);
                    log.info(String.format("Import Configuration -> [Type: %s] -> [Id: %s; Name: %s]: new config.",
                            "Database Table", table.getTableName(), table.getTableName()));
                    
                    // For a created table named FOO this appends "drop table FOO;\n delete from
                    // METADATA_TABLE_INCLUSIONS where TABLE_NAME = 'FOO';\n ", dropping the table
                    // and removing its inclusion row.
                    rollBackSql.append("drop table " + table.getTableName() + ";\n ");
                    rollBackSql.append("delete from METADATA_TABLE_INCLUSIONS where TABLE_NAME = '" + table.getTableName() + "';\n ");
                }
                
            } catch (BaseTeamsException bte) {
                errorsIds.add(String.format("ERROR -> Import Configuration -> [Type: %s] -> [Id: %s; Name: %s]. ",
                        "Database Table", table.getTableName(), table.getTableName()));
                log.error(String.format("ERROR -> Import Configuration -> [Type: %s] -> [Id: %s; Name: %s]. ",
                        "Database Table", table.getTableName(), table.getTableName()) + bte.getMessage());
                // Rethrowing stops the remaining tables of every kind; tables already created stay
                // in place, and the rollback script built so far is not returned because the
                // method exits without a result.
                throw bte;
            }
        }

        // lookup tables
        RetrieveEditableLookupDomainTablesTask retrieveEditableLookupDomainTablesTask =
                new RetrieveEditableLookupDomainTablesTask();
        List<LookupTable> existingEditableLookupTables = retrieveEditableLookupDomainTablesTask
                .execute(request, session).getResultObject();
        // The list is rebuilt so metadata table names cannot match lookup tables with the same
        // name.
        existingEditableTablesNames = new ArrayList<>();

        // Iterating LookupTable values as DatabaseTable relies on LookupTable being a
        // DatabaseTable subtype.
        for (DatabaseTable table : existingEditableLookupTables) {
            existingEditableTablesNames.add(table.getTableName());
        }

        for (LookupTable table : conf.getLookupTables()) {
            try {
                // Only lookup tables whose names are not already present are created; an existing
                // lookup table is not modified here.
                if (!existingEditableTablesNames.contains(table.getTableName())) {

                    CreateLookupDatabaseTableTask createLookupDatabaseTableTask =
                            new CreateLookupDatabaseTableTask(table);
                    createLookupDatabaseTableTask.execute(request, session);
                    log.info(String.format("Import Configuration -> [Type: %s] -> [Id: %s; Name: %s]: new config.",
                            "Lookup Table", table.getTableName(), table.getTableName()));
                    
                    rollBackSql.append("drop table " + table.getTableName() + ";\n ");
                    // Rollback for a created lookup table drops it and removes its row from
                    // LOOKUP_TABLE_INCLUSIONS, mirroring the metadata case.
                    rollBackSql.append("delete from LOOKUP_TABLE_INCLUSIONS where TABLE_NAME = '" + table.getTableName() + "';\n ");
                }

                log.info(String.format("Import Configuration -> [Type: %s] -> [Id: %s; Name: %s]: overwrite.",
                        "Lookup Table", table.getTableName(), table.getTableName()));
            } catch (BaseTeamsException bte) {
                errorsIds.add(String.format("ERROR -> Import Configuration -> [Type: %s] -> [Id: %s; Name: %s]. ",
                        "Lookup Table", table.getTableName(), table.getTableName()));
                log.error(String.format("ERROR -> Import Configuration -> [Type: %s] -> [Id: %s; Name: %s]. ",
                        "Lookup Table", table.getTableName(), table.getTableName()) + bte.getMessage());
                throw bte;
            }
        }

        RetrieveEditableCascadingDomainTableTask retrieveEditableCascadingDomainTableTask =
                new RetrieveEditableCascadingDomainTableTask();
        List<CascadingLookupTable> existingEditableCascadeTables = retrieveEditableCascadingDomainTableTask
                .execute(request, session).getResultObject();
        // Reset again so only existing cascading table names are compared against the configured
        // cascading tables.
        existingEditableTablesNames = new ArrayList<>();

        for (CascadingLookupTable table : existingEditableCascadeTables) {
            existingEditableTablesNames.add(table.getTableName());
        }

        // Unlike the metadata and lookup loops, this loop is guarded against a null or empty
        // cascading list.
        if (conf.getCascadingMappingTables() != null && conf.getCascadingMappingTables().size() > 0) {
            for (CascadingLookupTable table : conf.getCascadingMappingTables()) {
                try {
                    // As with lookup tables, an existing cascading table is left untouched and
                    // only missing ones are created.
                    if (!existingEditableTablesNames.contains(table.getTableName())) {
                        CreateCascadingDatabaseTableTask createCascadingDatabaseTableTask =
                                new CreateCascadingDatabaseTableTask(table);
                        createCascadingDatabaseTableTask.execute(request, session);
                        log.info(String.format("Import Configuration -> [Type: %s] -> [Id: %s; Name: %s]: new config.",
                                "Cascading Lookup Table", table.getTableName(), table.getTableName()));
                        
                        rollBackSql.append("drop table " + table.getTableName() + ";\n ");
                        // Rollback for a cascading table targets CASCADING_TABLE_INCLUSIONS.
                        rollBackSql.append("delete from CASCADING_TABLE_INCLUSIONS where TABLE_NAME = '" + table.getTableName() + "';\n ");
                    }
                    log.info(String.format("Import Configuration -> [Type: %s] -> [Id: %s; Name: %s]: overwrite.",
                            "Cascading Mapping Table Element", table.getTableName(), table.getTableName()));
                } catch (BaseTeamsException bte) {
                    errorsIds.add(String.format("ERROR -> Import Configuration -> [Type: %s] -> [Id: %s; Name: %s]. ",
                            "Cascading Lookup Table", table.getTableName(),
                            table.getTableName()));
                    log.error(String.format("ERROR -> Import Configuration -> [Type: %s] -> [Id: %s; Name: %s]. ",
                            "Cascading Lookup Table", table.getTableName(), table.getTableName())
                            + bte.getMessage());
                    throw bte;
                }
            }
        }
        TaskResult<String> result = new TaskResult<String>();
        // Reached only when every table of all three kinds succeeded; the script is an empty
        // string if nothing was created.
        result.setResultObject(rollBackSql.toString());      
       
        return result;
    }
}
