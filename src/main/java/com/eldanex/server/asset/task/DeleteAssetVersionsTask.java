/*
 * Deletes every stored version of the given assets: the ids are expanded through the storage
 * manager into all version entities, versions whose content state is already DELETED are dropped,
 * and the remaining ids go to a DeleteAssetsTask with its default DELETED state, whose result is
 * returned.
 */
package com.eldanex.server.asset.task;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.entity.AssetEntity;
import com.eldanex.server.asset.entity.AssetEntityStorageManager;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DeleteAssetVersionsTask extends TeamsTask
{
    private static final Log log         = LogFactory.getLog(DeleteAssetVersionsTask.class);
    private List<AssetIdentifier>     _assetIdList;

    public DeleteAssetVersionsTask(List<AssetIdentifier> assetIdList)
    {
        _assetIdList = assetIdList;
    }

    @Override
    protected TaskResult executeTask(TaskRequest request, SecuritySession session)
                                                                                  throws BaseTeamsException
    {
        log.debug(">>executeTask()");

        // Stays empty when the id list is null, so the delete task then runs with no ids.
        List<AssetIdentifier> assetIds = new ArrayList<>();

        if (_assetIdList != null)
        {
            AssetIdentifier[] assetIdentifiers = _assetIdList.toArray(
                                                                      new AssetIdentifier[_assetIdList
                                                                          .size()]);

            AssetEntity[] assets = AssetEntityStorageManager.getInstance()
                                                            .getAllVersionsForAssets(assetIdentifiers,
                                                                                     request.getStorageContext(),
                                                                                     session);

            for (AssetEntity assetEntity : assets)
            {
                // Trimmed and compared ignoring case, so a stored value such as " deleted " is
                // skipped too; leaving these versions out keeps them from failing the
                // deleted-asset check in DeleteAssetsTask, which this constructor does not skip.
                if (!"DELETED".equalsIgnoreCase(assetEntity.getContentState().trim()))
                {
                    assetIds.add(assetEntity.getAsset().getAssetId());
                }
            }
        }

        DeleteAssetsTask task = new DeleteAssetsTask(assetIds);
        return task.execute(request, session);
    }

    /**
     * No checks; a null id list is handled inside executeTask.
     */
    @Override
    protected void validateRequestAndParameters(TaskRequest request,
                                                SecuritySession session)
    {
    }
}
