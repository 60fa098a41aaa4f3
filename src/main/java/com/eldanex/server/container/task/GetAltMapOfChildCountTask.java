/*
 * Builds a map for the children of a container, from each child id to named asset counts: a deeper
 * count and a direct child count. For a root id the parent's link matrix comes from
 * NestedTreeUtils.getRootMatrix; otherwise it comes from the first stored link. Both counts come
 * from getAltDescendantAssetCount and differ only in its final boolean. The deeper query runs
 * first and creates the entries, and the direct query then adds to those entries or creates new
 * ones. The deeper query is skipped when the LOAD_FOLDER_DEEPER_COUNT preference is OFF, N or
 * FALSE.
 */
package com.eldanex.server.container.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.prefs.Preferences;
import com.eldanex.container.ContainerConstants;
import com.eldanex.container.LinkMatrix;
import com.eldanex.container.NestedTreeUtils;
import com.eldanex.container.RootIdentifier;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.container.entity.LinkMatrixEntity;
import com.eldanex.server.container.entity.LinkMatrixStorageManager;
import com.eldanex.server.container.entity.LinkMatrixSubtreeStorageManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 *Gets Both Deeper Child Count and Children AssetCount 
 * Deeper Children Count may be disabled by the LOAD_FOLDER_DEEPER_COUNT preference.
 */
public class GetAltMapOfChildCountTask extends TeamsTask<Map<String, Map<String,Long>>> 
{
    private static final Log log = LogFactory.getLog(GetAltMapOfChildCountTask.class);
    
    /**
     * Either a RootIdentifier, whose matrix is read from NestedTreeUtils, or an id whose stored
     * links are read directly without UOI translation.
     */
    private TeamsIdentifier parentContainerId;

    public GetAltMapOfChildCountTask(TeamsIdentifier parentContainerId) 
    {
        this.parentContainerId = parentContainerId;
    }
    
    @Override
    protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException
    {
        super.assertParameterNotNull("parentContainerId", parentContainerId);
    }

    @Override
    protected TaskResult executeTask(TaskRequest request, SecuritySession session)
        throws BaseTeamsException 
    {
        if (log.isDebugEnabled() && (parentContainerId != null)) {
        	log.debug(">>GetAltMapOfChildCountTask " + parentContainerId);
        }

        // Get the link matrix for the parent.
        LinkMatrixStorageManager storageManager = LinkMatrixStorageManager.getInstance();
        List list;
        LinkMatrix parentContainerLinkMatrix = null;
        boolean rootNode = false;
        // rootNode is handed to both count queries along with the matrix, so the queries receive
        // the root case explicitly.
        if (parentContainerId instanceof RootIdentifier) {
            RootIdentifier root = (RootIdentifier)parentContainerId;
            parentContainerLinkMatrix = NestedTreeUtils.getRootMatrix(root);
            rootNode = true;
        } else {
            // Takes the node of the first returned link entry, so the list is expected to hold at
            // least one entry for a non-root parent.
            list = storageManager.getLinks(parentContainerId,
                                        request.getStorageContext());
            parentContainerLinkMatrix = ((LinkMatrixEntity)list.get(0)).getNode();
        }
        
        // Get the sub tree statistics.
        LinkMatrixSubtreeStorageManager subTreeStorageManager = LinkMatrixSubtreeStorageManager.getInstance();
        List<Object[]> resultSet = null;
        
        //Find out whether to load Deeper Count or not based on the preference.
        String loadDeeperPref = Preferences.getPreference("COMMON", "CLIENT", "LOAD_FOLDER_DEEPER_COUNT", "ON");
        Boolean loadDeeperCount = true;
        if ((loadDeeperPref.equalsIgnoreCase("OFF")) ||
        		(loadDeeperPref.equalsIgnoreCase("N")) ||
        			(loadDeeperPref.equalsIgnoreCase("FALSE"))) 
        {
        	loadDeeperCount = false;
        }
        
        //Key would be ConatinerId and value would be a Map Containing type of count (deeper child count and child count in this case) and count value. 
        Map<String, Map<String,Long>> containerAssetCountMap = new HashMap<String, Map<String,Long>>();
        String childId = null;
        Long assetCount = null;
        Map<String,Long> assetCountMap  = null;
        
        if (loadDeeperCount) 
        {
        	  //Get Deep Children Total Count and put into the containerAssetCountMap
          resultSet = subTreeStorageManager.getAltDescendantAssetCount(parentContainerLinkMatrix, rootNode,
                                                            request.getStorageContext(), session, true);
          if (log.isDebugEnabled() && (resultSet != null)) {
            	log.debug(">>GetAltMapOfChildCountTask getAltDescendantAssetCount<true>  resultSet ..." + resultSet.size());
          }
          // Each row is read as [child id, count]. A null count becomes 0, and other counts are
          // parsed from their string form, so a count stored as "12" becomes 12L.
          for (Object[] resultRow : resultSet) {
            childId = resultRow[0].toString(); //child ContainerId
            assetCount = (resultRow[1] == null) ? 0L : Long.parseLong(resultRow[1].toString()); //Total Deep Children Asset count
            // Zero counts create no entry, so a child with no assets has no key at all, and a
            // missing key stands for zero.
            if (assetCount != 0) { 
            	 assetCountMap = new HashMap<String,Long>();
                 assetCountMap.put(ContainerConstants.ChildTypeCounts.DEEPER_CHILDS_ASSETS.name(), assetCount);
                 containerAssetCountMap.put(childId, assetCountMap);
            }
          }
        } else {
        	if (log.isDebugEnabled()) {
        		log.debug(">>GetAltMapOfChildCountTask : Deeper counts are not loaded as LOAD_DEEPER_COUNT is turned OFF...");
            }
        }
        
        //Get Children Total AssetCount and put into the containerAssetCountMap
        resultSet = subTreeStorageManager.getAltDescendantAssetCount(parentContainerLinkMatrix, rootNode,
                                                            request.getStorageContext(), session,false);
        if (log.isDebugEnabled() && (resultSet != null)) {
        	log.debug(">>GetAltMapOfChildCountTask getAltDescendantAssetCount<false>  resultSet " + resultSet.size());
        }
        // Merges into the map built above. For example, child C1 with deeper count 12 and direct
        // count 3 ends as {DEEPER_CHILDS_ASSETS=12, CHILDS_ASSETS=3}, while a child with only a
        // direct count gets a map holding CHILDS_ASSETS alone.
        for (Object[] resultRow : resultSet) {
        	childId = resultRow[0].toString(); //child ContainerId
        	assetCount = (resultRow[1] == null) ? 0L : Long.parseLong(resultRow[1].toString()); //Children Total Asset count
            if (assetCount != 0) 
            {
            	// Reuses an existing inner map, so a deeper count put there earlier is kept rather
            	// than replaced by a new map.
            	assetCountMap = containerAssetCountMap.get(childId);
            	if(assetCountMap == null)
            	{
            		assetCountMap = new HashMap<String,Long>();
                    containerAssetCountMap.put(childId, assetCountMap);
            	}
                assetCountMap.put(ContainerConstants.ChildTypeCounts.CHILDS_ASSETS.name(), assetCount);
            }
          }
        
        // Returned even when empty, for example when every count is zero or the deeper query was
        // skipped and no child has direct assets.
        TaskResult<Map<String, Map<String,Long>>> r = new TaskResult<Map<String, Map<String,Long>>>();
        r.setResultObject(containerAssetCountMap);
        log.debug("ContainerMapForChildCounts " + containerAssetCountMap.size());
        return r;
    }
}
