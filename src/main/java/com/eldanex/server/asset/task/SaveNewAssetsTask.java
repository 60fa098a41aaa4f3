/*
 * Fills in missing fields on new asset entities, then saves the whole list in one call to the
 * asset storage manager. Validation requires a non-null, non-empty list. setDefaultAssetData gives
 * each asset a creator, dates, states, a name and a model id pair. updateModelId completes
 * whichever of the legacy numeric model id and the model identifier is missing. It uses two lookup
 * maps that loadModelInfo builds from the retrieved metadata models on first need, and these maps
 * are reused for the remaining assets handled by the same task instance.
 */
package com.eldanex.server.asset.task;

import com.eldanex.asset.Asset;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.metadata.MetadataConstants;
import com.eldanex.metadata.MetadataModel;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.entity.AssetEntity;
import com.eldanex.server.asset.entity.AssetEntityStorageManager;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.metadata.entity.MetadataModelEntity;
import com.eldanex.server.metadata.task.RetrieveModelsTask;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This task sets default values for assets to be inserted and saves AssetEntities to database. The task caches the mapping of metadata models 
 * between new ids and legacy/old ids.  
 */
public class SaveNewAssetsTask extends TeamsTask
{
    private static final Log log = LogFactory.getLog(SaveNewAssetsTask.class);
    
    private List<AssetEntity> _assetEntityList;
    
    /**
     * Maps a legacy numeric model id to its model identifier; built together with _newModelIdMap
     * and null until the first lookup.
     */
    private Map<Integer, TeamsIdentifier> _legacyModelIdMap;
	/**
	 * Reverse of _legacyModelIdMap, mapping a model identifier to its legacy numeric id.
	 */
	private Map<TeamsIdentifier, Integer> _newModelIdMap;
	

    /**
     * Constructor that takes AssetEntities to be inserted to database.
     * @param assetList
     */
    public SaveNewAssetsTask(List<AssetEntity> assetList)
    {
        _assetEntityList = assetList;
    }
    
    @Override
    protected void validateRequestAndParameters(TaskRequest request,
            SecuritySession session) throws BaseTeamsException 
    {
        // Null is checked first so the isEmpty call in the next line cannot fail on a null list.
        super.assertParameterNotNull("assetCol", _assetEntityList);
        super.assertParameter("assetCol", !_assetEntityList.isEmpty(), "No assets specified");
    }

    @Override
    protected TaskResult executeTask(TaskRequest request,
            SecuritySession session) throws BaseTeamsException 
    {
        log.trace(">>executeTask()");
        
        if(log.isDebugEnabled())
            log.debug("Saving assets for user " + session.getLoginName());
        
        // The save receives the same entity list, so defaults must be applied to it before saving.
        setDefaultAssetData(_assetEntityList, request, session);
        AssetEntityStorageManager.getInstance().saveNewAssetEntities(
                _assetEntityList, request.getStorageContext(), false);
        
        log.trace("<<executeTask()");
        return new TaskResult();
    }
    
    
    /**
     * This method will set default values for assets being loaded.
     * @param assetEntityList
     * @param request
     * @param session
     */
    private void setDefaultAssetData(List<AssetEntity> assetEntityList,
            TaskRequest request, SecuritySession session) throws BaseTeamsException
    {
        // Check for nulls and set to appropriate defaults if necessary.
		Date now = new Date();
        // One Date is created per call, so every defaulted timestamp in a batch has the same
        // value.
        for(AssetEntity assetEntity : assetEntityList){
        	Asset asset = assetEntity.getAsset();
        	// Both the creator and the asset-state user default to the session's user id.
        	if (asset.getCreatorId() == null) {
        		asset.setCreatorId(session.getUserId());
        	}
        	if (asset.getDateImported() == null) {
        		asset.setDateImported(now);
        	}
        	if (asset.getDateLastUpdated() == null) {
        		asset.setDateLastUpdated(now);
        	}
        	if (asset.getContentType() == null) {
        		asset.setContentType("NONE");
        	}
        	if (asset.getContentState() == null) {
        		asset.setContentState("NORMAL");;
        	}
        	if (asset.getAssetState() == null) {
        		asset.setAssetState("NORMAL");
        	}
        	if (asset.getAssetStateUserId() == null) {
        		asset.setAssetStateUserId(session.getUserId());
        	}
        	if (asset.getAssetStateLastUpdateDate() == null) {
        		asset.setAssetStateLastUpdateDate(now);
        	}
        	// Resolution runs when either model id is missing; a legacy id of 0 counts as missing.
        	if (asset.getLegacyModelId() == 0 || asset.getMetadataModelId() == null) {
        		updateModelId(asset, request, session);
        	}
            if(asset.getName() == null){
                asset.setName("NOT SPECIFIED");
            }
        }
    }
    
