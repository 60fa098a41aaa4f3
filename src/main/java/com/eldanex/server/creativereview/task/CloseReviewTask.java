package com.eldanex.server.creativereview.task;

import com.eldanex.asset.Asset;
import com.eldanex.asset.AssetIdentifier;
import com.eldanex.common.bulk.BulkProcessingConstants;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.container.ContainerConstants;
import com.eldanex.container.NestedTreeUtils;
import com.eldanex.creativereview.CloseReviewResult;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.entity.AssetEntity;
import com.eldanex.server.asset.lifecycle.entity.LifecycleEntity;
import com.eldanex.server.asset.lifecycle.entity.LifecycleStorageManager;
import com.eldanex.server.asset.lifecycle.util.LifecycleEventUtil;
import com.eldanex.server.asset.task.BatchRetrieveAssetVersionsTask;
import com.eldanex.server.asset.task.DeleteAssetsTask;
import com.eldanex.server.asset.task.LockAssetsTask;
import com.eldanex.server.asset.task.UnlockAssetsTask;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.container.task.TranslateUoisTask;
import com.eldanex.server.creativereview.entity.CreativeReviewEntity;
import com.eldanex.server.creativereview.entity.CreativeReviewStorageManager;
import com.eldanex.server.creativereview.entity.CreativeReviewUserAssetApprovalEntity;
import com.eldanex.server.creativereview.util.CreativeReviewEventUtil;
import com.eldanex.server.creativereview.util.VerifyCreativeReviewAdmin;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 	Changes state of the review to Completed.
 * 	Retrieves all versions of the approved assets.
 * 	Compares each version with the approved one.  If a version does not match, then it will be rejected.
 * 	Create list of versions to update as approved and versions to update to rejected.
 * 	Lock versions to update as approved.
 */
public class CloseReviewTask extends TeamsTask<CloseReviewResult> {

	private static final Log log = LogFactory.getLog(CloseReviewTask.class); 
	
	/** Current Creative Review Id */
	private TeamsIdentifier _creativeReviewId;
	private String _closingComments;

	/**
	 * Constructor
	 * @param creativeReviewId id of the review to close
	 * @param closingComments comments stored with the closed review
	 */
	public CloseReviewTask(TeamsIdentifier creativeReviewId,
			String closingComments) {
		_creativeReviewId = creativeReviewId;
		_closingComments = closingComments;
	}

	/**
	 * Executes the task and Changes state of the review to completed.
	 * 
	 * @param request Task Request
	 * @param session Security Session
	 * @return Task Result
	 * @throws BaseTeamsException
	 */
	@Override
	protected TaskResult<CloseReviewResult> executeTask(TaskRequest request, SecuritySession session) 
					throws BaseTeamsException 
	{
		log.trace(">>>ExecuteTask. CloseReviewTask");
		boolean isAdmin = VerifyCreativeReviewAdmin.isValidAdmin(request, 
				_creativeReviewId, session.getUserId());
		if(!isAdmin)
		{
			throw new BaseTeamsException(
					"message.error.creative.review.not-authorized", null);
		}

		TaskResult<CloseReviewResult> taskResult = new TaskResult<CloseReviewResult>();
		//Retrieve review to update by given id. If not found raise error.
		CreativeReviewEntity currentReview = 
			CreativeReviewStorageManager.getInstance().retrieveCreativeReviewById(_creativeReviewId, 
					session.getUserId(), request.getStorageContext());
		if ( currentReview != null )
		{
			CloseReviewResult closeReviewResult = updateState(currentReview, request, session);
			taskResult.setResultObject(closeReviewResult);
		}
		else
		{
			throw new BaseTeamsException("message.error.creative.review.not-exist", null);
		}
		log.trace("<<<ExecuteTask. CloseReviewTask");
		return taskResult;
	}

