/*
 * Closes a review job: a job that is already deleted or complete is refused, and any other job is
 * marked complete and saved with its closing comments, completion date and closing user. When the
 * job asks for it, updateLifecycle then assigns lifecycle states: the highest approved version of
 * each original asset becomes APPROVED and its sibling versions REJECTED, and the rejected
 * versions may also be deleted. Each batch is locked before its state is written and unlocked
 * afterwards. Per-asset failures are collected into a CloseReviewJobResult, which is kept in
 * _closeResult. A completion event is raised unless the request suppresses events.
 */
package com.eldanex.server.reviewjob.task;

import com.eldanex.asset.Asset;
import com.eldanex.asset.AssetIdentifier;
import com.eldanex.common.NameValue;
import com.eldanex.common.bulk.BulkProcessingConstants.ErrorHandlingActions;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.reviewjob.CloseReviewJobResult;
import com.eldanex.reviewjob.CloseReviewJobResult.FailedAsset;
import com.eldanex.reviewjob.CloseReviewJobResult.FailedAsset.FailureType;
import com.eldanex.reviewjob.CloseReviewJobResult.resultType;
import com.eldanex.reviewjob.ReviewJob;
import com.eldanex.reviewjob.ReviewJobConstants;
import com.eldanex.reviewjob.ReviewJobStateChangeResult;
import com.eldanex.reviewjob.ReviewJobStatus;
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
import com.eldanex.server.reviewjob.entity.ReviewJobAssetApprovalEntity;
import com.eldanex.server.reviewjob.entity.ReviewJobStorageManager;
import com.eldanex.server.reviewjob.utils.ReviewJobUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import evsara.common.common.WorkflowEvents;

public class CompleteReviewJobTask extends UpdateReviewJobStateTask {
	private static final Log log = LogFactory.getLog(CompleteReviewJobTask.class);
	/**
	 * Given at construction and written onto the job only when the state change is allowed.
	 */
	private String _closingComments;

	public CompleteReviewJobTask(TeamsIdentifier reviewJobId, String closingComments) {
		super(reviewJobId);
		_closingComments = closingComments;
	}

	@Override
	protected void updateState(ReviewJob reviewJob, ReviewJobStateChangeResult result, TaskRequest request, SecuritySession session) throws BaseTeamsException {
		
		log.trace(">>>updateState");
		
		// A job with no status skips this check and can be completed.
		if (reviewJob.getStatus() != null) {
			if (ReviewJobConstants.STATUS_DELETED.equals(reviewJob.getStatus().getId()) || ReviewJobConstants.STATUS_COMPLETE.equals(reviewJob.getStatus().getId())) {
				// Deleted and completed jobs cannot be moved to completed
				result.setError(ReviewJobStateChangeResult.FAILURE_REASON.INVALID_STATE_CHANGE);
				result.setResult(ReviewJobStateChangeResult.STATUS.FAILURE);
				return;
			}
		}

		// The state change is applied to the job object first and then persisted in a single
		// update, together with the completion date, closing comments and closing user.
		ReviewJobStatus status = new ReviewJobStatus(ReviewJobConstants.STATUS_COMPLETE, null);
		reviewJob.setStatus(status);
		reviewJob.setCompletedDate(new Date());
		reviewJob.setClosingComments(_closingComments);
		reviewJob.setCloseUserId(session.getUserId());
		// The job is saved as complete before any lifecycle work starts. Per-asset failures from
		// that work are recorded in the close result and do not change the job's status.
		ReviewJobStorageManager.getInstance().updateReviewJob(reviewJob,request.getStorageContext());
		
		// _closeResult is assigned only when this toggle is on, so a job without it completes with
		// no asset processing.
		if(reviewJob.getUpdateApprovedAssetsWithStatus()){
            _closeResult = updateLifecycle(reviewJob,request,session);
		}
		if (!request.isEventSendingSuppressed()) {
			List<NameValue> dataList  = new ArrayList<NameValue>();
			String message = "A review job has been set to Completed/Closed status.";
			// The event data carries the closing user's id under the key _userIdKey.
			NameValue nv =  new NameValue("_userIdKey",session.getUserId().asString());
			dataList.add(nv);
			this.raiseReviewJobEvent(session, WorkflowEvents.COMPLETE_REVIEWJOB_EVENT_ID, reviewJob,
					22, dataList, message);
			
		}
		
		
		log.trace("<<<updateState");

	}
	
