/*
 * Decides whether a table may be deleted by counting its usages with a named query chosen by the
 * table type. It returns Boolean true when the count is zero and false otherwise. The type and
 * name are fixed in the constructor and checked for null before execution. They are then passed to
 * MetadataAdminStorageManager along with the request's storage context.
 */
package com.eldanex.server.metadata.admin.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.metadata.admin.entity.MetadataAdminStorageManager;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ValidateTableDeletionTask extends TeamsTask {
    
    private static final Log log = LogFactory.getLog(ValidateTableDeletionTask.class);
    
    /**
     * The Type of table(metadata_table or domain table).
     */
    private String _tableType;
    
    /**
     * The name of table to validate for deletion.
     */
    private String _tableName;
    
    /**
     * The lookup domain table named query to get usage.
     */
    private String _lookupTableQuery =
        "com.eldanex.server.metadata.entity.MetadataEntityStorageManager.LOOKUP_DOMAIN_TABLE_USAGE";
    
    /**
     * The metadata table named query to get usage.
     */
    private String _metadataTableQuery =
        "com.eldanex.server.metadata.entity.MetadataEntityStorageManager.METADATA_TABLE_USAGE";
    
    /**
     * Constructor to initialize the fields.
     * @param tableType The table type.
     * @param tableName The table name.
     */
    public ValidateTableDeletionTask(String tableType, String tableName) {
        _tableType = tableType;
        _tableName = tableName;
    }

    @Override
    protected void validateRequestAndParameters(TaskRequest request, SecuritySession session)
        throws BaseTeamsException {
        // Both constructor values are required, and executeTask calls equalsIgnoreCase on the
        // type, which would throw on null.
        super.assertParameterNotNull("Type of table to validate if it can be deleted ", _tableType);
        super.assertParameterNotNull("Name of table to validate if it can be deleted ", _tableName);
    }

    @Override
    protected TaskResult executeTask(TaskRequest request,
            SecuritySession session) throws BaseTeamsException {
        log.trace(">>>ValidateTableDeletionTask");
        TaskResult result = new TaskResult();
        
        int count = 0;
        // Type matching ignores case, so "metadata_table" selects the metadata query as well. A
        // type matching neither constant runs no query and leaves count at 0, which yields true
        // below.
        if (_tableType.equalsIgnoreCase("LOOKUP_DOMAIN_TABLE")) {
            
            // The query name and the table name are passed to the storage manager together, and
            // the returned usage count replaces the initial 0.
            count = MetadataAdminStorageManager.getInstance().getTableUsage(
                    _lookupTableQuery, _tableName, request.getStorageContext());
        } else if (_tableType.equalsIgnoreCase("METADATA_TABLE")) {
            count = MetadataAdminStorageManager.getInstance().getTableUsage(
                    _metadataTableQuery, _tableName, request.getStorageContext());
        }
        log.trace("<<<ValidateTableDeletionTask");
        // Any positive usage count blocks deletion: a count of 3 gives false, while a count of 0
        // gives true.
        if (count > 0) {
            result.setResultObject(new Boolean(false));
        } else {
            result.setResultObject(new Boolean(true));
        }
        return result;
    }
}
