/*
 * Renames one asset. It checks that the new name is non-empty, loads the asset, and requires the
 * caller to hold its lock. It then sets both the asset name and the entity's legacy master
 * filename to the new name and stores the result through the asset storage manager.
 */
package com.eldanex.server.asset.task;

import com.eldanex.asset.Asset;
import com.eldanex.asset.AssetIdentifier;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.entity.AssetEntity;
import com.eldanex.server.asset.entity.AssetEntityStorageManager;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RenameAssetTask  extends AssetTask
{

    private static final Log log = LogFactory.getLog(RenameAssetTask.class);
    private String _newName;

    public RenameAssetTask(AssetIdentifier id, String newName)
    {
        super(id);
        setNewName(newName);
    }

    //region New Name to use when renaming asset

    public String getNewName() {
        return _newName;
    }

    public void setNewName(String NewName) {
        this._newName = NewName;
    }

    //endregion

    protected TaskResult executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException
    {
        log.trace( ">>executeTask()" );

        String newName = getNewName();
        // A null or empty name fails before any asset is loaded. A name made only of spaces passes
        // this check.
        if(newName == null || newName.isEmpty()) throw new BaseTeamsException("message.error.asset.rename.newnameinvalid", "The asset could not be renamed because the new name was invalid.");
        super.loadAssetsAndSetAssetIds(request, true, session);

        AssetEntity assetEntity = super.getAssets()[ 0 ];
        assetEntity.getAsset().getAssetId();

        if ( log.isDebugEnabled() )
        {
            log.debug( "Processing request for renaming asset: " + assetEntity.getEntityId() );
        }

        Asset asset = assetEntity.getAsset();

        // The lock check comes before any change, so an unlocked asset fails with nothing
        // modified.
        validateAssetsAreLocked(getAssets(), session);

        assetEntity.setLegacyMasterFilename( newName );
        asset.setName(newName);

        // Stores the loaded assets, with both renamed fields, in the request's storage context.
        AssetEntityStorageManager.getInstance().updateAssets( super.getAssets(),
                request.getStorageContext(), session );

        log.trace( "<<executeTask()" );

        return new TaskResult();
    }
}
