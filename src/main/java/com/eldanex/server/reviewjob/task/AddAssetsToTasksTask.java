package com.eldanex.server.reviewjob.task;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.asset.selection.SelectionContext;
import com.eldanex.common.NameValue;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.reviewjob.BulkAssetAssignmentResult;
import com.eldanex.reviewjob.ReviewJob;
import com.eldanex.reviewjob.ReviewJobConstants;
import com.eldanex.reviewjob.ReviewJobTask;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.entity.AssetEntity;
import com.eldanex.server.asset.task.RetrieveAssetsTask;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.reviewjob.entity.ReviewJobAssetEntity;
import com.eldanex.server.reviewjob.entity.ReviewJobStorageManager;
import com.eldanex.server.reviewjob.utils.ReviewJobAssetUtil;
import com.eldanex.server.reviewjob.utils.ReviewJobUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import evsara.common.common.WorkflowEvents;

/**
 * This task will be used to add assets specified to the review job tasks specified.
 */
public class AddAssetsToTasksTask extends ReviewJobBaseTask<BulkAssetAssignmentResult> {
		
	/** Log object. */                                                                                                                                   
	private static final Log log = LogFactory.getLog(AddAssetsToTasksTask.class);
	
	/**
	 * Job whose tasks receive the assets; selected assets must already belong to this job, matched
	 * by original asset id.
	 */
	private TeamsIdentifier _reviewJobId = null;
	
	/**
	 * Interpreted through _idListInclusive; may be null or empty only in exclusive mode, where it
	 * names tasks to skip.
	 */
	private List<TeamsIdentifier> _taskIdList = null;
	
	/**
	 * When false, every task of the job not in _taskIdList receives the assets, so an empty list
	 * means all tasks.
	 */
	private boolean _idListInclusive = true;
	
	/** SelectionContext with criteria that are used to identify the assets to add. */
	private SelectionContext _selectionContext = null;
	
	/**
	 * Filled during executeTask from the selection context; null until then.
	 */
	private List<AssetIdentifier> _assetIds = null;

    /**
     * @param reviewJobId ReviewJob ID the assets must be a member of.
     * @param taskIdList IDs of the review job tasks to include or exclude.
     * @param idListInclusive true if the assets go to the listed tasks, false if they go to all other tasks of the job.
     * @param context SelectionContext identifying the assets to add.
     */
    public AddAssetsToTasksTask(TeamsIdentifier reviewJobId, List<TeamsIdentifier> taskIdList, boolean idListInclusive, SelectionContext context) {
    	_reviewJobId = reviewJobId;
    	_taskIdList = taskIdList;
    	_idListInclusive = idListInclusive;
        _selectionContext = context;
    }

	/**
	 * @see com.eldanex.server.common.task.TeamsTask#validateRequestAndParameters(com.eldanex.server.common.task.TaskRequest, com.eldanex.security.SecuritySession)
	 */
	@Override
	protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException {
		super.assertParameterNotNull("Review Job ID", _reviewJobId);
		// Only inclusive mode needs a non-empty list; an empty exclusive list simply targets every
		// task.
		if(_idListInclusive)
			super.assertListNotEmpty("Task ID List", _taskIdList);
		super.assertParameterNotNull("Asset selection", _selectionContext);
	}
	
