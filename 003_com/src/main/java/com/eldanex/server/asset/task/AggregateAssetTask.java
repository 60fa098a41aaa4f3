/*
 * Counts assets per group for a task. The asset ids come either straight from the caller or from
 * running a SelectionContextTask on a selection context. They are then grouped by the chosen
 * attribute through the AssetEntityStorageManager singleton. The resulting group-to-count map goes
 * into a CollectionSummary together with paging figures built from startIndex and count. Both of
 * those start at 0 and must be set through the setters before execution to change the paging.
 */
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

public class AggregateAssetTask  extends TeamsTask<CollectionSummary>
{
	/** This is instance of logger */
	private static Log log  = LogFactory.getLog( AggregateAssetTask.class );  
	/** task parameters */
	private SelectionContext context = null;
	/**
	 * Attribute passed to groupAssets to choose the grouping; it is not checked for null here.
	 */
	private AssetConstants.GroupingAttribute groupBy = null;
	/**
	 * Explicit ids; when this is null, executeTask fills it from the resolved selection context,
	 * so the field is overwritten on the first run.
	 */
	private List<AssetIdentifier> assetIdList = null;
	/**
	 * Paging offset and limit; both start at 0, which passes the non-negative check in
	 * executeTask, so paging figures are written unless a negative value is set.
	 */
	private int startIndex;
	private int count;
	
	/**
	 * Constructor
	 * 
	 * @param context
	 * @param groupBy
	 */
	public AggregateAssetTask(SelectionContext context, AssetConstants.GroupingAttribute groupBy) {
		this.context = context;
		this.groupBy = groupBy;
	}
	
	/**
	 * Constructor
	 * 
	 * @param assetIdList
	 * @param groupBy
	 */
	public AggregateAssetTask(List<AssetIdentifier> assetIdList, AssetConstants.GroupingAttribute groupBy) {
		this.assetIdList = assetIdList;
		this.groupBy = groupBy;
	}
	
	/**
	 * Returns the startIndex
	 * 
	 * @return
	 */
	public long getStartIndex() {
		return startIndex;
	}

	/**
	 * Sets the startIndex
	 * 
	 * @param startIndex
	 */
	public void setStartIndex(int startIndex) {
		this.startIndex = startIndex;
	}

	/**
	 * Returns the count
	 * 
	 * @return
	 */
	public int getCount() {
		return count;
	}

	/**
	 * Sets the count
	 * 
	 * @param count
	 */
	public void setCount(int count) {
		this.count = count;
	}

	@Override
	protected void validateRequestAndParameters(
			TaskRequest request, SecuritySession session)
	throws BaseTeamsException {
		// At least one id source is required; when both are given, executeTask uses the id list
		// and ignores the context.
		if (context == null && assetIdList == null) {
			throw new BaseTeamsException("message.error.common.required-parameter-not-set", "Either selection context or asset id list required"); //$NON-NLS-1$
		}		
	}

	@Override
	public TaskResult<CollectionSummary> executeTask(TaskRequest request,
			SecuritySession session) throws BaseTeamsException {
		log.debug( ">>executetask" );
		TaskResult<CollectionSummary> taskResult = new TaskResult<CollectionSummary>();
		
		CollectionSummary collectionSummary = new CollectionSummary();
		
		if (context != null || assetIdList != null) {
			List<TeamsIdentifier> teamsIds = new ArrayList<TeamsIdentifier>();
			if (assetIdList == null) {
				log.debug( "Retrieving assets from selection context" );
				//resolve the selection context into asset ids
				SelectionContextTask selectionTask = new SelectionContextTask( context );
				// The selection task's result object is cast unchecked to a list of
				// TeamsIdentifier, and each id is converted to an AssetIdentifier through its
				// string form below.
				teamsIds = (List<TeamsIdentifier>)selectionTask.execute(request, session).getResultObject();
				log.debug( "Retrieved assets from selection context" );
				
				assetIdList = new ArrayList<AssetIdentifier>(teamsIds.size());				
				for (TeamsIdentifier id : teamsIds) {
					assetIdList.add(new AssetIdentifier(id.asString()));
				}
			}

			Map<String, Long> contentTypeToCountMap; 
			// A missing or empty id list skips the storage call and yields an empty group map
			// rather than an error.
			if (assetIdList != null && !assetIdList.isEmpty()) {
				contentTypeToCountMap =  AssetEntityStorageManager.getInstance()
					.groupAssets(assetIdList.toArray(new AssetIdentifier[0]), groupBy, 
							request.getStorageContext(), session);
			} else {
				contentTypeToCountMap = new HashMap<String, Long>();
			}
		    
			collectionSummary.setGroupToCountMap(contentTypeToCountMap);
			
			//add offset, limit and paging information to the search summary
			if(startIndex >= 0 && count >= 0) {
				collectionSummary.setOffset(startIndex);
				collectionSummary.setLimit(count);
				
				// The total is the full id count, and the actual count is clipped when the page
				// runs past the end: startIndex 10, count 20 and 25 ids give 10+20=30 > 25, so
				// 25-10=15 items.
				collectionSummary.setTotalNumberOfItems(assetIdList.size());
				
				//adjust the actual count of items
				collectionSummary.setActualCountOfItems((startIndex+count) > assetIdList.size() ? 
						(assetIdList.size() - startIndex) : count);
			}
			
			taskResult.setResultObject(collectionSummary);			
			log.debug( "<<executetask" );
		}
		// If neither source is set, the returned result carries no summary;
		// validateRequestAndParameters normally rejects that case first.
		return taskResult;
	}
}
