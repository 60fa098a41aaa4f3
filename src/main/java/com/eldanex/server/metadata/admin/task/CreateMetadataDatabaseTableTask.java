/*
 * Creates a metadata table from the given DatabaseTable, records it in the metadata inclusion
 * table with the new-table flag set, and then runs GenerateTassetDtdTask with the same request and
 * session. Each step runs only after the one before it returns, so the record is written only once
 * table creation has returned.
 */
package com.eldanex.server.metadata.admin.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.metadata.admin.DatabaseTable;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.metadata.admin.entity.MetadataAdminStorageManager;
import com.eldanex.server.metadata.admin.util.DatabaseTableUtil;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class implement the action to add a new metadata table.
 */
public class CreateMetadataDatabaseTableTask extends TeamsTask {
    private static final Log log = LogFactory.getLog(CreateMetadataDatabaseTableTask.class);

    private DatabaseTable _table;

    public CreateMetadataDatabaseTableTask(DatabaseTable table) {
        _table = table;
    }

    @Override
    protected TaskResult executeTask(final TaskRequest request, final SecuritySession session)
        throws BaseTeamsException {
        log.trace(">>>ExecuteTask");

        // adding a new metadata table
        boolean bNewTable = true;
        // The database table is created before its inclusion record is written.
        DatabaseTableUtil.createMetadataTable(_table);
        MetadataAdminStorageManager.getInstance().updateMetadataInclusionTable(_table, bNewTable,
                                                                               request.getStorageContext());
        generateTassetDTD(request, session);

        log.trace("<<<ExecuteTask");
        // The result carries no result object.
        return new TaskResult();
    }

    /**
     * Nothing is checked here, so a null _table reaches DatabaseTableUtil unchecked.
     */
    @Override
    protected void validateRequestAndParameters(final TaskRequest request, final SecuritySession session)
        throws BaseTeamsException {
    }

    private void generateTassetDTD(TaskRequest taskRequest, SecuritySession securitySession)
        throws BaseTeamsException {
        GenerateTassetDtdTask generateDTD = new GenerateTassetDtdTask();
        // Running the DTD task with this request gives it the same storage context used above.
        generateDTD.execute(taskRequest, securitySession);
    }
}