	/**
	 * Updates Creative Reviews setting the status and also updates lifecycle of assets
	 * 
	 * @param currentReview Current Creative Review
	 * @param request Task Request
	 * @param session Security Session
	 * @return result of the close operation
	 * @throws BaseTeamsException
	 */
	private CloseReviewResult updateState(CreativeReviewEntity currentReview, 
			TaskRequest request, SecuritySession session) throws BaseTeamsException 
	{
		log.trace(">>>updateState");
		CloseReviewResult closeResult = new CloseReviewResult();
		CreativeReviewEntity review = 
			CreativeReviewStorageManager.getInstance().retrieveCreativeReviewById(
				currentReview.getCreativeReview().getId(), session.getUserId(), 
				request.getStorageContext());
		//status 3 means the review is already closed
		if(review.getCreativeReview().getStatus() == 3)
		{
			closeResult.setResultForAssets(CloseReviewResult.resultType.RESULT_FAILURE);
			return closeResult;
		}

		//updating review status to the closed
		currentReview.getCreativeReview().setStatus(3);
		currentReview.getCreativeReview().setCompleted(new Date());
		currentReview.getCreativeReview().setClosingComments(_closingComments);
		currentReview.getCreativeReview().setCloseUserId(session.getUserId());
		CreativeReviewStorageManager.getInstance().updateReviewEntity(currentReview, 
				request.getStorageContext());

		if ( currentReview.getCreativeReview().getUpdateApprovedAssetsWithStatus() )
		{
			List<AssetIdentifier> successfulAssetList = new ArrayList<AssetIdentifier>();
			List<CloseReviewResult.FailedAsset> failedAssetList = 
				new ArrayList<CloseReviewResult.FailedAsset>();
			SecuritySession activeSession = session;
			// When a proxy session is available, all asset reads, locks, lifecycle updates and
			// deletes use it. Authorisation and the close event still use the caller's session.
			SecuritySession proxySession = VerifyCreativeReviewAdmin.getProxySecuritySession(
					_creativeReviewId, request, session);
			if(proxySession != null)
			{
				activeSession = proxySession;
			}
			
			//If multiple versions are approved, only the most recent approved version
			//gets the lifecycle status set.
			//get entity to indicate which were approved during this review
			Map<TeamsIdentifier, CreativeReviewUserAssetApprovalEntity> lifecycleApprovedMap = 
				getLifecycleApprovedMap(request, activeSession);
			//retrieve all versions of the approved assets
			Map<TeamsIdentifier, List<AssetEntity>> allVersionsMap = 
				retrieveAllVersionsOfApprovedAssets(lifecycleApprovedMap, request, activeSession);
			//split them into versions to approve and reject.  If metadata permission is
			//missing, the asset will be marked as failed and can't be closed.
			List<AssetEntity> versionsToApprove = new ArrayList<AssetEntity>();
			//links approved asset to its rejected versions
			Map<AssetIdentifier, List<AssetEntity>> versionsToRejectMap = 
				new HashMap<AssetIdentifier, List<AssetEntity>>();
			generateApprovedAndRejected(lifecycleApprovedMap, allVersionsMap, versionsToApprove,
					versionsToRejectMap, failedAssetList);
			
			//lock and update approved assets
			if ( !versionsToApprove.isEmpty() )
			{
				TaskResult lockResult = lockAssetList(versionsToApprove,request, activeSession);
				List<AssetIdentifier> lockApprovedFailedList = lockResult.getResultDetails().getFailedObjects();
				if(lockApprovedFailedList != null && lockApprovedFailedList.size() > 0)
				{
					for(AssetIdentifier failed : lockApprovedFailedList)
					{
						failedAssetList.add(new CloseReviewResult.FailedAsset(failed, 
								CloseReviewResult.FailedAsset.FailureType.UNABLE_TO_LOCK));
						List<AssetEntity> versionsToReject = versionsToRejectMap.get(failed);
						// Every approved version that fails to lock must have an entry in
						// versionsToRejectMap. generateApprovedAndRejected puts one for each
						// version it adds to versionsToApprove, so a failed lock never yields a
						// null list here. Each rejected sibling is reported as failed because it
						// cannot be touched while its approved version stays unlocked.
						for(AssetEntity version : versionsToReject)
						{
							failedAssetList.add(new CloseReviewResult.FailedAsset(version.getAsset().getAssetId(), 
									CloseReviewResult.FailedAsset.FailureType.UNABLE_TO_LOCK_APPROVED));
						}
						// Dropping the entry keeps these siblings out of the reject pass below.
						// Only siblings of approved versions that actually locked are rejected.
						versionsToRejectMap.remove(failed);
					}
				}
				List<AssetIdentifier> lockApprovedSucceededList = lockResult.getResultDetails().getSuccessfulObjects();
				if ( lockApprovedSucceededList != null && !lockApprovedSucceededList.isEmpty() )
				{
					// Only assets that actually locked get a lifecycle record. versionsToApprove
					// is passed whole, but it serves only as a lookup for event payloads, so extra
					// entries are harmless.
					setLifecycleStatus(lockApprovedSucceededList, 
							"APPROVED", versionsToApprove, request, 
							activeSession);
					successfulAssetList.addAll(lockApprovedSucceededList);
					// Approved versions are unlocked before the rejected ones are locked. An
					// approved version is never held at the same time as its siblings.
					unlockAssetList(lockApprovedSucceededList,request, activeSession);

					//lock and reject rejected assets
					//retrieved list of rejected versions of the approved asset.
					List<AssetEntity> versionsToReject = new ArrayList<AssetEntity>();
					for(List<AssetEntity> entityList : versionsToRejectMap.values())
					{
						versionsToReject.addAll(entityList);
					}
					if ( !versionsToReject.isEmpty() )
					{
						//lock rejected assets
						lockResult = lockAssetList(versionsToReject, request, activeSession);
						List<AssetIdentifier> lockRejectedFailedList = lockResult.getResultDetails().getFailedObjects();
						if(lockRejectedFailedList != null && lockRejectedFailedList.size() > 0)
						{
							for(AssetIdentifier failed : lockRejectedFailedList)
							{
								failedAssetList.add(new CloseReviewResult.FailedAsset(failed, 
										CloseReviewResult.FailedAsset.FailureType.UNABLE_TO_LOCK));
							}
						}
						List<AssetIdentifier> lockRejectedSucceededList = 
							lockResult.getResultDetails().getSuccessfulObjects();
						//status of rejected assets
						if ( lockRejectedSucceededList != null && !lockRejectedSucceededList.isEmpty() )
						{
							setLifecycleStatus(lockRejectedSucceededList, 
									"REJECTED",
									versionsToReject, request, activeSession);
							successfulAssetList.addAll(lockRejectedSucceededList);
							//if delete selected
							if ( 
									currentReview.getCreativeReview().getDeleteRejectedAssets() 
							)
							{
								// Deletion happens while the rejected versions are still locked.
								// Deletion failures do not throw; they go to the delete-rejected
								// failed list.
								deleteAssetList(lockRejectedSucceededList, closeResult, request, 
										activeSession);
								//deleted rejected assets, which is a success, should not be included
								//in the count of rejected assets to unlock
								List<AssetIdentifier> deleteRejectedSuccessList = 
									closeResult.getDeleteRejectedStatusSuccessList();
								if(deleteRejectedSuccessList != null && !deleteRejectedSuccessList.isEmpty())
								{
									// A deleted asset cannot be unlocked, so successful deletions
									// are removed before the unlock. This changes the list already
									// added to successfulAssetList only by identity; deleted
									// assets stay counted as successful lifecycle updates.
									lockRejectedSucceededList.removeAll(
											closeResult.getDeleteRejectedStatusSuccessList());
								}
							}
							//can now unlock files
							if ( ! lockRejectedSucceededList.isEmpty() )
							{
								unlockAssetList(lockRejectedSucceededList, request, activeSession);
							}
						}
					}
				}
			}
			closeResult.setAssignLifecycleStatusSuccessList(successfulAssetList);
			closeResult.setAssignLifecycleStatusFailedList(failedAssetList);
			// setResultForClose changes the result type only when there are failures. With no
			// failures it leaves whatever default CloseReviewResult holds.
			setResultForClose(closeResult);
		}
		//if review is closed, send notification event.
		if ( ! request.isEventSendingSuppressed() )
		{
			CreativeReviewEventUtil.sendCloseReviewEvent(_creativeReviewId, 
					currentReview.getCreativeReview().getName(), session);
		}
		log.trace("<<<updateState");
		return closeResult;
	}

