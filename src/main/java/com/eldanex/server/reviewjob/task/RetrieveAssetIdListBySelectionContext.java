/*
 * Builds the list of asset ids that belong to a review, either for a whole review job or for one
 * review task, applying the sort field, content filter and version limit. executeTask resolves and
 * checks the review job, loads the review's assets, and fetches their versions under the job's
 * proxy session when one exists. It then hands the versions to one of two ordering helpers: sort
 * fields in reviewFields go through prv_sortByReview, all others through prv_sortByAssets. Both
 * helpers drop versions through prv_verifyAssetVersion. The request is kept in _thisRequest so
 * that the approval-state sort can reach storage.
 */
package com.eldanex.server.reviewjob.task;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.asset.selection.ReviewJobSelectionContext;
import com.eldanex.asset.selection.ReviewJobSelectionContext.ReviewJobAssetContentFilter;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.reviewjob.ReviewJob;
import com.eldanex.reviewjob.ReviewJobTask;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.entity.AssetEntity;
import com.eldanex.server.asset.task.BatchRetrieveAssetVersionsSortedTask;
import com.eldanex.server.asset.task.BatchRetrieveAssetVersionsTask;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.reviewjob.entity.ReviewJobAssetApprovalEntity;
import com.eldanex.server.reviewjob.entity.ReviewJobAssetEntity;
import com.eldanex.server.reviewjob.entity.ReviewJobStorageManager;
import com.eldanex.server.reviewjob.utils.ReviewJobUtils;
import com.eldanex.server.system.task.SystemSettingTaskHelper;
import java.util.Arrays;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This Task retrives review asset id list by Job Id and Task Id based on selection context. 
 */

public class RetrieveAssetIdListBySelectionContext extends TeamsTask<List<AssetIdentifier>>{

	private static final Log log = LogFactory.getLog(RetrieveAssetIdListBySelectionContext.class);
	
    /**
     * Sort fields accepted by validateRequestAndParameters; any other non-null sort field is
     * rejected.
     */
    private static String[] validFields = {"dueDate",
		"approvalState.name",
		"name",
	    "contentType",
	    "dateImported",
	    "creatorId.teamsId"};
    
    /**
     * Sort fields taken from review data rather than asset data; when the sort field is one of
     * these, executeTask uses the ungrouped batch version lookup and keeps the review's own order.
     */
    private static String[] reviewFields = {"dueDate",
		"approvalState.name"};
    
    private static String[] assetFields = {
		"name",
	    "contentType",
	    "dateImported",
	    "creatorId.teamsId"};
    
    /**
     * May start null when built from a selection context that only has a task id; executeTask then
     * fills it from the task.
     */
    private TeamsIdentifier _reviewJobId;
    
    private TeamsIdentifier _taskId;  
    
    private String _sortField;
    
    private boolean _sortAscending=true;
    
    /**
     * When false, at most one version per review asset is returned, whatever the system setting
     * says.
     */
    private boolean _includeAllVersions = false;
    
    /**
     * Stays ALL when the first constructor is used, so prv_verifyAssetVersion then does no content
     * filtering.
     */
    private ReviewJobAssetContentFilter _contentFilter = ReviewJobAssetContentFilter.ALL;
    
    /**
     * Assigned at the start of executeTask; prv_sortByApprovalStatus reads its storage context, so
     * the helpers may only run after that assignment.
     */
    private TaskRequest _thisRequest = null;

    /**
     * Creates a new instance of RetrieveAssetIdListBySelectionContext
     */
    public RetrieveAssetIdListBySelectionContext(TeamsIdentifier reviewId, 
    	String sortField, boolean sortAscending, boolean includeAllVersions) {
        
        // Leaves _taskId null, so results are fetched for the whole review job, already sorted by
        // the given field.
        _reviewJobId=reviewId;
        _sortField=sortField;
        _sortAscending=sortAscending;
        _includeAllVersions = includeAllVersions;
    }
    
