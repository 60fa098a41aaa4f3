/*
 * Builds a UoiMetadata for one asset. It loads the asset entity, optionally locks it with
 * LockAssetsTask, and reduces the asset's metadata model to its editable fields. It then fetches
 * values for those fields with RetrieveMetadataTask and passes everything to LegacyMetaTaskHelper
 * to fill the result. A missing asset gives a result carrying only a status message, while a
 * failed lock or value fetch throws BaseTeamsException. Every sub-task runs with this task's
 * request and session.
 */
package com.eldanex.server.asset.metadata.legacy.task;

import com.eldanex.asset.AssetIdMap;
import com.eldanex.asset.AssetIdentifier;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.metadata.MetadataCollection;
import com.eldanex.metadata.MetadataField;
import com.eldanex.metadata.MetadataModel;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.entity.AssetEntity;
import com.eldanex.server.asset.metadata.task.RetrieveMetadataTask;
import com.eldanex.server.asset.task.LockAssetsTask;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.legacy.LegacyConstants;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import evsara.common.xdr.StatMsg;
import evsara.uoi.engine.UoiMetadata;

/**
 * Retrieves the editable metadata of a single asset, optionally locking the asset first.
 * If the asset is not found, the returned metadata only carries an error status message.
 */
public class LegacyRetrieveEditableMetadataForAssetTask extends TeamsTask<UoiMetadata> {
	private static final Log log =
		LogFactory.getLog(LegacyRetrieveEditableMetadataForAssetTask.class);
	
	/**
	 * Both fields are set once by the constructor and read only in executeTask.
	 */
	private AssetIdentifier _assetId;
	private boolean _lockMetadata;
	
	public LegacyRetrieveEditableMetadataForAssetTask(AssetIdentifier assetId, boolean lockMetadata) {
		_assetId = assetId;
		_lockMetadata = lockMetadata;
	}

	@Override
	protected void validateRequestAndParameters(TaskRequest request,
			SecuritySession session) throws BaseTeamsException {
		// No checks run here, so a null asset id reaches executeTask unchanged.
		return;
	}

	@Override
	protected TaskResult<UoiMetadata> executeTask(TaskRequest request,
			SecuritySession session) throws BaseTeamsException {

		log.trace(">>executeTask()");
		UoiMetadata assetMeta = new UoiMetadata(); 
		
		AssetEntity asset = LegacyMetaTaskHelper.
			retrieveAssetWithThumbnailAndPreview(_assetId, request, session);
			
		if (asset == null) {
			if (log.isInfoEnabled()) {
				log.info("No asset found: " + _assetId);
			}
			// The asset is absent, so the returned metadata holds only this status and callers
			// must inspect it.
			StatMsg statMsg = new StatMsg("Asset not available", LegacyConstants.ASSET_UNAVAILABLE);
			assetMeta.setStatMsg(statMsg);
		} else {
			if (_lockMetadata) {
				log.debug("Metadata lock was requested.");
				// The lock is taken before the model or values are read, so a refused lock stops
				// the task before any metadata work.
				TaskResult lockResult = new LockAssetsTask(asset.asArray()).execute(request, session);

				if (!lockResult.isResultSuccessful()) {
					log.warn("Unable to lock asset " + asset.getAsset().getAssetId());
					throw new BaseTeamsException(
							"ComponentMsg131075",
							"Unable to lock asset " + asset.getAsset().getAssetId());
				}
				log.debug("Lock successful.");
			}
        	MetadataModel model = LegacyMetaTaskHelper.
        		retrieveMetadataModelWithOnlyEditableFields(asset.getAsset().getMetadataModelId(), 
						request, session);
        	            	
        	// Only editable fields are collected, so the fetch below returns values for just those
        	// fields; a model with three editable fields yields a three-element id array.
        	MetadataField[] fields = model.getAllMetadataFields();
        	TeamsIdentifier[] fieldIds = new TeamsIdentifier[fields.length];
        	for (int i=0; i<fieldIds.length; i++) {
        		fieldIds[i] = fields[i].getId();
        	}
        	
			TaskResult metaResult = new RetrieveMetadataTask(asset.getAsset().getAssetId().asAssetIdArray(), fieldIds).execute(request, session);
			if (!metaResult.isResultSuccessful()) {
				throw new BaseTeamsException("ComponentMsg131114", 
					"Unable to retrieve model metadata for asset " + _assetId);
			}
			AssetIdMap map = (AssetIdMap) metaResult.getResultObject();
			// The returned map is keyed by asset id, and the values are looked up with the id
			// passed to the constructor.
			MetadataCollection valuesCollection = (MetadataCollection) map.getAssociatedObjectForAssetId(_assetId);
	       	LegacyMetaTaskHelper.populateUoiMetadata(assetMeta, valuesCollection,
							model, asset, request, session);
    	}
		
    	TaskResult<UoiMetadata> result = new TaskResult<UoiMetadata>();
		result.setResultObject(assetMeta);

		log.trace("<<executeTask()");
		return result;
	}

}