	/**
	 * Validates the parameters and request
	 * 
	 * @param request Task Request
	 * @param session Security Session
	 * @throws BaseTeamsException
	 */
	@Override
	protected void validateRequestAndParameters(TaskRequest request, 
			SecuritySession session) throws BaseTeamsException 
	{
		super.assertParameterNotNull("creativeReviewId", _creativeReviewId);
	}

	/**
	 * Retrieves user approved assets from database and adds to map.  If
	 * multiple versions are selected for approval, only the highest version
	 * of the asset is added to map.
	 * 
	 * @param request Task Request
	 * @param session Security Session
	 * @return map containing identifier for approved asset to approved asset entity
	 * @throws BaseTeamsException
	 */
	private Map<TeamsIdentifier, CreativeReviewUserAssetApprovalEntity> getLifecycleApprovedMap(
			TaskRequest request, SecuritySession session) throws BaseTeamsException
	{
		//will store approved highest versions only
		Map<TeamsIdentifier, CreativeReviewUserAssetApprovalEntity> lifecycleApprovedMap = 
			new HashMap<TeamsIdentifier, CreativeReviewUserAssetApprovalEntity>();
		//retrieve currently approved assets/versions for this creative review
		List<CreativeReviewUserAssetApprovalEntity> approvedEntityList = 
			CreativeReviewStorageManager.getInstance().getLifecycleApprovedAssets(
					_creativeReviewId, request.getStorageContext());
		List<AssetIdentifier> approvedAssetIds = new ArrayList<AssetIdentifier>();
		if(approvedEntityList != null)
		{
			//mapping of teams identifier to original id
			for(CreativeReviewUserAssetApprovalEntity approvedEntity : approvedEntityList)
			{
				approvedAssetIds.add(approvedEntity.getAssetId());
			}
			NestedTreeUtils.UoiList teamsIdList = new NestedTreeUtils.UoiList(
					approvedAssetIds);
			// Approvals are grouped by original id so that all versions of one asset fall under
			// the same key.
			NestedTreeUtils.OriginalUoiList oUoiList = new TranslateUoisTask.UoiToOriginal(
					teamsIdList, ContainerConstants.ChildFilter.NONE).execute(
							request, session).getResultObject();
			//add approved assets to map so only highest versions are in list
			//any versions in lesser than highest version will be rejected and deleted (if selected)
			for(CreativeReviewUserAssetApprovalEntity approvedEntity : approvedEntityList)
			{
				TeamsIdentifier originalId = oUoiList.getOriginalId(approvedEntity.getAssetId().asString());
				CreativeReviewUserAssetApprovalEntity currentHighestVersion = 
					lifecycleApprovedMap.get(originalId);
				if ( currentHighestVersion == null )
				{
					lifecycleApprovedMap.put(originalId, approvedEntity);
				}
				else
				{
					// When two approvals on the same asset have equal versions, the first one read
					// is kept. Every other approved version of that asset is later treated as
					// rejected.
					if ( approvedEntity.getApprovalVersion() > currentHighestVersion.getApprovalVersion() )
					{
						lifecycleApprovedMap.put(originalId, approvedEntity);
					}
				}
			}
		}
		return lifecycleApprovedMap;
	}
	
