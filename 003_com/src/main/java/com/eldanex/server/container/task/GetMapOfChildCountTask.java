/*
 * Counts the direct and, optionally, deeper children of each given container and returns them
 * keyed by the container's id string. executeTask looks up the link rows whose child id is one of
 * the given ids and skips rows with no node or with an id already in the map. It calls
 * furnishContainer once for each remaining id. furnishContainer runs descendant-count queries
 * grouped by an asset flag, reads that flag as a "Y" string on Oracle and as a Boolean elsewhere,
 * and stores the totals under ChildTypeCounts names. The childType and allLevels fields keep their
 * defaults, ASSETS_AND_CONTAINERS and true, when the two-argument constructor is used.
 */
package com.eldanex.server.container.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.container.ContainerConstants;
import com.eldanex.container.LinkMatrix;
import com.eldanex.container.NestedTreeUtils;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.entity.DatabaseConfiguration;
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

public class GetMapOfChildCountTask extends TeamsTask<Map<String,Map<String,Long>>>
{

    private static final Log log = LogFactory.getLog(GetMapOfChildCountTask.class);

    private List<TeamsIdentifier> parentIds;
    private ContainerConstants.ChildFilter childFilter;
    private ContainerConstants.ChildType childType = ContainerConstants.ChildType.ASSETS_AND_CONTAINERS;
    /**
     * When false, only the direct counts are stored, and the DEEPER_ entries are absent from each
     * per-container map.
     */
    private boolean allLevels = true;
    
    public GetMapOfChildCountTask(List<TeamsIdentifier> parentIds, 
    		ContainerConstants.ChildFilter childFilter) 
    {
        this.parentIds = parentIds;
        this.childFilter = childFilter;

    }

    public GetMapOfChildCountTask(List<TeamsIdentifier> parentIds, 
    	ContainerConstants.ChildFilter childFilter, 
    	ContainerConstants.ChildType childType, 
    	boolean allLevels) 
    {
        this.parentIds = parentIds;
        this.childFilter = childFilter;
        this.childType = childType;
        this.allLevels  = allLevels;
    }

    
    /*
     * This method gives the number of direct and deeper assets and containers under each given container.
     *
     *  Map<<containerchildId>
     *      Map<<childtype>,<childCount>>>
     *
     */
    protected TaskResult<Map<String,Map<String,Long>>> executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException
    {
    	Map<String,Long> result  = null;
        
        LinkMatrix matrix = null;
        // The given ids are treated as child ids of link rows, so each container is found through
        // the link that places it under its own parent.
        NestedTreeUtils.OriginalUoiList children = new NestedTreeUtils.OriginalUoiList(parentIds);
        
        log.debug(".......parentIds " + parentIds.size() + " children "  + children.size());
        List<LinkMatrixEntity> matrixes;
        
        Map<String,Map<String,Long>> containerMapForChildCounts = new HashMap<String,Map<String,Long>>();
        
        // The lookup always asks for assets and containers, whatever childType is set to;
        // childType only affects the count queries in furnishContainer.
        matrixes = LinkMatrixStorageManager.getInstance().
        	getLinksForChildIds(children, 
        		ContainerConstants.ChildType.ASSETS_AND_CONTAINERS,
        		session, 
        		request.getStorageContext());

        for(LinkMatrixEntity matrixEntity : matrixes)
        {
            matrix = matrixEntity.getNode();
            // A container linked under several parents returns several rows, and the containsKey
            // check counts it once, keyed by its id string.
            if(matrix == null || containerMapForChildCounts.containsKey(matrix.getChildId().asString())) 
            	{
            	continue;
            	}
            result = furnishContainer(matrix, request.getStorageContext(), session, this.childFilter);
            containerMapForChildCounts.put(matrix.getChildId().asString(), result);
        }
        
        // Ids without any link row produce no entry, so the map may hold fewer keys than
        // parentIds.
        TaskResult<Map<String,Map<String,Long>>> r = new TaskResult<Map<String,Map<String,Long>>>();
        r.setResultObject(containerMapForChildCounts);
        
        
        
    	log.debug("......matrixes " + matrixes.size() + " containerMapForChildCounts " + containerMapForChildCounts.size() );
        
        return r;
    }
    

    protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException
    {
        // Only the list is checked here; childFilter is passed as given to the count queries.
        super.assertParameterNotNull("parent", parentIds);
    }
    
