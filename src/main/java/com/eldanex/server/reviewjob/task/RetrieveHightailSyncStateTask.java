package com.eldanex.server.reviewjob.task;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.hightail.HightailFileData;
import com.eldanex.reviewjob.ReviewJob;
import com.eldanex.reviewjob.ReviewJobAssetApprovalState;
import com.eldanex.reviewjob.ReviewJobConstants;
import com.eldanex.reviewjob.ReviewJobHightailFile;
import com.eldanex.reviewjob.ReviewJobHightailSyncState;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.hightail.tasks.RetrieveSpaceFileDataTask;
import com.eldanex.server.reviewjob.entity.ReviewJobAssetApprovalEntity;
import com.eldanex.server.reviewjob.entity.ReviewJobHightailFileEntity;
import com.eldanex.server.reviewjob.entity.ReviewJobStorageManager;
import com.eldanex.server.reviewjob.utils.ReviewJobUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * <pre>
 * This is an "on-demand" task to retrieve a Hightail Review Job's current sync state.
 * 
 * The sync state object includes:
 *  o List of NEW files in Hightail Space that are not already uploaded.
 *    Note if the job is set to syncAppovedOnly then we will only return newFileList
 *    elements that are APPROVED. 
 *    
 *  o List of NEW file versions in Hightail Space of already uploaded files.
 *    Note if the job is set to syncAppovedOnly then we will only return newFileVersionList 
 *    elements that are APPROVED.
 *  
 *  o List of any files whose approval state in Hightail does not match the asset's 
 *    approval status in ActiveTeams.
 *    
 *  o List of current failed assets
 *  
 *  o List of current in-progress/in-Q
 *  
 *  o List of current not uploaded files
 * 
 * </pre>
 */
