package com.eldanex.server.asset.task;

import com.eldanex.asset.AssetConstants;
import com.eldanex.asset.AssetIdentifier;
import com.eldanex.asset.selection.SelectionContext;
import com.eldanex.common.CollectionSummary;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.entity.AssetEntityStorageManager;
import com.eldanex.server.asset.selection.task.SelectionContextTask;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Task to group the assets of a selection context or an asset id list by the
 * given grouping attribute and summarize them.
 * 
 * @eldanex.task name="AggregateAssetTask" 
 */

public class AggregateAssetTask extends TeamsTask<CollectionSummary> 
{
    private static Log log = LogFactory.getLog( AggregateAssetTask.class );
	
    /**
     * Selection Context to get the assets and count them
     */
	private SelectionContext context = null;
	
	/**
	 * Grouping attribute to use for grouping obtained assets
	 */
	private AssetConstants.GroupingAttribute groupBy = null;
	
	/**
	 * To pass the asset id list instead of selection context
	 */
	private List<AssetIdentifier> assetIdList = null;
	
	/**
	 * For pagination.
	 */
	private int startIndex ;
	private int count ;
	
	
	public AggregateAssetTask(SelectionContext context, AssetConstants.GroupingAttribute groupBy)
	{
		this.context = context;
		this.groupBy = groupBy;
		
	}
	
	public AggregateAssetTask(List<AssetIdentifier> assetIdList, AssetConstants.GroupingAttribute groupBy)
	{
		this.assetIdList = assetIdList;
		this.groupBy = groupBy;		
	}
	
	/**
	 * The getter returns long, while the field and setter use int.
	 */
	public long getStartIndex()
    {
        return startIndex;
    }

    public void setStartIndex(int startIndex)
    {
        this.startIndex = startIndex;
    }

    public int getCount()
    {
        return count;
    }

    public void setCount(int count)
    {
        this.count = count;
    }

    /**
	 * Validate the request parameter
	 */
	protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException 
	{
		// At least one source is required. When both are set, the id list wins and the context is
		// ignored.
		if (context == null && assetIdList == null)
		{
			throw new BaseTeamsException("message.error.common.required-parameter-not-set", "Either selection context or asset id list required");
		}
		
	}

	/**
	 * Group the assets and build the collection summary
	 * 
	 * @param request The request containing the parameters required 
	 * to execute this task.
     * @param session for the user manipulating the asset collection
     * 
	 * @return the collection summary
	 * @throws BaseTeamsException
	 */
	@Override
	public TaskResult<CollectionSummary> executeTask(TaskRequest request, 
            SecuritySession session) throws BaseTeamsException
	{
    	
		  log.debug(">>executetask");
		  TaskResult<CollectionSummary> taskResult = new TaskResult<CollectionSummary>();
	
		  CollectionSummary collectionSummary = new CollectionSummary();
		  if(context != null || assetIdList != null)
		  {
			  List<AssetIdentifier> assetIds = new ArrayList<AssetIdentifier>();
			  
			  
			  if(assetIdList == null)
			  {
				  log.debug("Retrieving assets from selection context");
				  // The context is run through SelectionContextTask without a start index or
				  // count, so paging comes only from the context's own page settings.
				  SelectionContextTask selectionTask = new SelectionContextTask(this.context);
				  List<TeamsIdentifier> teamsIds = selectionTask.execute(request, session).getResultObject();
				  log.debug("Retrieved assets from selection context");
				  //converting teamsids to assetids
	              assetIdList = new ArrayList<AssetIdentifier>(teamsIds.size());
	              for(TeamsIdentifier id : teamsIds)
	                  assetIdList.add(new AssetIdentifier(id.asString()));
			  }
			 
			  Map<String, Long> contentTypeToCountMap=null;
            
              // An empty list yields an empty map. A non-empty list with no groupBy leaves the map
              // null.
              if (   assetIdList == null
                  || assetIdList.isEmpty() ) 
              {
                  contentTypeToCountMap = new HashMap<String,Long>();
                  
              }
              else
              {
                  if (groupBy != null) 
                  {
                      // get the group details
                      contentTypeToCountMap = AssetEntityStorageManager
                              .getInstance().groupAssets(assetIdList.toArray(new AssetIdentifier[0]), 
                                      groupBy,
                                      request.getStorageContext(), session);
                  }
              }
				
			  // set the group counts
			  collectionSummary.setGroupToCountMap(contentTypeToCountMap);
			  
			  // startIndex and count default to 0, so a summary with no paging still records the
			  // total. Actual count is the smaller of count and what remains after startIndex. For
			  // example, 25 items with start 20 and count 10 give 5. A startIndex beyond the total
			  // gives a negative value.
			  if(startIndex >= 0 && count >= 0)
	             {
	                 collectionSummary.setOffset(startIndex);
	                 collectionSummary.setLimit(count);
	                 collectionSummary.setTotalNumberOfItems(assetIdList.size());
	                 collectionSummary.setActualCountOfItems(startIndex + count > assetIdList.size() ? assetIdList.size() - startIndex : count);
	             }
			  
			  taskResult.setResultObject(collectionSummary);
			  log.debug("<<executetask");
		  }
			       
        return taskResult;
	
	}

}
