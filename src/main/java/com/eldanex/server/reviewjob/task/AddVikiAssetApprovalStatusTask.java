package com.eldanex.server.reviewjob.task;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.creativereview.ProofFile;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.reviewjob.ReviewJob;
import com.eldanex.reviewjob.ReviewJobAssetApprovalState;
import com.eldanex.reviewjob.ReviewJobConstants;
import com.eldanex.reviewjob.ReviewJobStateChangeResult;
import com.eldanex.reviewjob.ReviewJobTask;
import com.eldanex.reviewjob.ReviewJobTaskType;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.entity.AssetEntity;
import com.eldanex.server.asset.task.BatchRetrieveAssetVersionsTask;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.reviewjob.entity.ReviewJobStorageManager;
import com.eldanex.server.reviewjob.utils.ReviewJobUtils;
import com.eldanex.user.UserIdentifier;
import com.weldero.creativereview.viki.VikiServiceImpl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This task is used to approve or reject an asset on a VIKI review job. If
 * this approval succeeds then a call will be made to VIKI to add
 * the approval status.
 * 
 */

public class AddVikiAssetApprovalStatusTask extends TeamsTask<ReviewJobStateChangeResult> {
	
	private static final Log log = LogFactory.getLog(AddVikiAssetApprovalStatusTask.class);

	/**
	 * The Review Task to send the approval against.
	 */
	private TeamsIdentifier		_taskId;
	
	/**
	 * The User performing this action. This will be used to log who performed the approval.
	 */
	private UserIdentifier		_userId;
	
	/**
	 * The Proof File associated to this approval.
	 */
	private ProofFile			_proofFile;
	
	/**
	 * Integer representation of the approval state.
	 */
	private int					_approvalStateId;
	
	/**
	 * The asset Id of the asset that this approval is for.
	 */
	private String				_originalAssetId;
	
	/**
	 * The version of the asset that this approval is for.
	 */
	private int					_approvalVersion;
	
	/**
	 * The optional comments of the approval.
	 */
	private String 				_comment;
	
	
	/**
	 * Creates a new task for adding an approval status to an asset on a given review task.
	 * 
	 * @param taskId
	 * @param userId
	 * @param proofFile
	 * @param approvalStateId
	 * @param comment
	 */
	public AddVikiAssetApprovalStatusTask(TeamsIdentifier taskId, 
							UserIdentifier userId, 
							ProofFile proofFile, 
							int approvalStateId,
							String comment) {
		// Fields are only stored here; the null checks on them run later in
		// validateRequestAndParameters, so a task can be built with missing values.
		this._taskId = taskId;
		this._userId = userId;
		this._proofFile = proofFile;
		this._approvalStateId = approvalStateId;
		
		// the external id holds the original asset id after the first underscore
		String externalId =	this._proofFile.getExternalId();
		if (externalId != null) {
			// With no underscore, indexOf returns -1 and substring(0) keeps the whole id. For
			// example "abc_123" gives "123" and "a_b_c" gives "b_c".
			int index = externalId.indexOf('_');
			this._originalAssetId =	externalId.substring(index + 1);
			// The revision is read only when an external id exists, so without one
			// _approvalVersion stays 0 and _originalAssetId stays null, which validation then
			// rejects.
			this._approvalVersion = this._proofFile.getRevision();
		}
		this._comment = comment;
	}