    public RetrieveAssetIdListBySelectionContext(ReviewJobSelectionContext selection)
    {
    	_reviewJobId = selection.getReviewJobId();
    	_taskId = selection.getTaskId();
    	_sortField=selection.getSortField();
        _sortAscending=selection.isSortAscending();
        _includeAllVersions = selection.includeAllVersions();
        _contentFilter = selection.getContentFilter();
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
         // With no task id the review job id is required; with a task id the job id may be null
         // and is looked up later. The next assert states the same either-or rule.
         if(_taskId==null) //if not retrieving reviews by task
         super.assertParameterNotNull("ReviewJob ID", _reviewJobId);
         
         super.assertParameter("ReviewJob ID", _reviewJobId!=null || _taskId!=null, "Must specify a review job ID or task ID");
         if(_sortField!=null)
         {
             // Membership is an exact, case-sensitive match, so "Name" is refused while "name"
             // passes.
             super.assertParameter("sortField", Arrays.asList(validFields).contains(_sortField), "Invalid sort field specified.");
         }
     }
    
    @Override
    protected TaskResult<List<AssetIdentifier>> executeTask(TaskRequest request,
            SecuritySession session) throws BaseTeamsException 
    {
    	log.trace(">>>ExecuteTask. RetrieveAssetIdListByJobIdTask");
    	boolean sortByAsset = true;
    	List<ReviewJobAssetEntity> reviewAssetList =null;
    	_thisRequest = request;
    	// sortByAsset stays true unless the field is a review field. A null sort field is replaced
    	// by "name", an asset field, and because the field itself is overwritten, any later run of
    	// this instance also sorts by name.
    	if(_sortField != null)
    	{
    		if (Arrays.asList(reviewFields).contains(_sortField)) 
    		{

    			sortByAsset = false;
    		}
    	}
    	else
    		_sortField ="name";
    	
    	TaskResult<List<AssetIdentifier>> taskResult = new TaskResult<List<AssetIdentifier>>();
    	List<AssetIdentifier> assetIdList = new ArrayList<AssetIdentifier>();
        
    	//If this is a task, get its associated review job id. If not, the review id is required
    	if(_reviewJobId==null)
    	{
    		// The task lookup runs with the caller's session; if the id is unknown, the failure is
    		// logged and passed to assertParameter with a false condition.
    		ReviewJobTask rvTask = 
	            ReviewJobStorageManager.getInstance().retrieveReviewJobTaskById(_taskId,session,request.getStorageContext());
    		if(rvTask == null)
            {
                log.warn("An invalid review job task id specified:"+_taskId);
                super.assertParameter("Review Job task ID", rvTask != null, "Invalid Review Job Task ID specified.");
            }
    		
    		// From here on _reviewJobId is set, which the proxy-session lookup and
    		// prv_sortByApprovalStatus need.
    		_reviewJobId=rvTask.getReviewJobId();
    	}
    	else
    	{
	    	//ensure job id is valid
	    	ReviewJob reviewJob=ReviewJobStorageManager.getInstance().retrieveReviewJobById(_reviewJobId,request.getStorageContext());
	    	if(reviewJob == null)
	        {
	            log.warn("An invalid review job id specified:"+_reviewJobId);
	            super.assertParameter("Review Job ID", reviewJob != null, "Invalid Review Job ID specified.");
	        }
    	}
    	
    	// For a whole job the storage layer is asked for the review assets sorted by the sort
    	// field; for a task no sort is requested here, and only the later helper imposes an order.
    	if(_taskId == null)
    	{
    		reviewAssetList = ReviewJobStorageManager.getInstance().retrieveAssetsByReviewJobIdSorted(_reviewJobId,_sortField, 
    			_sortAscending, request.getStorageContext());
    	}
    	else
    	{
    		reviewAssetList = ReviewJobStorageManager.getInstance().retrieveAssetsByTaskId(_taskId, request.getStorageContext());
    	}
    	
        // With no review assets the method returns an empty list, not null.
        if(reviewAssetList != null && !reviewAssetList.isEmpty())
        {
        	// Versions are looked up by each review asset's original id, which ties all versions
        	// of one asset together.
        	List<TeamsIdentifier> originalIdInReviewList = new ArrayList<TeamsIdentifier>();
            for(ReviewJobAssetEntity reviewAsset: reviewAssetList)
        		originalIdInReviewList.add(reviewAsset.getOriginalId());
            
            SecuritySession activeSession = session;
            // A proxy session for the job, when one exists, replaces the caller's session for the
            // version lookups.
            SecuritySession proxySession =ReviewJobUtils.getProxySecuritySessionByJobId(_reviewJobId,request,session);
        	if(proxySession != null)
        		activeSession = proxySession;
        	
        	// The setting defaults to 1. For example, a setting of 3 gives up to three versions
        	// per asset when all versions are included and one version otherwise.
        	int numberOfPreviousVersionForReview = SystemSettingTaskHelper.getIntSystemSetting("CREATIVEREVIEW", 
                    "VIKI","NUMBER_OF_PREVIOUS_VERSION_FOR_REVIEW",1);
        	
        	if(!_includeAllVersions)
        		numberOfPreviousVersionForReview =1;
        		
    	       if(sortByAsset)
    	        {
    	        	// The sorted batch task returns one flat list ordered by the sort field, and
    	        	// prv_sortByAssets keeps that order.
    	        	BatchRetrieveAssetVersionsSortedTask retrieveVersionsTask = new BatchRetrieveAssetVersionsSortedTask(originalIdInReviewList,_sortField, _sortAscending);
    	        	TaskResult<List<AssetEntity>> retrieveVersionsTaskResult = retrieveVersionsTask.execute(request,activeSession);
    	        	List<AssetEntity> assetVersionList =  retrieveVersionsTaskResult.getResultObject();
    	        	assetIdList= prv_sortByAssets(reviewAssetList,assetVersionList,numberOfPreviousVersionForReview);
    	            	            
    	        }else
    	        {
    	        	// The ungrouped batch task returns versions keyed by original id, and
    	        	// prv_sortByReview walks the review assets in their own order.
    	        	BatchRetrieveAssetVersionsTask retrieveVersionsTask = new BatchRetrieveAssetVersionsTask(originalIdInReviewList);
    	        	TaskResult<Map<TeamsIdentifier,List<AssetEntity>>> retrieveVersionsTaskResult = retrieveVersionsTask.execute(request,activeSession);
    	        	Map<TeamsIdentifier,List<AssetEntity>> assetVersionMap =  retrieveVersionsTaskResult.getResultObject();
    	            assetIdList = prv_sortByReview(reviewAssetList,assetVersionMap,numberOfPreviousVersionForReview);
    	        }
	        	
	        	taskResult.setResultObject(assetIdList);
	            log.trace("<<<ExecuteTask. RetrieveAssetIdListByJobId");
                return taskResult;
        	}
        
        taskResult.setResultObject(assetIdList);
        return taskResult;
        
    }
    
