/*
 * Records one user's approval decision for a single proof file in a creative review, forwards it
 * to the Viki document service, and can announce it as an event. The constructor derives the asset
 * id and revision from the proof file, so both are fixed before the task runs. executeTask first
 * reads the asset's history, using a proxy session when one is granted. It then updates the stored
 * approval row for that review, asset and version, or creates the row when none exists. The
 * reviewer lookup, the Viki call and the event follow in that order.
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
import com.eldanex.server.creativereview.entity.CreativeReviewStorageManager;
import com.eldanex.server.creativereview.entity.CreativeReviewUserAssetApprovalEntity;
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

public class StoreReviewAssetApprovalTask extends TeamsTask
{
	
    private static final Log log=LogFactory.getLog(StoreReviewAssetApprovalTask.class);

    private TeamsIdentifier _reviewId = null;	
	private UserIdentifier _userId=null;
	private ProofFile _proofFile=null;
	private int _approvalStatus;
	/**
	 * Set only when the proof file has an external id; otherwise it stays null and
	 * _approvalVersion stays 0.
	 */
	private AssetIdentifier _approvalAssetId=null;
	private int _approvalVersion;
	private String _comment;

	/**
	 * Constructor for StoreReviewAssetApprovalTask
	 * @param creativeReviewId
	 * @param userId
	 * @param proofFile
	 * @param approvalValue
	 * @param comment
	 */
	public StoreReviewAssetApprovalTask(TeamsIdentifier creativeReviewId, UserIdentifier userId ,ProofFile proofFile, int approvalValue, String comment)
	{
		_reviewId= creativeReviewId;
		_userId=userId;
		_proofFile=proofFile;
		_approvalStatus = approvalValue;
		
		// the asset id is the part of the external id after the first '_'
		String externalId=_proofFile.getExternalId();
		if (externalId != null)
		{
			// Only the first '_' counts: "doc_42" gives index 3 and asset id "42", and "a_b_c"
			// gives "b_c". With no '_' at all, indexOf returns -1 and substring(0) keeps the whole
			// id.
			int index=externalId.indexOf('_');
			_approvalAssetId = new AssetIdentifier(externalId.substring(index + 1));;
			_approvalVersion= _proofFile.getRevision();
		}
		_comment=comment;
		
	}
	

    /**
     * methods validateRequestAndParameters method is to validate the request and parameters
     * @param request
     * @param session
     * @throws BaseTeamsException
     */
    protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException
    {

        super.assertParameterNotNull("creativeReviewId", _reviewId);
        super.assertParameterNotNull("userId",_userId );
        super.assertParameterNotNull("proofFile", _proofFile);
        super.assertParameterNotNull("approvalStatus", _approvalStatus);
    }

	
	 protected TaskResult executeTask(TaskRequest request, SecuritySession session)
			 throws BaseTeamsException
	 {
		 log.trace(">>>ExecuteTask. StoreReviewAssetApprovalTask");

		 // A null result means no proxy applies, and the caller's own session is used for the
		 // history lookup below.
		 SecuritySession proxySession = VerifyCreativeReviewAdmin.getProxySecuritySession(_reviewId, request, session);

		 RetrieveAssetHistoryTask retrieveHistoryTask = new RetrieveAssetHistoryTask(_approvalAssetId,
				 false,
				 false);
		 TaskResult<BulkAssetResult> result = null;
				 TaskResult<AssetEntity> asset = null;
				 if (proxySession != null)
				 {
					 result = retrieveHistoryTask.execute(request, proxySession);
				 }
				 else
				 {
					 result = retrieveHistoryTask.execute(request, session);
				 }
				 BulkAssetResult assetRes = result.getResultObject();
				 assetRes.getListOfSuccessfulAssetId();

				 List<CreativeReviewAssetEntity> assetEntityList = null;
				 assetEntityList = new ArrayList();

				 assetEntityList=CreativeReviewStorageManager.getInstance().getReviewAssetList(_reviewId,
						 "name",
						 true,
						 request.getStorageContext());
				 TaskResult taskResult = new TaskResult();
				 // The lookup is keyed by review, asset and version, so a revision with no stored
				 // row takes the create branch below.
				 CreativeReviewUserAssetApprovalEntity assetEntity=CreativeReviewStorageManager.getInstance().getUserAssetApprovalState(_reviewId,
						 _approvalAssetId,
						 _approvalVersion,
						 request.getStorageContext());
				 LookupDomainUtil.getApprovalStateById(_approvalStatus, session);
				 if (assetEntity != null)
				 {
					 // Only the approver, state and timestamp change, because review, asset and
					 // version already match the lookup key. The row therefore holds the most
					 // recent approver.
					 assetEntity.setApprovalUserId(_userId);
					 assetEntity.setApprovalStateId(_approvalStatus);
					 assetEntity.setApprovalTimestamp(new Date());
					 CreativeReviewStorageManager.getInstance().storeUserApprovalState(assetEntity,
							 request.getStorageContext());
				 }
				 else
				 {
					 assetEntity=new CreativeReviewUserAssetApprovalEntity();
					 assetEntity.setCreativeReviewId(_reviewId);
					 assetEntity.setAssetId(_approvalAssetId);
					 assetEntity.setApprovalUserId(_userId);
					 assetEntity.setApprovalVersion(_approvalVersion);
					 assetEntity.setApprovalStateId(_approvalStatus);
					 assetEntity.setApprovalTimestamp(new Date());
					 CreativeReviewStorageManager.getInstance().storeUserApprovalState(assetEntity,
							 request.getStorageContext());
				 }
				 // Uses the caller's session, not the proxy session; the reviewer it returns is
				 // passed to the Viki service as the acting user.
				 GetReviewerForReviewTask task = new GetReviewerForReviewTask(_reviewId, _userId);
				 TaskResult<Reviewer> reviewer_res = task.execute(request, session);
				 Reviewer user = reviewer_res
						 .getResultObject();

				 // Runs after the approval state is stored; an exception here propagates before
				 // the event below is sent.
				 VikiServiceImpl.SetDocumentApprovalStatus(user, _reviewId, _proofFile, _approvalStatus, _comment);
				 // Only the event depends on this flag; the stored state and the Viki update
				 // happen either way.
				 if (request.isEventSendingSuppressed() == false)
				 {
					 CreativeReviewEventUtil.sendUpdateApprovalStateEvent(_reviewId, _userId, _approvalAssetId, _approvalStatus, session);
				 }
				 log.trace("<<<ExecuteTask. StoreReviewAssetApprovalTask");
				 // No result object is ever set, so callers receive an empty result.
				 return taskResult;
	 }
	
	
}
