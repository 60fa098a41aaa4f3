package com.eldanex.server.reviewjob.task;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.common.NameValue;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.hightail.HightailFileData;
import com.eldanex.reviewjob.ReviewJob;
import com.eldanex.reviewjob.ReviewJobAssetApprovalState;
import com.eldanex.reviewjob.ReviewJobTask;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.entity.AssetEntity;
import com.eldanex.server.asset.task.RetrieveAssetTask;
import com.eldanex.server.asset.task.RetrieveAssetsTask;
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

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import evsara.common.common.WorkflowEvents;

/**
 * This task syncs the asset-level document status in Hightail Review Job with
 * the document status in TEAMS. Only doc-level status is affected.
 * 
 * <p>Business Logic for various cases:
 * 
 * <p>
 * Case 1. Asset A is attached to the job and has a document status of Rejected. A new revision
 * of the asset is added and the user approves the asset on hightail and then
 * clicks the sync button. 
 * <br>In this case, we are expected to remove the rejected doc-level for asset A and
 * add approval status as "Approved"
 * 
 * <p>
 * Case 2. Asset A is attached to the job and has a document status of Approved. The user moves
 * the asset binder in hightail to reject. At this point the document displays
 * both approved and rejected. The user then clicks the sync button.
 * <br>In this case, we are expected to remove the approved doc-level for asset A and
 * add approval status as "Rejected"
 * 
 * <p>
 * Case 3. A new asset A has been added to hightail and synced to teams. No doc-level status is
 * expected for this asset in TEAMS.
 * <br>If Hightail acted as the source of truth for doc-level status for this asset, the user will
 * expect to see the same. 
 * <br>In this case, if the doc-level status has been set on this asset in hightail,
 * we are expected to set the appropriate doc-level status in TEAMS. Nothing happens if
 * doc-level status in Hightail is currently NONE/No status. 
 *
 */
public class BulkSyncAssetApprovalStatusFromHightailTask extends ReviewJobBaseTask<Void>
{
    /**
     * Syncs doc-level asset approvals of a Hightail review job from the Hightail file data. Every
     * synced asset loses its existing final approval, and gets a new one only when Hightail
     * reports APPROVED or REJECTED.
     */
    private static final Log log = LogFactory.getLog(BulkSyncAssetApprovalStatusFromHightailTask.class);

    private TeamsIdentifier _reviewJobId;
    
    private ReviewJob _reviewJob;
    
    private List<HightailFileData> _fileDataList;
    
    public BulkSyncAssetApprovalStatusFromHightailTask(
            TeamsIdentifier pReviewJobId,
            List<HightailFileData> pFileDataList)
    {
        this._reviewJobId = pReviewJobId;
        this._fileDataList = pFileDataList;
    }
    
    /**
     * With this constructor the job is already loaded, and executeTask takes the job id from it.
     */
    public BulkSyncAssetApprovalStatusFromHightailTask(
            ReviewJob pReviewJob,
            List<HightailFileData> pFileDataList)
    {
        this._reviewJob = pReviewJob;
        this._fileDataList = pFileDataList;
    }
    