	/**
	 * Runs in a fixed order: pick the approved versions, fetch all versions, split them into
	 * approve and reject sets, then lock, write the state and unlock approved versions before
	 * doing the same for rejected ones. Rejected versions may be deleted instead of unlocked.
	 * Every outcome lands in the returned result.
	 */
	private CloseReviewJobResult updateLifecycle(ReviewJob reviewJob,TaskRequest request,SecuritySession session) throws BaseTeamsException{
        
        CloseReviewJobResult closeResult = new CloseReviewJobResult();
        List<AssetIdentifier> successfulAssetList = new ArrayList<AssetIdentifier>();
        List<FailedAsset> failedAssetList = new ArrayList<FailedAsset>();
        
        SecuritySession activeSession = session;
        
        // A proxy session, when one is returned, replaces the caller's session for retrieval,
        // locking, state writes and deletes. The caller's own session is still passed to
        // setLifecycleStatus and is used only for the lifecycle events.
        SecuritySession proxySession = ReviewJobUtils.getProxySecuritySession(reviewJob, request, session);
        if(proxySession!=null){
            activeSession = proxySession;
        }
        
        Map<TeamsIdentifier,ReviewJobAssetApprovalEntity> lifecycleApprovedMap = this.getLifecycleApprovedMap(request,activeSession); 
        
        Map<TeamsIdentifier, List<AssetEntity>> allVersionsMap = this.retrieveAllVersionsOfApprovedAssets(lifecycleApprovedMap,request,activeSession);
        
        List<AssetEntity> versionsToApprove = new ArrayList<AssetEntity>();
        Map<AssetIdentifier,List<AssetEntity>> versionsToRejectMap = new HashMap<AssetIdentifier,List<AssetEntity>>();
        // Fills versionsToApprove and failedAssetList. It also fills versionsToRejectMap, keyed by
        // the approved version's asset id, so the lists can be matched against the lock results
        // below.
        this.generateApprovedAndRejected(lifecycleApprovedMap,allVersionsMap,versionsToApprove,versionsToRejectMap,failedAssetList);
        
        TaskResult lockResult = null;
        List<AssetIdentifier> lockApprovedFailedList = null;
        List<AssetIdentifier> lockApprovedSucceededList = null;
        // With nothing approvable, nothing is locked and no sibling version is rejected either.
        // The result can then hold only failures.
        if(!versionsToApprove.isEmpty()){
            lockResult = this.lockAssetList(versionsToApprove,request,activeSession);
            lockApprovedFailedList = lockResult.getResultDetails().getFailedObjects();
            if(lockApprovedFailedList!=null&&lockApprovedFailedList.size()>0){
                // add to failed list
                for(AssetIdentifier failed:lockApprovedFailedList){
                    failedAssetList.add(new FailedAsset(failed,FailureType.UNABLE_TO_LOCK));
                    // The lock task reports the approved version's id, and that id is the map key,
                    // so this finds its siblings. They are marked UNABLE_TO_LOCK_APPROVED and
                    // dropped, so no version of that asset gets a state.
                    List<AssetEntity> versionsToReject = versionsToRejectMap.get(failed);
                    for(AssetEntity version : versionsToReject){
                        failedAssetList.add(new FailedAsset(version.getAsset().getAssetId(),FailureType.UNABLE_TO_LOCK_APPROVED));
                    }
                    // remove from map so don't attempt to lock below
                    versionsToRejectMap.remove(failed);
                }
            }
            lockApprovedSucceededList = lockResult.getResultDetails().getSuccessfulObjects();
            // Rejection happens only inside this branch. If every approved version fails to lock,
            // no sibling version is rejected.
            if(lockApprovedSucceededList!=null&&!lockApprovedSucceededList.isEmpty()){
                // set lifecycle status
                this.setLifecycleStatus(lockApprovedSucceededList, "APPROVED", versionsToApprove,request,activeSession,session);
                // add to successful list
                successfulAssetList.addAll(lockApprovedSucceededList);
                // unlock
                this.unlockAssetList(lockApprovedSucceededList, request, activeSession);
                
                //lock the assets to reject
                List<AssetEntity> versionsToReject = new ArrayList<AssetEntity>();
                // Flattens the remaining sibling lists. Example: if v3 of asset A is approved and
                // v1 and v2 are its siblings, the map holds {v3: [v1, v2]} and v1 and v2 are
                // locked together with the siblings of every other asset.
                for(List<AssetEntity> entityList:versionsToRejectMap.values()){
                    versionsToReject.addAll(entityList);
                }
                if(!versionsToReject.isEmpty()){
                    lockResult = this.lockAssetList(versionsToReject,request,activeSession);
                    List<AssetIdentifier> lockRejectedFailedList = lockResult.getResultDetails().getFailedObjects();
                    if(lockRejectedFailedList!=null&&lockRejectedFailedList.size()>0){
                        // add to failed list
                        for(AssetIdentifier failed:lockRejectedFailedList){
                            // Only the rejected version fails here; its approved sibling keeps the
                            // APPROVED state already written.
                            failedAssetList.add(new FailedAsset(failed,FailureType.UNABLE_TO_LOCK));
                        }
                    }
                    List<AssetIdentifier> lockRejectedSucceededList = lockResult.getResultDetails().getSuccessfulObjects();
                    if(lockRejectedSucceededList!=null&&!lockRejectedSucceededList.isEmpty()){
                        // set lifecycle status
                        this.setLifecycleStatus(lockRejectedSucceededList, "REJECTED", versionsToReject,request,activeSession,session);
                        // add to successful list
                        successfulAssetList.addAll(lockRejectedSucceededList);
                        
                        // delete assets if necessary
                        if(reviewJob.getDeleteRejectedAssets()){
                            // Records delete successes and failures directly in closeResult, next
                            // to the lifecycle lists.
                            this.deleteAssetList(lockRejectedSucceededList, closeResult, request, activeSession);
                            List<AssetIdentifier> deleteRejectedSuccessList = closeResult.getDeleteRejectedStatusSuccessList();
                            if(deleteRejectedSuccessList!=null&&!deleteRejectedSuccessList.isEmpty()){
                                // Deleted assets are taken out so that only surviving assets are
                                // unlocked. successfulAssetList already copied these ids, so
                                // deleted assets still count as having received REJECTED.
                                lockRejectedSucceededList.removeAll(closeResult.getDeleteRejectedStatusSuccessList());
                            }
                        }
                        // if assets were not deleted (i.e. they are failed or toggle is off), then unlock them
                        if(!lockRejectedSucceededList.isEmpty()){
                            this.unlockAssetList(lockRejectedSucceededList, request, activeSession);
                        }
                    }
                }
            }
        }
        
        // The delete lists may already be set by deleteAssetList. setResultForClose needs both the
        // lifecycle lists and the delete lists, so it runs last.
        closeResult.setAssignLifecycleStatusSuccessList(successfulAssetList);
        closeResult.setAssignLifecycleStatusFailedList(failedAssetList);
        this.setResultForClose(closeResult);
        return closeResult;
    }
	
