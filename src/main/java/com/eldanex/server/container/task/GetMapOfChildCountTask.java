/*
 * Builds, for each requested parent container, a map of child counts keyed by count-type name, and
 * returns these maps keyed by container id string. executeTask wraps parentIds in an
 * OriginalUoiList, fetches the link matrix entities for it, and calls furnishContainer once for
 * each distinct child id among their nodes. furnishContainer runs a direct child count query
 * grouped by asset flag and stores the counts in a shape chosen by childType. When the container
 * has child containers and allLevels is set, it also runs a descendant count query and stores the
 * deeper counts with the direct counts taken off. The childType and allLevels values fixed at
 * construction shape every per-container map.
 */
package com.eldanex.server.container.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.container.ContainerConstants;
import com.eldanex.container.ContainerConstants.ChildFilter;
import com.eldanex.container.ContainerConstants.ChildType;
import com.eldanex.container.ContainerConstants.ChildTypeCounts;
import com.eldanex.container.LinkMatrix;
import com.eldanex.container.NestedTreeUtils;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.container.entity.LinkMatrixEntity;
import com.eldanex.server.container.entity.LinkMatrixStorageManager;
import com.eldanex.server.container.entity.LinkMatrixSubtreeStorageManager;
import com.eldanex.server.storage.StorageContext;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Gets the child counts of the specified folders, keyed by folder id.
 *
 */
public class GetMapOfChildCountTask extends TeamsTask<Map<String, Map<String, Long>>> 
{
	private static final Log log = LogFactory.getLog(GetMapOfChildCountTask.class);

	/**
	 * Must not be null; validateRequestAndParameters checks this before executeTask runs.
	 */
	private List<TeamsIdentifier> parentIds;

	/**
	 * Passed unchanged to both the direct and the descendant count queries in furnishContainer.
	 */
	private ChildFilter childFilter;
	
	// By default the task will load only assets & containers irrespective of the childFilter
	private ChildType childType = ChildType.ASSETS_AND_CONTAINERS;
	
	// Whether the deeper (all levels) counts are loaded; defaults to true.
	private boolean allLevels = true;

	/**
	 * Constructor.
	 * 
	 * @param parentIds
	 *            the ids of the containers to count children for
	 * @param childFilter
	 *            the filter applied to the children.
	 */
	public GetMapOfChildCountTask(List<TeamsIdentifier> parentIds, ChildFilter childFilter) 
	{
		this.parentIds = parentIds;
		this.childFilter = childFilter;
	}
	
	/**
	 * childType picks which of the three direct-count entries get real values, and allLevels set
	 * to false stops the descendant query from running for any container.
	 */
	public GetMapOfChildCountTask(List<TeamsIdentifier> parentIds, ChildFilter childFilter, ContainerConstants.ChildType childType, boolean allLevels) 
	{
		this.parentIds = parentIds;
		this.childFilter = childFilter;
		this.childType = childType;
		this.allLevels = allLevels;
	}

	@Override
	protected TaskResult<Map<String, Map<String, Long>>> executeTask(TaskRequest req, SecuritySession session) throws BaseTeamsException 
	{
		Map<String, Long> result = null;
		LinkMatrix matrix = null;
		
		NestedTreeUtils.OriginalUoiList children = new NestedTreeUtils.OriginalUoiList(parentIds); 
					
		if (log.isDebugEnabled()) log.debug(".......parentIds "+parentIds.size()+" children "+children.size());
		
		Map<String, Map<String, Long>> containerMapForChildCounts = new HashMap<String, Map<String, Long>>();
		
		// The lookup always asks for ASSETS_AND_CONTAINERS; the childType field only changes how
		// the counts are stored, not which link entries are found.
		List<LinkMatrixEntity> matrixes = LinkMatrixStorageManager.getInstance().getLinksForChildIds(children, ChildType.ASSETS_AND_CONTAINERS, session, req.getStorageContext());
	
		if (log.isDebugEnabled() && matrixes!=null) log.debug("... Link matrixes found - size : "+matrixes.size());

		 for(LinkMatrixEntity matrixEntity: matrixes)
		 {
			 // Entries whose node is null are skipped and add nothing to the result.
			 matrix= matrixEntity.getNode();
			 
			 if(matrix!=null) 
			 {
				 // Several entries can share a child id; only the first is counted and later
				 // duplicates are ignored, so each id has exactly one map.
				 if(!containerMapForChildCounts.containsKey(matrix.getChildId().asString()))
				 {
					 result = furnishContainer(matrix, req.getStorageContext(), session, childFilter);
					 containerMapForChildCounts.put(matrix.getChildId().asString(), result);
				 }
			 }				 
		 }
		
		// The outer map is keyed by each matrix's child id string, which is not necessarily the
		// string form of the ids passed in.
		TaskResult<Map<String, Map<String, Long>>> r = new TaskResult<Map<String, Map<String, Long>>>();
		r.setResultObject(containerMapForChildCounts);
		
		log.debug("......matrixes "+matrixes.size() +" containerMapForChildCounts "+containerMapForChildCounts.size());

		
		return r;
	}

	@Override
	protected void validateRequestAndParameters(TaskRequest req, SecuritySession session) throws BaseTeamsException 
	{
		super.assertParameterNotNull("parent", parentIds);
	}