    /**
     * For each review asset in list order, takes up to previousVersionsForReview versions from its
     * original id's map entry that pass prv_verifyAssetVersion, in the order that entry lists
     * them. Review assets with no entry add nothing. The result is reordered by approval state
     * only when that is the sort field; for "dueDate" the review asset order stands.
     */
    private List<AssetIdentifier> prv_sortByReview(List<ReviewJobAssetEntity> reviewAssetList,Map<TeamsIdentifier,List<AssetEntity>> assetVersionMap,int previousVersionsForReview) throws BaseTeamsException
    {
    	List<AssetIdentifier> assetIdList = new ArrayList<AssetIdentifier>();
    	for(ReviewJobAssetEntity reviewAsset: reviewAssetList)
        {
    		List<AssetEntity> versionList = assetVersionMap.get(reviewAsset.getOriginalId());
    		if(versionList !=null)
    		{
    			int addedVersions = 0;
    			for(AssetEntity version : versionList)
    			{
    				if(prv_verifyAssetVersion(version, reviewAsset.getVersion()))
    				{
		    			AssetIdentifier assetId = version.getAsset().getAssetId();
		    			assetIdList.add(assetId);
		    			addedVersions++;
		    			// Only accepted versions count, so deleted or filtered-out versions do not
		    			// use up the limit.
		    			if(addedVersions == previousVersionsForReview)
		    					break;
    				}	
    			}
    		}
    	}
    	
    	if("approvalState.name".equals(_sortField))
    	{
    		assetIdList = prv_sortByApprovalStatus(assetIdList) ;
    	}
    	return assetIdList;
    }
    
