/*
 * Creates the database table described by a DatabaseTable and then records it in the cascading
 * inclusion table through the storage manager, using the storage context of the request.
 * validateRequestAndParameters rejects a null table, and executeTask performs the creation and the
 * inclusion update in that order.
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

public class CreateCascadingDatabaseTableTask extends TeamsTask
{

    /**
     * The Log instance.
     */
    private static final Log log = LogFactory
            .getLog( CreateCascadingDatabaseTableTask.class );

    /**
     * The table to create. It is fixed at construction and may be null until validation rejects
     * it.
     */
    private DatabaseTable _table;

    public CreateCascadingDatabaseTableTask( DatabaseTable table )
    {
        this._table = table;
    }

    @Override
    protected void validateRequestAndParameters( TaskRequest request,
            SecuritySession session ) throws BaseTeamsException
    {
        super.assertParameterNotNull( "Cascading Database Table ", _table );

    }

    @Override
    protected TaskResult executeTask( TaskRequest request,
            SecuritySession session ) throws BaseTeamsException
    {

        log.trace( ">>>CreateCascadingDatabaseTableTask" );

        // The physical table is created first, so the inclusion entry is written only if
        // createLookupTable returns without throwing.
        DatabaseTableUtil.createLookupTable( _table );
        MetadataAdminStorageManager.getInstance().updateCascadingInclusionTable(
                _table, request.getStorageContext() );

        log.trace( "<<<CreateCascadingDatabaseTableTask" );
        return new TaskResult();

    }

}