    //populate count details
    private Map<String,Long> furnishContainer(LinkMatrix parent, StorageContext context, SecuritySession session, 
            ContainerConstants.ChildFilter childFilter) throws BaseTeamsException {

        Map<String,Long> linksCountMap = new HashMap<String,Long>(4);
        Long childCount = 0L;
        Long containerCount = 0L;
        Long deeperChildCount = 0L;
        Long assetCount = 0L;
        
        // This query is called with false here and with true further down, and the code treats the
        // true result as including the direct children, which it subtracts afterwards.
        List<Object[]> childCounts = LinkMatrixSubtreeStorageManager.getInstance ().getDescendantsCountGroupByAsset(
                parent, childType, false, context, session, childFilter);
        childCount = 0L;
        if(childCounts!= null && childCounts.size() > 0)
        {
            for(int i=0;i<childCounts.size();i++)
            {
                // Each row is read as [flag, count], one row per flag value, so a later row with
                // the same flag replaces the earlier count rather than adding to it.
                Object[] rows = childCounts.get(i);
                if( rows.length > 0 )
                {
                    // On Oracle the flag comes back as a string in which "Y" marks assets and any
                    // other value marks containers, while other databases return a Boolean.
                    if(DatabaseConfiguration.DatabaseType.Oracle == DatabaseConfiguration.DB_TYPE)
                    {
                        String isAsset = (String)rows[0];
                        if(!isAsset.equalsIgnoreCase("Y") )
                        {
                            containerCount = Long.parseLong(rows[1].toString());
                        }
                        else
                        {
                            assetCount = Long.parseLong(rows[1].toString());
                        }
                    }
                    else
                    {
                        boolean isAsset = (Boolean)rows[0];
                        if(!isAsset)
                        {
                            containerCount = Long.parseLong(rows[1].toString());
                        }
                        else
                        {
                            assetCount = Long.parseLong(rows[1].toString());
                        }
                    }

                }
            }

        }

        // For example, rows ("N", 3) and ("Y", 5) give containerCount 3, assetCount 5 and
        // childCount 8.
        childCount = assetCount + containerCount;

        linksCountMap.put(ContainerConstants.ChildTypeCounts.CHILDS_ASSETS_AND_CONTAINERS.name (),childCount);
        linksCountMap.put(ContainerConstants.ChildTypeCounts.CHILDS_ASSETS.name (),assetCount);        
        linksCountMap.put(ContainerConstants.ChildTypeCounts.CHILD_CONTAINERS.name(),containerCount);

        //Find deeper levels of assets or containers.
        //If they are not empty( if allLevels flag is true.
        deeperChildCount = 0L;
        
        // Deeper counts are only queried when there is at least one direct container and allLevels
        // is true.
        if(containerCount > 0 && allLevels)
        {
            long deeperAssetCount = 0L;
            long deeperContainerCount = 0L;
            List<Object[]> deeperChildCounts = LinkMatrixSubtreeStorageManager.getInstance().getDescendantsCountGroupByAsset(
            parent, childType, true, context, session, childFilter);
            if(containerCount > 0)
            {
                deeperChildCounts =  LinkMatrixSubtreeStorageManager.getInstance ().getDescendantsCountGroupByAsset(
                parent, childType, true, context, session, childFilter);
                if(deeperChildCounts!= null && deeperChildCounts.size() > 0)
                {
                    for(int i=0;i<deeperChildCounts.size();i++)
                    {
                        Object[] rows = deeperChildCounts.get(i);
                        if( rows.length > 0 )
                        {
                            if(DatabaseConfiguration.DatabaseType.Oracle == DatabaseConfiguration.DB_TYPE)
                            {
                                String isAsset = (String)rows[0];
                                if(!isAsset.equalsIgnoreCase("Y") )
                                {
                                    deeperContainerCount = Long.parseLong(rows[1].toString());
                                }
                                else
                                {
                                    deeperAssetCount = Long.parseLong(rows[1].toString());
                                }
                            }
                            else
                            {
                                boolean isAsset = (Boolean)rows[0];
                                if(!isAsset)
                                {
                                    deeperContainerCount = Long.parseLong(rows[1].toString());
                                }
                                else
                                {
                                    deeperAssetCount = Long.parseLong(rows[1].toString());
                                }
                            }

                        }
                    }

                }

         // This sum is taken before the subtraction below, so it still includes the direct
         // children.
         deeperChildCount = deeperAssetCount + deeperContainerCount;

         log.debug("......" + " ChildId "  + parent.getChildId() + " deeperAssetCount " + deeperAssetCount
         		   + " deeperContainerCount " + deeperContainerCount + " deeperChildCount " + deeperChildCount
         		   + " assetCount " + assetCount + " containerCount " + containerCount + " childCount " + childCount);
         
         // exclude the direct children from the deeper counts
         deeperContainerCount = deeperContainerCount - containerCount;
         // For example, totals of 10 containers and 20 assets with 3 and 5 direct ones leave 7
         // deeper containers and 15 deeper assets.
         deeperAssetCount = deeperAssetCount - assetCount;
         
         }
            // These two entries are written only inside the containerCount > 0 && allLevels
            // branch, so callers must handle their absence.
            linksCountMap.put(ContainerConstants.ChildTypeCounts.DEEPER_CHILDS_ASSETS.name (),deeperAssetCount);
            linksCountMap.put(ContainerConstants.ChildTypeCounts.DEEPER_CHILDS_CONTAINERS.name(),deeperContainerCount);

        }

        // The map always has the three direct keys, holding zeros when the query returns no rows.
        return linksCountMap;
    }
    
    }
