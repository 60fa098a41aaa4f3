package com.eldanex.server.asset.metadata.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.metadata.MetadataCollection;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.entity.AssetEntity;
import com.eldanex.server.asset.task.AssetResult;
import com.eldanex.server.asset.task.UpdateAssetsTask;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.metadata.inherited.task.InheritedMDUpdateInitiator;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * <p>Saves metadata for individual assets.  For each asset, the metadata with 
 * which the asset is associated is saved.  This is different from 
 * {@link com.eldanex.server.asset.metadata.task.SaveMetadataTask},
 * which saves the same metadata for all assets.</p>
 * 
 */
public class SaveIndividualAssetMetadataTask extends UpdateAssetsTask {

    private static final Log log = LogFactory.getLog(SaveIndividualAssetMetadataTask.class);

    /**
     * A single SaveMetadataTask is reused for every asset, so processAsset resets its assets and
     * collection on each call. Its state is shared across assets.
     */
    private SaveMetadataTask _saveMetadataTask = new SaveMetadataTask();
    /**
     * Defaults to true, so inherited metadata batches update all metadata unless a caller turns
     * this off.
     */
    private boolean updateMetadataFlag = true;
    public void setUpdateMetadataFlag(boolean flag) {
    	updateMetadataFlag = flag;
    }
    /**
     * Constructs a new SaveIndividualAssetMetadataTask with the specified assets.      
     * @param assets the assets to save 
     */
    public SaveIndividualAssetMetadataTask(List<AssetEntity> assets) {
        super(assets);
        // Core asset attribute updates are turned off, so only the metadata is saved through the
        // inner task.
        _saveMetadataTask.setSaveCoreAssetAttributeUpdates(false);
    }

    @Override
	public void setRequiresAssetLock(boolean lock) {
		super.setRequiresAssetLock(lock);
	}

    public void setApplyImportValidationRules(boolean useImportRules){
        _saveMetadataTask.setApplyImportValidationRules(useImportRules);
    }
    
    public boolean isImportRequest(){
        return _saveMetadataTask.isImportContext();
    }
    
    public void setImportRequest(boolean isImportRequest){
        _saveMetadataTask.setImportContext(isImportRequest);
    }

    /**
     * This method is invoked by the framework for each asset to be processed.  
     * This method simply calls task SaveMetadataTask to save the asset metadata.
     */
    @Override
    protected AssetResult processAsset(AssetEntity asset, TaskRequest request, SecuritySession session)
        throws BaseTeamsException {

        if (log.isDebugEnabled()){
            log.debug(">>processAsset()");
            log.debug("Processing asset "+asset.getEntityId());
        }

        //get the metadata collection for the asset
        MetadataCollection mc = asset.getAsset().getMetadata();

        //save the metadata
        _saveMetadataTask.setAssets(asset.asArray());
        _saveMetadataTask.setMetadataCollection(mc);
        log.debug("Saving metadata...");
        TaskResult result = _saveMetadataTask.execute(request, session);
        log.debug("Save complete.");

        // A result that is not successful is turned into an exception, so a failure on one asset
        // is reported through the framework rather than returned.
        if (!result.isResultSuccessful()){
            log.debug("Save failed.");
            throw new BaseTeamsException("message.error.asset.cannot-save-metadata",
                    "Unable to save asset metadata for asset "+asset.getEntityId());
        }

        log.debug("<<processAsset()");
        return AssetResult.SUCCESSFUL_RESULT;
    }
    
    @Override
    public void setUpdateAllMetadataFlag(InheritedMDUpdateInitiator.BatchHandler batchMDUpdateHandler) {
    	// Passes the flag set through setUpdateMetadataFlag on to the batch handler.
    	setUpdateAllMetadataFlag(batchMDUpdateHandler, updateMetadataFlag);
    }
    
    private void setUpdateAllMetadataFlag(InheritedMDUpdateInitiator.BatchHandler batchMDUpdateHandler, boolean flag) {
    	batchMDUpdateHandler.setUpdateAllMetadata(flag);
    }
}
