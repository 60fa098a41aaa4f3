/*
 * Builds a map for the children under a container or a tree root, from child id to asset counts
 * keyed by ChildTypeCounts names. The storage manager is queried twice: once with its last flag
 * true, giving DEEPER_CHILDS_ASSETS, and once with false, giving CHILDS_ASSETS. Both passes write
 * into the same per-child map. Zero counts are dropped, so a child with zero in both passes is
 * absent from the result.
 */
package com.eldanex.server.container.task;

import com.eldanex.common.exception.BaseTeamsException;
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

public class GetAltMapOfChildCountTask extends TeamsTask<Map<String, Map<String, Long>>> {
	private static final Log log = LogFactory.getLog(GetAltMapOfChildCountTask.class);; 
	private TeamsIdentifier parentContainerId;
	public GetAltMapOfChildCountTask(TeamsIdentifier parentContainerId) {
		this.parentContainerId = parentContainerId;
	}
	
	@Override
	protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException {
		super.assertParameterNotNull("parentContainerId", this.parentContainerId);
	}

	@Override
	protected TaskResult executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException {
		LinkMatrixStorageManager storageManager = LinkMatrixStorageManager.getInstance();
		LinkMatrix parentContainerLinkMatrix = null;
		boolean rootNode = false;
		// A root identifier takes its matrix from NestedTreeUtils and sets rootNode for the count
		// queries. Any other id uses the node of its first stored link, and an id with no links
		// makes list.get(0) throw IndexOutOfBoundsException.
		if(this.parentContainerId instanceof RootIdentifier) {
			RootIdentifier root = (RootIdentifier)this.parentContainerId;
        	parentContainerLinkMatrix = NestedTreeUtils.getRootMatrix(root);
        	rootNode = true;
        } else {
		    List list = storageManager.getLinks(this.parentContainerId, request.getStorageContext());
		    parentContainerLinkMatrix = ((LinkMatrixEntity)list.get(0)).getNode();
        }
		LinkMatrixSubtreeStorageManager subTreeStorageManager = LinkMatrixSubtreeStorageManager.getInstance();
		List<Object[]> resultSet = subTreeStorageManager.getAltDescendantAssetCount(parentContainerLinkMatrix, rootNode, request.getStorageContext(), session, true);
		Map<String, Map<String, Long>> containerAssetCountMap = new HashMap<String, Map<String, Long>>();
		String childId = null;
		Long assetCount = null;
		Map<String, Long> assetCountMap = null;
		for(Object[] resultRow : resultSet) {
			// Each row is read as child id, then count; the count is converted through its string
			// form into a long.
			childId = resultRow[0].toString();
			assetCount = Long.parseLong(resultRow[1].toString());
			if(assetCount != 0) {
				assetCountMap = new HashMap<String, Long>();
				assetCountMap.put(ContainerConstants.ChildTypeCounts.DEEPER_CHILDS_ASSETS.name(), assetCount);
				containerAssetCountMap.put(childId, assetCountMap);
			}
		}
		resultSet = subTreeStorageManager.getAltDescendantAssetCount(parentContainerLinkMatrix, rootNode, request.getStorageContext(), session, false);
		for(Object[] resultRow : resultSet) {
			childId = resultRow[0].toString();
			assetCount = Long.parseLong(resultRow[1].toString());
			if(assetCount != 0) {
				// The second pass reuses the map made in the first pass when one exists. Example:
				// rows (C1, 5) then (C1, 2) give C1 → {DEEPER_CHILDS_ASSETS=5, CHILDS_ASSETS=2},
				// while rows (C2, 0) then (C2, 3) give C2 → {CHILDS_ASSETS=3}.
				assetCountMap = containerAssetCountMap.get(childId);
				if(assetCountMap == null) {
					assetCountMap = new HashMap<String, Long>();
					containerAssetCountMap.put(childId, assetCountMap);
				}
				assetCountMap.put(ContainerConstants.ChildTypeCounts.CHILDS_ASSETS.name(), assetCount);
			}
		}
		
		TaskResult<Map<String, Map<String, Long>>> taskResult = new TaskResult<Map<String, Map<String, Long>>>();
		taskResult.setResultObject(containerAssetCountMap);
		// Logs only the number of children with at least one non-zero count.
		log.debug("ContainerMapForChildCounts " + containerAssetCountMap.size());
		return taskResult;
	}

}
