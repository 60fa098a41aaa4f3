/*
 * Builds the legacy UoiMetadata struct for a single asset. The asset is loaded with its thumbnail
 * and preview while permission checks are suspended. Its model metadata is then fetched, and the
 * model's fields are filtered for this request and session. A helper fills the struct from the
 * values and the filtered model. A missing asset gives a struct that carries only an "asset
 * unavailable" status, not an exception, while a failed metadata load throws.
 */
package com.eldanex.server.asset.metadata.legacy.task;

import com.eldanex.asset.AssetIdMap;
import com.eldanex.asset.AssetIdentifier;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.metadata.MetadataCollection;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.entity.AssetEntity;
import com.eldanex.server.asset.metadata.task.RetrieveMetadataBasedOnModelTask;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.legacy.LegacyConstants;
import com.eldanex.server.metadata.entity.MetadataEntityStorageManager;
import com.eldanex.server.metadata.entity.MetadataModelEntity;
import com.eldanex.server.metadata.util.MetadataTaskUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import evsara.common.xdr.StatMsg;
import evsara.uoi.engine.UoiMetadata;

/**
 * 
 * @exclude
 */
public final class LegacyRetrieveAssetMetaTask extends TeamsTask<UoiMetadata> {
    
    private static final Log log = LogFactory.getLog(LegacyRetrieveAssetMetaTask.class);
    
    private AssetIdentifier _assetId;
    
    /**
     * Shared by all instances; used here only to filter the model's fields for the current request
     * and session.
     */
    private static MetadataTaskUtils metadataTaskUtils = MetadataTaskUtils.getInstance();
    
    public LegacyRetrieveAssetMetaTask(AssetIdentifier assetId) {
        setAssetId(assetId);
    }

    /**
     * {@inheritDoc}
     * @see com.eldanex.server.common.task.TeamsTask#executeTask(com.eldanex.server.common.task.TaskRequest, com.eldanex.security.SecuritySession)
     */
    @Override
    protected TaskResult<UoiMetadata> executeTask(TaskRequest request,
            SecuritySession session) throws BaseTeamsException {
        
        log.trace(">>executeTask()");
        
        UoiMetadata assetMeta = new UoiMetadata();
        
        /// disable permissions checking while loading the asset
        request.setPermissionsCheckingSuppressed(true);
        AssetEntity asset;
        // The finally block turns permission checking back on even when the load throws. This
        // keeps the metadata and model queries below under normal checks.
        try {
            asset = LegacyMetaTaskHelper.retrieveAssetWithThumbnailAndPreview(_assetId, request, session);
        } finally {
            request.setPermissionsCheckingSuppressed(false);
        }
        
        // A null asset is reported through the status message on an otherwise normal result, so
        // callers must check that status rather than expect an exception.
        if (asset == null){
            if (log.isInfoEnabled()) {
                log.info("No asset found: " + _assetId);
            }            
            StatMsg statMsg = new StatMsg("Asset not available", LegacyConstants.ASSET_UNAVAILABLE);
            assetMeta.setStatMsg(statMsg);       
        } else {
            
            TaskResult metaResult = (new RetrieveMetadataBasedOnModelTask(asset.asArray())).execute(request, session);
            
            if (!metaResult.isResultSuccessful()){
                throw new BaseTeamsException("ComponentMsg131114", "Unable to retrieve model metadata for asset " + _assetId);
            }        
            
            // The result map is keyed by asset id. Only this asset was passed in, so only its
            // collection is looked up.
            AssetIdMap map = (AssetIdMap)metaResult.getResultObject();
            MetadataCollection valuesCollection = (MetadataCollection)map.getAssociatedObjectForAssetId(_assetId);
            
            MetadataModelEntity modelEntity = MetadataEntityStorageManager.getInstance().retrieveMetadataModelEntityById(request.getStorageContext(),asset.getAsset().getMetadataModelId());
            // The model is filtered before population, so fields the filter removes never reach
            // the struct.
            modelEntity = metadataTaskUtils.filterFieldsFromModel(modelEntity,request, session);
            LegacyMetaTaskHelper.populateUoiMetadata(assetMeta, valuesCollection, modelEntity.getModel(), asset, request, session);
            
            // Only the summary view permission is tested. Without it, the thumbnail and theme are
            // cleared, but the populated metadata values are kept.
            if (!asset.getAsset().getAccessControlDescriptor().hasPermission("text.securityPolicy.permission.SummaryViewPermission")) {
                if (log.isInfoEnabled()){
                    log.info("Nullified thumbnail and theme for asset " + _assetId + " due to permissions failure");
                }                                   
                assetMeta.getCommonFields().setThumbnail(null);
                assetMeta.getCommonFields().setTheme(null);
            }
            
        }
        
        //  package the results up in the task result
        TaskResult<UoiMetadata> result = new TaskResult<UoiMetadata>();
        result.setResultObject(assetMeta);
        
        log.trace("<<executeTask()");
        
        return result;
    }

    public void setAssetId(AssetIdentifier assetId) {
        _assetId = assetId;
    }

    /**
     * {@inheritDoc}
     * @see com.eldanex.server.common.task.TeamsTask#validateRequestAndParameters(com.eldanex.server.common.task.TaskRequest, com.eldanex.security.SecuritySession)
     */
    @Override
    protected void validateRequestAndParameters(TaskRequest request,
            SecuritySession session) throws BaseTeamsException {
        // Rejects a task whose asset id is null, which the public setter allows.
        super.assertParameterNotNull("assetId", _assetId);        
    }    
}
