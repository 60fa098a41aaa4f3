/*
 * Returns one page of the assets in a review job, described by a selection context and a data-load
 * request. executeTask fills a default or missing review job id into the selection and checks that
 * the job exists. It then switches to the job's proxy session when there is one, marks the data
 * request to load the job's approval summary, and delegates to RetrievePagedAssetListTask. Paging
 * must be set through setPagingDetails before execution; otherwise start index and count stay 0.
 */
package com.eldanex.server.reviewjob.task;

import com.eldanex.asset.AssetList;
import com.eldanex.asset.selection.ReviewJobSelectionContext;
import com.eldanex.asset.selection.SelectionContext;
import com.eldanex.asset.services.AssetDataLoadRequest;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.reviewjob.ReviewJob;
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
 *
 * RetrieveAssetListByJobIdTask
 * 
 */

public class RetrieveAssetListByJobIdTask extends TeamsTask<AssetList>{

	private static final Log log = LogFactory.getLog(RetrieveAssetListByJobIdTask.class);
	
    private static String[] validFields = {"dueDate",
		"approvalState.name",
		"name",
	    "contentType",
	    "dateImported",
	    "creatorId.teamsId"};
    
    private static String[] reviewFields = {"dueDate",
		"approvalState.name"};
    
    private static String[] assetFields = {
		"name",
	    "contentType",
	    "dateImported",
	    "creatorId.teamsId"};
    
    
    private TeamsIdentifier _reviewJobId;
    private SelectionContext _selection;
    private AssetDataLoadRequest _dataRequest;
    /**
     * Both default to 0 and are passed unchanged to RetrievePagedAssetListTask.
     */
    private Long _startIndex;
    private Long _count;
    
    /**
     * Creates a new instance of RetrieveAssetListByJobIdTask
     */
    public RetrieveAssetListByJobIdTask(TeamsIdentifier reviewId, SelectionContext selection, AssetDataLoadRequest dataRequest) {
        _reviewJobId=reviewId;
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
    	// Takes effect only if called before the task runs; the values are stored without checks.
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
         
         // Only the job id is required; a null selection is allowed and replaced in executeTask.
         super.assertParameterNotNull("ReviewJob ID", _reviewJobId);
     }
    
    @Override
    protected TaskResult<AssetList> executeTask(TaskRequest request,
            SecuritySession session) throws BaseTeamsException 
    {
    	log.trace(">>>ExecuteTask. RetrieveReviewJobAssetListByJobIdTask");
    	
    	// With no selection, a review job selection for this job sorted by "name" is built.
    	if(_selection==null)
    	{
    		ReviewJobSelectionContext selectionContext = new ReviewJobSelectionContext();
    		selectionContext.setReviewJobId(_reviewJobId);
    		selectionContext.setSortField("name");
    		_selection=selectionContext;
    	}
    	else if (_selection instanceof ReviewJobSelectionContext)
    	{
    		// A caller's review job selection without a job id is changed in place to point at
    		// this job; other SelectionContext types are passed on as they are.
    		if(((ReviewJobSelectionContext)_selection).getReviewJobId()==null)
    		{
    			((ReviewJobSelectionContext)_selection).setReviewJobId(_reviewJobId);
    		}
    	}
    	
    	//ensure job id is valid
    	ReviewJob reviewJob=ReviewJobStorageManager.getInstance().retrieveReviewJobById(_reviewJobId,request.getStorageContext());
        if(reviewJob == null)
        {
            log.warn("An invalid review job id specified:"+_reviewJobId);
            super.assertParameter("Review Job ID", reviewJob != null, "Invalid Review Job ID specified.");
        }
        
        SecuritySession activeSession = session;
    	// The proxy session is resolved from the loaded job itself; when it is null, the caller's
    	// session is used for the paged retrieval.
    	SecuritySession proxySession =ReviewJobUtils.getProxySecuritySession(reviewJob,request,session);
    	if(proxySession != null)
    		activeSession = proxySession;
    	
    	// The caller's data request object is modified, so after the call it carries this job id
    	// and the approval-summary flag.
    	_dataRequest.setReviewJobId(_reviewJobId);
    	_dataRequest.setLoadReviewJobApprovalSummary(true);
    	
    	RetrievePagedAssetListTask retrieveTask = new RetrievePagedAssetListTask(_selection, _dataRequest, _startIndex, _count);
    	TaskResult<AssetList> result=retrieveTask.execute(request, activeSession);
    	
    	log.trace("<<<ExecuteTask. RetrieveReviewJobAssetListByJobId");
    	
    	return result;
    }
    
    

}