    /* (non-Javadoc)
     * @see com.eldanex.server.reviewjob.task.ReviewJobBaseTask#executeTask(com.eldanex.server.common.task.TaskRequest, com.eldanex.security.SecuritySession)
     */
    @Override
    protected TaskResult<Void> executeTask(TaskRequest pRequest, SecuritySession pSession) 
            throws BaseTeamsException
    {
        log.trace(">>>executeTask");
        
        // Either the job or its id is set, depending on the constructor. This branch makes sure
        // both are filled before validation, because later steps need the id.
        if(this._reviewJob == null)
        {
            this._reviewJob = ReviewJobStorageManager.getInstance().retrieveReviewJobById(
                    this._reviewJobId, pRequest.getStorageContext());
        }
        else 
        {
            this._reviewJobId = this._reviewJob.getId();
        }

        // Runs after loading because validateRequestAndParameters cannot see the job yet; a
        // missing job, a non-Hightail job or a non-admin user stops the task here.
        performAdditionalValidations(this._reviewJob, this._reviewJobId, pRequest, pSession);
        
        // New approvals are recorded against the job access task, and this call also refuses the
        // sync unless that task is active.
        ReviewJobTask jobAccessTask = retrieveJobAccessTask(this._reviewJob, pRequest, pSession);

        Map<TeamsIdentifier, ReviewJobAssetApprovalEntity> originalIdAssetApprovalEntityMap = 
            generateOriginalIdAssetApprovalEntityMap(pRequest);
        
        Map<AssetIdentifier, AssetEntity> assetIdAssetEntityMap = generateAssetIdAssetEntityMap(pRequest, pSession);
        
        List<ReviewJobAssetApprovalEntity> deleteList = new ArrayList<ReviewJobAssetApprovalEntity>();
        List<ReviewJobAssetApprovalEntity> insertList = new ArrayList<ReviewJobAssetApprovalEntity>();
        ReviewJobAssetApprovalEntity existingApprovalEntity;
        ReviewJobAssetApprovalEntity approvalEntity;
        AssetEntity assetEntity;
        ReviewJobAssetApprovalState newApprovalState;
        TeamsIdentifier originalId;
        AssetIdentifier assetId;
        
        for (HightailFileData fileData : this._fileDataList) 
        {
            // Existing approvals are matched by original asset id, so an approval for an earlier
            // revision is replaced when a new revision is synced, as in Case 1.
            originalId = fileData.getReviewJobHightailFile().getOriginalAssetId();
            assetId = fileData.getReviewJobHightailFile().getAssetId();
            
            //If there is an existing entry for the asset's original id, then it needs to be removed first
            existingApprovalEntity = originalIdAssetApprovalEntityMap.get(originalId);
            if(existingApprovalEntity != null)
            {
                // The old approval is removed even when Hightail now reports no status or the
                // asset cannot be retrieved, so the asset can end up with no doc-level approval.
                deleteList.add(existingApprovalEntity);
            }
            
            assetEntity = assetIdAssetEntityMap.get(assetId);
            // Assets that could not be retrieved get no new approval, because the asset version
            // comes from the retrieved entity.
            if(assetEntity != null)
            {
                newApprovalState = mapApprovalTypeToApprovalState(fileData.getApprovalType());
                
                // No approval is added when Hightail has no status for the asset.
                if(newApprovalState != null)
                {
                    approvalEntity = new ReviewJobAssetApprovalEntity();
         
                    approvalEntity.setApprovalDate(new Date());
                    approvalEntity.setReviewJobId(this._reviewJobId);
                    approvalEntity.setTaskId(jobAccessTask.getId());
                    approvalEntity.setAssetId(assetId);
                    approvalEntity.setUserId(pSession.getUserId());
                    approvalEntity.setAssetVersion(assetEntity.getAsset().getVersion());
                    approvalEntity.setApprovalState(newApprovalState);
                    // Marked doc-level, with the original id stored, so the next sync can find
                    // this row through getAllFinalAssetApprovalStatus and replace it.
                    approvalEntity.setDocLevelApproval(true);
                    approvalEntity.setOriginalId(originalId);
                    approvalEntity.setApprovalComment(null);
                    insertList.add(approvalEntity);
                }
            }//if(assetEntity != null)
        }//for (HightailFileData fileData : this._fileDataList)
        
        //Remove the existing approvals of the synced assets, before adding the new ones.
        if(!deleteList.isEmpty())
        {
            ReviewJobStorageManager.getInstance().deleteAssetApprovalEntityList(
                    deleteList, pRequest.getStorageContext());
        }
        
        if(!insertList.isEmpty())
        {
        	ReviewJobStorageManager.getInstance().addAssetApprovalEntityList(
        	        insertList, pRequest.getStorageContext());
            
            // One event is raised per inserted approval, and only when the request does not
            // suppress events.
            if(!pRequest.isEventSendingSuppressed())
            {
                 for (ReviewJobAssetApprovalEntity entity : insertList) 
                 {
                    List<NameValue> dataList = new ArrayList<NameValue>(2);
                    dataList.add(new NameValue("Asset Id", entity.getAssetId().asString()));
                    dataList.add(new NameValue("Approval State", entity.getApprovalState().getId().intValue()));
                   
                    String message = "User has updated doc level approval status to a review job task.";
                    
                    raiseReviewJobTaskEvent(pSession, WorkflowEvents.DOCLEVEL_REVIEWJOBTASK_APPROVAL_STATE_EVENT_ID, 
                                            jobAccessTask, 22, dataList, message, pRequest);       
                }
            }
        }

        log.trace("<<<executeTask");
        return new TaskResult<Void>();
    }