	/**
	 * Returns all versions of approved assets 
	 * 
	 * @param lifecycleApprovedMap map containing identifier for approved asset to approved asset entity
	 * @param request Task Request
	 * @param session Security Session
	 * @return all versions of approved assets
	 * @throws BaseTeamsException
	 */
	private Map<TeamsIdentifier, List<AssetEntity>> retrieveAllVersionsOfApprovedAssets(
			Map<TeamsIdentifier, CreativeReviewUserAssetApprovalEntity> lifecycleApprovedMap, TaskRequest request, SecuritySession session)
	throws BaseTeamsException
	{
		Map<TeamsIdentifier, List<AssetEntity>> versionMap = 
			new HashMap<TeamsIdentifier, List<AssetEntity>>();
		// The keys are original ids, matching how BatchRetrieveAssetVersionsTask keys its result.
		// This lets each version list be matched back to the approval by the same key.
		List<TeamsIdentifier> originalIdList = new ArrayList<TeamsIdentifier>(
				lifecycleApprovedMap.keySet());
		//BatchRetrieveAssetVersions task call
		if(originalIdList != null && !originalIdList.isEmpty())
		{
			BatchRetrieveAssetVersionsTask retrieveVersionsTask = 
				new BatchRetrieveAssetVersionsTask(originalIdList, true );
			TaskResult<Map<TeamsIdentifier, List<AssetEntity>>> retrieveVersionsTaskResult = 
				retrieveVersionsTask.execute(request, session);
			//result map contains a mapping of the originalId to the lists of all versions
			versionMap = retrieveVersionsTaskResult.getResultObject();
		}
		// An empty approval map returns an empty map without calling the batch task, so the loops
		// that follow do nothing.
		return versionMap;
	}
	