	/**
	 * Validate the passed in parameters prior to executing the task.
	 */
	protected void validateRequestAndParameters(TaskRequest request,
			SecuritySession session) throws BaseTeamsException {
		super.assertParameterNotNull("taskId", this._taskId);
		super.assertParameterNotNull("userId", this._userId);
		super.assertParameterNotNull("proofFile", this._proofFile);
		// These two values are primitive ints, autoboxed before the check, so they never fail it;
		// a version of 0 still passes.
		super.assertParameterNotNull("approvalStateId", this._approvalStateId);
		super.assertParameterNotNull("originalAssetId", this._originalAssetId);
		super.assertParameterNotNull("approvalVersion", this._approvalVersion);
		
		//doesn't matter if comment is null or not
		
	}
	
	
	/**
	 * Complete the approval.
	 */
	protected TaskResult<ReviewJobStateChangeResult> executeTask(TaskRequest request, SecuritySession session)
		throws BaseTeamsException {
		log.trace(">>>executeTask()");
		
		// retrieve the review task by id
		ReviewJobTask jobTask = ReviewJobStorageManager.getInstance().retrieveReviewJobTaskById(
		        this._taskId, session, request.getStorageContext());
		if (jobTask == null) {
		    log.warn("An invalid review task id specified:" + this._taskId);
	        // The assertion is expected to throw because jobTask is null here; otherwise the
	        // getReviewJobId call below would throw a NullPointerException.
	        super.assertParameter("Review Task ID", jobTask != null, "Invalid Review Task ID specified.");
		}
        
        // make sure the task has an associated review job id
        if (jobTask.getReviewJobId() == null) {
            throw new BaseTeamsException("message.error.reviewjob.task.invalid", "No review job assigned to task [" + _taskId.asString() + "]");
        }

        // retrieve the review job
        ReviewJob reviewJob = ReviewJobStorageManager.getInstance().retrieveReviewJobById(jobTask.getReviewJobId(), request.getStorageContext());
        if (reviewJob == null) {
            throw new BaseTeamsException("message.error.reviewjob.not-found", "No Review Job found with id [" + jobTask.getReviewJobId().asString() + "]");
        }
        
        // use the proxy session for the asset lookup if one exists
        SecuritySession activeSession = session;
        // Only the asset lookup uses the proxy session; the approval task below still runs with
        // the caller's session, so the approval is made as the requesting user.
        SecuritySession proxySession = ReviewJobUtils.getProxySecuritySession(reviewJob, request, session);
        if (proxySession != null) {
        	activeSession = proxySession;
        }
        
		// execute a task to retrieve the asset identifier based on the original asset id and version
		AssetIdentifier assetId = retrieveAssetIdFromOriginalIdAndVersion(request, activeSession);
		if (assetId == null) {
		    throw new BaseTeamsException("message.error.reviewjob.asset.not-found", "Unable to locate asset with original id [" + this._originalAssetId + "] and version [" + this._approvalVersion + "]");
		}
		
		// initialize the approval state
		ReviewJobAssetApprovalState approvalState = new ReviewJobAssetApprovalState();
        approvalState.setId(this._approvalStateId);
        
        // execute the asset approval task
		AddAssetApprovalStatusTask task = new AddAssetApprovalStatusTask(this._taskId, 
												this._userId, 
												assetId,
												approvalState,
												this._comment);
		// A failure here comes back as a result status, not an exception, so VIKI is only told
		// about approvals that were actually recorded.
		TaskResult<ReviewJobStateChangeResult> taskResult = task.execute(request, session);
		
		// Make a call to Viki for this approval if the task completed successfully
		ReviewJobStateChangeResult result = taskResult.getResultObject();
		if (ReviewJobStateChangeResult.STATUS.SUCCESS.equals(result.getResult())) {
	        ReviewJobTaskType taskType = jobTask.getTaskType();
			// VIKI is updated only for approve-asset tasks; other task types record the approval
			// locally without notifying VIKI.
			if (taskType.getId().intValue() == ReviewJobConstants.TASK_TYPE.APPROVE_ASSET_TASK.getValue()) {
				// Whatever this call throws propagates after the local approval has already been
				// stored, so the two can disagree.
				VikiServiceImpl.SetDocumentApprovalStatus(this._proofFile, this._approvalStateId, this._comment);
			}
		}
		
		log.trace("<<<executeTask()");
		return taskResult;
	}

	/**
	 * Perform a query that returns the asset Id for a given original
	 * asset Id and version.
	 */
	private AssetIdentifier retrieveAssetIdFromOriginalIdAndVersion(TaskRequest request, SecuritySession session)
															throws BaseTeamsException {
		// execute a query for the asset id and version
		TeamsIdentifier originalId = new TeamsIdentifier(this._originalAssetId);
		List<TeamsIdentifier> originalIdList = new ArrayList<TeamsIdentifier>();
		originalIdList.add(originalId);
		// The batch task is given a single id, so only that id's entry in the returned map
		// matters.
		BatchRetrieveAssetVersionsTask retrieveVersionsTask = new BatchRetrieveAssetVersionsTask(originalIdList);
		TaskResult<Map<TeamsIdentifier, List<AssetEntity>>> retrieveVersionsTaskResult = retrieveVersionsTask.execute(request, session);
		Map<TeamsIdentifier, List<AssetEntity>> versionMap = retrieveVersionsTaskResult.getResultObject();
		List<AssetEntity> versionList = versionMap.get(originalId);
		if (versionList != null) {
			// locate the asset whose version matches the content
			for (AssetEntity version : versionList) {
				// The first entry whose version equals the proof file revision wins; null entries
				// or entries without an asset are skipped.
				if (version != null 
					&& version.getAsset() != null 
					&& version.getAsset().getVersion() == this._approvalVersion) {
					return version.getAsset().getAssetId();
				}
			}
		}
		// A null return covers both an unknown original id and a missing version, and the caller
		// reports both as asset not found.
		return null;
	}
	
}