    /* (non-Javadoc)
     * @see com.eldanex.server.reviewjob.task.ReviewJobBaseTask#validateRequestAndParameters(com.eldanex.server.common.task.TaskRequest, com.eldanex.security.SecuritySession)
     */
    @Override
    protected void validateRequestAndParameters(TaskRequest pRequest, SecuritySession pSession)
            throws BaseTeamsException
    {
        if(this._reviewJob == null)
        {
            super.assertParameterNotNull("reviewJobId", this._reviewJobId);      
        }
        
        super.assertListNotEmpty("fileDataList", this._fileDataList);
        
        for (HightailFileData fileData : this._fileDataList) 
        {
            super.assertParameterNotNull("fileData", fileData);
            super.assertParameterNotNull("fileData.approvalType", fileData.getApprovalType());
            super.assertParameterNotNull("fileData.reviewJobHightailFile", fileData.getReviewJobHightailFile());
            super.assertParameterNotNull("fileData.reviewJobHightailFile.reviewJobId", 
                    fileData.getReviewJobHightailFile().getReviewJobId());
            super.assertParameterNotNull("fileData.reviewJobHightailFile.originalAssetId",
                    fileData.getReviewJobHightailFile().getOriginalAssetId());
            super.assertParameterNotNull("fileData.reviewJobHightailFile.assetId",
                    fileData.getReviewJobHightailFile().getAssetId());
        }
    }

    private ReviewJobTask retrieveJobAccessTask(
            ReviewJob pReviewJob,
            TaskRequest pRequest,
            SecuritySession pSession) 
            throws BaseTeamsException
    {
        RetrieveJobAccessTaskByJobIdTask retrieveTask = new RetrieveJobAccessTaskByJobIdTask(pReviewJob.getId());
        TaskResult<ReviewJobTask> retrieveResult = retrieveTask.execute(pRequest, pSession);

        ReviewJobTask jobAccessTask = retrieveResult.getResultObject();
        
        if(jobAccessTask == null)
        {
            throw new BaseTeamsException("message.error.reviewjob.task.not-found",
                "No Job Access task exists for this job");
        }
        
        // Only tasks with status id 1001 or 1002 accept approvals.
        if(jobAccessTask.getTaskStatus().getId().intValue() != 1001  
             && jobAccessTask.getTaskStatus().getId().intValue() != 1002)
        {
            throw new BaseTeamsException("message.error.reviewjob.task.not-active",
                "Asset approvals cannot be added for tasks which are inactive");
        }
        
        // Checked after the status id check, so a task with a valid status that is flagged
        // inactive is still rejected.
        if(!jobAccessTask.isActive())
        {
            throw new BaseTeamsException("message.error.reviewjob.task.not-active",
                "Asset approvals cannot be added for review jobs which are inactive");
        }
        
        return jobAccessTask;
    }

    private void performAdditionalValidations(ReviewJob pReviewJob,
            TeamsIdentifier pReviewJobId,
            TaskRequest pRequest,
            SecuritySession pSession)
            throws BaseTeamsException
    {
        if(pReviewJob == null)
        {
            throw new BaseTeamsException("message.error.reviewjob.not-found",
                    "No Review Job found with id [" + pReviewJobId.asString() + "]");
        }

        if(!pReviewJob.getHightailReviews())
        {
            throw new BaseTeamsException("message.error.reviewjob.task.invalid-for-type",
                    "Not a Hightail Review Job task.");
        }

        //The user needs to be the admin of the review job
        if (!ReviewJobUtils.isValidAdmin(pRequest, pReviewJob, pSession.getUserId()))
        {
            throw new BaseTeamsException(
                    "message.error.reviewjob.not-authorized", null);
        }
    }
    