	/**
	 * @param request
	 * @param session
	 * @return TaskResult which has a BulkAssetAssignmentResult as the resultObject.
	 * @throws BaseTeamsException
	 * @see com.eldanex.server.common.task.TeamsTask#executeTask(com.eldanex.server.common.task.TaskRequest, com.eldanex.security.SecuritySession)
	 */
	@Override
	protected TaskResult<BulkAssetAssignmentResult> executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException {
		TaskResult<BulkAssetAssignmentResult> result = new TaskResult<BulkAssetAssignmentResult>();
		BulkAssetAssignmentResult bulkResult = new BulkAssetAssignmentResult();
		SecuritySession activeSession = null;
		
		log.trace(">>>ExecuteTask. AddAssetsToTasksTask");
		//validate that current user is admin
		ReviewJob reviewJob = ReviewJobStorageManager.getInstance().retrieveReviewJobById(_reviewJobId, request.getStorageContext());
		if(reviewJob == null)
			throw new BaseTeamsException("message.error.reviewjob.not-found", "No Review Job found with id [" + _reviewJobId.asString() +"]");
		
		// Only a job administrator may add assets to tasks; the check uses the caller's own
		// session, not the proxy session.
		boolean isAdmin = ReviewJobUtils.isValidAdmin(request, reviewJob, session.getUserId());
		if(!isAdmin) {
            throw new BaseTeamsException("message.error.reviewjob.not-authorized", null);
        }
		
		//If a proxy role has been defined use its SecuritySession in retrieving assets from the search context
		//and in loading and validating asset entities.
		activeSession = session;
		// The proxy session, when present, is used for asset retrieval and loading only; task
		// retrieval, thumbnail updates and events still use the caller's session.
		SecuritySession proxySession = ReviewJobUtils.getProxySecuritySession(reviewJob, request, session);
		if (proxySession != null) {
			activeSession = proxySession;
		}
		
		//retrieve asset ids from selection context
		_assetIds = ReviewJobAssetUtil.retrieveAssetIdListFromContext(_selectionContext, request, activeSession);
		// An empty selection fails the whole call instead of returning an empty result.
		if(_assetIds == null || _assetIds.isEmpty())
			throw new BaseTeamsException("message.error.common.empty-asset-list", "The selection context doesn't return any assets to add to the reviewJob tasks");
		
		//get asset entities from ids
		List<AssetEntity> assetEntityList = loadAndValidateAssetEntitiesFromIds(_assetIds, bulkResult, request, activeSession);
		
		//filter asset entities that are not members of the jobId provided
		List<AssetEntity> filteredAssetEntityList = filterAssetsNotInReviewJob(_reviewJobId, assetEntityList, bulkResult, request);
		// If no selected asset belongs to the job, the call fails even though bulkResult already
		// holds per-asset errors.
		if(filteredAssetEntityList == null || filteredAssetEntityList.isEmpty())
			throw new BaseTeamsException("message.error.reviewjob.asset.not-found", "The asset(s) are not members of the specified collaborative job");
		
		//get tasks
		List<ReviewJobTask> rvTaskList = ReviewJobStorageManager.getInstance().retrieveReviewJobTaskListByJobId(_reviewJobId, true, session, request.getStorageContext());
		// Keyed by task id, so each task is processed once whatever the list holds; iteration
		// order over the map is unspecified.
		Map<TeamsIdentifier, ReviewJobTask> taskMap = new HashMap<TeamsIdentifier, ReviewJobTask>();
		if(rvTaskList != null) {
			for(ReviewJobTask task : rvTaskList) {
				//check if taskId is included in list specified
				if(_idListInclusive) {
					//task id should be in list
					if(ReviewJobUtils.taskInIdList(task, _taskIdList))
						taskMap.put(task.getId(), task);
				} else {
					//task id should not be in list
					if(!ReviewJobUtils.taskInIdList(task, _taskIdList))
						taskMap.put(task.getId(), task);
				}
			}
		}
		
		//check if tasks have been found for all the ids specified
		if(_idListInclusive) {
			// In inclusive mode every requested id must match a task of this job, otherwise
			// nothing is added at all; this check runs before any write.
			for(TeamsIdentifier taskId : _taskIdList) {
				if(!taskMap.containsKey(taskId))
					throw new BaseTeamsException("message.error.reviewjob.task.not-found", "No Review Job Task found with id [" + taskId.asString() + "]");
			}
		}
		
		//now, lets start adding assets to tasks...
		ReviewJobTask rvTask = null;
		BulkAssetAssignmentResult.TaskLevelResult taskLevelResult = null;
		// Each task produces exactly one TaskLevelResult, whether it is skipped, partly filled or
		// fully filled.
		for(Iterator<ReviewJobTask> itRj = taskMap.values().iterator(); itRj.hasNext();) {
			rvTask = itRj.next();
			taskLevelResult = new BulkAssetAssignmentResult.TaskLevelResult(rvTask.getId(), rvTask.getName());

        	//filter tasks with task type "create asset"
        	if (rvTask.getTaskType().getId().intValue() == ReviewJobConstants.TASK_TYPE.CREATE_ASSET_TASK.getValue()) {
        		//add errors for all assets
        		for(AssetEntity asset : filteredAssetEntityList) {
        			taskLevelResult.addError(asset.getAsset().getAssetId(), ReviewJobConstants.ERROR.NOT_SUPPORTED_FOR_TASKTYPE);
        		}
        		//add task to result and continue with next assignment
        		bulkResult.addTaskLevelResult(taskLevelResult);            		
        		continue; 
        	}
        	//filter tasks whose status doesn't allow adding assets
        	if(rvTask.getTaskStatus().getId().intValue() == 1003 ||  
        	   rvTask.getTaskStatus().getId().intValue() == 1004) {
        		//add errors for all assets
        		for(AssetEntity asset : filteredAssetEntityList) {
        			taskLevelResult.addError(asset.getAsset().getAssetId(), ReviewJobConstants.ERROR.NOT_SUPPORTED_FOR_TASKSTATUS);
        		}
        		//add task to result and continue with next assignment
        		bulkResult.addTaskLevelResult(taskLevelResult);            		
				continue; 
				
        	}
        	
        	// Decided before adding, so only a task that had no thumbnail gets one assigned from
        	// this call.
        	boolean assignThumbnail = rvTask.getThumbnailOriginalId() == null;
        	TeamsIdentifier selectedThumbnail = null;
        	
        	//filter assets already existing in the review job task
        	Map<TeamsIdentifier, AssetEntity> taskOriginalIdEntityMap = filterDuplicateAssetsFromTask(rvTask.getId(), filteredAssetEntityList, taskLevelResult, request);
        	
        	// Nothing is persisted and no event is raised when every asset was already on the task
        	// or duplicated in the request.
        	if(taskOriginalIdEntityMap != null && !taskOriginalIdEntityMap.isEmpty()) {
        		//now lets create the entities to persist
            	ReviewJobStorageManager.getInstance().addAssetsToReviewJobTask (rvTask.getId(), new ArrayList<TeamsIdentifier>(taskOriginalIdEntityMap.keySet()), request.getStorageContext());
            	
            	//add asset Ids to result
            	for(AssetEntity elem : taskOriginalIdEntityMap.values()) {
            		taskLevelResult.addValidId(elem.getAsset().getAssetId());
            	}
            	
            	//update thumbnail of task if necessary (or possible!)
            	if(assignThumbnail) {
            		// Walks the filtered list rather than the map so the thumbnail comes from the
            		// first newly added asset in selection order.
            		for(AssetEntity assetEntity : filteredAssetEntityList) {
            			if(taskOriginalIdEntityMap.containsKey(assetEntity.getAsset().getOriginalAssetId())) {
            				selectedThumbnail = assetEntity.getAsset().getOriginalAssetId();
            				break;
            			}
            		}
            		
            		if(selectedThumbnail != null) {
            			SetReviewJobTaskThumbnailTask setThumbnailTask = new SetReviewJobTaskThumbnailTask(rvTask, selectedThumbnail);
            			// Runs as a sub-task with the same request, so it shares the request's
            			// storage context.
            			setThumbnailTask.execute(request, session);
            		}
            	}
            	//now send out event if it has been requested to do so.
            	if (!request.isEventSendingSuppressed()) {            	
            		// The event lists one "Asset Id" entry per asset actually added, followed by
            		// the task due date.
            		List<NameValue> dataList = new ArrayList<NameValue>();
            		
            		//get updated assets...
            		for(AssetEntity assetEntity : taskOriginalIdEntityMap.values()) {
            			dataList.add(new NameValue("Asset Id", assetEntity.getAsset().getAssetId().asString()));
            		}
            	    
            	    String message = "Assets have been added to a review job task.";
            	    
            	    dataList.add(new NameValue("Review Job Task Due", formatDueDate(rvTask.getDueDate())));
            	    raiseReviewJobTaskEvent(session, 
            	    		WorkflowEvents.ADD_ASSETS_TO_REVIEWJOBTASK_EVENT_ID, 
            	    		rvTask, 
            	    		22, 
            	    		dataList, 
            	    		message, 
            	    		request);
            	}
        	}
			//add task to result
			bulkResult.addTaskLevelResult(taskLevelResult);            		
        }
        //calculates the overall result
        bulkResult.setResult(bulkResult.calculateResult());
        result.setResultObject(bulkResult);
		
		log.trace("<<<ExecuteTask. AddAssetsToTasksTask");
		return result;
	}
	

