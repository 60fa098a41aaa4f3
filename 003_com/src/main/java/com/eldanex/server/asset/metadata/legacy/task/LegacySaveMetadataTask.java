/*
 * Saves an edited legacy metadata bundle for one asset, which must already be locked by the
 * session's user. The asset is loaded and the lock is checked. Then the fielded metadata,
 * vocabulary terms, security policies and user groups are written, in that order. Each step throws
 * BaseTeamsException on failure, which skips the remaining steps and the unlock, so the asset
 * stays locked. After all steps succeed, the asset is unlocked. The result is either the submitted
 * object with a reset status or a fresh reload, depending on a preference read once per class
 * load.
 */
package com.eldanex.server.asset.metadata.legacy.task;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.prefs.Preferences;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.entity.AssetEntity;
import com.eldanex.server.asset.legacy.util.LegacyAssetUtil;
import com.eldanex.server.asset.security.task.AssignSecurityPoliciesToAssetsTask;
import com.eldanex.server.asset.task.RetrieveAssetTask;
import com.eldanex.server.asset.task.UnlockAssetsTask;
import com.eldanex.server.asset.util.AssetEntityUtil;
import com.eldanex.server.asset.vocabulary.task.ModifyTermAssignmentsTask;
import com.eldanex.server.asset.vocabulary.task.RemoveAllTermAssignmentsTask;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.security.entity.SecurityStorageManager;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import evsara.common.xdr.StatMsg;
import evsara.uoi.engine.CategoryData;
import evsara.uoi.engine.UoiData;
import evsara.uoi.engine.UoiMetadata;

public final class LegacySaveMetadataTask extends TeamsTask<UoiMetadata> {

    private static final Log log = LogFactory.getLog(LegacySaveMetadataTask.class);
       
    /**
     * Evaluated once in the static initializer, so a changed preference takes effect only when the
     * class is reloaded. Only the exact string "Y" enables reloading; any other value, including
     * null, disables it.
     */
    private static final boolean RELOAD_METADATA_ON_SAVE = 
        "Y".equals(Preferences.getPreference(
            "METADATA", "LEGACY-CONFIG",
            "RELOAD_METADATA_ON_SAVE"));
    
    /**
     * Read by every save step. When reloading is off, it is also updated in place and returned as
     * the result.
     */
    private UoiMetadata _metadata;
    private AssetIdentifier _assetId;

    
    public LegacySaveMetadataTask(AssetIdentifier assetId, UoiMetadata metadata) {
    	setAssetId(assetId);
    	setMetadata(metadata);
    }
    	
	protected void validateRequestAndParameters(TaskRequest request,
			SecuritySession session) throws BaseTeamsException {
	    return;
	}

	protected TaskResult<UoiMetadata> executeTask(TaskRequest request,
			SecuritySession session) throws BaseTeamsException {

	    log.trace(">>executeTask()");

        AssetEntity asset = getAsset(request, session);
        // This task never takes the lock itself. A caller must lock first, for example through
        // LegacyRetrieveEditableMetadataForAssetTask with locking requested, or the save is
        // refused here.
        if (!AssetEntityUtil.isAssetLockedByUser(asset, session)) {
            log.info("Asset was not locked by the current user.");
            final StringBuffer buf = new StringBuffer("This operation requires asset (").
            	append(asset.getAsset().getAssetId()).
            	append(")  to be locked by the given user.");
            BaseTeamsException bte = 
                new BaseTeamsException("ComponentMsg131119", buf.toString());
            // Attaches the asset id to the exception so the caller can tell which unit failed.
            bte.setIdsOfFailedUnits(asset.getAsset().getAssetId().asAssetIdArray());
            throw bte;
        }
	    
        saveMetadata(request, session, asset);
	    saveVocab(request, session, asset);
    	saveSecurityPolicies(request, session, asset);
    	saveUserGroups(request, session, asset);

    	//Unlock the asset after updating
    	log.debug("Unlocking asset...");
    	// Reached only when all four save steps succeed.
    	TaskResult unlockResult = new UnlockAssetsTask(asset.asArray()).execute(request, session);
    	if (!unlockResult.isResultSuccessful()) {
    		throw new BaseTeamsException("ComponentMsg131076", 
    		        "Unable to unlock asset after metadata save.");
    	}
    	log.debug("Asset unlocked.");
    	
    	TaskResult<UoiMetadata> result = new TaskResult<UoiMetadata>();

        if (!RELOAD_METADATA_ON_SAVE) {
            log.debug("Not reloading all metadata.");
            // Resets the caller's status to code 0 and refreshes the common fields from the entity
            // loaded before the saves, not from storage after them.
            _metadata.setStatMsg(new StatMsg(null, 0));
            LegacyAssetUtil.fillUoiMetaCommonFields(_metadata.getCommonFields(), asset);
            result.setResultObject(_metadata);
        } else {
            log.debug("Retrieving all metadata...");
            TaskResult<UoiMetadata> metaTask = 
                new LegacyRetrieveAssetMetaTask(_assetId).execute(request, session);
            if (!metaTask.isResultSuccessful()) {
                throw new BaseTeamsException("ComponentMsg131114", 
                	"Unable to retreive metadata after metadata save.");
            }
            log.debug("Metadata retrieved.");
            result.setResultObject(metaTask.getResultObject());
        }

        log.trace("<<executeTask()");
		return result;
	}

