/*
 * Builds, for each requested node id, the container paths that lead to it in every tree where it
 * is placed. Requested ids are translated to original ids, and their link-matrix rows are loaded.
 * The parent rows of all those rows are fetched in one retrieval, translated back and resolved to
 * light containers. Each child row becomes one candidate path, filled with the parent rows of the
 * same tree that contain it. The paths are sorted and stored under the requested id.
 */
package com.eldanex.server.container.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.container.ContainerConstants.ChildFilter;
import com.eldanex.container.ContainerConstants.ChildType;
import com.eldanex.container.ContainerPath;
import com.eldanex.container.LightContainer;
import com.eldanex.container.LinkMatrix;
import com.eldanex.container.LinkMatrixSearch;
import com.eldanex.container.NestedTreeUtils;
import com.eldanex.container.NestedTreeUtils.OriginalUoiList;
import com.eldanex.container.NestedTreeUtils.UoiList;
import com.eldanex.container.TreeDescriptor;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.container.entity.ContainerStorageManager;
import com.eldanex.server.container.entity.LinkMatrixEntity;
import com.eldanex.server.container.entity.LinkMatrixStorageManager;
import com.eldanex.server.container.task.TranslateUoisTask.OriginalToUoi;
import com.eldanex.server.container.task.TranslateUoisTask.UoiToOriginal;
import com.eldanex.server.storage.StorageContext;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class GetPathTask extends TeamsTask<Map<TeamsIdentifier, List<ContainerPath>>> {
	
	/**
	 * Ids as the caller supplies them; the result map is keyed by these, not by their translated
	 * original ids.
	 */
	private UoiList nodeIds;
	/**
	 * Filter for translating the requested ids; parent ids are always translated with view
	 * permission, whatever this holds.
	 */
	private ChildFilter permission;
	private static final Log log = LogFactory.getLog(GetPathTask.class);

	public GetPathTask(UoiList nodeIds) {
		this(nodeIds, ChildFilter.PERMISSION_VIEW);
	}

	public GetPathTask(UoiList nodeIds, ChildFilter permission) {
		this.nodeIds = nodeIds;
		this.permission = permission;
	}

	@Override
	protected void validateRequestAndParameters(TaskRequest request, SecuritySession session)
			throws BaseTeamsException {

		super.assertParameterNotNull("Id list", nodeIds);
	}

	@Override
	protected TaskResult<Map<TeamsIdentifier, List<ContainerPath>>> executeTask(TaskRequest request,
			SecuritySession session) throws BaseTeamsException {
		log.trace(">>GetPathTask()");
		StorageContext context = request.getStorageContext();
		Map<TeamsIdentifier, List<ContainerPath>> result = new HashMap<TeamsIdentifier, List<ContainerPath>>();

		// Link-matrix rows are keyed by original ids, so the requested ids are translated under
		// the task's filter first.
		OriginalUoiList oUoiList = (OriginalUoiList) new UoiToOriginal(nodeIds, permission).execute(request, session)
				.getResultObject();
		List<LinkMatrixEntity> linksForChildIds = LinkMatrixStorageManager.getInstance().getLinksForChildIds(oUoiList,
				ChildType.ASSETS_AND_CONTAINERS, session, context);

		// Groups the rows by original child id, one row per placement of the node in a tree, while
		// lmList gathers the bare nodes for the parent search.
		Map<TeamsIdentifier, List<LinkMatrixEntity>> tempMap = new HashMap<TeamsIdentifier, List<LinkMatrixEntity>>(
				oUoiList.size());
		List<LinkMatrix> lmList = new ArrayList<LinkMatrix>();
		for (LinkMatrixEntity linkMatrixEntity : linksForChildIds) {
			TeamsIdentifier childId = linkMatrixEntity.getNode().getChildId();
			List<LinkMatrixEntity> lm = tempMap.get(childId);
			if (lm == null) {
				lm = new ArrayList<LinkMatrixEntity>();
				tempMap.put(childId, lm);
			}
			lm.add(linkMatrixEntity);
			lmList.add(linkMatrixEntity.getNode());
		}
		// One set of searches is built from every child node, so the parents of all requested ids
		// come back from a single retrieval.
		Set<LinkMatrixSearch> parentSearchObjects = NestedTreeUtils.getParentSearchesObjects(lmList);

		List<LinkMatrixEntity> parentLinkMatrixes = LinkMatrixStorageManager.getInstance().retrieveLinkMatrixes(
				parentSearchObjects, context);

		// With no parent rows at all, the else branch gives each placement a path that carries
		// only its tree descriptor.
		if (parentLinkMatrixes.size() != 0) {
			Set<TeamsIdentifier> parentIds = new HashSet<TeamsIdentifier>();
			for (LinkMatrixEntity parent : parentLinkMatrixes) {
				// A parent row's child id is the id of the parent container itself.
				parentIds.add(parent.getNode().getChildId());
			}

			UoiList uoiList = (UoiList) new OriginalToUoi(new OriginalUoiList(parentIds),
					ChildFilter.PERMISSION_VIEW).execute(request, session).getResultObject();
			List<LightContainer> lightContainerInfo;
			// An empty list skips the storage call; every lookup below then misses, and any path
			// that matches a parent is marked incomplete.
			if (uoiList.isEmpty()) {
				lightContainerInfo = new ArrayList<LightContainer>();
			} else {
				lightContainerInfo = ContainerStorageManager.getInstance().getLightContainerInfo(uoiList, session,
						context);
			}
			Map<TeamsIdentifier, LightContainer> originalUoiToCont = new HashMap<TeamsIdentifier, LightContainer>(
					lightContainerInfo.size());
			for (LightContainer c : lightContainerInfo) {
				originalUoiToCont.put(c.getOriginalUoiId(), c);
			}

			// Ids without any link rows get no entry in the result map.
			for (TeamsIdentifier id : nodeIds) {
				TeamsIdentifier originalId = oUoiList.getOriginalId(id.getTeamsId());
				List<LinkMatrixEntity> links = tempMap.get(originalId);
				if (links != null) {
					List<ContainerPath> pathList = new ArrayList<ContainerPath>(links.size());
					for (LinkMatrixEntity link : links) {
						ContainerPath path = new ContainerPath();
						List<LightContainer> p = new ArrayList<LightContainer>();
						// A parent row joins this path only if it is in the same tree, has the
						// same detached flag, and its nested-tree data contains the child's data;
						// rows are taken in retrieval order.
						for (LinkMatrixEntity parent : parentLinkMatrixes) {
							if (parent.getNode().getTreeDescriptor().getTreeId()
									.equals(link.getNode().getTreeDescriptor().getTreeId())
									&& parent.getNode().getTreeDescriptor().isDetached() == link.getNode()
											.getTreeDescriptor().isDetached()
									&& NestedTreeUtils.isDescendant(parent.getNode().getData(),
											link.getNode().getData())) {
								TeamsIdentifier childId = parent.getNode().getChildId();
								LightContainer cont = originalUoiToCont.get(childId);
								// A parent the caller may not view, or that was not resolved,
								// makes the path incomplete, and an incomplete path is never added
								// to the list.
								if (cont == null) {
									path.setComplete(false);
									break;
								}
								// The parent row's sequence number is copied onto the container so
								// that comparePaths can order paths by it.
								cont.setSequenceNumber(parent.getNode().getSequenceNumber());
								p.add(cont);
								// Scanning stops after the first matching parent whose A22 value
								// is zero.
								if (parent.getNode().getData().getA22().equals(BigInteger.ZERO)) {
									break;
								}
							}
						}
						// A placement with no matching parent keeps just its tree descriptor and
						// no parent list.
						if (p.isEmpty()) {
							TreeDescriptor treeDescriptor = link.getNode().getTreeDescriptor();
							path.setTreeDescriptor(treeDescriptor);
							if (path.isComplete()) {
								pathList.add(path);
							}
						} else {
							path.setTreeDescriptor(link.getNode().getTreeDescriptor());
							path.setParents(p);
							path.setSequenceNumber(link.getNode().getSequenceNumber());
							if (path.isComplete()) {
								pathList.add(path);
							}
						}

					}
					// Detached paths sort after the others, public-tree paths before other trees,
					// and paths in the same tree by their parents' sequence numbers; any other
					// pair of trees compares as equal.
					Collections.sort(pathList, new Comparator<ContainerPath>() {
						public int compare(ContainerPath path1, ContainerPath path2) {
							if (path1.getTreeDescriptor().isDetached()) {
								return 1;
							}
							if (path2.getTreeDescriptor().isDetached()) {
								return -1;
							}
							if (path1.getTreeDescriptor().getTreeId().toString()
									.equals(path2.getTreeDescriptor().getTreeId().toString())) {
								return comparePaths(path1, path2);
							}
							if (path1.getTreeDescriptor().getTreeId().toString().equals(NestedTreeUtils.PUBLIC_TREE_ID.toString())) {
								return -1;
							}
							if (path2.getTreeDescriptor().getTreeId().toString()
									.equals(NestedTreeUtils.PUBLIC_TREE_ID.toString())) {
								return 1;
							}
							return 0;
						}
					});
					result.put(id, pathList);
				}
			}
		} else {
			// Without parent rows, each placement of a requested id becomes a path holding only
			// its tree descriptor, and no completeness check applies.
			for (TeamsIdentifier teamsIdentifier : nodeIds) {
				List<ContainerPath> pathList = new ArrayList<ContainerPath>();
				List<LinkMatrixEntity> linkMatrixEntities = tempMap
						.get(oUoiList.getOriginalId(teamsIdentifier.getTeamsId()));
				if (linkMatrixEntities == null) {
					continue;
				}
				for (LinkMatrixEntity linkMatrixEntity : linkMatrixEntities) {
					ContainerPath path = new ContainerPath();
					TreeDescriptor treeDescriptor = linkMatrixEntity.getNode().getTreeDescriptor();
					path.setTreeDescriptor(treeDescriptor);
					pathList.add(path);
				}
				result.put(teamsIdentifier, pathList);
			}
		}
		log.trace("<<GetPathTask()");
		return ContainerUtils.createTaskResult(result);
	}

	/**
	 * Walks both parent lists from their last entries backwards; the first sequence-number
	 * difference decides. Example: path1 has parents [3] and its own sequence 5, path2 has parents
	 * [7, 3]; 3 ties with 3, path1 runs out, then 7 > 5 returns -1, so path1 sorts first.
	 */
	private int comparePaths(ContainerPath path1, ContainerPath path2) {
		List<LightContainer> parentConainers1 = path1.getParents();
		List<LightContainer> parentConainers2 = path2.getParents();
		int size1 = parentConainers1.size();
		int size2 = parentConainers2.size();
		while ((size1 != 0) && (size2 != 0)) {
			size1--;
			size2--;
			if (parentConainers1.get(size1).getSequenceNumber() > parentConainers2.get(size2).getSequenceNumber()) {
				return 1;
			}
			if (parentConainers1.get(size1).getSequenceNumber() < parentConainers2.get(size2).getSequenceNumber()) {
				return -1;
			}
		}
		// This reads the next entry of list 2; lists of the same length compare as equal.
		if (size1 == 0 && size2 != 0) {
			size2--;
			if (parentConainers2.get(size2).getSequenceNumber() > path1.getSequenceNumber()) {
				return -1;
			}
			if (parentConainers2.get(size2).getSequenceNumber() < path1.getSequenceNumber()) {
				return 1;
			}
		}
		// Mirror case: list 1 is longer, so its next entry is weighed against path2's own sequence
		// number.
		if (size2 == 0 && size1 != 0) {
			size1--;
			if (parentConainers1.get(size1).getSequenceNumber() > path2.getSequenceNumber()) {
				return 1;
			}
			if (parentConainers1.get(size1).getSequenceNumber() < path2.getSequenceNumber()) {
				return -1;
			}
		}
		return 0;
	}
}