	/**
	 * Keeps one approval record per original id: the one with the highest asset version. Example:
	 * records for original A with versions 2 and 5 leave version 5, in either order. With equal
	 * versions the first record seen is kept.
	 */
	private Map<TeamsIdentifier,ReviewJobAssetApprovalEntity> getLifecycleApprovedMap(TaskRequest request, SecuritySession session) throws BaseTeamsException{
        Map<TeamsIdentifier,ReviewJobAssetApprovalEntity> lifecycleApprovedMap = new HashMap<TeamsIdentifier,ReviewJobAssetApprovalEntity>(); 
        // A null list leaves the map empty, which later skips all asset work.
        List<ReviewJobAssetApprovalEntity> entityList = ReviewJobStorageManager.getInstance().getLifecycleApprovedAssets(_reviewJobId,request.getStorageContext());
        if(entityList!=null){
            for(ReviewJobAssetApprovalEntity entity:entityList){
                TeamsIdentifier originalId = entity.getOriginalId();
                ReviewJobAssetApprovalEntity currentHighestVersion = lifecycleApprovedMap.get(originalId);
                if(currentHighestVersion==null){
                    lifecycleApprovedMap.put(originalId, entity);
                }
                else if (entity.getAssetVersion().intValue()>currentHighestVersion.getAssetVersion().intValue()){
                    lifecycleApprovedMap.put(originalId, entity);
                }
            }
        }
        return lifecycleApprovedMap;
	}
	