	/**
	 * This method loads AssetEntity objects from the ids provided and creates a list of AssetEntity elements,
	 * adding an error to the bulk result for each asset that could not be loaded
	 * @param assetIds
	 * @param bulkResult
	 * @param request
	 * @param session
	 * @return the loaded AssetEntity elements
	 * @throws BaseTeamsException
	 */
	private List<AssetEntity> loadAndValidateAssetEntitiesFromIds(
		List<AssetIdentifier> assetIds, 
		BulkAssetAssignmentResult bulkResult,
		TaskRequest request, 
		SecuritySession session) throws BaseTeamsException {

        // Only assets that loaded are returned; missing ones are reported, not thrown.
        List<AssetEntity> entityList = new ArrayList<AssetEntity>();
        
        log.debug("Loading assets...");
        RetrieveAssetsTask task = new RetrieveAssetsTask(assetIds);            
        TaskResult<AssetEntity[]> assetResult = task.execute(request, session);
        AssetEntity[] assetEntityArray = assetResult.getResultObject();
        log.debug("Assets loaded....");

        //now, we need to remove null elements (assets not loaded)
        for(int i = 0; i < assetEntityArray.length; i++) {
        	AssetEntity assetEntity = assetEntityArray[i];
        	
        	if(assetEntity == null) {
        		bulkResult.addError(assetIds.get(i), ReviewJobConstants.ERROR.ASSET_NOT_FOUND);
        	} else {
        		entityList.add(assetEntity);            			
        	}
        }
        return entityList;
	}
	
	
	/**
	 * This method filters out assets that have not been assigned to the job that the tasks belong to
	 * @param reviewJobId
	 * @param assetEntityList
	 * @param bulkResult
	 * @param request
	 * @return Filtered AssetEntity list with only updatable assets
	 * @throws BaseTeamsException
	 */
	private List<AssetEntity> filterAssetsNotInReviewJob(TeamsIdentifier reviewJobId, 
			List<AssetEntity> assetEntityList,
			BulkAssetAssignmentResult bulkResult,
			TaskRequest request) throws BaseTeamsException {
		
		List<ReviewJobAssetEntity> existingJobAssetList = ReviewJobStorageManager.getInstance().retrieveAssetsByReviewJobId(reviewJobId, request.getStorageContext());
		// Membership is compared by original id, so any version of an asset whose original is in
		// the job passes.
		Set<TeamsIdentifier> existingOriginalIdSet = new HashSet<TeamsIdentifier>(existingJobAssetList.size());
		//add all asset ids to the set
		for(ReviewJobAssetEntity existingJobAsset : existingJobAssetList) {
			existingOriginalIdSet.add(existingJobAsset.getOriginalId());
		}
		
		//now, we add all criteria result for elements not updatable.
		List<AssetEntity> filteredAssetEntityList = new ArrayList<AssetEntity>(assetEntityList.size());
		for(AssetEntity assetEntity : assetEntityList) {
			// Assets outside the job are reported as NOT_REVIEW_MEMBER at job level and excluded
			// from every task.
			if(!existingOriginalIdSet.contains(assetEntity.getOriginalUoiId())) {
				bulkResult.addError(assetEntity.getAsset().getAssetId(), ReviewJobConstants.ERROR.NOT_REVIEW_MEMBER);
			} else {
				filteredAssetEntityList.add(assetEntity);
			}
		}     
		return filteredAssetEntityList;

	}
	

