/*
 * Records one user's approval vote on one version of an asset within a creative review, then
 * raises an approval-state event unless the request suppresses events. The constructor derives the
 * asset id and version from the proof file. executeTask runs the asset history task, under a
 * review-admin proxy session when one is available. It then upserts the vote: an existing entry
 * for the same review, asset, version and user is updated in place, and otherwise a new entry is
 * created. Both paths store the vote through CreativeReviewStorageManager.
 */
package com.eldanex.server.creativereview.task;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.asset.BulkAssetResult;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.creativereview.ProofFile;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.entity.AssetEntity;
import com.eldanex.server.asset.task.RetrieveAssetHistoryTask;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.creativereview.entity.CreativeReviewAssetEntity;
import com.eldanex.server.creativereview.entity.CreativeReviewStorageManager;
import com.eldanex.server.creativereview.entity.CreativeReviewUserAssetVotingApprovalEntity;
import com.eldanex.server.creativereview.util.CreativeReviewEventUtil;
import com.eldanex.server.creativereview.util.LookupDomainUtil;
import com.eldanex.server.creativereview.util.VerifyCreativeReviewAdmin;
import com.eldanex.user.UserIdentifier;

import java.util.Date;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SetReviewAssetApprovalTask extends TeamsTask
{
	private static final Log log = LogFactory.getLog(SetReviewAssetApprovalTask.class);
	
	private TeamsIdentifier _reviewId;
	private UserIdentifier _userId;
	private ProofFile _proofFile;
    private int _approvalStatus;
    /**
     * Set only when the proof file has an external id; otherwise this stays null and
     * _approvalVersion stays 0.
     */
    private AssetIdentifier _approvalAssetId;
    private int _approvalVersion;
    private String _comment;

    

	/**
	 * Callers must pass a non-null proof file: its external id and revision are read here, before
	 * validation runs.
	 */
	public SetReviewAssetApprovalTask(TeamsIdentifier creativeReviewId,
			UserIdentifier userId,
			ProofFile proofFile,
            int approvalValue, String comment) {
		_reviewId = creativeReviewId;
		_userId = userId;
		_proofFile = proofFile;
        _approvalStatus = approvalValue;

        // get the approval Asset and approval version from the externalId of proof file
        String externalId = _proofFile.getExternalId();
        if (externalId != null)
        {
            // The asset id is the text after the first underscore. For example, "p_123" gives
            // index 1 and id "123", and "a_b_c" gives "b_c". With no underscore, indexOf returns
            // -1 and substring(0) keeps the whole string.
            int index = externalId.indexOf('_');
            _approvalAssetId = new AssetIdentifier(externalId.substring(index+1));
            _approvalVersion = _proofFile.getRevision();
        }

        _comment = comment; 
    }
	
    @Override
    protected void validateRequestAndParameters( TaskRequest request, SecuritySession session ) throws BaseTeamsException
    {
        super.assertParameterNotNull( "creativeReviewId", _reviewId );
		super.assertParameterNotNull( "userId", _userId );
		super.assertParameterNotNull( "proofFile", _proofFile );
        super.assertParameterNotNull( "approvalStatus", _approvalStatus );
    }

    @Override
    protected TaskResult executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException {

        log.trace(">>>ExecuteTask. SetReviewAssetApprovalTask");
        // get proxy session for creative review admins
        SecuritySession proxySession = VerifyCreativeReviewAdmin.getProxySecuritySession
                                                        (_reviewId, request, session);
        
        // retrieve the asset history for the current asset id
        RetrieveAssetHistoryTask retrieveHistoryTask = new RetrieveAssetHistoryTask(
                this._approvalAssetId, false, false );

        TaskResult<BulkAssetResult> result = null;
        TaskResult<AssetEntity> asset = null;
        // The proxy session is used whenever VerifyCreativeReviewAdmin returns one; otherwise the
        // history is read with the caller's own session.
        if (proxySession != null)
            result = retrieveHistoryTask.execute(request, proxySession);
        else
            result = retrieveHistoryTask.execute(request, session);

        BulkAssetResult assetRes = result.getResultObject();
        assetRes.getListOfSuccessfulAssetId();
        List<CreativeReviewAssetEntity> assetEntityList = null;

        assetEntityList = CreativeReviewStorageManager.getInstance().getReviewAssetList( _reviewId,
                    "name", true, request.getStorageContext() );

        // store the approval status, updating the user's existing entry for this asset version if there is one
        CreativeReviewUserAssetVotingApprovalEntity assetEntity = CreativeReviewStorageManager.getInstance().getUserAssetVotingApprovalState(
                _reviewId, _approvalAssetId, _approvalVersion, _userId, request.getStorageContext() );
        LookupDomainUtil.getApprovalStateById(_approvalStatus,session);
        // The lookup key includes the version, so voting on a new revision creates a separate
        // entry, while re-voting on the same revision overwrites the state and timestamp.
        if (assetEntity != null)
        {
            // update the object
            assetEntity.setApprovalStateId(_approvalStatus);
            // The timestamp is reset on every vote, so it records the latest change rather than
            // the first vote.
            assetEntity.setApprovalTimestamp(new Date());
            CreativeReviewStorageManager.getInstance().storeUserVotingApprovalState(
                    assetEntity, request.getStorageContext() );           
        } else {
            // create a new one
            assetEntity = new CreativeReviewUserAssetVotingApprovalEntity();
            assetEntity.setCreativeReviewId(_reviewId);
            assetEntity.setAssetId(_approvalAssetId);
            assetEntity.setApprovalUserId(_userId);
            assetEntity.setApprovalVersion(_approvalVersion);
            assetEntity.setApprovalStateId(_approvalStatus);
            // A new entry carries the full key (review, asset, user, version) together with the
            // state and time.
            assetEntity.setApprovalTimestamp(new Date());

            CreativeReviewStorageManager.getInstance().storeUserVotingApprovalState(
                    assetEntity, request.getStorageContext() ); 
        }

        // No result object is set. The event below is sent only after the vote is stored, and it
        // uses the caller's session, not the proxy session.
        TaskResult<String> taskResult = new TaskResult();

		// send the approval state event
        if (!request.isEventSendingSuppressed())
            CreativeReviewEventUtil.sendSetApprovalStateEvent(
                _reviewId, _userId, _approvalAssetId, _approvalStatus, session); 

        log.trace("<<<ExecuteTask. SetReviewAssetApprovalTask");
        return taskResult;
	}
}
