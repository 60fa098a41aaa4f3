package com.eldanex.server.reviewjob.task;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.asset.selection.SelectionContext;
import com.eldanex.common.NameValue;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.reviewjob.ReviewJobConstants;
import com.eldanex.reviewjob.ReviewJobResult;
import com.eldanex.reviewjob.ReviewJobTask;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.entity.AssetEntity;
import com.eldanex.server.asset.selection.task.SelectionContextTask;
import com.eldanex.server.asset.task.RetrieveAssetsTask;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.reviewjob.entity.ReviewJobAssetEntity;
import com.eldanex.server.reviewjob.entity.ReviewJobStorageManager;
import com.eldanex.server.reviewjob.utils.ReviewJobUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import evsara.common.common.WorkflowEvents;

/**
 * Removes assets from a review job task. Built from a task id plus either an asset id list and/or
 * selection context, or a ready list of review job asset entities.
 */
public class RemoveAssetsFromTaskTask extends ReviewJobBaseTask<ReviewJobResult>
{
	private static final Log log = LogFactory
			.getLog(RemoveAssetsFromTaskTask.class);
	TeamsIdentifier _taskId;
	List<AssetIdentifier> _assetIdList;
	List<ReviewJobAssetEntity> _rvAssetList;
	List<TeamsIdentifier> _rvOriginalIdList;
	SelectionContext _selection;
	
	public RemoveAssetsFromTaskTask(TeamsIdentifier taskId, List<AssetIdentifier> assetIdList, SelectionContext selection)
	{
		_taskId = taskId;
		_assetIdList = assetIdList;
		_selection = selection;
	}
	
	/**
	 * With this constructor validation checks only the task id; the asset id checks are skipped.
	 */
	public RemoveAssetsFromTaskTask(TeamsIdentifier taskId, List<ReviewJobAssetEntity> rvAssetList)
	{
		_taskId = taskId;
		_rvAssetList = rvAssetList;
	}

