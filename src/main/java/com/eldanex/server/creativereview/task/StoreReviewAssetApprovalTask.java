/*
 * Stores the approval decision on a specific version of an asset in a creative review and passes
 * it on to the proof document. The constructor derives the source asset id and version from the
 * proof file. executeTask resolves the versioned asset id, under the review's proxy session when
 * there is one and otherwise under the caller's session. It then updates or creates the approval
 * record for that review, asset and version, a record that, unlike a vote, is not keyed by user.
 * After that it runs a reviewer lookup, pushes the status and comment to VikiServiceImpl for the
 * proof file and, unless events are suppressed, sends an update-approval-state event.
 */
package com.eldanex.server.creativereview.task;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.asset.BulkAssetResult;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.creativereview.ProofFile;
import com.eldanex.creativereview.Reviewer;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.entity.AssetEntity;
import com.eldanex.server.asset.task.RetrieveAssetHistoryTask;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.creativereview.entity.CreativeReviewAssetEntity;
import com.eldanex.server.creativereview.entity.CreativeReviewEntity;
import com.eldanex.server.creativereview.entity.CreativeReviewStorageManager;
import com.eldanex.server.creativereview.entity.CreativeReviewUserAssetApprovalEntity;
import com.eldanex.server.creativereview.util.CreativeReviewAssetUtil;
import com.eldanex.server.creativereview.util.CreativeReviewEventUtil;
import com.eldanex.server.creativereview.util.LookupDomainUtil;
import com.eldanex.server.creativereview.util.VerifyCreativeReviewAdmin;
import com.eldanex.user.UserIdentifier;
import com.weldero.creativereview.viki.VikiServiceImpl;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class StoreReviewAssetApprovalTask extends TeamsTask{

	
    /** The log. */
    private static final Log log = LogFactory.getLog(StoreReviewAssetApprovalTask.class);
    /** The review id. */
	private TeamsIdentifier _reviewId;
	
    /** The user id. */
	private UserIdentifier _userId;
	
    /** The proof file. */
	private ProofFile _proofFile;
	
    /** The approval status. */
	private int _approvalStatus;
	
	/**
	 * Set in executeTask from the original asset id and the approval version; the approval record
	 * and the event both use it.
	 */
	private AssetIdentifier _approvalAssetId;
	
	/**
	 * Null when the proof file has no external id; otherwise it is the external id with its prefix
	 * removed.
	 */
	private String _originalAssetId;
	
	/**
	 * Taken from the proof file's revision and part of the record's lookup key; it is 0 when the
	 * external id is null.
	 */
	private int _approvalVersion;
	
	/**
	 * Passed with the status to VikiServiceImpl.SetDocumentApprovalStatus; it is not written to
	 * the approval record.
	 */
	private String _comment;
	
	/**
	 * Instantiates a new store review asset approval task.
	 * The original asset id is the part of the proof file's external id after the first '_'.
     */
	public StoreReviewAssetApprovalTask(TeamsIdentifier creativeReviewId, UserIdentifier userId, ProofFile proofFile, int approvalValue, String comment) {
		_reviewId = creativeReviewId;
		_userId = userId;
    	_proofFile = proofFile;
    	_approvalStatus = approvalValue;
    	String externalId = _proofFile.getExternalId();
    	if(externalId != null)
    	{
    	    // For "p_12345", index 1 yields "12345"; an id without an underscore gives index -1
    	    // and is kept whole.
    	    int index = externalId.indexOf('_');
    	    _originalAssetId = externalId.substring(index+1);
    		_approvalVersion = _proofFile.getRevision();
    	}
    	_comment =comment;
	}

	/* (non-Javadoc)
	 * @see com.eldanex.server.common.task.TeamsTask#validateRequestAndParameters(com.eldanex.server.common.task.TaskRequest, com.eldanex.security.SecuritySession)
	 */
	@Override
	protected void validateRequestAndParameters(TaskRequest request, com.eldanex.security.SecuritySession session) throws BaseTeamsException {
		super.assertParameterNotNull("creativeReviewId", _reviewId);
		super.assertParameterNotNull("userId", _userId);
		super.assertParameterNotNull("proofFile", _proofFile);
		super.assertParameterNotNull("approvalStatus", _approvalStatus);
	}

	/* (non-Javadoc)
	 * @see com.eldanex.server.common.task.TeamsTask#executeTask(com.eldanex.server.common.task.TaskRequest, com.eldanex.security.SecuritySession)
	 */
	@Override
	protected TaskResult executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException {
        log.trace(">>>ExecuteTask. StoreReviewAssetApprovalTask");
        
        // A non-null proxy session replaces the caller's session for the asset lookups; the
        // caller's session is still used for the reviewer lookup, the approval-state lookup and
        // the event.
        SecuritySession proxySession = VerifyCreativeReviewAdmin.getProxySecuritySession(this._reviewId, request, session);
    	
		RetrieveAssetHistoryTask retrieveHistoryTask = new RetrieveAssetHistoryTask(new AssetIdentifier(this._originalAssetId), false, false);
		TaskResult<BulkAssetResult> result = null;
		TaskResult<AssetEntity> asset = null;
		if(proxySession != null)	
		{
			result = (TaskResult<BulkAssetResult>)retrieveHistoryTask.execute(request,proxySession);
			this._approvalAssetId =  CreativeReviewAssetUtil.getAssetId(this._originalAssetId, this._approvalVersion, request,proxySession);
		}
		else
		{
			result = (TaskResult<BulkAssetResult>)retrieveHistoryTask.execute(request,session);
			this._approvalAssetId =  CreativeReviewAssetUtil.getAssetId(this._originalAssetId, this._approvalVersion, request,session);		
		}
    			
		BulkAssetResult assetRes = result.getResultObject();
	    List<AssetIdentifier> ids = assetRes.getListOfSuccessfulAssetId();
	    
	    List<CreativeReviewAssetEntity> assetEntityList = null,tmpList=new ArrayList();	
	    assetEntityList = CreativeReviewStorageManager.getInstance().getReviewAssetList(this._reviewId, "name", true, request.getStorageContext());
		TaskResult<String> taskResult = new TaskResult<String>();
	
	    CreativeReviewUserAssetApprovalEntity assetEntity= null;
	    // This record is looked up by review, asset and version only, with no user, so on an
	    // existing record the user who stores last is recorded as the approver.
	    assetEntity = CreativeReviewStorageManager.getInstance().getUserAssetApprovalState(this._reviewId,this._approvalAssetId, this._approvalVersion, request.getStorageContext());
	    LookupDomainUtil.getApprovalStateById(_approvalStatus, session, request.getStorageContext());
	    // An existing record has its approving user, state and time replaced, and keeps its
	    // review, asset and version.
	    if (assetEntity != null) {
		    assetEntity.setApprovalUserId(this._userId);
		    assetEntity.setApprovalStateId(this._approvalStatus);
		    assetEntity.setApprovalTimestamp(new Date());
		    CreativeReviewStorageManager.getInstance().storeUserApprovalState(assetEntity,  request.getStorageContext());
	    } else {	
	    	// A new record gets all key fields, so the lookup above finds it on the next call for
	    	// the same review, asset and version.
	    	assetEntity = new CreativeReviewUserAssetApprovalEntity();	
		    assetEntity.setCreativeReviewId(this._reviewId);
		    assetEntity.setAssetId(this._approvalAssetId);
		    assetEntity.setApprovalUserId(this._userId);
		    assetEntity.setApprovalVersion(this._approvalVersion);
		    assetEntity.setApprovalStateId(this._approvalStatus);
		    assetEntity.setApprovalTimestamp(new java.util.Date());
		    CreativeReviewStorageManager.getInstance().storeUserApprovalState(assetEntity,  request.getStorageContext());
	    }
	    	
	    // Runs as its own task under the caller's session, not the proxy session.
	    GetReviewerForReviewTask task = new GetReviewerForReviewTask(_reviewId, _userId);
	    TaskResult<Reviewer> reviewer_res = task.execute(request,session);
	    Reviewer user = reviewer_res.getResultObject();
	    // Called only after the approval record has been stored, so an exception here is raised
	    // after that write.
	    VikiServiceImpl.SetDocumentApprovalStatus(this._proofFile, this._approvalStatus , this._comment);
    	
		// The review is reloaded only for its name; the event carries the versioned asset id and
		// the new status.
		if (!request.isEventSendingSuppressed()) {
	    	CreativeReviewEntity review = CreativeReviewStorageManager.getInstance().retrieveCreativeReviewById(this._reviewId, session.getUserId(), request.getStorageContext());
	    	CreativeReviewEventUtil.sendUpdateApprovalStateEvent(this._reviewId, review.getCreativeReview().getName(), this._approvalAssetId, this._approvalStatus, session);
		}


        log.trace("<<<ExecuteTask. StoreReviewAssetApprovalTask");
		// Returned without a result object.
		return taskResult;
	}
}