public class RetrieveHightailSyncStateTask extends
		TeamsTask<ReviewJobHightailSyncState> {
	/** Logger. */
	private static final Log log = LogFactory.getLog(RetrieveHightailSyncStateTask.class);
	
	protected TeamsIdentifier _reviewJobId;
	
	/**
	 * Constructor.
	 *
	 * @param reviewJobId
	 */
	public RetrieveHightailSyncStateTask(TeamsIdentifier reviewJobId) {
		this._reviewJobId = reviewJobId;
	}
	
	
	/**
	 * @see com.eldanex.server.common.task.TeamsTask#executeTask(com.eldanex.server.common.task.TaskRequest, com.eldanex.security.SecuritySession)
	 */
	@Override
	protected TaskResult<ReviewJobHightailSyncState> executeTask(TaskRequest request, SecuritySession session)
			throws BaseTeamsException {
		log.trace(">>executeTask()");
		
		TaskResult<ReviewJobHightailSyncState> result = new TaskResult<ReviewJobHightailSyncState>();
		ReviewJobHightailSyncState syncState = new ReviewJobHightailSyncState(this._reviewJobId);
		
		// Retrieve the Job and perform validation.
		ReviewJob reviewJob = ReviewJobStorageManager.getInstance().retrieveReviewJobById(this._reviewJobId, request.getStorageContext());
		// Must run before any field of reviewJob is read; it throws when the job is null, so the
		// getLimitSyncToApprovedAssets call below never sees a null job.
		performAdditionalValidations(reviewJob, request, session);
		boolean onlySyncApproved = reviewJob.getLimitSyncToApprovedAssets();
		
		// Lists of the job's hightail files, grouped by upload status, used to load
		// the sync state object...
		List<ReviewJobHightailFile> uploadedList = new ArrayList<ReviewJobHightailFile>();
		List<ReviewJobHightailFile> failedList = new ArrayList<ReviewJobHightailFile>();
		List<ReviewJobHightailFile> inProgressList = new ArrayList<ReviewJobHightailFile>();
		List<ReviewJobHightailFile> notUploadedList = new ArrayList<ReviewJobHightailFile>();
		
		// Retrieve the lists for each upload status.
		createListsByStatus(uploadedList, failedList, inProgressList, notUploadedList, request);
		
		// Set the lists in the sync state object
		syncState.setFailedAssetList(failedList);
		// These three lists are set before the Hightail call, so they are filled from storage
		// alone and do not depend on what the space returns.
		syncState.setInProgressAssetList(inProgressList);
		syncState.setNotUploadedAssetList(notUploadedList);
		
		// Retrieve all the files currently in the Hightail space.
		List<HightailFileData> fileDataFromHtList = retrieveFileDataFromHightail(reviewJob, request, session);
		
		// Create a map of current uploaded files so we can quickly determine
		//   if each file in the Hightail space is either NEW or a NEW VERSION of
		//   an already uploaded file.
		Map<String, ReviewJobHightailFile> fileIdFileMap = createFileIdFileMap(uploadedList);
		
		/** Map key AssetId, contents ReviewJobAssetApprovalState */
		List<ReviewJobAssetApprovalEntity> assetApprovalEntityList = ReviewJobStorageManager.getInstance().getAllFinalAssetApprovalStatus(
				this._reviewJobId, request.getStorageContext());
		// Both maps come from the same list; if two entities share a key, the later one in list
		// order wins.
		Map<AssetIdentifier, ReviewJobAssetApprovalState> assetIdApprovalStateMap = retrieveAssetIdApprovalStateMap(assetApprovalEntityList);

		/** Map key original Id, contents ReviewJobAssetApprovalState */ 
		Map<TeamsIdentifier,ReviewJobAssetApprovalState> originalIdApprovalStateMap = retrieveOriginalIdApprovalStateMap(assetApprovalEntityList);
		
		// Loop through all the files in the space and decide if we need to:
		// 1. Add to the sync state as a NEW entry.
		// 2. Add the sync state as a NEW VERSION entry.
		// 3. Add to the sync state as an ApprovalStatusChange entry.
		// 4. Do nothing.
		if (fileDataFromHtList != null){
			for (HightailFileData fileDataFromHt: fileDataFromHtList){
				// Only UPLOADED files are in this map, so a space file whose record is FAILED,
				// IN_PROGRESS or not uploaded finds no match and is reported as a new file.
				ReviewJobHightailFile matchingFile = fileIdFileMap.get(fileDataFromHt.getFileId());
				if (matchingFile != null){
					// The matched record is attached before any branch runs, so every entry added
					// to the sync state for a known file carries its stored record.
					fileDataFromHt.setReviewJobHightailFile(matchingFile);
						// Compare hightail versionId to the one in the uploaded file, if it is 
						//  different, then the user has modifed the file, and it should be "re-imported"
						//  as a new version...
						if (matchingFile.getVersionId().equals(fileDataFromHt.getVersionId())){
							// No actual change in the file itself, so look for approval state changes.
							if (approvalStatusDiffers(fileDataFromHt, assetIdApprovalStateMap, matchingFile.getAssetId())){
								// Reached only when the version ids are equal; a changed version
								// goes to the version or approval branches and is never compared
								// here.
								syncState.getNewApprovalStatusList().add(fileDataFromHt);
							}
						} else if (onlySyncApproved && !HightailFileData.ApprovalType.APPROVED.equals(fileDataFromHt.getApprovalType())) {
							// A new version that is not approved is not imported; it is only reported
							// as an approval status change if the original already has an approval.
							if (originalIdApprovalStateMap.containsKey(matchingFile.getOriginalAssetId())){
								// The lookup is by the original asset id, not the asset id, so any
								// final approval on any version of the original counts.
								syncState.getNewApprovalStatusList().add(fileDataFromHt);
							}
						} else {	
							// Add a version entry to the new file versions list.
							syncState.getNewFileVersionList().add(fileDataFromHt);
						}
				} else {
					// Create new asset from this file
					if (onlySyncApproved && !HightailFileData.ApprovalType.APPROVED.equals(fileDataFromHt.getApprovalType())){
						// Do nothing
						continue; 		
					}
			
					// With onlySyncApproved off, every unmatched file is listed as new, whatever
					// its approval type.
					syncState.getNewFileList().add(fileDataFromHt);
				}
			}
		}
		
		log.debug("<<executeTask()");
		result.setResultObject(syncState);
		return result;
	}
	
	
	/**
	 * @see com.eldanex.server.common.task.TeamsTask#validateRequestAndParameters(com.eldanex.server.common.task.TaskRequest, com.eldanex.security.SecuritySession)
	 */
	@Override
	protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException {
		super.assertParameterNotNull("reviewJobId", this._reviewJobId);
	}


	/**
	 * Verify that the job exists, is an active Hightail job with a space,
	 * and that the current user is an admin on this job.
	 * 
	 * @param reviewJob
	 * @param request
	 * @param session
	 * @throws BaseTeamsException
	 */
	private void performAdditionalValidations(ReviewJob reviewJob, TaskRequest request, SecuritySession session) 
			throws BaseTeamsException {
		
		if (reviewJob == null){
			throw new BaseTeamsException("message.error.reviewjob.not-found",
					"No Review Job found with id ["+_reviewJobId.asString()+"]");
		}
		
		if (!reviewJob.getHightailReviews()){
			throw new BaseTeamsException("message.error.reviewjob.invalid-for-style",
					"Only supported for Hightail Review Jobs");
		}
		// A DRAFT job is refused even when it has a space; this check runs before the space null
		// check, so a draft with no space gets this message.
		if (ReviewJobConstants.STATUS_DRAFT.equals(reviewJob.getStatus().getId())){
			throw new BaseTeamsException("message.error.reviewjob.not-active",
					"Not supported for Review Jobs in DRAFT status");
		}
		if (reviewJob.getHightailSpace() == null){
			throw new BaseTeamsException("message.error.reviewjob.not-active",
					"Hightail Review Job space is null");
		}
		
		// Validate that user has admin rights
		boolean isAdmin = ReviewJobUtils.isValidAdmin(request, reviewJob, session.getUserId());
		
		// The admin check comes last, so a missing or non-Hightail job is reported as not found or
		// invalid before access is checked.
		if (!isAdmin) {
			throw new BaseTeamsException("message.error.reviewjob.not-authorized", null);
		}
	}
	
	/**
	 * Retrieve the lists for each upload status.
	 * 
	 * @param uploadedList
	 * @param failedList
	 * @param inProgressList
	 * @param notUploadedList
	 * @param request
	 * @throws BaseTeamsException
	 */
	private void createListsByStatus(List<ReviewJobHightailFile> uploadedList, List<ReviewJobHightailFile> failedList,
			List<ReviewJobHightailFile> inProgressList, List<ReviewJobHightailFile> notUploadedList, TaskRequest request)
					throws BaseTeamsException {
		
		List<ReviewJobHightailFileEntity> rvJobFileEntityList = ReviewJobStorageManager.getInstance().getReviewJobHightailFiles(
				this._reviewJobId, request.getStorageContext());
		if (rvJobFileEntityList != null){
			for (ReviewJobHightailFileEntity rvJobFileEntity: rvJobFileEntityList){
				ReviewJobHightailFile rvJobFile = rvJobFileEntity.getReviewJobHightailFile();
				// Entities without a file record are dropped and appear in no list.
				if (rvJobFile!=null){
					// The default label sits first but is matched only when no case matches. Any
					// status other than UPLOADED, FAILED or IN_PROGRESS lands in notUploadedList.
					// A null status throws NullPointerException from the switch.
					switch (rvJobFile.getFileUploadStatus()){
						default:
							notUploadedList.add(rvJobFile);
							break;
						case UPLOADED:
							uploadedList.add(rvJobFile);
							break;
						case FAILED:
							failedList.add(rvJobFile);
							break;
						case IN_PROGRESS:
							inProgressList.add(rvJobFile);
							break;
					}
				}
			}
		}
	}
	
	/**
	 * Retrieve all the files in the Hightail Space.
	 * 
	 * @param reviewJob
	 * @param request
	 * @param session
	 * @return
	 * @throws BaseTeamsException
	 */
	private List<HightailFileData> retrieveFileDataFromHightail(ReviewJob reviewJob, TaskRequest request, SecuritySession session) throws BaseTeamsException{
		
		//Call out to Hightail and retrieve all files in this space
		RetrieveSpaceFileDataTask spaceFileDataTask = new RetrieveSpaceFileDataTask(reviewJob.getHightailSpace().getId());
		// The nested task runs with the same request and session, so its own validation and errors
		// pass straight through to this task.
		TaskResult<List<HightailFileData>> spaceFileDataResult = spaceFileDataTask.execute(request, session);
		return spaceFileDataResult.getResultObject();
	}
	
	/**
	 * Create a map of current uploaded files, whose key is the file's hightail "id".
	 * 
	 * @param uploadedList
	 * @return
	 */
	private Map<String, ReviewJobHightailFile> createFileIdFileMap(List<ReviewJobHightailFile> uploadedList) {
		
		Map<String,ReviewJobHightailFile> fileIdFileMap = new HashMap<String,ReviewJobHightailFile>();
		for (ReviewJobHightailFile uploaded: uploadedList){
			// Files sharing a file id keep only the last one in list order.
			fileIdFileMap.put(uploaded.getFileId(), uploaded);
		}
		return fileIdFileMap;
	}
	
	
	/**
	 * Create a map of final approvals of the job.  The key is the asset id,
	 * the value is the corresponding approval state.
	 * 
	 */
	private Map<AssetIdentifier, ReviewJobAssetApprovalState> retrieveAssetIdApprovalStateMap(
			List<ReviewJobAssetApprovalEntity> assetApprovalEntityList ) throws BaseTeamsException{
		
		Map<AssetIdentifier, ReviewJobAssetApprovalState> assetIdApprovalStateMap = new HashMap<AssetIdentifier, ReviewJobAssetApprovalState>();
		if (assetApprovalEntityList != null){
			for (ReviewJobAssetApprovalEntity assetApprovalEntity: assetApprovalEntityList){
				assetIdApprovalStateMap.put(assetApprovalEntity.getAssetId(), assetApprovalEntity.getApprovalState());
			}
		}
		return assetIdApprovalStateMap;
	}

	/**
	 *  Create a map of final approvals of the job.  The key is the original id,
	 *  the value is the corresponding approval state.
	 * 
	 */
	private Map<TeamsIdentifier, ReviewJobAssetApprovalState> retrieveOriginalIdApprovalStateMap(
			List<ReviewJobAssetApprovalEntity> assetApprovalEntityList ) throws BaseTeamsException{
		
		Map<TeamsIdentifier, ReviewJobAssetApprovalState> originalIdApprovalStateMap = new HashMap<TeamsIdentifier, ReviewJobAssetApprovalState>();
		if (assetApprovalEntityList != null){
			for (ReviewJobAssetApprovalEntity assetApprovalEntity: assetApprovalEntityList){
				originalIdApprovalStateMap.put(assetApprovalEntity.getOriginalId(), assetApprovalEntity.getApprovalState());
			}
		}
		return originalIdApprovalStateMap;
	}
	
	/**
	 * Determine if the hightail approval status differs from the assets current approval status.
	 * This is considered to be different if:
	 *    1. HtStatus NONE or PENDING, and the asset has an approval status
	 *    2. HtStatus APPROVED, and Asset Approval status not APPROVED (10)
	 *    3. HtStatus REJECTED, and Asset Approval status not REJECTED (30)
	 *    4. Any other HtStatus
	 *    
	 * @param fileDataFromHt
	 * @param assetIdApprovalStateMap
	 * @param assetId
	 * @return
	 */
	private boolean approvalStatusDiffers(HightailFileData fileDataFromHt,
			Map<AssetIdentifier, ReviewJobAssetApprovalState> assetIdApprovalStateMap, AssetIdentifier assetId) {
		boolean statusDiffers = true;  //assume different
		
		HightailFileData.ApprovalType currentInHt = fileDataFromHt.getApprovalType();
		ReviewJobAssetApprovalState currentInOtmm = assetIdApprovalStateMap.get(assetId);
		
		// Any approval type other than NONE, PENDING, APPROVED or REJECTED, or a null type, skips
		// every branch and keeps the default of true.
		if (HightailFileData.ApprovalType.NONE.equals(currentInHt) || HightailFileData.ApprovalType.PENDING.equals(currentInHt)){
			// A stored approval of any kind counts as different while Hightail shows none or
			// pending.
			if (currentInOtmm == null){
				// Neither side has a final approval.
				statusDiffers = false;
			}
		} else if (HightailFileData.ApprovalType.APPROVED.equals(currentInHt)){
			if (currentInOtmm != null){
				// 10 is compared as a boxed value with equals, so it only matches when getId
				// returns an Integer holding 10; another numeric type never matches.
				if (currentInOtmm.getId().equals(10)){
					statusDiffers = false;
				}
			}
		} else if (HightailFileData.ApprovalType.REJECTED.equals(currentInHt)){
			if (currentInOtmm != null){
				if (currentInOtmm.getId().equals(30)){
					statusDiffers = false;
				}
			}
		}
		
		return statusDiffers;
		
	}
}
