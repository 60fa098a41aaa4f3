package com.eldanex.server.container.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.exception.ErrorCode;
import com.eldanex.container.ContainerConstants;
import com.eldanex.container.ContainerPath;
import com.eldanex.container.LightContainer;
import com.eldanex.container.NestedTreeUtils;
import com.eldanex.container.RootIdentifier;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.container.entity.LinkMatrixStorageManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Builds paths like GetPathTask, then attaches to each container in a path its sorted child
 * containers, and adds root containers for the tree.
 */
public class GetPathWithChildrenTask extends TeamsTask<Map<TeamsIdentifier, List<ContainerPath>>> {
	private static Log logger = LogFactory.getLog(GetPathWithChildrenTask.class);
	private List<? extends TeamsIdentifier> nodeId;
	/**
	 * Optional caller-supplied paths; when present they are checked against the stored paths,
	 * enriched in place, and returned instead of fresh ones.
	 */
	private Map<TeamsIdentifier, List<ContainerPath>> containerPath;
	
	private class LightContainerNameComparator implements Comparator<LightContainer>{

		public int compare(LightContainer o1, LightContainer o2) {
			return o1.getName().compareToIgnoreCase(o2.getName());
		}
		
	}
	
	private ContainerConstants.ChildFilter permission = ContainerConstants.ChildFilter.PERMISSION_VIEW;
	
	public GetPathWithChildrenTask(List<TeamsIdentifier> nodeId, Map<TeamsIdentifier, List<ContainerPath>> containerPath) {
		this.nodeId = nodeId;
		this.containerPath = containerPath;
	}

	public GetPathWithChildrenTask(List<? extends TeamsIdentifier> nodeId, Map<TeamsIdentifier, List<ContainerPath>> containerPath, ContainerConstants.ChildFilter permission) {
		this.nodeId = nodeId;
		this.containerPath = containerPath;
		this.permission = permission;
	}
	
	/**
	 * No checks here; GetPathTask asserts that the id list is not null.
	 */
	@Override
	/**
	 * Parameter validation happens on the GetPathTask. 
	 */
	protected void validateRequestAndParameters(TaskRequest request,
			SecuritySession session) throws BaseTeamsException {
	}

