/*
 * Builds, for one parent container, a map from each child id to its asset counts. The parent's
 * link matrix comes from NestedTreeUtils for a RootIdentifier, or otherwise from the first link
 * entry in storage. If the LOAD_FOLDER_DEEPER_COUNT preference is not turned off, a first query
 * records a deeper asset count per child. A second query then always adds direct asset counts into
 * the same per-child maps. A child whose counts are zero or null in every query that ran gets no
 * entry at all.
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

public class GetMapOfChildsAssetCountTask extends TeamsTask<Map<String, Map<String, Long>>> 
{	
	private static final Log log = LogFactory.getLog(GetMapOfChildsAssetCountTask.class);

	private TeamsIdentifier parentContainerId;
	
	public GetMapOfChildsAssetCountTask(TeamsIdentifier parentContainerId)
	{
		super();
		this.parentContainerId=parentContainerId;
	}


	@Override
	protected void validateRequestAndParameters(TaskRequest req, SecuritySession session) throws BaseTeamsException 
	{
		super.assertParameterNotNull("parentContainerId",parentContainerId);	
	}

	@Override
	protected TaskResult executeTask(TaskRequest req, SecuritySession session) throws BaseTeamsException 
	{
		if (log.isDebugEnabled()) log.debug(">>GetMapOfChildsAssetCountTask "+parentContainerId);
		
		LinkMatrixStorageManager storageManager = LinkMatrixStorageManager.getInstance();

		LinkMatrix parentContainerLinkMatrix = null; boolean rootNode = false;
		
		// A root parent takes its matrix from NestedTreeUtils, and rootNode is set so both subtree
		// queries are told they start at a root.
		if(parentContainerId instanceof RootIdentifier)
		{
			RootIdentifier root = (RootIdentifier)parentContainerId;
			
			parentContainerLinkMatrix = NestedTreeUtils.getRootMatrix(root);
			
			rootNode=true;
		}
		else
		{
			// Only the first link entry's node is used as the parent matrix.
			List list = storageManager.getLinks(parentContainerId,req.getStorageContext());
			parentContainerLinkMatrix = ((LinkMatrixEntity)list.get(0)).getNode();
		}
		
		LinkMatrixSubtreeStorageManager 	subTreeStorageManager=LinkMatrixSubtreeStorageManager.getInstance();

		List<Object[]> resultSet=null;
		
		// The default is "ON". Only OFF, N or FALSE, in any letter case, disable the deeper pass;
		// any other value keeps it on.
		String loadDeeperPref = Preferences.getPreference("COMMON", "CLIENT", "LOAD_FOLDER_DEEPER_COUNT", "ON");
		Boolean loadDeeperCount = true;
		if(loadDeeperPref.equalsIgnoreCase("OFF") || loadDeeperPref.equalsIgnoreCase("N") || loadDeeperPref.equalsIgnoreCase("FALSE")) loadDeeperCount=false;
		
		Map<String, Map<String, Long>> containerAssetCountMap = new HashMap<String, Map<String, Long>>();
		
		String childId=null;
		Long assetCount = null;
		Map<String, Long> assetCountMap = null;
		
		if(loadDeeperCount)
		{
			resultSet =	subTreeStorageManager.isDescendantAssetExists(parentContainerLinkMatrix,rootNode,req.getStorageContext(),session);
			
			if(log.isDebugEnabled() && resultSet!=null) log.debug(">>GetMapOfChildsAssetCountTask isDescendantAssetExists  resultSet ..."+resultSet.size());
	
			
			for(Object[] resultRow : resultSet)
			{
				childId = resultRow[0].toString();
				// A null count counts as 0. Zero counts are skipped, so this pass creates a map
				// only for children that have deeper assets.
				assetCount = (resultRow[1] == null ? 0 : Long.parseLong(resultRow[1].toString()));
				if(assetCount !=0)
				{
					assetCountMap = new HashMap<String, Long>();

					// Stored exactly as the query returns it; this task takes no direct counts off
					// the deeper value.
					assetCountMap.put(ContainerConstants.ChildTypeCounts.DEEPER_CHILDS_ASSETS.name(), assetCount);

					containerAssetCountMap.put(childId, assetCountMap);
				}
			}
		}
		else
		{
			if (log.isDebugEnabled()) log.debug(">>GetMapOfChildsAssetCountTask : Deeper counts are not loaded as LOAD_DEEPER_COUNT is turned OFF...");
		}
		
		// Runs whether or not the deeper pass ran, so direct counts are always filled in.
		resultSet =	subTreeStorageManager.getAltDescendantAssetCount(parentContainerLinkMatrix,rootNode,req.getStorageContext(),session,false);
		
		if(log.isDebugEnabled() && resultSet!=null) log.debug(">>GetMapOfChildsAssetCountTask getAltDescendantAssetCount<false>  resultSet "+resultSet.size());

		for(Object[] resultRow : resultSet)
		{
			childId = resultRow[0].toString();
			assetCount = (resultRow[1] == null ? 0 : Long.parseLong(resultRow[1].toString()));
			if(assetCount !=0)
			{
				// Reuses the deeper-pass map so one child can carry both keys. For example, deeper
				// 12 and direct 4 give {DEEPER_CHILDS_ASSETS=12, CHILDS_ASSETS=4}, while deeper 0
				// and direct 4 give only {CHILDS_ASSETS=4}.
				assetCountMap = containerAssetCountMap.get(childId);
				
				if(assetCountMap==null) 
				{
					assetCountMap = new HashMap<String, Long>(); // new map for immediate
					containerAssetCountMap.put(childId, assetCountMap); // Adding new Map to container map only when no deeper count was recorded for this child
				}
				
				assetCountMap.put(ContainerConstants.ChildTypeCounts.CHILDS_ASSETS.name(), assetCount);
			}
		}
		
		TaskResult<Map<String, Map<String, Long>>> r = new TaskResult<Map<String, Map<String, Long>>>();
		r.setResultObject(containerAssetCountMap);
		
		if(log.isTraceEnabled()) log.trace("ContainerMapForChildCounts "+containerAssetCountMap.size());
		
		return(r);
	}

}