	/**
	 * Sets asset status for asset identifiers in list
	 * @param assetIdList list of identifiers for assets to affect
	 * @param approval approval state to set
	 * @param assetEntityList list of asset entities
	 * @param request Task Request
	 * @param session Security Session 
	 * @throws BaseTeamsException 
	 */
	private void setLifecycleStatus(
			List<AssetIdentifier> assetIdList, String approval, List<AssetEntity> assetEntityList,
			TaskRequest request, SecuritySession session) 
	throws BaseTeamsException
	{
		if (assetIdList == null || assetIdList.isEmpty()){return;}
		
		List<LifecycleEntity> existingEntities = null;
		//if sending events, gather existing entities so we can determine add/edit actions
		if ( ! request.isEventSendingSuppressed() )
		{
			// Existing records are read before the write. Otherwise every asset would look as if
			// it already had a record, and no ADD event could be told apart from an UPDATE.
			existingEntities = LifecycleStorageManager.getInstance().retrieveLifecycleEntities(
					assetIdList, request.getStorageContext(), session);
		}
		//create list of new lifecycle records indicating the approval status for each asset
		List<LifecycleEntity> lifecycleEntityList =
			new ArrayList<LifecycleEntity>(assetIdList.size());
		// All records in one call share a single timestamp.
		Date now = new Date();
		for(AssetIdentifier assetId : assetIdList)
		{
			// New records replace earlier ones for the same asset, whichever review wrote them.
			LifecycleEntity lifecycleEntity = new LifecycleEntity(assetId, approval, now, _creativeReviewId);
			lifecycleEntityList.add(lifecycleEntity);
		}
		//add entities to lifecycle, overriding existing lifecycle records with new ones
		LifecycleStorageManager.getInstance().addUpdateLifecycleEntities(lifecycleEntityList, 
				request.getStorageContext(), session);
		//if sending events, send lifecycle ADD or UPDATE action
		if ( ! request.isEventSendingSuppressed() )
		{
			sendLifecycleEvents(existingEntities, lifecycleEntityList, assetEntityList, session);
		}
	}
	