    /**
     * APPROVED maps to state id 10 and REJECTED maps to 30. Any other type returns null, which
     * means no approval is inserted.
     */
    private ReviewJobAssetApprovalState mapApprovalTypeToApprovalState(HightailFileData.ApprovalType htApprovalType)
    {
        ReviewJobAssetApprovalState approvalState = null;
        
        if(HightailFileData.ApprovalType.APPROVED.equals(htApprovalType)) 
        {
            approvalState = new ReviewJobAssetApprovalState();
            approvalState.setId(10);
        }
        else if(HightailFileData.ApprovalType.REJECTED.equals(htApprovalType)) 
        {
            approvalState = new ReviewJobAssetApprovalState();
            approvalState.setId(30);
        }
        
        return approvalState;
    }
    
    /**
     * Uses the proxy session when one exists, otherwise the caller's own session.
     */
    private AssetEntity retrieveAsset(AssetIdentifier pAssetId, 
            ReviewJob pReviewJob,
            TaskRequest pRequest,
            SecuritySession pSession) 
            throws BaseTeamsException 
    {
        SecuritySession activeSession = pSession;

        SecuritySession proxySession = ReviewJobUtils.getProxySecuritySession(
                pReviewJob, pRequest, pSession);
        
        if(proxySession != null)
        {
            activeSession = proxySession;
        }
        
        RetrieveAssetTask assetTask = new RetrieveAssetTask(pAssetId, true);
        TaskResult<AssetEntity> assetResult = assetTask.execute(pRequest, activeSession);

        return assetResult.getResultObject();
    }

    /**
     * Loads all final asset approval status of the job, keyed by original asset id.
     */
    private Map<TeamsIdentifier, ReviewJobAssetApprovalEntity> generateOriginalIdAssetApprovalEntityMap(
            TaskRequest pRequest) 
            throws BaseTeamsException
    {
        // If two entries share an original id, the later one in the list overwrites the earlier,
        // so only one of them gets deleted during the sync.
        Map<TeamsIdentifier, ReviewJobAssetApprovalEntity> originalIdAssetApprovalEntityMap = 
            new HashMap<TeamsIdentifier, ReviewJobAssetApprovalEntity>();
        
        List<ReviewJobAssetApprovalEntity> entityList = 
            ReviewJobStorageManager.getInstance().getAllFinalAssetApprovalStatus(
                    this._reviewJobId, pRequest.getStorageContext());

        if (entityList != null) 
        {   
            for (ReviewJobAssetApprovalEntity entity : entityList) 
            {
               originalIdAssetApprovalEntityMap.put(entity.getOriginalId(), entity);
            }
        }

        return originalIdAssetApprovalEntityMap;
    }
    
    private Map<AssetIdentifier, AssetEntity> generateAssetIdAssetEntityMap(
            TaskRequest pRequest,
            SecuritySession pSession) 
            throws BaseTeamsException
    {
        Map<AssetIdentifier, AssetEntity> assetIdAssetEntityMap = 
            new HashMap<AssetIdentifier, AssetEntity>(); 
        
        // Built in the same order as _fileDataList, because the result array below is matched to
        // ids by position.
        List<AssetIdentifier> assetIdList = new ArrayList<AssetIdentifier>();
        for (HightailFileData fileData : this._fileDataList)
        {
            assetIdList.add(fileData.getReviewJobHightailFile().getAssetId());
        }

        SecuritySession activeSession = pSession;
        SecuritySession proxySession = ReviewJobUtils.getProxySecuritySession(
                this._reviewJob, pRequest, pSession);
        
        if(proxySession != null)
        {
            activeSession = proxySession;
        }
        
        // Assets are read with the job's proxy session when one exists, so retrieval does not
        // depend only on the caller's own access.
        TaskResult<AssetEntity[]> result = new RetrieveAssetsTask(assetIdList).execute(pRequest, activeSession);
        
        AssetEntity[] assetEntities = result.getResultObject();
        if(assetEntities != null)
        {
            // Assumes the returned array has one slot per requested id, in the same order. A null
            // slot is logged and that asset is skipped.
            for (int i = 0; i < this._fileDataList.size(); i++) 
            {
                if(assetEntities[i] != null)
                {
                    assetIdAssetEntityMap.put(assetIdList.get(i), assetEntities[i]);
                }
                else
                {
                    log.warn("Unable to retrieve asset with id [" + 
                            assetIdList.get(i) + "]");
                }
            }
        }
        
        return assetIdAssetEntityMap;
    }
}