	private Map<TeamsIdentifier,List<AssetEntity>> retrieveAllVersionsOfApprovedAssets(Map<TeamsIdentifier,ReviewJobAssetApprovalEntity> lifecycleApprovedMap,
	        TaskRequest request, SecuritySession session) throws BaseTeamsException{
	    Map<TeamsIdentifier,List<AssetEntity>> versionMap = new HashMap<TeamsIdentifier,List<AssetEntity>>();
	    
	    List<TeamsIdentifier> originalIdList = new ArrayList<TeamsIdentifier>(lifecycleApprovedMap.keySet());
	    // An empty approved map returns an empty version map without calling the retrieval task.
	    if(originalIdList!=null&&!originalIdList.isEmpty()){
	        BatchRetrieveAssetVersionsTask retrieveVersionsTask = new BatchRetrieveAssetVersionsTask(originalIdList,true);
	        TaskResult<Map<TeamsIdentifier,List<AssetEntity>>> retrieveVersionsTaskResult = retrieveVersionsTask.execute(request,session);
	        // The result is keyed by the same original ids that were requested, matching the keys
	        // of lifecycleApprovedMap that generateApprovedAndRejected looks up.
	        versionMap = retrieveVersionsTaskResult.getResultObject();
	    }
	    
	    return versionMap;
	}
	
	/**
	 * Writes one LifecycleEntity for each id, all with the same state, timestamp and review job
	 * id. session is the active, possibly proxy, session used for storage; originalSession is the
	 * caller's and is used only for events.
	 */
	private void setLifecycleStatus(List<AssetIdentifier> assetIdList, String approvalState, List<AssetEntity> assetEntityList, TaskRequest request, 
	        SecuritySession session, SecuritySession originalSession) throws BaseTeamsException{
	    if (assetIdList==null||assetIdList.isEmpty()){
	        return;
	    }
	    
	    List<LifecycleEntity> existingEntities = null;
	    // Existing entities are read before the write, and only when events will be sent. They are
	    // needed only to choose between an added and an updated event.
	    if(!request.isEventSendingSuppressed()){
	        existingEntities = LifecycleStorageManager.getInstance().retrieveLifecycleEntities(assetIdList, request.getStorageContext(), session);
	    }
	    
	    List<LifecycleEntity> lifecycleEntityList = new ArrayList<LifecycleEntity>(assetIdList.size());
	    // One timestamp is shared by every entity in the batch.
	    Date now = new Date();
	    for(AssetIdentifier assetId : assetIdList){
	        LifecycleEntity lifecycleEntity = new LifecycleEntity(assetId,approvalState,now,_reviewJobId);
	        lifecycleEntityList.add(lifecycleEntity);
	    }
	    
	    LifecycleStorageManager.getInstance().addUpdateLifecycleEntities(lifecycleEntityList, request.getStorageContext(), session);
	    if(!request.isEventSendingSuppressed()){
	         // assetEntityList can be wider than assetIdList, for example all versions to approve
	         // when only some were locked. sendLifecycleEvents matches by id, so the extra entries
	         // are ignored.
	         sendLifecycleEvents(existingEntities,lifecycleEntityList,assetEntityList,originalSession);
	     }
	}
	
	 /**
     * Sends an added event for assets without a previous lifecycle state and an
     * updated event for assets whose approval state changed.
     * @param existingEntities
     * @param newEntities
     * @throws BaseTeamsException
     */
    private void sendLifecycleEvents(List<LifecycleEntity> existingEntities, List<LifecycleEntity> newEntities, List<AssetEntity> assetEntityList, final SecuritySession session) 
        throws BaseTeamsException {
        // Indexes the previous states by asset id so each new entity can find its predecessor.
        Map<AssetIdentifier,LifecycleEntity> existingEntityMap = new HashMap<AssetIdentifier,LifecycleEntity>();
        if(existingEntities!=null){
            for(LifecycleEntity existingEntity:existingEntities){
                existingEntityMap.put(existingEntity.getAssetId(), existingEntity);
            }
        }
        
        // Supplies the Asset object that the event utility needs for each id.
        Map<AssetIdentifier,Asset> assetMap = new HashMap<AssetIdentifier,Asset>(assetEntityList.size());
        for(AssetEntity assetEntity:assetEntityList){
            assetMap.put(assetEntity.getAsset().getAssetId(), assetEntity.getAsset());
        }
        
        for(LifecycleEntity newEntity:newEntities){
            AssetIdentifier assetId = newEntity.getAssetId();
            LifecycleEntity existingEntity = existingEntityMap.get(assetId);
            Asset asset = assetMap.get(assetId);
            // An asset with no previous lifecycle entity gets an added event.
            if(existingEntity==null){
                LifecycleEventUtil.sendLifecycleApprovalStateAddedEvent(asset, newEntity.getApprovalStateId(), _reviewJobId,session);
            }
            else {
                // An updated event is sent only when the state actually changes. Re-approving an
                // asset that is already APPROVED sends nothing.
                if(!newEntity.getApprovalStateId().equals(existingEntity.getApprovalStateId())){
                    LifecycleEventUtil.sendLifecycleApprovalStateUpdatedEvent(asset, newEntity.getApprovalStateId(), _reviewJobId, session);
                }
            }
        }
    }
    
