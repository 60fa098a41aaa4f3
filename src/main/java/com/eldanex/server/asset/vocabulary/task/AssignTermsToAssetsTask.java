/*
 * Writes the vocabulary terms carried on each asset's own term list into term storage for that
 * asset, as the per-asset step of an UpdateAssetsTask. processAsset collects the term ids and
 * passes them to TermEntityStorageManager within the request's storage context. updateMetadataFlag
 * defaults to true, can be changed with setUpdateMetadataFlag, and is passed on to the batch
 * inherited-metadata handler.
 */
package com.eldanex.server.asset.vocabulary.task;

import com.eldanex.asset.Asset;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.entity.AssetEntity;
import com.eldanex.server.asset.task.AssetResult;
import com.eldanex.server.asset.task.UpdateAssetsTask;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.metadata.inherited.task.InheritedMDUpdateInitiator;
import com.eldanex.server.vocabulary.entity.TermEntityStorageManager;
import com.eldanex.vocabulary.Term;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Implementation of task to assign vocabulary terms to an asset
 * 
 *
 */
public class AssignTermsToAssetsTask extends UpdateAssetsTask {
	
	private static final Log log = LogFactory.getLog (AssignTermsToAssetsTask.class);
	/**
	 * Must be set before setUpdateAllMetadataFlag(BatchHandler) is called, since that method reads
	 * the value at that moment.
	 */
	private boolean updateMetadataFlag = true;


	public void setUpdateMetadataFlag(boolean updateMetadataFlag) {
		this.updateMetadataFlag = updateMetadataFlag;
	}

	/**
	 * Instantiates a new Assign Term to assets task.
	 * 
	 * @param assets  List of Asset to modify.
	 */	
	public AssignTermsToAssetsTask(List<AssetEntity> assets) {
		super(assets);
	}

	
	@Override
	public void setRequiresAssetLock(boolean requiresAssetLock) {
		super.setRequiresAssetLock(requiresAssetLock);
		
	}

	/**
	 * Reports success for every asset, including one whose term list is null or empty; failures
	 * surface only as exceptions from the storage call.
	 */
	@Override
	protected AssetResult processAsset(AssetEntity assetEntity,
			TaskRequest request, SecuritySession session) throws BaseTeamsException {
		log.trace(">>processAsset()");
		Asset asset = assetEntity.getAsset();
		List<Term>termList = asset.getVocabTermList();
		// A null or empty list skips storage entirely, so such an asset has nothing assigned and
		// keeps whatever it already has.
		if(termList!= null && !termList.isEmpty()){
			ArrayList<TeamsIdentifier>termIds = new ArrayList<TeamsIdentifier>(termList.size());
			Iterator<Term>iterator = termList.iterator();
			while(iterator.hasNext()){
				termIds.add((iterator.next()).getTermId());
			}
			// Only the collected ids are passed along, not the Term objects, and the write uses
			// the request's storage context.
			TermEntityStorageManager.getInstance().assignTermsToEntity(asset.getAssetId(), termIds, request.getStorageContext());
		}
		log.trace("<<processAsset()");
		return AssetResult.SUCCESSFUL_RESULT;
	}
	


    @Override
    public void setUpdateAllMetadataFlag(InheritedMDUpdateInitiator.BatchHandler batchMDUpdateHandler)
    {
    	// Passes on the flag set through setUpdateMetadataFlag
    	setUpdateAllMetadataFlag(batchMDUpdateHandler, this.updateMetadataFlag);
    }

    
    /**
     * Applies the given boolean to the handler, so whether all metadata is updated follows
     * updateMetadataFlag.
     */
    private void setUpdateAllMetadataFlag(InheritedMDUpdateInitiator.BatchHandler batchMDUpdateHandler, boolean updateMetadata)
    {
    	batchMDUpdateHandler.setUpdateAllMetadata(updateMetadata);
    }
}
