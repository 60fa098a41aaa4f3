/*
 * Returns one page of the assets in a single review task, keyed by task id rather than by job.
 * executeTask fills a default or missing task id into the selection and loads the task to confirm
 * that it exists. It then uses the task's review job id both to find a proxy session and to set on
 * the data request, before delegating to RetrievePagedAssetListTask. Start index and count stay 0
 * unless setPagingDetails is called before execution.
 */
package com.eldanex.server.reviewjob.task;

import com.eldanex.asset.AssetList;
import com.eldanex.asset.selection.ReviewJobSelectionContext;
import com.eldanex.asset.selection.SelectionContext;
import com.eldanex.asset.services.AssetDataLoadRequest;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.reviewjob.ReviewJobTask;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.task.RetrievePagedAssetListTask;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.reviewjob.entity.ReviewJobStorageManager;
import com.eldanex.server.reviewjob.utils.ReviewJobUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This Task retrives available assets based on the criteria defined by the review job asset selection context. 
 */

public class RetrieveAssetListByTaskIdTask extends TeamsTask<AssetList>{

	private static final Log log = LogFactory.getLog(RetrieveAssetListByTaskIdTask.class);
	
    private static String[] validFields = 
		{"name",
	    "contentType",
	    "dateImported",
	    "creatorId.teamsId"};
    
    private static String[] assetFields = {
		"name",
	    "contentType",
	    "dateImported",
	    "creatorId.teamsId"};
    
    
    private TeamsIdentifier _taskId;
    private SelectionContext _selection;
    private AssetDataLoadRequest _dataRequest;
    /**
     * Both default to 0 and reach RetrievePagedAssetListTask unchanged.
     */
    private Long _startIndex;
    private Long _count;
    
    /**
     * Creates a new instance of RetrieveAssetListByTaskIdTask
     */
    public RetrieveAssetListByTaskIdTask(TeamsIdentifier taskId, SelectionContext selection, AssetDataLoadRequest dataRequest) {
        _taskId=taskId;
        _selection=selection;
        _dataRequest=dataRequest;
        _startIndex=0l;
        _count=0l;
    }
    
    /**
     * Sets paging information
     * @param startIndex
     * @param count
     */
    public void setPagingDetails(Long startIndex, Long count)
    {
    	// Values are stored as given, including null, and only affect runs that start after this
    	// call.
    	_startIndex=startIndex;
    	_count=count;
    }
    
    /**
     * Validates the parameters for this task
     * @param request the request for this task
     * @param session the currently logged in user
     * @throws BaseTeamsException
     */
     @Override
     protected void validateRequestAndParameters(TaskRequest request, SecuritySession session)
             throws BaseTeamsException
     {
         
         // Only the task id is required; the selection may be null.
         super.assertParameterNotNull("ReviewJob Task ID", _taskId);
     }
    
    @Override
    protected TaskResult<AssetList> executeTask(TaskRequest request,
            SecuritySession session) throws BaseTeamsException 
    {
    	log.trace(">>>ExecuteTask. RetrieveReviewJobAssetListByTaskIdTask");
    	
    	// With no selection, a review job selection for this task sorted by "name" is built. An
    	// existing review job selection only gets the task id if it has none, and any other
    	// selection type is passed on unchanged.
    	if(_selection==null)
    	{
    		ReviewJobSelectionContext selectionContext = new ReviewJobSelectionContext();
    		selectionContext.setTaskId(_taskId);
    		selectionContext.setSortField("name");
    		_selection=selectionContext;
    	}
    	else if (_selection instanceof ReviewJobSelectionContext)
    	{
    		if(((ReviewJobSelectionContext)_selection).getTaskId()==null)
    		{
    			((ReviewJobSelectionContext)_selection).setTaskId(_taskId);
    		}
    	}
    	
    	//ensure task id is valid
    	ReviewJobTask task =
            ReviewJobStorageManager.getInstance().retrieveReviewJobTaskById(_taskId,session,request.getStorageContext());
        // The task lookup uses the caller's session; an unknown id is logged and passed to
        // assertParameter with a false condition.
        if(task == null)
        {
            log.warn("An invalid review job task id specified:"+_taskId);
            super.assertParameter("Review Job Task ID", task != null, "Invalid Review Job Task ID specified.");
        }
        
        SecuritySession activeSession = session;
    	// The task's review job id, not the task id, determines the proxy session; the caller's
    	// session is kept when no proxy is returned.
    	SecuritySession proxySession = 
    		ReviewJobUtils.getProxySecuritySessionByJobId(task.getReviewJobId(),request,session);
    	if(proxySession != null)
    		activeSession = proxySession;
    	
    	// The caller's data request is modified in place with the approval-summary flag and the
    	// task's job id, so the loaded approval data is for the job that owns the task.
    	_dataRequest.setLoadReviewJobApprovalSummary(true);
    	_dataRequest.setReviewJobId(task.getReviewJobId());
    	
    	RetrievePagedAssetListTask retrieveTask = new RetrievePagedAssetListTask(_selection, _dataRequest, _startIndex, _count);
    	TaskResult<AssetList> result=retrieveTask.execute(request, activeSession);
    	
    	log.trace("<<<ExecuteTask. RetrieveReviewJobAssetListByTaskIdTask");
    	
    	return result;
    }
    
    

}