	@Override
	/**
	 * Executes the GetPathTask to retrieve the paths, then retrieves the children
	 * of the parent containers in those paths and adds the children to the
	 * appropriate level in the path.
	 */
	protected TaskResult<Map<TeamsIdentifier, List<ContainerPath>>> executeTask(
			TaskRequest request, SecuritySession session)
			throws BaseTeamsException {
		logger.debug(">>executeTask");

		boolean isContainerPathPassed = true;
		//If the list of the node ids for whom we need the paths is not passed but is present in the paths param i.e. List of paths is passed
		if (containerPath != null 
				&& nodeId == null) {
			// Without explicit ids, the keys of the supplied path map become the ids to resolve.
			nodeId = new ArrayList<TeamsIdentifier>(containerPath.keySet());
		}
		
		
		// Raw cast because nodeId has a wildcard element type; if both nodeId and containerPath
		// are null, GetPathTask's null check fails.
		NestedTreeUtils.UoiList uoiList = new NestedTreeUtils.UoiList((Collection) nodeId);
		GetPathTask task = new GetPathTask(uoiList, permission);
		Map<TeamsIdentifier, List<ContainerPath>> nodePaths = task.execute(request, session).getResultObject();
		if (containerPath == null) {
			logger.debug("No paths passed in request, querying and using path");
			isContainerPathPassed = false;
			containerPath = nodePaths;
		} else {
			//Validate if the given path is present in the the path found; if not throw an exception
			validatePathForAsset(containerPath,nodePaths);
		}

		Map<TeamsIdentifier, String> idToNameMap = new HashMap<TeamsIdentifier, String>();
		//Put all the names into an IDToName Map from the nodePaths returned from the GetPathTask. 
		//This will ensure that we populate the name of the containers in the path of all assets in the path.
		for(Entry<TeamsIdentifier, List<ContainerPath>> entry : nodePaths.entrySet()) {
			List<ContainerPath> containerPaths = entry.getValue();
			for(ContainerPath path : containerPaths) {
				for(LightContainer pathElement: path.getParents()) {
					// Names come from freshly queried paths, so supplied paths carry current
					// names; a container absent from them gets a null name.
					idToNameMap.put(pathElement.getId(), pathElement.getName());
				}
			}
		}

		for(Entry<TeamsIdentifier, List<ContainerPath>> entry : containerPath.entrySet()) {
			List<ContainerPath> containerPaths = entry.getValue();
			for(ContainerPath path : containerPaths) {
				for(LightContainer pathElement: path.getParents()) {
					pathElement.setName(idToNameMap.get(pathElement.getId()));
				}
			}
		}

		
		Set<TeamsIdentifier> parentIdsInPath = new HashSet<TeamsIdentifier>();
		for(Entry<TeamsIdentifier, List<ContainerPath>> entry : containerPath.entrySet()) {
			List<ContainerPath> containerPaths = entry.getValue();
			for(ContainerPath path : containerPaths) {
				
				//Add all the parent ids (actual originalUoiIds are added) regardless of whether the node has translated to some other UOI. 
				for(LightContainer container : path.getParents()) {
					parentIdsInPath.add(container.getOriginalUoiId());
				}
				
				// Root ids are added so that the top-level folders of each tree, attached or
				// detached, are fetched too.
				TeamsIdentifier rootId = new RootIdentifier(path.getTreeDescriptor().getTreeId().asString(), path.getTreeDescriptor().isDetached());
				parentIdsInPath.add(rootId);
				//If the container path was passed then get the children for all of the given paths.
				//Else only the first path of each node is used
				if (!isContainerPathPassed) {
					// Without supplied paths only the first path per node is used; the later loop
					// still decorates every path, but the others get no root entry or children.
					break;
				}
			}
		}
		
		Map<TeamsIdentifier, Set<LightContainer>> idToChildrenMap = 
			LinkMatrixStorageManager.getInstance().retrievePathWithChildren(parentIdsInPath, request.getStorageContext(), session);

		//Add all the children
		for(List<ContainerPath> containerPaths : containerPath.values()) {
			for(ContainerPath path : containerPaths) {
				for(LightContainer container : path.getParents()) {
					
					//Containers without an entry in the children map get no children
					if(idToChildrenMap.get(container.getOriginalUoiId()) != null) {
						// Copied into a new list so sorting does not touch the set held in the
						// map.
						container.setChildren(new ArrayList(idToChildrenMap.get(container.getOriginalUoiId())));
						Collections.sort(container.getChildren(), new LightContainerNameComparator());
					}
				}
				
				TeamsIdentifier treeId = new RootIdentifier(path.getTreeDescriptor().getTreeId().asString(), path.getTreeDescriptor().isDetached());
				Set<LightContainer> rootFolders = idToChildrenMap.get(treeId);
				// A root is appended only when the tree has top-level folders; the path then ends
				// with the root container.
				if(rootFolders != null) {
					LightContainer container = new LightContainer();
					container.setId((RootIdentifier)treeId);
					container.setOriginalUoiId(treeId);
					container.setName(NestedTreeUtils.getRootContainer((RootIdentifier)treeId,session).getName());
					container.setContainerState("NORMAL");

					//Add the root container (public,private) to the path
					path.getParents().add(container);
					// The container is new, so children may be null; the null check avoids a null
					// pointer on addAll.
					if(container.getChildren() == null ) {
						container.setChildren(new ArrayList<LightContainer>());
					}
					container.getChildren().addAll(rootFolders);
					Collections.sort(container.getChildren(), new LightContainerNameComparator());

					//If the current tree is an attached tree:
					//  Then add the detached root container to the children of the root container
					//Else if this is a detached tree:
					//  Then first create the attached root container
					//  Then add the detached root container to its children and add it to the path
					
					if(!path.getTreeDescriptor().isDetached()) {
						LightContainer orphanContainer = new LightContainer();
						// In an attached tree the detached root is listed as one more child of the
						// visible root, after the sort, so it always comes last.
						orphanContainer.setId(new RootIdentifier(path.getTreeDescriptor().getTreeId().asString(), true));
						orphanContainer.setOriginalUoiId(orphanContainer.getId());
						orphanContainer.setContainerState("NORMAL");
						orphanContainer.setName(NestedTreeUtils.getRootContainer((RootIdentifier)orphanContainer.getId(),session).getName());

						//Add the detached root to the children of the regular root container
						container.getChildren().add(orphanContainer);
					} else {
						//1. First create the attached root container which will be the parent of the detached root container
						LightContainer rootContainer = new LightContainer();
						rootContainer.setId(new RootIdentifier(path.getTreeDescriptor().getTreeId().asString(), false));
						rootContainer.setOriginalUoiId(rootContainer.getId());
						rootContainer.setContainerState("NORMAL");
						rootContainer.setName(NestedTreeUtils.getRootContainer((RootIdentifier)rootContainer.getId(),session).getName());
						// The attached root's children are read from the map; if that root was
						// never queried it starts with an empty child list.
						Set<LightContainer> attachedRootFolders = idToChildrenMap.get(rootContainer.getId());
						rootContainer.setChildren(attachedRootFolders != null ? new ArrayList<LightContainer>(attachedRootFolders) : new ArrayList<LightContainer>());
						Collections.sort(rootContainer.getChildren(), new LightContainerNameComparator());
						
						//2. Now add the detached root container to the attached root container
						LightContainer orphanContainer = new LightContainer();
						orphanContainer.setId(new RootIdentifier(path.getTreeDescriptor().getTreeId().asString(), true));
						orphanContainer.setOriginalUoiId(orphanContainer.getId());
						orphanContainer.setContainerState("NORMAL");
						orphanContainer.setName(NestedTreeUtils.getRootContainer((RootIdentifier)orphanContainer.getId(),session).getName());
						rootContainer.getChildren().add(orphanContainer);						
						
						//3. Add the attached root container to the path
						path.getParents().add(rootContainer);
					}
				} 
			}
		}
		TaskResult<Map<TeamsIdentifier, List<ContainerPath>>> taskResult = new TaskResult<Map<TeamsIdentifier, List<ContainerPath>>>();
		taskResult.setResultObject(containerPath);
		logger.debug("<<executeTask");
		return taskResult;

	}

