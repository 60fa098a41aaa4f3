/*
 * Points an asset's preview at a given content id and saves the asset. executeTask loads the asset
 * through AssetTask, checks that the loaded assets are locked, clears the entity's preview entity
 * and sets its preview content id from the ContentInfo. It then writes the entity back through the
 * storage manager.
 */
package com.eldanex.server.asset.task;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.content.ContentInfo;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.entity.AssetEntity;
import com.eldanex.server.asset.entity.AssetEntityStorageManager;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SavePreviewTask extends AssetTask {
   private static final Log log = LogFactory.getLog(SavePreviewTask.class);
   
   /**
    * Set only by the identifier constructor; the entity constructor leaves it null.
    */
   AssetIdentifier _assetId;
   AssetEntity     _assetEntity;
   ContentInfo     _contentInfo;
    
    /**
     * @param assetId
     */
    public SavePreviewTask(AssetIdentifier assetId, ContentInfo contentInfo) {
        super(assetId);
        _assetId = assetId;
        _contentInfo = contentInfo;
    }

    
    /**
     * The entity is handed to AssetTask as a single-element array.
     */
    public SavePreviewTask(AssetEntity assetEntity, ContentInfo contentInfo) {
        super(assetEntity.asArray());
        _contentInfo = contentInfo;
    }


    /* (non-Javadoc)
    * @see com.eldanex.server.common.task.TeamsTask#validateRequestAndParameters(com.eldanex.server.common.task.TaskRequest, com.eldanex.security.SecuritySession)
    */
    @Override
    protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException {
       
    }

    /* (non-Javadoc)
     * @see com.eldanex.server.asset.task.AssetTask#executeTask(com.eldanex.server.common.task.TaskRequest, com.eldanex.security.SecuritySession)
     */
    @Override
    protected TaskResult executeTask(TaskRequest request, SecuritySession session)  throws BaseTeamsException {
        TaskResult result  = null;
        // Assets must be loaded before the lock check, since getAssets reads what this call
        // loaded.
        super.loadAssetsAndSetAssetIds(request, true, session);
        super.validateAssetsAreLocked(super.getAssets(), session);
        // Only the first loaded asset is changed and saved.
        AssetEntity assetEntity = super.getAssets()[0];
        assetEntity.setPreviewEntity(null);
        assetEntity.setPreviewContentId(_contentInfo.getId());
        AssetEntityStorageManager.getInstance().updateAssets(assetEntity.asArray(), request.getStorageContext(), session);
        // result is never assigned, so callers receive null.
        return result;
    }
}