    /**
     * Reorders ids by the stored approval order for the job, fetched sorted by _sortField and
     * _sortAscending. Each id goes to the place of its first doc-level approval if it has one,
     * otherwise to its first approval. Ids with no approval follow in their incoming order.
     * Example: approvals [A non-doc, B doc, A doc] and input [A, B, C] give [B, A, C].
     */
    private List<AssetIdentifier> prv_sortByApprovalStatus(List<AssetIdentifier> assetIdList) throws BaseTeamsException{
		
    	List<AssetIdentifier> sortedIdList = new ArrayList<AssetIdentifier>();
    	List<ReviewJobAssetApprovalEntity> sortedEntityList = ReviewJobStorageManager.getInstance().retrieveAssetApprovaListSorted(_reviewJobId,_sortField, 
    			_sortAscending,  _thisRequest.getStorageContext());
    	List<AssetIdentifier> sortedDocLevelApprovals = new ArrayList<AssetIdentifier>();
    	
    	//Keep a list of all the doc level approvals available.
    	for(ReviewJobAssetApprovalEntity approvalEntity : sortedEntityList)
    		if(approvalEntity.isDocLevelApproval())
    			sortedDocLevelApprovals.add(approvalEntity.getAssetId());
    	
    	for(ReviewJobAssetApprovalEntity approvalEntity : sortedEntityList)
    	{
    		AssetIdentifier entityId = approvalEntity.getAssetId(); 
    		// Skips ids already placed and non-doc-level entries of assets that also have a
    		// doc-level approval; approvals for ids not in assetIdList are ignored.
    		if(sortedIdList.contains(entityId))
    			continue;
    		else if(sortedDocLevelApprovals.contains(entityId) && !approvalEntity.isDocLevelApproval())
    			continue;
    		else if(assetIdList.contains(entityId))
    			sortedIdList.add(entityId);	
    	}
    	
    	//Now go through the asset id list and identify any assets that are not in the sorted list and attach them.
    	for(AssetIdentifier assetId : assetIdList)
    	{
    		if(!sortedIdList.contains(assetId))
    		{
    			sortedIdList.add(assetId);
    		}
    	}
    	
    	return sortedIdList;
	}
    