	/**
	 * Always starts from zero counts for the given parent, so a missing or empty query result
	 * yields zero direct counts rather than an error.
	 */
	private Map<String, Long> furnishContainer(LinkMatrix parent, StorageContext context, SecuritySession session, ChildFilter childFilter) throws BaseTeamsException 
	{
		if (log.isDebugEnabled()) log.debug("furnishContainer> childFilter param "+childFilter.getParamName() + " filter "+ childFilter.getFilterName());
		
		Map<String, Long> linksCountMap = new HashMap<String, Long>(4);
		
		Long childCount= 0L; Long containerCount = 0L, deeperChildCount = 0L, assetCount = 0L;
		long deeperAssetCount=0L, deeperContainerCount=0L;
		
		// Get the one time direct children count and store it in the counts map
		List<Object[]> childCounts = LinkMatrixSubtreeStorageManager.getInstance().getDirectChildCount(parent, childFilter, context, session);
		
		if (log.isDebugEnabled() && childCounts!=null ) log.debug("furnishContainer> childCounts.size() "+childCounts.size());		
		
		if (log.isDebugEnabled()) log.debug("furnishContainer> childCounts.size() "+childCounts.size());
		
		childCount=0L;

		// Each row is expected as [Boolean isAsset, count]; the count is parsed from its string
		// form, so any numeric type the query returns is accepted.
		if(childCounts!=null && childCounts.size()>0)
		{
			 for (int i=0; i < childCounts.size(); i++) 
			 { 
				 Object[] rows = childCounts.get(i);
				 
				if (rows.length > 0 ) 
				{
					// A false flag sets containerCount and a true flag sets assetCount; if a flag
					// repeats, the later row wins. For example, rows (false, 3) and (true, 5) give
					// containerCount 3, assetCount 5 and childCount 8.
					boolean isAsset = (Boolean)rows[0];
					if(!isAsset) containerCount = Long.parseLong(rows[1].toString());
					else assetCount = Long.parseLong(rows[1].toString());
					if (log.isDebugEnabled()) log.debug( "isAsset"+isAsset+" containerCount "+containerCount+" assetCount "+assetCount+" childCounts "+childCounts);
				}
			 }	  	 
		}
		
	    childCount = assetCount+containerCount;

	    // With assets 5 and containers 3: ASSETS_AND_CONTAINERS stores total 8, assets 5,
	    // containers 3; ASSETS stores total 5, assets 5, containers 0; CONTAINERS stores total 3,
	    // assets 0, containers 3.
	    if(childType==ChildType.ASSETS_AND_CONTAINERS)
	    {
	    	linksCountMap.put(ChildTypeCounts.CHILDS_ASSETS_AND_CONTAINERS.name(), childCount);	
	    	linksCountMap.put(ChildTypeCounts.CHILDS_ASSETS.name(), assetCount);	    	
	    	linksCountMap.put(ChildTypeCounts.CHILD_CONTAINERS.name(), containerCount);

	    }
	    else if(childType==ChildType.ASSETS)
	    {
	    	linksCountMap.put(ChildTypeCounts.CHILDS_ASSETS_AND_CONTAINERS.name(), assetCount);	    	
	    	linksCountMap.put(ChildTypeCounts.CHILDS_ASSETS.name(), assetCount);
	    	linksCountMap.put(ChildTypeCounts.CHILD_CONTAINERS.name(), 0L); 
	    }
	    else if(childType==ChildType.CONTAINERS)
	    {
	    	linksCountMap.put(ChildTypeCounts.CHILDS_ASSETS_AND_CONTAINERS.name(), containerCount);	    		    
	    	linksCountMap.put(ChildTypeCounts.CHILDS_ASSETS.name(), 0L);
	    	linksCountMap.put(ChildTypeCounts.CHILD_CONTAINERS.name(), containerCount);
	    }
	    
	    // Get the one time deeper asset count and container count by a single query and update it in the counts map
	    
	    deeperChildCount=0L; deeperAssetCount = 0L; deeperContainerCount = 0L;
	    
	    // The descendant query runs only when the parent has at least one direct child container
	    // and allLevels is set. Otherwise the two DEEPER_* keys are left out of the map entirely,
	    // not stored as zero.
	    if(containerCount>0 && allLevels)
	    {
	    	// Uses the same childType and childFilter as the stored direct counts, so the
	    	// subtraction below compares like with like.
	    	List<Object[]> deeperChildCounts = LinkMatrixSubtreeStorageManager.getInstance().getDescendantsCountGroupByAsset(parent, childType, true, context, session, childFilter);
			
			if(deeperChildCounts!=null && deeperChildCounts.size()>0)
			{
				 for (int i=0; i < deeperChildCounts.size(); i++) 
				 { 
					 Object[] rows = deeperChildCounts.get(i);
					 
					if (rows.length > 0 ) 
					{
						 boolean isAsset = (Boolean)rows[0];						
						 if(!isAsset) deeperContainerCount = Long.parseLong(rows[1].toString());
						 else deeperAssetCount = Long.parseLong(rows[1].toString());
					}
				 }	  	 
			}
			
			deeperChildCount = deeperAssetCount+deeperContainerCount;
			
		  log.debug("...... ChildId "+parent.getChildId()+" deeperAssetCount "+deeperAssetCount+" deeperContainerCount "+deeperContainerCount+" deeperChildCount "+deeperChildCount+" assetCount "+assetCount+" containerCount "+containerCount+" childCount "+childCount);

			// avoiding double counting of immediate children
			deeperContainerCount = deeperContainerCount - containerCount;
			// For example, descendant rows (false, 7) and (true, 20) with direct counts of 3
			// containers and 5 assets store 4 deeper containers and 15 deeper assets.
			deeperAssetCount = deeperAssetCount - assetCount;
			linksCountMap.put(ChildTypeCounts.DEEPER_CHILDS_ASSETS.name(), deeperAssetCount);
			linksCountMap.put(ChildTypeCounts.DEEPER_CHILDS_CONTAINERS.name(), deeperContainerCount);			
		}

	
	    return linksCountMap;
	}
	
}
