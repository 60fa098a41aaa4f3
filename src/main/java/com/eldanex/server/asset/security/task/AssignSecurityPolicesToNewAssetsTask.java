package com.eldanex.server.asset.security.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.security.SecurityPolicy;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.entity.AssetEntity;
import com.eldanex.server.asset.task.AssetResult;
import com.eldanex.server.asset.task.UpdateAssetsTask;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.metadata.inherited.task.InheritedMDUpdateInitiator;
import com.eldanex.server.security.entity.SecurityPolicyEntityStorageManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Special purpose Assign security policies implementation for new assets only.
 * 
 * <P>The save of the Asset should have already occurred, so this class just
 * goes back and saves all security policies for the assets.
 *
 */
public class AssignSecurityPolicesToNewAssetsTask extends UpdateAssetsTask {
	    
	private static final Log log = LogFactory.getLog(AssignSecurityPolicesToNewAssetsTask.class);

	/**
	 * Defaults to true; read only when the batch handler is configured, so it must be set before
	 * setUpdateAllMetadataFlag runs to take effect.
	 */
	private boolean updateMetadataFlag = true;
	
	public void setUpdateMetadataFlag(boolean updateMetadataFlag) {
		this.updateMetadataFlag = updateMetadataFlag;
	}

	/**
	 * Takes assets whose rows already exist; this task only writes the policy assignments each
	 * asset already carries in memory.
	 */
	public AssignSecurityPolicesToNewAssetsTask(List<AssetEntity> assets) {
		
		super(assets);
		
		//New assets do not require an asset lock.
		super.setRequiresAssetLock(false);
		
	}

	/**
	 * Overridden only to pass through, so a caller can turn locking back on after the constructor
	 * has switched it off.
	 */
	@Override
	public void setRequiresAssetLock(boolean requiresLock) {
		//Only locks if told to.
		super.setRequiresAssetLock(requiresLock);
	}
	
	
	/**
     * Processes an individual asset by assigning all of its security policies
     * to it.
     *
     * @return the result of saving the policies. 
     *
     * @throws BaseTeamsException
     */
    @Override
    protected AssetResult processAsset(
    	AssetEntity asset, 
    	TaskRequest request, 
    	SecuritySession session) throws BaseTeamsException { 
    	
    	log.trace(">>processAsset()");
    	
    	if(log.isDebugEnabled()) {
    		
    		log.debug(
    			"Saving security policies for asset "+asset.getEntityId());
    		
    	}
    	
    	//Simply assign each of the security policies to the asset.
    	List<SecurityPolicy> policyList = asset.getAsset().getSecurityPolicyList();
    	
    	// A null or empty policy list still counts as success, so one asset without policies does
    	// not fail the whole batch.
    	if(policyList == null || policyList.isEmpty()) {
    		
    		//Should have something. We'll report it, but won't make a big fuss.
    		log.warn("Asset "+asset.getEntityId()+" has no policies to assign");
    		return AssetResult.SUCCESSFUL_RESULT;
    		
    	}
    	
    	// Sized to the policy count so the id list never grows; each policy contributes exactly
    	// one id, duplicates included.
    	ArrayList<TeamsIdentifier> policyIds = new ArrayList<TeamsIdentifier>(policyList.size());
    	
    	for (Iterator<SecurityPolicy> policies = policyList.iterator(); policies.hasNext();) {
			
    		SecurityPolicy policy = policies.next();
    		policyIds.add(policy.getId());
    		    		
		}
    	
    	// Writes every listed policy without comparing against current assignments, which is why
    	// this suits new assets that have none yet.
    	SecurityPolicyEntityStorageManager.getInstance().assignPoliciesToEntity(
    		asset.getAsset().getAssetId(),
    		policyIds,
    		request.getStorageContext());
    	
    	log.trace("<<processAsset()");
    	return AssetResult.SUCCESSFUL_RESULT;
    	    	
    }
    
    
    /**
     * Swaps the handler's own choice for this task's updateMetadataFlag, so inherited metadata is
     * updated in full only when the flag is true.
     */
    @Override
    public void setUpdateAllMetadataFlag(InheritedMDUpdateInitiator.BatchHandler batchMDUpdateHandler){
    	setUpdateAllMetadataFlag(batchMDUpdateHandler, updateMetadataFlag);
    }

	private void setUpdateAllMetadataFlag(InheritedMDUpdateInitiator.BatchHandler batchMDUpdateHandler, boolean updateMetadataFlag) {
		batchMDUpdateHandler.setUpdateAllMetadata(updateMetadataFlag);
		
	}

}
