/*
 * Lists the stored versions of one asset. It loads the asset and uses its original asset id as the
 * only parameter of a named version query, sorted ascending or descending. The resulting ids are
 * wrapped in a BulkAssetResult. On request, it also runs CreateAssetIdResultSetTask on those ids
 * and attaches the new result set id to the same result.
 */
package com.eldanex.server.asset.task;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.asset.BulkAssetResult;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.entity.AssetEntity;
import com.eldanex.server.asset.entity.AssetEntityStorageManager;
import com.eldanex.server.asset.util.AssetEntityUtil;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;

import java.util.Arrays;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public final class RetrieveAssetHistoryTask extends AssetTask
{
    private static final Log log = LogFactory.getLog(RetrieveAssetHistoryTask.class);

    private boolean _createResultSet;
    private boolean _sortAscendingByVersion;


    public RetrieveAssetHistoryTask(AssetIdentifier assetId, boolean createResultSet,
                                    boolean sortAscendingByVersion )
    {
        super(assetId);
        _createResultSet = createResultSet;
        _sortAscendingByVersion = sortAscendingByVersion;
    }

    protected TaskResult executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException
    {
        log.trace( ">>executeTask()" );

        super.loadAssetsAndSetAssetIds(request, true, session);
        AssetEntity assetEntity = super.getAssets()[ 0 ];

        if ( log.isDebugEnabled() )
        {
            log.debug( "Processing history request for asset " + assetEntity.getEntityId() +
                    ";createResultSet?" + _createResultSet + ";sortAscending=" + _sortAscendingByVersion +
                    ";original asset id = " + assetEntity.getAsset().getOriginalAssetId() );
        }

        // The sort flag only picks one of two named queries, and the ordering itself is done by
        // the query. Example: true selects the name ending in ASC_QUERY.
        String queryName = _sortAscendingByVersion
                ? "com.eldanex.server.asset.entity.AssetEntityStorageManager.RETRIEVE_ASSET_VERSIONS_ASC_QUERY"
                : "com.eldanex.server.asset.entity.AssetEntityStorageManager.RETRIEVE_ASSET_VERSIONS_DESC_QUERY";

        // The original asset id, as a string, is the sole query parameter, so the versions
        // returned are those the storage manager links to that id.
        AssetEntity[] assetVersions = AssetEntityStorageManager.getInstance().retrieveAssetsByExecutingNamedQuery(queryName,
                new String [] {assetEntity.getAsset().getOriginalAssetId().asString()}, request.getStorageContext(), session);

        if ( log.isDebugEnabled() )
        {
            log.debug("Retrieved versions: ");

            for(int i=0; i<assetVersions.length; i++)
            {
                log.debug(assetVersions[i]);
            }
        }

        AssetIdentifier[] ids = AssetEntityUtil.getIdsFromAssetEntityArray(assetVersions);

        BulkAssetResult assetVersionResult = new BulkAssetResult();
        // Every returned version id is recorded as successful, in the order the query produced.
        assetVersionResult.setListOfSuccessfulAssetId(Arrays.asList(ids));

        if ( _createResultSet )
        {
            log.debug("Creating result set from ids...");

            CreateAssetIdResultSetTask task = new CreateAssetIdResultSetTask(ids);
            TaskResult createResult = task.execute(request, session);

            // An unsuccessful result set creation aborts the whole request with an exception,
            // rather than returning the versions without a result set.
            if (createResult.isResultSuccessful() == false)
            {
                throw new BaseTeamsException("message.error.default",
                        "Unable to create result set.");
            }

            TeamsNumberIdentifier rsId = (TeamsNumberIdentifier ) createResult.getResultObject();

            if(log.isDebugEnabled())
            {
                log.debug("Created result set with id " + rsId);
            }

            // The result set id is carried on the BulkAssetResult itself, which is then wrapped as
            // the task's result object.
            assetVersionResult.setResultObject(rsId);
        }

        TaskResult result = new TaskResult();
        result.setResultObject( assetVersionResult );

        log.trace( "<<executeTask()" );

        return result;
    }
}