    /**
     * Keeps, for each original id, the highest previousVersionsForReview valid version numbers,
     * then emits asset ids in the order of the sorted version list.
     */
    private List<AssetIdentifier> prv_sortByAssets(List<ReviewJobAssetEntity> reviewAssetList,List<AssetEntity> assetVersionList,int previousVersionsForReview)
    {
    	List<AssetIdentifier> assetIdList = new ArrayList<AssetIdentifier>();
    	Map <TeamsIdentifier,ReviewJobAssetEntity> reviewAssetMap = new HashMap<TeamsIdentifier,ReviewJobAssetEntity>();
    	Map<TeamsIdentifier,List<Integer>> assetVersionMap = new HashMap<TeamsIdentifier,List<Integer>> ();
    	ReviewJobAssetEntity rvAsset = null;
    	List<Integer> versionList = null;
    	
    	// If two review assets share an original id, the later one holds the map entry.
    	for(ReviewJobAssetEntity rvAssetEntity : reviewAssetList)
    		reviewAssetMap.put(rvAssetEntity.getOriginalId(), rvAssetEntity);
    	
    	for(AssetEntity asset : assetVersionList)
    	{
    		// Each version is matched to its review asset by original id to get the base version
    		// that prv_verifyAssetVersion compares against.
    		rvAsset = reviewAssetMap.get(asset.getOriginalUoiId());
    		if(prv_verifyAssetVersion(asset, rvAsset.getVersion()))
			{
    			versionList =assetVersionMap.get(asset.getOriginalUoiId());
    			if(versionList == null)
    			{
    				versionList = new ArrayList<Integer>();
    				versionList.add(asset.getAsset().getVersion());
    				assetVersionMap.put(asset.getOriginalUoiId(), versionList);
    			}
    			else
    			{
    				// When the list is full, the current version replaces the smallest kept one
    				// only if it is larger. Example with limit 2 and versions arriving as 3, 5, 4:
    				// [3], then [3, 5], then 3 is smallest and 4 > 3, giving [5, 4].
    				if(versionList.size() == previousVersionsForReview)
    				{
    					Integer currVersion = asset.getAsset().getVersion();
    					Integer smallestVersion = null;
    					for(Integer version : versionList)
    					{
    						if(smallestVersion == null)
    							smallestVersion =version;
    						else
    							if(version < smallestVersion)
    								smallestVersion = version;
    					}
    					
    					if(currVersion > smallestVersion)
    					{
    						// smallestVersion is an Integer, so this calls remove(Object) and
    						// drops that value, not the element at that index.
    						versionList.remove(smallestVersion);
    						versionList.add(currVersion);
    					}
    				}
    				else if(versionList.size() < previousVersionsForReview)
    				{
    					versionList.add(asset.getAsset().getVersion());
    				}
    			}
			}
    	}
    	
    	// The second pass walks the sorted list again, so the output follows the sort order rather
    	// than the order in which versions were kept.
    	for(AssetEntity asset : assetVersionList)
    	{
	    	versionList =assetVersionMap.get(asset.getOriginalUoiId());
	    	if(versionList != null)
	    		if(versionList.contains(asset.getAsset().getVersion()))    		
	    			assetIdList.add(asset.getAsset().getAssetId());
    	}
    	
    	return assetIdList;
    }
    
    /**
     * Rejects versions whose content state is "DELETED" or whose version number is below the
     * review's base version, then applies the content filter. NO_CONTENT keeps only content type
     * "NONE" in any case, CONTENT_ONLY keeps only other types, and any other filter keeps all.
     * Example: base 3 with version 2 gives false, and version 4 typed "none" under CONTENT_ONLY
     * also gives false.
     */
    private boolean prv_verifyAssetVersion(AssetEntity assetEntity , int reviewBaseVersion)
    {
    	boolean isValidAsset = false;
    	String contentState = assetEntity.getContentState();
    	String contentType = assetEntity.getContentType();
    	
    	boolean emptyContentAsset = false;
    	
    	if ((contentState != null) && ("DELETED".equals(contentState)))
        {
    		return false;
    	}
    	
    	if((contentType != null) && (contentType.compareToIgnoreCase("NONE") == 0))
    	{
    		emptyContentAsset = true;
    	}
    	
    	if(assetEntity.getAsset().getVersion() >=  reviewBaseVersion)
    	{
    		if(ReviewJobAssetContentFilter.NO_CONTENT.equals(_contentFilter))
    		{
    			if(emptyContentAsset)
    				isValidAsset = true;
    		}
    		else if(ReviewJobAssetContentFilter.CONTENT_ONLY.equals(_contentFilter))
    		{
    			if(!emptyContentAsset)
    				isValidAsset = true;
    		}
    		else
    			isValidAsset = true;
    	}
    	
    	return isValidAsset;
    }
}
