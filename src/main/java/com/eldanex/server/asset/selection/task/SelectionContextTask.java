/*
 * Resolves a selection context into a list of asset ids, optionally cut to one page. executeTask
 * can first rewrite the context's sort order from user preferences. It then stops early with an
 * empty list when a folder or explicit-id context points only at deleted assets. Otherwise it
 * sends the context to the SelectionContextTaskHelper method for its subtype and removes excluded
 * ids unless that helper already did. It then filters by permissions, deleted state and property
 * filters through AssetEntityStorageManager, and slices the page using the context's pageIndex and
 * pageSize. The startIndex and count fields are only handed to the helpers; final paging never
 * reads them.
 */
package com.eldanex.server.asset.selection.task;

import com.eldanex.asset.AssetConstants;
import com.eldanex.asset.AssetIdentifier;
import com.eldanex.asset.selection.AssetCollectionSelectionContext;
import com.eldanex.asset.selection.AssetIdsSelectionContext;
import com.eldanex.asset.selection.CategorySelectionContext;
import com.eldanex.asset.selection.FolderSelectionContext;
import com.eldanex.asset.selection.LightboxSelectionContext;
import com.eldanex.asset.selection.RecentAccessSelectionContext;
import com.eldanex.asset.selection.ReviewJobSelectionContext;
import com.eldanex.asset.selection.SearchSelectionContext;
import com.eldanex.asset.selection.SelectionContext;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.entity.AssetEntity;
import com.eldanex.server.asset.entity.AssetEntityStorageManager;
import com.eldanex.server.asset.task.RetrieveAssetsTask;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Task to get the list of asset ids for the given selection context based on 
 * the start index and count.
 *  
 * @eldanex.task name="SelectionContextTask" 
 *  
 */
public class SelectionContextTask extends TeamsTask<List<TeamsIdentifier>>
{
	/**
	 * Used for trace messages at the start and end of executeTask and for info messages when the
	 * deleted-state check empties the result.
	 */
	private static final Log log = LogFactory.getLog(SelectionContextTask.class);
	
	/** Start index of the first asset retrieved for the task. */
    private Long startIndex = 0L;
    
    /** Number of assets to be retrieved for the task. */
    private Long count = 0L;
    
    /**
     * Use this to sort the assets based on user preferences in helper methods
     */
    private boolean useSortOrderFromUserPreference = false;
    
    /**
     * @param useSortOrderFromUserPreference the useSortOrderFromUserPreference to set
     */
    public void setUseSortOrderFromUserPreference(boolean useSortOrderFromUserPreference)
    {
        // Read once at the start of executeTask; when true, the helper sets the context's sort
        // order before any asset lookup.
        this.useSortOrderFromUserPreference = useSortOrderFromUserPreference;
    }

	/**
	 * Chooses which helper runs and supplies the exclusion list, the filters and the
	 * pageIndex/pageSize used for final slicing.
	 */
	private SelectionContext selectionContext = null;
	
	/**
	 * Creates the task for the given start index and count
	 * 
	 * @param selectionContext
	 * @param startIndex
	 * @param count
	 */
	public SelectionContextTask(SelectionContext selectionContext,
			Long startIndex, Long count)
	{
		// startIndex and count are not checked here or in validateRequestAndParameters, which
		// checks only the context's page values.
		this.selectionContext = selectionContext;
        this.startIndex = startIndex;
        this.count = count;
	}
	
	public SelectionContextTask(SelectionContext selectionContext)
	{
		// startIndex and count keep their default of 0, and those zeros are what the helpers
		// receive.
		this.selectionContext = selectionContext;
        
	}

	/**
	 * Validates the request parameters
	 */
	protected void validateRequestAndParameters(TaskRequest request,SecuritySession session) throws BaseTeamsException 
	{
		   
		// Must come first, since the following checks call methods on the context.
		assertParameterNotNull("Selection Context", selectionContext);    
        // Checks the context's page index, not the startIndex field, even though the message names
        // startIndex.
        if (selectionContext.getPageIndex() < 0)
        {
        	throw new BaseTeamsException("message.error.common.request-parameter-not-valid", 
        	"startIndex parameter cannot be negative");
        }
        
        // A page size of 0 passes and later disables paging, so the whole filtered list is
        // returned.
        if (selectionContext.getPageSize() < 0)
            throw new BaseTeamsException("message.error.common.request-parameter-not-valid",
                    "count parameter cannot be negative");
        
	}