	/**
	 * For each original id, splits its versions into approved and rejected. A version without
	 * MetaDataEditPermission fails with NO_METAEDIT_PERM. If the approved version itself lacks the
	 * permission, its permitted siblings fail with NO_METAEDIT_PERM_APPROVED instead of being
	 * rejected, so no version of that asset changes.
	 */
	private void generateApprovedAndRejected(Map<TeamsIdentifier,ReviewJobAssetApprovalEntity> lifecycleApprovedMap,
	        Map<TeamsIdentifier, List<AssetEntity>> allVersionsMap, List<AssetEntity> versionsToApprove, 
	        Map<AssetIdentifier,List<AssetEntity>> versionsToRejectMap, List<FailedAsset> failedAssetList){
	    for(Entry<TeamsIdentifier,List<AssetEntity>> entry :allVersionsMap.entrySet()){
	        // Looks up the highest approved version chosen for this original id in
	        // getLifecycleApprovedMap.
	        AssetIdentifier approvedVersion = lifecycleApprovedMap.get(entry.getKey()).getAssetId();
	        
	        AssetEntity approvedAssetEntity = null;
	        List<AssetEntity> versionsToReject = new ArrayList<AssetEntity>();
	        for(AssetEntity version :entry.getValue()){
	            boolean hasMetadataEditPerm = version.getAsset().getAccessControlDescriptor()
                .hasPermission("text.securityPolicy.permission.MetaDataEditPermission");
	            if(version.getAsset().getAssetId().equals(approvedVersion)){
	                if(hasMetadataEditPerm){
	                    versionsToApprove.add(version);
	                    approvedAssetEntity = version;
	                }
	                else {
	                    failedAssetList.add(new FailedAsset(version.getAsset().getAssetId(),FailureType.NO_METAEDIT_PERM));
	                }
	            }
	            else {
	                if(hasMetadataEditPerm){
	                    versionsToReject.add(version);
	                }
	                else {
                     failedAssetList.add(new FailedAsset(version.getAsset().getAssetId(),
	                            FailureType.NO_METAEDIT_PERM));
	                }
	            }
	        }
	        
	        if(approvedAssetEntity!=null){
	            // Keyed by the approved version's asset id, which is the id the lock results
	            // report, so updateLifecycle can find the siblings of a version that failed to
	            // lock.
	            versionsToRejectMap.put(approvedAssetEntity.getAsset().getAssetId(),versionsToReject);
	        }
	        else {
	            // none of the versions were approved, set all to failed 
	            for(AssetEntity toReject:versionsToReject){
                    failedAssetList.add(new FailedAsset(toReject.getAsset().getAssetId(),
                            FailureType.NO_METAEDIT_PERM_APPROVED));
	            }
	        }
	    }
	}
	/**
	 * Builds a separate request that shares the caller's storage context and uses
	 * CONTINUE_AND_PROCESS_REMAINING, so one asset that cannot be locked does not stop the rest.
	 * Callers read the successful and failed objects from the result.
	 */
	private TaskResult lockAssetList(List<AssetEntity> assetEntityList, TaskRequest request, SecuritySession session) throws BaseTeamsException{
		log.trace(">>>LockAssetList");
		
		LockAssetsTask task = new LockAssetsTask(assetEntityList);
		TaskRequest lockRequest = new TaskRequest(request.getStorageContext());
		lockRequest.setBulkErrorHandlingAction(ErrorHandlingActions.CONTINUE_AND_PROCESS_REMAINING);
		TaskResult result = task.execute(lockRequest, session);
		
		log.trace("<<<LockAssetList");
		
		return result;
	}
	
	private TaskResult unlockAssetList(List<AssetIdentifier> assetIdList, TaskRequest request, SecuritySession session) throws BaseTeamsException{
		log.trace(">>>UnlockAssetList");
		
		// The unlock runs with the same continue-on-error setup as the lock, so each asset is
		// released independently.
		UnlockAssetsTask task = new UnlockAssetsTask(assetIdList.toArray(new AssetIdentifier[0]));
		TaskRequest lockRequest = new TaskRequest(request.getStorageContext());
		lockRequest.setBulkErrorHandlingAction(ErrorHandlingActions.CONTINUE_AND_PROCESS_REMAINING);
		TaskResult result = task.execute(lockRequest, session);
		
		log.trace("<<<UnlockAssetList");
		
		return result;
	}
	