	/**
	 * Sends Lifecycle ADD or UPDATE event for new entities.  Determination made based on 
	 * whether lifecycle records existed previously before the new ones were added.
	 * 
	 * @param existingEntities List of entities previously present in lifecycle
	 * @param newEntities List of entities now present in lifecycle
	 * @param assetEntityList list of asset entities
	 * @param session Security Session
	 * @throws BaseTeamsException 
	 */
	private void sendLifecycleEvents(List<LifecycleEntity> existingEntities,
			List<LifecycleEntity> newEntities, List<AssetEntity> assetEntityList, SecuritySession session) 
	throws BaseTeamsException
	{
		Map<AssetIdentifier, LifecycleEntity> existingEntityMap = 
			new HashMap<AssetIdentifier, LifecycleEntity>();
		//create map so we can tell which were previously in lifecycle
		if(existingEntities != null)
		{
			for(LifecycleEntity existingEntity : existingEntities)
			{
				existingEntityMap.put(existingEntity.getAssetId(), existingEntity);
			}
		}
		
		Map<AssetIdentifier, Asset> assetMap = new HashMap<AssetIdentifier, Asset>(assetEntityList.size());
		for(AssetEntity assetEntity : assetEntityList)
		{
			assetMap.put(assetEntity.getAsset().getAssetId(), assetEntity.getAsset());
		}
		
		//iterate over new entity lifecycle records to generate ADD or UPDATE actions
		for(LifecycleEntity newEntity : newEntities)
		{
			AssetIdentifier assetId = newEntity.getAssetId();
			LifecycleEntity existingEntity = existingEntityMap.get(assetId);
			// The asset may be null if the identifier is absent from assetEntityList. It is passed
			// on to the event call unchanged.
			Asset asset = assetMap.get(assetId);
			if(existingEntity == null)
			{
				//if existing entity for this asset is not yet in lifecycle,
				//then lifecycle created.  Send ADD APPROVAL STATE lifecycle event
				LifecycleEventUtil.sendLifecycleApprovalStateAddedEvent(asset, 
						newEntity.getApprovalStateId(), _creativeReviewId, session);   
			}
			else if(!newEntity.getApprovalStateId().equals(existingEntity.getApprovalStateId()))
			{
				//if existing entity for this asset has different approval state from new entity,
				//then lifecycle has been updated.  Send UPDATE APPROVAL STATE lifecycle event.
				//We check for different approval states in case of process restart causing re-update of
				//lifecycle, we don't want events of same content twice.
				LifecycleEventUtil.sendLifecycleApprovalStateUpdatedEvent(asset, 
						newEntity.getApprovalStateId(), _creativeReviewId, session);   
			}
		}
	}
	
	/**
	 * Matches versions to approve to entries in map and assigns a list of versions
	 * to reject for each approved asset identifier.
	 * 
	 * @param lifecycleApprovedMap identifier to user asset approved map
	 * @param allVersionsMap Map of identifier to asset versions for user approved assets
	 * @param versionsToApprove List of versions to approve
	 * @param versionsToRejectMap identifier to list of versions to reject map
	 * @param failedAssetList list that receives versions lacking the required permissions
	 */
	private void generateApprovedAndRejected(Map<TeamsIdentifier, CreativeReviewUserAssetApprovalEntity> lifecycleApprovedMap,
			Map<TeamsIdentifier, List<AssetEntity>> allVersionsMap,
			List<AssetEntity> versionsToApprove, 
			Map<AssetIdentifier, List<AssetEntity>> versionsToRejectMap,
			List<CloseReviewResult.FailedAsset> failedAssetList) 
	{
		//iterate over all versions of user approved assets map
		//and sort into rejected versions and approved versions (that user approved and that meet state req)
		for(Map.Entry<TeamsIdentifier, List<AssetEntity>> entry : allVersionsMap.entrySet())
		{
			// Every key in allVersionsMap was built from lifecycleApprovedMap's keys, so this
			// lookup is expected to find an entry.
			AssetIdentifier approvedVersion = 
				lifecycleApprovedMap.get(entry.getKey()).getAssetId();
			AssetEntity approvedAssetEntity = null;
			List<AssetEntity> versionsToReject = new ArrayList<AssetEntity>();
			//sort versions
			for(AssetEntity version : entry.getValue())
			{
				// Metadata edit permission is needed on every version, approved or not. A version
				// without it is reported as failed and is never locked.
				boolean hasMetadataEditPerm = version.getAsset().getAccessControlDescriptor().
								  hasPermission("text.securityPolicy.permission.MetaDataEditPermission");

				if ( version.getAsset().getAssetId().equals(approvedVersion) )
				{
					if(hasMetadataEditPerm)
					{
						versionsToApprove.add(version);
						approvedAssetEntity = version;
					}
					else
					{
						failedAssetList.add(new CloseReviewResult.FailedAsset(version.getAsset().getAssetId(), 
								CloseReviewResult.FailedAsset.FailureType.NO_METAEDIT_PERM));				
					}
				}
				else
				{
					if(hasMetadataEditPerm)
					{
						versionsToReject.add(version);
					}
					else
					{
						failedAssetList.add(new CloseReviewResult.FailedAsset(version.getAsset().getAssetId(), 
								CloseReviewResult.FailedAsset.FailureType.NO_METAEDIT_PERM));				
					}
				}
			}
			//if approved version meets all permission requirements, then add rejected versions to map.
			//if not, just add rejected versions to failed list
			if(approvedAssetEntity != null)
			{
				versionsToRejectMap.put(approvedAssetEntity.getAsset().getAssetId(), versionsToReject);
			}
			else
			{
				for(AssetEntity toReject : versionsToReject)
				{
					failedAssetList.add(new CloseReviewResult.FailedAsset(toReject.getAsset().getAssetId(), 
							CloseReviewResult.FailedAsset.FailureType.NO_METAEDIT_PERM_APPROVED));				
				}
			}
		}
	}
	