	/*
	 * (non-Javadoc)
	 * @see
	 * com.eldanex.server.common.task.TeamsTask#validateRequestAndParameters(
	 * com.eldanex.server.common.task.TaskRequest,
	 * com.eldanex.security.SecuritySession)
	 */
	@Override
	protected void validateRequestAndParameters(TaskRequest request,
		SecuritySession session) throws BaseTeamsException
	{		
		// A task id is always needed. A supplied review asset list means the other parameters are
		// not checked. Otherwise ids or a selection are needed. An id list, if given, must not be empty.
		super.assertParameterNotNull("Review Job Task ID", _taskId);
		if (_rvAssetList == null) {
			super.assertParameter("Asset ID List", _selection != null || _assetIdList != null, "Asset ID List or Selection Context must be specified for remove operation.");
			if (_assetIdList != null) {
				super.assertListNotEmpty("Asset ID List", _assetIdList);
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * @see
	 * com.eldanex.server.common.task.TeamsTask#executeTask(com.eldanex.server
	 * .common.task.TaskRequest, com.eldanex.security.SecuritySession)
	 */
	@Override
	protected TaskResult<ReviewJobResult> executeTask(TaskRequest request, SecuritySession session)
		throws BaseTeamsException
	{
		log.trace(">>>ExecuteTask. RemoveAssetsFromReviewTaskTask");
	    
		TaskResult<ReviewJobResult> result = new TaskResult();
		ReviewJobResult rvResult = new ReviewJobResult(); 
	    ReviewJobTask reviewJobTask = null;
	
	    // The lookup runs before the admin check, because authorization needs the task's review
	    // job id.
	    reviewJobTask = ReviewJobStorageManager.getInstance().retrieveReviewJobTaskById(_taskId, session, request.getStorageContext());
	    
	    if (reviewJobTask == null)
	    {
	    	log.warn("An invalid review job task id specified:" + _taskId);
	    	// This assertion always fails here, since reviewJobTask is null. It throws before the
	    	// dereference below.
	    	super.assertParameter("Review Job Task ID", reviewJobTask != null, "Invalid Review Job Task ID specified.");	    	
	    }
	    		
	    boolean isAdmin = ReviewJobUtils.isValidAdmin(request, reviewJobTask.getReviewJobId(), session.getUserId());
	
	    if (!isAdmin)
	    {
	    	throw new BaseTeamsException("message.error.reviewjob.not-authorized", null);
	    }
	
	    SecuritySession activeSession = session;
	
	    // Impersonate the job owner, when a proxy session is available, to load the assets
	    	    
   		SecuritySession proxySession = ReviewJobUtils.getProxySecuritySessionByJobId(reviewJobTask.getReviewJobId(), request, session);
   		
   	    List<TeamsIdentifier> deleteIdList = new ArrayList();

	    if (proxySession != null) 
   		{
	    	// Assets are loaded and matched under the owner's proxy session when one exists.
	    	// Authorization and the event still use the caller's session.
	    	activeSession = proxySession;
   		}
	    
	    // Load the review job asset list and perform validation to make sure that asset list only includes
	    // review job assets
	    if (_rvAssetList == null) {
		    prv_expandSelectionContext(request, activeSession);	    
		    prv_loadReviewAssetList(rvResult, deleteIdList, request, activeSession);	    	
	    } else {
	    	_rvOriginalIdList = new ArrayList();
	    	for (ReviewJobAssetEntity rvAsset:_rvAssetList) {
	    		_rvOriginalIdList.add(rvAsset.getOriginalId());
	    	}
	    }
	    
	    // If explicit ids were given and none matched the task, this is a not-found error. A
	    // selection-only call that matched nothing fails the assertions below instead.
	    if ((_rvAssetList == null) || (_rvAssetList.isEmpty()))
	    {
	    	if (_assetIdList != null)
	    	{
	    		throw new BaseTeamsException("message.error.reviewjob.asset.not-found", null);
	    		
	    	}
	    	
	       	// If it is called from within the Review Job Framework, then we must have a review asset list.
    	    super.assertParameterNotNull("Review Job Asset List", _rvAssetList);	    	
	    	super.assertListNotEmpty("Review Job Asset List", _rvAssetList);
	    }
	    
	    // This path is taken only when the list was passed in, or when matching added no ids. The
	    // original ids from the review asset list then become the valid ids.
	    if (deleteIdList.isEmpty()) {
		    for (ReviewJobAssetEntity rvAsset:_rvAssetList) {
		    	deleteIdList.add(rvAsset.getOriginalId());
		    }	    	
	    }
	    
	    // Remove the assets from the task in the database; on failure every asset is reported as a database error
	    try {
	    	// The database removal is given _rvOriginalIdList, which prv_loadReviewAssetList fills,
	    	// or which is built from the ready list on the other constructor path.
	    	ReviewJobStorageManager.getInstance()
	        .removeAssetsFromReviewJobTask(_taskId, _rvOriginalIdList, request.getStorageContext());
	        
	        rvResult.setValidIdList(deleteIdList);
	        		
	    }
	    catch (Exception e) 
		{	
	    	// Any failure marks every matched asset as a database error rather than aborting the
	    	// task. The event below is still raised.
	    	for (ReviewJobAssetEntity elem: _rvAssetList) {	    		
	    		rvResult.appendError(elem.getOriginalId(), ReviewJobConstants.ERROR.DATABASE_ERROR);	    		
	    	}
	     }
		
	    result.setResultObject(rvResult);

	    
		if (!request.isEventSendingSuppressed())
		{
			List<NameValue> dataList = new ArrayList();
			String message = "Assets have been removed from a review job task.";		
			
			for (ReviewJobAssetEntity asset: _rvAssetList) {
				dataList.add(new NameValue("Asset Id", asset.getOriginalId().asString()));				
			}
			
			// One NameValue per removed asset's original id goes into the event data.
			raiseReviewJobTaskEvent(session, WorkflowEvents.REMOVE_ASSETS_FROM_REVIEWJOBTASK_EVENT_ID, reviewJobTask, 22, dataList, message);		
		}

		log.trace("<<<ExecuteTask. RemoveAssetsFromReviewTaskTask");
	    
		return result;
	}
	
	/**
	 * Matches each loaded asset to the task's existing review assets by original id and version.
	 * Matches go into _rvAssetList and _rvOriginalIdList, and their asset ids into deleteIdList.
	 * Assets with no match are recorded as NOT_TASK_MEMBER errors. Only the first match per asset
	 * is taken.
	 */
	private void prv_loadReviewAssetList(ReviewJobResult result, List<TeamsIdentifier> deleteIdList, TaskRequest request, SecuritySession session) throws BaseTeamsException {
		AssetEntity[] assetEntityList = null;
		
		log.debug("Loading assets...");

		RetrieveAssetsTask task = new RetrieveAssetsTask(_assetIdList);
		TaskResult<AssetEntity[]> assetResult = task.execute(request, session);
		assetEntityList = assetResult.getResultObject();

		log.debug("Assets loaded....");
		
		// Retrieve existing Review Asset IDs
		List<ReviewJobAssetEntity> exstgElements = ReviewJobStorageManager.getInstance().retrieveAssetsByTaskId(_taskId, request.getStorageContext());
		// Both lists are rebuilt on every call, so any earlier values are dropped.
		_rvAssetList = new ArrayList();
        _rvOriginalIdList = new ArrayList();
		
	    TeamsIdentifier originalId;
	    TeamsIdentifier xstgOriginalId;
	    int version,xstgVersion;
        boolean checkResult = false;
        
        for (int i=0; i<assetEntityList.length; i++) 
        {
	    	AssetEntity entity = assetEntityList[i];
        	originalId = entity.getOriginalUoiId();	    			
		    version = entity.getAsset().getVersion();
		    
		    checkResult = false;
		    
		    if ((exstgElements!=null) && (!exstgElements.isEmpty())) 
            {           	
            	for (ReviewJobAssetEntity rvAsset :exstgElements)
                {                	
                	xstgOriginalId = rvAsset.getOriginalId();
		        	xstgVersion = rvAsset.getVersion();  
		        	
				    // The version must match too. The same asset at another version counts as not
				    // a member.
				    if ((originalId.equals(xstgOriginalId)) && (version == xstgVersion))  
		        	{
		        		checkResult = true;
		        		_rvAssetList.add(rvAsset);	
		        		_rvOriginalIdList.add(rvAsset.getOriginalId());
		        		deleteIdList.addAll(entity.getAsset().getAssetId().asTeamsIdList());
		        		break;
		        	}
                }
            }
		    
		    if (!checkResult) {
		    	result.appendError(entity.getEntityId(), ReviewJobConstants.ERROR.NOT_TASK_MEMBER);
		    }
        }
	}

	private void prv_expandSelectionContext(TaskRequest request, SecuritySession session) throws BaseTeamsException {
		// A null selection leaves _assetIdList as it is.
		if (_selection == null) {
			return;
		}
		
	    SelectionContextTask selConTask = new SelectionContextTask(_selection);
	    List<TeamsIdentifier> assetIds = (List) selConTask.execute(request, session).getResultObject();
	    
	    if (assetIds != null && assetIds.size() > 0)
	    {
	    	// Selection results are appended to any explicit ids, so an id named both ways appears
	    	// twice.
	    	if (_assetIdList == null) {
	    		_assetIdList =  new ArrayList<AssetIdentifier>();
	    	}
	    	
	    	for (TeamsIdentifier id:assetIds) {
		    		_assetIdList.add(new AssetIdentifier(id.asString()));
	    	}
	    }
		else {
			log.warn("The selection context doesn't return any assets to remove from the reviewJob Task with id:" + _taskId);
	    	// An empty selection is allowed only when explicit ids were also supplied.
	    	super.assertParameterNotNull("Asset ID list", _assetIdList);
		}
	}
}