	/**
	 * Validates the passed path from that passed to the GetPathWithChildrenTask. If any of the path elements 
	 * are no longer valid then it throws an exception
	 * 
	 * @param givenPaths given paths of the assets
	 * @param existingPaths existing paths of the assets
	 * 
	 * @throws BaseTeamsException the exception which is thrown if any of the given path is no longer valid 
	 * 					for the assetIds
	 */
	private void validatePathForAsset(
			Map<TeamsIdentifier, List<ContainerPath>> givenPaths,
			Map<TeamsIdentifier, List<ContainerPath>> existingPaths)
			throws BaseTeamsException {
		logger.debug("Validating the passed path");
		for(Entry<TeamsIdentifier, List<ContainerPath>> givenPath : givenPaths.entrySet()) {
			List<ContainerPath> existingPathForAsset = existingPaths.get(givenPath.getKey());
			for(ContainerPath givenPathForAsset : givenPath.getValue()) {
				// A null list for an asset missing from the stored paths fails here with a null
				// pointer, not with the path error.
				if (!existingPathForAsset.contains(givenPathForAsset)) {
					BaseTeamsException bte = new BaseTeamsException("message.error.asset.queried-path-invalid", "The queried path is not present in the list of paths for the asset : " + givenPath.getKey().asString());
					bte.setErrorCode(ErrorCode.ASSET.QUERIED_PATH_INVALID);
					throw bte;					
				}
			}
		}
	}
		

}