	/**
	 *  Executes lock asset task.
	 * @param assetEntityList List of assets to lock
	 * @param request Task Request
	 * @param session Security Session
	 * @return List of locked Assets
	 * @throws BaseTeamsException
	 */
	private TaskResult lockAssetList(
			List<AssetEntity> assetEntityList, TaskRequest request, SecuritySession session) 
	throws BaseTeamsException{
		log.trace(">>>LockAssetList");
		LockAssetsTask task = new LockAssetsTask(assetEntityList);
		TaskRequest lockRequest = new TaskRequest(request.getStorageContext());
		//To continue locking and process remaining assets even if 
		//a failure occurs on one of the assets. 
		lockRequest.setBulkErrorHandlingAction(BulkProcessingConstants.ErrorHandlingActions.CONTINUE_AND_PROCESS_REMAINING);  
		TaskResult result = task.execute(lockRequest, session);
		log.trace("<<<LockAssetList");
		return result;
	}
	
	/**
	 *  Executes unlock asset task.
	 * @param assetIdList List of assets to unlock 
	 * @param request Task Request 
	 * @param session Security Session 
	 * @return List of unlocked assets 
	 * @throws BaseTeamsException 
	 */
	private TaskResult unlockAssetList(
			List<AssetIdentifier> assetIdList, TaskRequest request, SecuritySession session) 
	throws BaseTeamsException{
		log.trace(">>>UnlockAssetList");
		UnlockAssetsTask task = new UnlockAssetsTask(
				assetIdList.toArray(new AssetIdentifier[0]));
		TaskRequest lockRequest = new TaskRequest(request.getStorageContext());
		lockRequest.setBulkErrorHandlingAction(BulkProcessingConstants.ErrorHandlingActions.CONTINUE_AND_PROCESS_REMAINING);
		TaskResult result = task.execute(lockRequest, session);
		log.trace("<<<UnlockAssetList");
		return result;
	}
	