	private void deleteAssetList(List<AssetIdentifier> assetIdList, CloseReviewJobResult closeResult, TaskRequest request, SecuritySession session) throws BaseTeamsException{
		log.trace(">>>DeleteAssetList");
		
		// Each asset is deleted independently under continue-on-error, and the per-asset outcome
		// is read back below.
		DeleteAssetsTask task = new DeleteAssetsTask(assetIdList.toArray(new AssetIdentifier[0]),true);
		TaskRequest lockRequest = new TaskRequest(request.getStorageContext());
		lockRequest.setBulkErrorHandlingAction(ErrorHandlingActions.CONTINUE_AND_PROCESS_REMAINING);
		TaskResult<AssetIdentifier> result = task.execute(lockRequest, session);
		
		// The success list is stored whether or not any delete failed. updateLifecycle reads it to
		// decide which assets still need unlocking.
		closeResult.setDeleteRejectedStatusSuccessList(result.getResultDetails().getSuccessfulObjects());
		
		if (result.getResultDetails().getFailedObjectToExceptionMap()!=null){
			List<FailedAsset> failedAssetList = new ArrayList<FailedAsset>();
			// Maps known delete message ids to failure types. Any other message, or an exception
			// that is not a BaseTeamsException, becomes UNKNOWN.
			for(Entry<AssetIdentifier,Exception> failedEntry:result.getResultDetails().getFailedObjectToExceptionMap().entrySet()){
	            Exception exception = failedEntry.getValue();
				if(exception!=null&&exception instanceof BaseTeamsException){
					BaseTeamsException bte = (BaseTeamsException)exception;
					if("message.error.asset.delete.nopermission".equals(bte.getMessageId())){
	                    failedAssetList.add(new FailedAsset(failedEntry.getKey(),FailureType.NO_DELETE_PERM));
	                } else if("message.error.asset.delete.checkedout".equals(bte.getMessageId())){
	                    failedAssetList.add(new FailedAsset(failedEntry.getKey(),FailureType.CHECKED_OUT));
	                } else if("message.error.asset.delete.seldeleted".equals(bte.getMessageId())){
	                    failedAssetList.add(new FailedAsset(failedEntry.getKey(),FailureType.IS_SEL_DEL));
	                } else if("message.error.asset.delete.failed".equals(bte.getMessageId())){
	                    failedAssetList.add(new FailedAsset(failedEntry.getKey(),FailureType.DB_ERROR));
	                }
	                else {
	                    failedAssetList.add(new FailedAsset(failedEntry.getKey(),FailureType.UNKNOWN));
	                }
	            }
				else {
                    failedAssetList.add(new FailedAsset(failedEntry.getKey(),FailureType.UNKNOWN));
				}
			}
			// The delete failure list is set only when the task reported a failure map.
			closeResult.setDeleteRejectedFailedList(failedAssetList);
		}
		
		log.trace("<<<DeleteAssetList");
	}
	
	/**
	 * Sets the overall outcome only when there is at least one lifecycle or delete failure. It is
	 * partial success if any asset received a state, otherwise failure. Example: two approved
	 * versions set and one lock failure gives RESULT_PARTIAL_SUCCESS. Delete successes do not
	 * count toward success, and with no failures the result keeps whatever CloseReviewJobResult
	 * starts with.
	 */
	private void setResultForClose(CloseReviewJobResult closeResult){
	    List<AssetIdentifier> lifecycleStatusSuccessList = closeResult.getAssignLifecycleStatusSuccessList();
	    List<FailedAsset> lifecycleStatusFailedList = closeResult.getAssignLifecycleStatusFailedList();
        List<FailedAsset> deleteRejectedFailedList = closeResult.getDeleteRejectedFailedList();
	    if((lifecycleStatusFailedList!=null&&lifecycleStatusFailedList.size()>0)||(deleteRejectedFailedList!=null&&deleteRejectedFailedList.size()>0)){
	        if(lifecycleStatusSuccessList!=null&&!lifecycleStatusSuccessList.isEmpty()){
	            closeResult.setResultForAssets(resultType.RESULT_PARTIAL_SUCCESS);
	        }
	        else {
	            closeResult.setResultForAssets(resultType.RESULT_FAILURE);
	        }
	    }
	}
}
