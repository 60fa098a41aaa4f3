package com.eldanex.server.metadata.admin.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.metadata.admin.entity.MetadataAdminStorageManager;
import com.eldanex.server.metadata.admin.util.DatabaseTableUtil;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Handles deletion of a table.  By default all tables
 * are lookup domain tables unless the isMetadataTable
 * flag is set to true.  Then it is a metadata table.
 * <p/>
 * Deleting a metadata table removes its record from the metadata
 * inclusion table.
 */
public class DeleteDatabaseTableTask extends TeamsTask {
    private static final Log log = LogFactory.getLog(DeleteDatabaseTableTask.class);

    private String _table;
    private boolean _isMetadataTable;

    public DeleteDatabaseTableTask(String table, boolean isMetadataTable) {
        _table = table;
        _isMetadataTable = isMetadataTable;
    }

    @Override
    protected TaskResult executeTask(TaskRequest request, SecuritySession session)
        throws BaseTeamsException {
        log.trace(">>>ExecuteTask");

        boolean dropTable = true;
        ValidateTableDeletionTask task = null;
        String message = "Cannot delete this table.";
        String mlTableName = null;
        if (_isMetadataTable) {
            task = new ValidateTableDeletionTask("METADATA_TABLE", _table);
            message = "This table is used by Metadata Fields. Cannot delete this table.";
        } else {
            task = new ValidateTableDeletionTask("LOOKUP_DOMAIN_TABLE", _table);
            message = "This table is used by Lookup Domains. Cannot delete this table.";
        }

        // The validation task returns a Boolean; dropTable is true only when no metadata field or
        // lookup domain refers to the table.
        dropTable = ((Boolean)task.execute(request, session).getResultObject()).booleanValue();

        // Only delete the table when it is not used by any of the metadata fields or
        // by any other lookup domains.
        if (dropTable) {
            // Reinitialize the Column Attributes Cache for LookupDomain tables. Otherwise if
            // you delete a LookupDomain table and re-create it again with the same name, the
            // table attributes (column inclusion list) will not reflect the newly created table.
            MetadataAdminStorageManager.getInstance().initializeLookupDomainTableColumnAttributesCache(request.getStorageContext());
            // Delete/drop the table in the database.
            DatabaseTableUtil.dropDatabaseTable(_table);
            // remove the record in the metadata inclusion or lookup domain inclusion table.
            if (_isMetadataTable) {
            	//  Check if there is an associate multilingual table, and drop that if there is one
            	mlTableName = MetadataAdminStorageManager.getInstance().getMultilingualTableName(_table, request.getStorageContext());
            	MetadataAdminStorageManager.getInstance().removeMetadataInclusionRecord(_table, request.getStorageContext());
            	if (mlTableName != null) {
            		// A null name means no multilingual table is linked, and only the base table
            		// is dropped.
            		DatabaseTableUtil.dropDatabaseTable(mlTableName);
            		MetadataAdminStorageManager.getInstance().removeMultilingualInclusionRecord(mlTableName, request.getStorageContext());
            	}
            } else {
                MetadataAdminStorageManager.getInstance().removeLookupInclusionRecord(_table, request.getStorageContext());
            }
            // The DTD is regenerated only after every drop and record removal so it reflects the
            // final schema.
            generateTassetDTD(request, session);
            log.trace("<<<ExecuteTask");
            return new TaskResult();
        }

        // Reached only when validation refuses the drop; message carries the reason matching the
        // table kind.
        throw new BaseTeamsException("message.error.metadata.admin.table.in.use", message);
    }

    @Override
    protected void taskSuccessful(TaskResult result, TaskRequest request, SecuritySession session) {
        // Runs only after a successful delete, so a refused or failed delete leaves the cached
        // lookup entry in place; it is called for metadata tables too.
        MetadataAdminStorageManager.getInstance().deleteExistingLookupDomainTableFromCache(_table);
    }

    private void generateTassetDTD(TaskRequest taskRequest, SecuritySession securitySession)
        throws BaseTeamsException {
        GenerateTassetDtdTask generateDTD = new GenerateTassetDtdTask();
        generateDTD.execute(taskRequest, securitySession);
    }

    @Override
    protected void validateRequestAndParameters(TaskRequest taskRequest, SecuritySession securitySession)
        throws BaseTeamsException {
    }
}