	/**
	 *  Executes delete asset task. Deletion of rejected assets is a best effort. 
	 * @param assetIdList List of assets to delete
	 * @param closeResult CloseReviewResult with success and failed lists
	 * @param request Task Request 
	 * @param session Security Session
	 * @throws BaseTeamsException
	 */
	private void deleteAssetList(
			List<AssetIdentifier> assetIdList, CloseReviewResult closeResult, TaskRequest request, 
			SecuritySession session)throws BaseTeamsException{
		log.trace(">>>DeleteAssetList");
		DeleteAssetsTask task = new DeleteAssetsTask(
				assetIdList.toArray(new AssetIdentifier[0]), true);
		// The delete runs under its own request that carries only the storage context, so the bulk
		// error setting here does not change the caller's request.
		TaskRequest lockRequest = new TaskRequest(request.getStorageContext());
		lockRequest.setBulkErrorHandlingAction(BulkProcessingConstants.ErrorHandlingActions.CONTINUE_AND_PROCESS_REMAINING);		
		TaskResult<AssetIdentifier> result = task.execute(lockRequest, session);
		// The success list is always overwritten, even with an empty list. The caller reads it
		// right after this call.
		closeResult.setDeleteRejectedStatusSuccessList(result.getResultDetails().getSuccessfulObjects());
		if (result.getResultDetails().getFailedObjectToExceptionMap() != null) {
			List<CloseReviewResult.FailedAsset> failedAssetList = new ArrayList<CloseReviewResult.FailedAsset>();
			for (Map.Entry<AssetIdentifier, Exception> failedEntry : result.getResultDetails().
					getFailedObjectToExceptionMap().entrySet()) {
				Exception exception = failedEntry.getValue();
				// Known delete message ids map to specific failure types. Any other exception,
				// including one that is not a BaseTeamsException, is reported as UNKNOWN.
				if (exception != null && exception instanceof BaseTeamsException) {
					BaseTeamsException bte = (BaseTeamsException)exception;
					if ("message.error.asset.delete.nopermission".equals(bte.getMessageId())) {
						failedAssetList.add(new CloseReviewResult.FailedAsset(failedEntry.getKey(), 
								CloseReviewResult.FailedAsset.FailureType.NO_DELETE_PERM));
					} else if ("message.error.asset.delete.checkedout".equals(bte.getMessageId())) {
						failedAssetList.add(new CloseReviewResult.FailedAsset(failedEntry.getKey(), 
								CloseReviewResult.FailedAsset.FailureType.CHECKED_OUT));
					}  else if ("message.error.asset.delete.seldeleted".equals(bte.getMessageId())) {
						failedAssetList.add(new CloseReviewResult.FailedAsset(failedEntry.getKey(), 
								CloseReviewResult.FailedAsset.FailureType.IS_SEL_DEL));
					} else if ("message.error.asset.delete.failed".equals(bte.getMessageId())) {
						failedAssetList.add(new CloseReviewResult.FailedAsset(failedEntry.getKey(), 
								CloseReviewResult.FailedAsset.FailureType.DB_ERROR));
					}else {
						failedAssetList.add(new CloseReviewResult.FailedAsset(failedEntry.getKey(), 
								CloseReviewResult.FailedAsset.FailureType.UNKNOWN));
					}
				} else {
					failedAssetList.add(new CloseReviewResult.FailedAsset(failedEntry.getKey(),
							CloseReviewResult.FailedAsset.FailureType.UNKNOWN));					
				}
			}
			closeResult.setDeleteRejectedFailedList(failedAssetList);
		}
		log.trace("<<<DeleteAssetList");
	}
	
	/**
	 * Determines the appropriate result type for the Close Review Operation.
	 * <ul>
	 * <li>RESULT_SUCCESS not used</li>
	 * <li>RESULT_PARTIAL_SUCCESS when some assets could not be locked etc, but some assets were processed.</li>
	 * <li>RESULT_FAILURE when no assets were successfully processed.</li>
	 * </ul>
	 *
	 *
	 * @param closeResult Result of the Close Review
	 */
	private void setResultForClose(CloseReviewResult closeResult) 
	{
		List<AssetIdentifier> lifecycleStatusSuccessList = closeResult.getAssignLifecycleStatusSuccessList();
		List<CloseReviewResult.FailedAsset> lifecycleStatusFailedList = closeResult.getAssignLifecycleStatusFailedList();
		List<CloseReviewResult.FailedAsset> deleteRejectedFailedList = closeResult.getDeleteRejectedFailedList();
		// A delete failure alone is enough to downgrade the result, even when every lifecycle
		// update succeeded. The type then becomes partial success if any lifecycle update
		// succeeded, and failure otherwise.
		if ( (lifecycleStatusFailedList != null && lifecycleStatusFailedList.size() > 0) 
				|| (deleteRejectedFailedList != null && deleteRejectedFailedList.size() > 0))
		{
			if ( lifecycleStatusSuccessList != null && ! lifecycleStatusSuccessList.isEmpty() )
			{
				closeResult.setResultForAssets(CloseReviewResult.resultType.RESULT_PARTIAL_SUCCESS);
			}
			else
			{
				closeResult.setResultForAssets(CloseReviewResult.resultType.RESULT_FAILURE);
			}
		}
	}
}