    /**
	 * Update the model id (new/legacy) with other model id.
	 * @param asset
	 * @param request
	 * @param session
     * @throws BaseTeamsException 
	 */
	private void updateModelId(Asset asset, TaskRequest request, SecuritySession session) throws BaseTeamsException {
		// Neither id present: legacy id 1 and the default model identifier are assigned together,
		// without any map lookup.
		if (asset.getLegacyModelId() == 0 && asset.getMetadataModelId() == null) {
			asset.setLegacyModelId(1);
			asset.setMetadataModelId(MetadataConstants.DEFAULT_MODEL_ID);
		}
		else if(asset.getMetadataModelId() != null) {
			// Identifier present: the legacy id is taken from the map, replacing any nonzero value
			// already set. An unknown identifier throws.
			Integer legacyId = getNewModelIdMap(request, session).get(asset.getMetadataModelId());
			if (legacyId == null) {
				String msg = "Invalid model id: " + asset.getMetadataModelId();
				throw new BaseTeamsException("message.error.import.invalid-request", msg, asset.getMetadataModelId());
			}
			asset.setLegacyModelId(legacyId);
		}
		else {
			// Reached only when the legacy id is nonzero and the identifier is null; an unknown
			// legacy id throws.
			TeamsIdentifier modelId = getLegacyModelIdMap(request, session).get(asset.getLegacyModelId());
			if (modelId == null) {
				String msg = "Invalid legacy model id: " + asset.getLegacyModelId();
				throw new BaseTeamsException("message.error.import.invalid-request", msg, asset.getMetadataModelId());
			}
			asset.setMetadataModelId(modelId);
		}
	}
    
    
    /**
     * The first call to either getter loads both maps, so later lookups of either kind reuse them.
     */
    private Map<TeamsIdentifier, Integer> getNewModelIdMap(TaskRequest request, SecuritySession session) throws BaseTeamsException {
        if (_newModelIdMap == null) {
			loadModelInfo(request, session);
		}
        return _newModelIdMap;
    }
    
	private Map<Integer, TeamsIdentifier> getLegacyModelIdMap(TaskRequest request, SecuritySession session) throws BaseTeamsException {
		if (_legacyModelIdMap == null) {
			loadModelInfo(request, session);
		}
		return _legacyModelIdMap;
	}

	
	private void loadModelInfo(TaskRequest request, SecuritySession session) throws BaseTeamsException {
		RetrieveModelsTask modelTask = new RetrieveModelsTask(true);
		// Runs the model retrieval through execute with the same request and session as this task.
		TaskResult result = modelTask.execute(request, session);
		MetadataModelEntity[] modelEntities = (MetadataModelEntity[]) result.getResultObject();
		// Capacity equals the model count with load factor 1.0, so one entry per model fits
		// without a resize.
		_legacyModelIdMap = new HashMap<Integer, TeamsIdentifier>(modelEntities.length, 1.0f);
		_newModelIdMap = new HashMap<TeamsIdentifier, Integer>(modelEntities.length, 1.0f);
		for (int i=0; i<modelEntities.length; i++) {
			MetadataModel model = modelEntities[i].getModel();
			// If two models share a legacy id, the later one in the array wins in the legacy map.
			_legacyModelIdMap.put(model.getLegacyId(), model.getId());
			_newModelIdMap.put(model.getId(), model.getLegacyId());
		}
	}
}