	protected TaskResult<List<TeamsIdentifier>> executeTask(TaskRequest request,
			SecuritySession session) throws BaseTeamsException
	{
        log.trace( ">>>ExecuteTask." );
        
		// Stays null if the context is none of the eight handled subtypes; that null then goes on
		// to filtering and may be the result.
		List<TeamsIdentifier> assetIds = null;
        TaskResult<List<TeamsIdentifier>> taskResult = null;
        // Set to true by the folder, search and asset-id branches, so the generic exclusion step
        // is skipped for them.
        boolean exclusionListAppliedInHelper = false;
        
        if(useSortOrderFromUserPreference)
        {
            //updates selection context with relevant sort order
            SelectionContextTaskHelper.updateSelectionContextWithDefaultSortOrder(selectionContext, request, session);
        }
        
        // Can only be false when deleted assets are excluded and the context is a folder or
        // asset-id context.
        boolean canContainAssets = validateSelectionContextBasedOnAssetState(selectionContext, request, session);
        
        if(!canContainAssets)
        {
            // The helper lookup, the filtering and the paging are all skipped on this path.
            taskResult = new TaskResult<List<TeamsIdentifier>>();
            taskResult.setResultObject(new ArrayList<TeamsIdentifier>());
            return taskResult;
        }
		
		
		if(selectionContext instanceof FolderSelectionContext)
		{
			exclusionListAppliedInHelper = true;
			assetIds = SelectionContextTaskHelper.getAssetIdsByFolderSelectionContext((FolderSelectionContext) selectionContext, startIndex, count, request, session);
		}
		else if(selectionContext instanceof CategorySelectionContext)
		{
		    assetIds = SelectionContextTaskHelper.getAssetIdsByCategorySelectionContext((CategorySelectionContext) selectionContext, startIndex, count, request, session);
		}
		else if(selectionContext instanceof SearchSelectionContext)
		{
			exclusionListAppliedInHelper = true;
			assetIds = SelectionContextTaskHelper.getAssetIdsBySearchSelectionContext((SearchSelectionContext) selectionContext, startIndex , count, request, session);
		}
		else if(selectionContext instanceof AssetIdsSelectionContext)
		{
			exclusionListAppliedInHelper = true;
			// This branch does not pass startIndex or count to its helper.
			assetIds = SelectionContextTaskHelper.getAssetIdsByAssetIdsSelectionContext((AssetIdsSelectionContext) selectionContext,request, session);
		}
		else if(selectionContext instanceof LightboxSelectionContext)
		{
			assetIds = SelectionContextTaskHelper.getAssetsIdsByLightboxSelectionContext((LightboxSelectionContext) selectionContext,startIndex,count, request, session);
		}
        else if(selectionContext instanceof AssetCollectionSelectionContext)
        {
            assetIds = SelectionContextTaskHelper.getAssetsIdsByAssetCollectionUrlSelectionContext((AssetCollectionSelectionContext)selectionContext, startIndex, count, request, session);
        }	
		else if(selectionContext instanceof RecentAccessSelectionContext)
		{
			assetIds = SelectionContextTaskHelper.getAssetIdsByRecentAccessSelectionContext((RecentAccessSelectionContext) selectionContext,startIndex,count, request, session);
		}
        else if(selectionContext instanceof ReviewJobSelectionContext)
        {
            assetIds = SelectionContextTaskHelper.getAssetIdsByReviewJobSelectionContext((ReviewJobSelectionContext) selectionContext,startIndex,count, request, session);
        }
				
		/*
		 * Apply the exclusion list to the final list. However, no need to apply
		 * the exclusion list to the some helper methods, like folder and search 
		 * selection context helper, since they are already applied.
		 */		
		if(!exclusionListAppliedInHelper && assetIds != null && assetIds.size() > 0 && selectionContext.getExclusionAssetIdList() != null)
		{			
			// Removes every occurrence of each excluded id, which needs the helper to have
			// returned a modifiable list.
			assetIds.removeAll(selectionContext.getExclusionAssetIdList());			
		}

		// get the final result with the user permissions and properties filtering.
		List<String> securityPermissions = null;

		if(selectionContext.getPermissionsFilter() != null )
		{
			securityPermissions = new ArrayList<String>();
			// Turns each permission enum into its internal code string for the storage-layer
			// filter.
			for (AssetConstants.SecurityPermissionsEnum secEnum : selectionContext
					.getPermissionsFilter())
			{
				securityPermissions.add(secEnum.getInternalCode());
			}
		}
        // The filter is skipped only when there are no permission codes, deleted assets are
        // included and no property filters are set; excluding deleted assets alone is enough to
        // run it.
        if ((securityPermissions != null && securityPermissions.size() > 0)
                || !selectionContext.getIncludeDeletedAssets()
                || selectionContext.getPropertyFilters() != null)
		{
			List<TeamsIdentifier> result = AssetEntityStorageManager
					.getInstance().filterAssetsWithPermission(assetIds, 
							securityPermissions, 
							selectionContext.getIncludeDeletedAssets(),
							selectionContext.getPropertyFilters(), 
							request.getStorageContext(), session);
			// Paging below works on this filtered list, so a page is cut after permission and
			// deletion filtering.
			assetIds = result;
		}
		
		taskResult = new TaskResult<List<TeamsIdentifier>>();
		List<TeamsIdentifier> subListAssets = null;
		// return the page of results as required
		if (selectionContext.getPageSize() > 0
				&& assetIds != null
				&& assetIds.size() > 0)
		{
			// This local shadows the startIndex field; pages are numbered from 1 by the context.
			// Example: pageIndex 3, pageSize 10, 25 ids gives start 20 and end 30, clamped to 25,
			// so ids 20 to 24 are returned.
			Integer startIndex = 0;
			// For pageIndex 0, start and end are both 0, so the sublist is empty.
			if (selectionContext.getPageIndex() >= 1)
				startIndex = (selectionContext.getPageIndex() - 1)
						* selectionContext.getPageSize();

			Integer endIndex = selectionContext.getPageIndex()
					* selectionContext.getPageSize();
			if (endIndex > assetIds.size())
				endIndex = Integer.valueOf(assetIds.size());
			// Example: pageIndex 4, pageSize 10, 25 ids gives start 30 and end clamped to 25,
			// which throws here.
			if(endIndex < startIndex)
			{
				throw new BaseTeamsException("message.error.common.request-parameter-not-valid", "pageIndex parameter should be less than asset limit");		
			}

			// subList returns a view backed by assetIds, not a copy.
			subListAssets = assetIds.subList(startIndex, endIndex);

			taskResult.setResultObject(subListAssets);
		}
		else
			taskResult.setResultObject(assetIds);

        // Set only on this path; the early return above leaves the result details unchanged.
        taskResult.getResultDetails().setResultCode(0);
        log.trace( "<<<ExecuteTask." );
        return taskResult;
	}
    
