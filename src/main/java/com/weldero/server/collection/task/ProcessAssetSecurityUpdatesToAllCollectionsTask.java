package com.weldero.server.collection.task;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.weldero.collection.CollectionError;
import com.weldero.collection.CollectionOperationResult;
import com.weldero.server.collection.entity.CollectionStorageManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Processes security updates made to asset records by checking if the changes invalidate their membership in various collections.
 */
public class ProcessAssetSecurityUpdatesToAllCollectionsTask extends TeamsTask<Void>{

	// static reference to logger
	private static final Log log = LogFactory.getLog(ProcessAssetSecurityUpdatesToAllCollectionsTask.class);

	//parameters
	private List<AssetIdentifier> _assetIds = null;
	/**
	 * Set only by the policy constructor; the asset-id constructors leave it null, so exactly one
	 * selector is normally non-null.
	 */
	private Long _secPolicyId = null;

	/**
	 * Task Constructor
	 * @param assetIds The list of asset ids of the assets whose collections need to be processed
	 */
	public ProcessAssetSecurityUpdatesToAllCollectionsTask(List<AssetIdentifier> assetIds) {
		_assetIds = assetIds;
	}
	
	/**
	 * Task Constructor
	 * @param assetId The asset id of the asset whose collections need to be processed
	 */
	public ProcessAssetSecurityUpdatesToAllCollectionsTask(AssetIdentifier assetId) {
		// Wraps the single id in a list so executeTask has one code path for one or many assets.
		_assetIds = Stream.of(assetId)
			     			  .collect(Collectors.toList());
	}
	
	/**
	 * Task Constructor
	 * @param securityPolicyId The security policy Id of the assets whose collections need to be processed
	 */
	public ProcessAssetSecurityUpdatesToAllCollectionsTask(Long securityPolicyId) {
		_secPolicyId = securityPolicyId;
	}

	/* (non-Javadoc)
	 * @see com.eldanex.server.common.task.TeamsTask#validateRequestAndParameters(com.eldanex.server.common.task.TaskRequest, com.eldanex.security.SecuritySession)
	 */
	@Override
	protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException {
		// Rejects a task built from a null list or null policy id, since nothing would select the
		// collections to check.
		if(_assetIds == null && _secPolicyId == null) {
			throw new BaseTeamsException("message.error.common.request-parameter-not-valid",
					"Invalid request: required parameters not passed.");
		}
	}

	/* (non-Javadoc)
	 * @see com.eldanex.server.common.task.TeamsTask#executeTask(com.eldanex.server.common.task.TaskRequest, com.eldanex.security.SecuritySession)
	 */
	@Override
	protected TaskResult<Void> executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException {

		log.trace(">>>ProcessAssetsSecurityUpdatesToAllCollectionsTask: executeTask");

		//Retrieve the list of unique collections along with the associated asset ids
		Map<TeamsIdentifier,List<AssetIdentifier>> collectionIdsMap = null;

		// Asset ids win over the policy id if both are set; only one lookup runs.
		if (_assetIds != null) {
				
			collectionIdsMap = CollectionStorageManager.getInstance().getAssetsCollectionIdsFilterByCollectionIds(_assetIds, request.getStorageContext(), session);

		} else if (_secPolicyId != null) {
			
			collectionIdsMap = CollectionStorageManager.getInstance().getAssetsCollectionIdsFilterByCollectionIds(_secPolicyId, request.getStorageContext(), session);

		}
		
		// A null map skips processing entirely, including the permission suppression toggle.
		if(collectionIdsMap != null) {
			
			//Suppress permissions check during validation and removal
			request.setPermissionsCheckingSuppressed(true);
			try {
			
			// For each collection, validate its assets against the collection's security policy requirements.
			for(TeamsIdentifier collectionId : collectionIdsMap.keySet())  {
				// Each collection is checked only against the assets mapped to it, not all of its
				// members.
				ValidateAssetsWithCollectionPermissionsTask validateTask = new ValidateAssetsWithCollectionPermissionsTask(collectionId, collectionIdsMap.get(collectionId));
				// Assumes the validate task always returns a result object; a null would throw
				// here.
				CollectionOperationResult validateResult = validateTask.execute(request, session).getResultObject();
				if(validateResult.getErrorList()!=null && !validateResult.getErrorList().isEmpty()) {
					List<AssetIdentifier> failedAssetList = new ArrayList<AssetIdentifier>(validateResult.getErrorList().size());					
					List<CollectionError> errorList = validateResult.getErrorList();
					for(CollectionError err: errorList) {
						// Every error is treated as one failed asset, so errors without an asset
						// id add null entries to the removal list.
						AssetIdentifier id = err.getAssetId();
						failedAssetList.add(id);
					}
					
					//Remove the assets that failed validation
					log.debug("Deleting failed Assets in the validation from collection");
					// Removal targets only this collection, so the same asset may stay in other
					// collections where it still validates.
					RemoveAssetsFromCollectionTask removeAssetTask = new RemoveAssetsFromCollectionTask(Stream.of(collectionId)
								  			  .collect(Collectors.toList()), failedAssetList);
					TaskResult<CollectionOperationResult> removeAssetresult = removeAssetTask.execute(request, session);
				CollectionOperationResult result = removeAssetresult.getResultObject();
				// A partial or failed removal aborts the loop with an exception; collections
				// already processed keep their removals, and the permission suppression is
				// reset in the finally block.
				if (result!=null && (result.getResult() == CollectionOperationResult.STATUS.PARTIAL)) {
					throw new BaseTeamsException("message.error.collection.unable-to-remove-collection-assets",
							"Unable to remove asset from some of the collections");
				} else if ((result != null) && (result.getResult() == CollectionOperationResult.STATUS.ERROR)) {
					throw new BaseTeamsException("message.error.collection.unable-to-remove-collection-assets",
							"Unable to remove asset from associated the collections");
				}
					
				}	
			}
			
			} finally {
			//Reset permissions checking
			request.setPermissionsCheckingSuppressed(false);
			}
		}

		log.trace("<<<ProcessAssetsSecurityUpdatesToAllCollectionsTask: executeTask");
		
		// Nothing to return; callers rely only on the absence of an exception.
		return new TaskResult<>();


	}
}