	private void saveVocab(TaskRequest request, SecuritySession session,	AssetEntity asset) throws BaseTeamsException {
	    log.trace(">>saveVocab()");
	    
	    TeamsTask vocabTask;
	    // Non-empty node data is turned into term ids and passed to ModifyTermAssignmentsTask with
	    // mode 0. Null or empty node data removes every existing term assignment, so leaving node
	    // data out clears the asset's vocabulary.
	    if (_metadata.getNodeData() != null && _metadata.getNodeData().length > 0) {
	    	vocabTask = new ModifyTermAssignmentsTask(asset.asArray(), 
	            LegacyAssetUtil.buildTermIdsFromNodeData(_metadata.getNodeData()), 
	            0);
	    } else {
            log.debug("Clearing existing assignments...");
            vocabTask = new RemoveAllTermAssignmentsTask(asset.asArray());
	    }
    	TaskResult result = vocabTask.execute(request, session);
	    if (!result.isResultSuccessful()) {
	    	throw new BaseTeamsException("ComponentMsg131125", 
	    	            "Unable to save vocab for asset " + asset.getEntityId());
	    }
	    log.trace("<<saveVocab()");
	}

	private void saveMetadata(TaskRequest request, SecuritySession session,	AssetEntity asset) throws BaseTeamsException {
	    log.trace(">>saveMetadata()");
	    // If no category carries any UoiData, the fielded save is skipped entirely and the stored
	    // values stay as they are.
	    if (isMetadataSupplied()) {
	        log.debug("Saving metadata...");
	        LegacySaveFieldedMetadataTask metaTask = 
	            new LegacySaveFieldedMetadataTask(asset, _metadata.getCategoryData());	    
	        TaskResult result = metaTask.execute(request, session);
	        if (!result.isResultSuccessful()) {
	            throw new BaseTeamsException("ComponentMsg131124", 
	                	"Unable to save metadata for asset " + asset.getEntityId());
	        }
	    } else {
	        log.info("No metadata was given to save. Skipping fielded metadata save.");
	    }
	    log.trace("<<saveMetadata()");
	}

	/**
	 * Returns true if metadata has been supplied to be saved, false otherwise.
	 */
	private boolean isMetadataSupplied() {
	    // Scans the categories and stops at the first one whose UoiData array is non-null and
	    // non-empty. For example, categories [null data, 2 items] give true at the second one,
	    // while [empty, null] give false.
	    boolean ret = false;
	    
	    if (_metadata.getCategoryData() != null && _metadata.getCategoryData().length > 0) {
	        CategoryData[] categories = _metadata.getCategoryData();

		    for (int i=0; i < categories.length; i++) {
		        UoiData[] data = categories[i].getUoiData();
			    if (data != null && data.length > 0) {
			        ret = true;
			        break;
			    }
		    }
	    }
	    return ret;
	}
	
	private AssetEntity getAsset(TaskRequest request, SecuritySession session) throws BaseTeamsException {
		TaskResult result = new RetrieveAssetTask(_assetId).execute(request, session);
        if (!result.isResultSuccessful() || result.getResultObject() == null) {
            throw new BaseTeamsException("ComponentMsg131082", 
            		"Unable to retrieve asset with id " + _assetId);
        }
        return (AssetEntity) result.getResultObject();
	}

	private void saveSecurityPolicies(TaskRequest request, SecuritySession session,
			AssetEntity asset) throws BaseTeamsException {

	    log.trace(">>saveSecurityPolicies()");
        // Unlike vocabulary, a null or empty policy array leaves existing policies untouched
        // rather than clearing them.
        if (_metadata.getSecurityPolicyIdArr() != null && _metadata.getSecurityPolicyIdArr().length > 0) {
    	    log.debug("Saving security policies...");
    	    AssignSecurityPoliciesToAssetsTask policyTask = 
    	        new AssignSecurityPoliciesToAssetsTask(asset.getAsset().getAssetId(), 
    	        _metadata.getSecurityPolicyIdArr(), true);
    	    TaskResult result = policyTask.execute(request, session);
    	    if (!result.isResultSuccessful()) {
    	        throw new BaseTeamsException("ComponentMsg131136", 
    	        	"Unable to save security polices for asset " + asset.getEntityId());
    	    }
        } else {
            log.debug("No security policies to save.");
        }
        log.trace("<<saveSecurityPolicies()");
	}

	private void saveUserGroups(TaskRequest request, SecuritySession session,
			AssetEntity asset) throws BaseTeamsException {

	    log.trace("<<saveUserGroups()");
	    String [] userGroups = _metadata.getUserGroups();
	    // The user group array is passed on as given, whether null or empty, with no check of its
	    // own.
	    SecurityStorageManager.getInstance().assignUserGroupsToImportTemplate(
	            asset.getAsset().getAssetId(), userGroups, request.getStorageContext());
	    log.trace("<<saveUserGroups()");
	}
	    
    public void setMetadata(UoiMetadata metadata) {
		_metadata = metadata;
	}

    /**
     * Called by the constructor. The id is used for the initial load and for the optional reload
     * at the end.
     */
    public void setAssetId(AssetIdentifier assetId) {
    	_assetId = assetId;
    }

}