    /**
     * Returns false only when deleted assets are excluded and either the folder cannot be
     * retrieved or is marked deleted, or every explicitly selected id is marked deleted; any other
     * context returns true.
     */
    private boolean validateSelectionContextBasedOnAssetState(SelectionContext context, TaskRequest request, SecuritySession session) throws BaseTeamsException
    {
        RetrieveAssetsTask assetsTask = null;  
        if(!context.getIncludeDeletedAssets())
        {
            // if the selection context is FolderSelectionContext
            if(context instanceof FolderSelectionContext)
            {
                // get the folder id
                TeamsIdentifier folderId = ((FolderSelectionContext) context).getFolderId();
                
                // retrieve the container based on its asset id
                assetsTask = new RetrieveAssetsTask(new AssetIdentifier(folderId.asString()).asAssetIdArray());
                // Retrieves the folder as a one-element id array; only index 0 of the result is
                // checked.
                AssetEntity[] folderEntity = assetsTask.execute(request, session).getResultObject();
                
                // the folder can't be retrieved any more
                if(folderEntity == null || folderEntity.length == 0)
                {
                    log.info("The selected container can't be retrieved");
                    return false;
                }

                // check if the container is marked deleted
                if(folderEntity[0].getAsset().isDeleted() || folderEntity[0].getAsset().isSelectDeleted())
                {                   
                    log.info("The selected container is marked for deletion");
                    return false;
                }
            }
            // if the selection context is AssetIdsSelectionContext
            else if(context instanceof AssetIdsSelectionContext)
            {
                // get the asset ids of the context 
                List<TeamsIdentifier> teamsIds = ((AssetIdsSelectionContext) context).getAssetIds();
                
                // convert them into AssetIdentifier
                List<AssetIdentifier> assetIds  = new ArrayList<AssetIdentifier>();
                // Converts the ids to AssetIdentifier through their string form, because
                // RetrieveAssetsTask takes AssetIdentifier values.
                for(TeamsIdentifier tId : teamsIds)
                {
                    assetIds.add(new AssetIdentifier(tId.asString())); 
                }
                
                // retrieve the selected assets
                assetsTask = new RetrieveAssetsTask(assetIds);
                AssetEntity[] assetEntities = assetsTask.execute(request, session).getResultObject();
                
                // check if they are marked for deleteion
                List<TeamsIdentifier> deletedAssetIds = new ArrayList<TeamsIdentifier>();
                for(AssetEntity assetEntity : assetEntities)
                {
                    // Null entries are skipped, so an id that could not be retrieved is not
                    // counted as deleted. Example: ids A and B, A deleted and B missing, gives
                    // deletedAssetIds [A]; containsAll fails and the method returns true.
                    if(assetEntity != null && (assetEntity.getAsset().isDeleted() || assetEntity.getAsset().isSelectDeleted()))
                        deletedAssetIds.add(assetEntity.getAsset().getAssetId());
                }
                // containsAll of an empty list is true, so an empty id selection that gets this
                // far also returns false.
                if(deletedAssetIds.containsAll(((AssetIdsSelectionContext)context).getAssetIds()))
                {
                    log.info("All the selected assets are marked for deletion");
                    return false;
                }
            }
        }     
        // Folder and id contexts that passed their checks, all other subtypes, and any context
        // that includes deleted assets end up here.
        return true;
    }
}