	/**
	 * filters out duplicated assets before adding them to a specific task
	 * @param taskId
	 * @param assetEntityList
	 * @param taskLevelResult
	 * @param request
	 * @return map of original asset id to the AssetEntity to add
	 * @throws BaseTeamsException
	 */
	private Map<TeamsIdentifier, AssetEntity> filterDuplicateAssetsFromTask(TeamsIdentifier taskId, 
			List<AssetEntity> assetEntityList,
			BulkAssetAssignmentResult.TaskLevelResult taskLevelResult,
			TaskRequest request) throws BaseTeamsException {
		
		Map<TeamsIdentifier, AssetEntity> taskOriginalIdEntityMap = new HashMap<TeamsIdentifier, AssetEntity>();
		
		//let's retrieve existing assets to avoid duplicates...
		List<ReviewJobAssetEntity> existingTaskAssetList = ReviewJobStorageManager.getInstance().retrieveAssetsByTaskId(taskId, request.getStorageContext());
		
		Set<TeamsIdentifier> existingOriginalIdSet = new HashSet<TeamsIdentifier>(existingTaskAssetList.size());
		for(ReviewJobAssetEntity existingJobAsset : existingTaskAssetList) {
			existingOriginalIdSet.add(existingJobAsset.getOriginalId());
		}
		
		for(AssetEntity assetEntity : assetEntityList) {
			TeamsIdentifier originalId = assetEntity.getOriginalUoiId();
			
			// An asset already on the task, matched by original id, is reported per task as
			// EXISTING_ELEMENT.
			if(existingOriginalIdSet.contains(originalId)) {
				//well... asset already exists in the current task
				taskLevelResult.addError(assetEntity.getAsset().getAssetId(), ReviewJobConstants.ERROR.EXISTING_ELEMENT);  
			} else {
				//validate if the original id corresponding to the asset has already been added in this call.
				if(taskOriginalIdEntityMap.containsKey(originalId)) {
					taskLevelResult.addError(assetEntity.getAsset().getAssetId(), ReviewJobConstants.ERROR.EXISTING_ELEMENT);
				} else {
					//add element to map
					taskOriginalIdEntityMap.put(originalId, assetEntity);
				}
			}
		}
		// Keys are original ids; these are what get persisted for the task.
		return taskOriginalIdEntityMap;
	}
}
