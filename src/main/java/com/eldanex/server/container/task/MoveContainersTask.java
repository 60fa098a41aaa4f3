package com.eldanex.server.container.task;

import com.eldanex.asset.selection.SelectionContext;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.container.ContainerConstants;
import com.eldanex.container.ContainerConstants.ChildFilter;
import com.eldanex.container.ContainerPosition;
import com.eldanex.container.ContainmentError;
import com.eldanex.container.LinkMatrix;
import com.eldanex.container.ListOperationResult;
import com.eldanex.container.NestedTreeUtils.OriginalUoiList;
import com.eldanex.container.NestedTreeUtils.UoiList;
import com.eldanex.container.RootIdentifier;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.container.entity.LinkMatrixStorageManager;
import com.eldanex.server.container.entity.LinkMatrixSubtreeStorageManager;
import com.eldanex.server.metadata.inherited.task.InheritedMDUpdateInitiator;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Move Containers to target container. The container can only be moved to non-orphan hierarchy, failing to do so will result in no action on the containers.
 **/
public class MoveContainersTask extends InsertChildrenTask {
	private static final Log log = LogFactory.getLog(MoveContainersTask.class);

	private TeamsIdentifier parentContainer ;
	private TeamsIdentifier newParentContainer;

	public MoveContainersTask(TeamsIdentifier parentContainer, UoiList childIds,
							  TeamsIdentifier newParentContainer, ContainerPosition pos) {
		super(childIds, newParentContainer, pos, ContainerConstants.MenuAction.MOVE);
		this.parentContainer = parentContainer;
		this.newParentContainer = newParentContainer;
	}

	public MoveContainersTask(TeamsIdentifier parentContainer, SelectionContext selectionContext,
							  TeamsIdentifier newParentContainer, ContainerPosition pos) {
		super(selectionContext,newParentContainer, pos, ContainerConstants.MenuAction.MOVE);
		this.parentContainer = parentContainer;
		this.newParentContainer = newParentContainer;
	}

	/**
	 * Two paths. When the source parent is also the target, the children are detached and
	 * re-inserted to reorder them. Otherwise they are inserted under the target, their subtrees
	 * are moved, and they are then detached from the source. Children whose original id already
	 * exists at the target are not inserted and are reported as EXISTING_CHILD.
	 */
	@Override
	protected TaskResult<ListOperationResult> executeTask(InheritedMDUpdateInitiator<ListOperationResult>.BatchHandler batchMDUpdateHandler, TaskRequest request, SecuritySession session) throws BaseTeamsException {
		log.debug(" >>>>MoveContainersTask : executeTask");
		ListOperationResult result = null;

		// Children picked by the selection context replace the constructor list only when the
		// selection yields at least one id. An empty or null selection keeps the ids given at
		// construction.
		UoiList childIds = getChildIdsBySelection(request, session);
		if (childIds != null && childIds.size() > 0) {
			// Only set the ids if there are criteria else just use the set Childs
			super.setChildIds(childIds);
		}

		/*
		If the parent is the target, then re-order the elements.
		Be invoking a detach first with re-ordering enabled. This will return the elements to the parent only in the existing order + re-ordered items
		Then invoke the insertChild children task to add the re-ordered children
		 */
		if (parentContainer.equalsId(getParentContainerId())) {
			// The detach has to run before the insert. With reordering set, it leaves the
			// remaining children in their current order, so the insert can place the moved ones at
			// the requested position.
			DetachChildrenTask detachChildrenTask = new DetachChildrenTask(getChildIds(), getParentContainerId());
			detachChildrenTask.setReorderingOperation(true);
			detachChildrenTask.execute(request, session);

			super.setReorderingOperation(true); // Set the re-ordering operation for insert children
			result = super.executeTask(batchMDUpdateHandler, request, session).getResultObject();
		} else {
			TeamsIdentifier originalUoiId;
			// A RootIdentifier is used as it is and is not translated to an original id. If a
			// non-root target has no visible original id, the existing-child check is skipped and
			// every child is inserted.
			if (getParentContainerId() instanceof RootIdentifier) {
				originalUoiId = getParentContainerId();
			} else {
				originalUoiId = getOriginalUoiId(request, session, getParentContainerId());
			}

			UoiList existingChildrenIds = null;
			if (originalUoiId != null) {
				// Original ids of the containers that are being moved
				OriginalUoiList childrenList = getOriginalUoiIdMap(request, session, getChildIds());

				// Find children that already exist at the target
				OriginalUoiList existingChildren =
						LinkMatrixStorageManager.getInstance().getExistingChildsForParent(originalUoiId, childrenList,
								request.getStorageContext());

				// Determine existing children in the targetContainer for the find. These are children that have the same original id as the children list
				if (existingChildren != null && existingChildren.size() > 0) {
					existingChildrenIds = this.getOriginalUoiId(request, session, existingChildren);
					// Children already present at the target are dropped from the insert list
					// here. They are kept in existingChildrenIds so they are still detached from
					// the source and reported in the merged result.
					getChildIds().removeAll(existingChildrenIds);
				}
			}

			ListOperationResult insertResult = null;
			UoiList children = null;
			if (getChildIds().size() > 0) {
				// InsertChildren Task
				super.setModifySubtree(false);
				result = super.executeTask(batchMDUpdateHandler, request, session).getResultObject();
				insertResult = result;

				// Get new lists (These are newly moved containers) All other nodes are just copies.
				List<LinkMatrix> newlyMovedChildren = super.getNewlyCreatedChildrenNode();
				// Find all newly moved non-asset children, so that their sub-tree can be moved too
				Set<TeamsIdentifier> newlyMovedContainers = new HashSet<TeamsIdentifier>();
				// Only non-asset nodes have subtrees to carry along. The set ensures each
				// container's subtree is moved once, even if it appears in several new links.
				for (LinkMatrix matrix : newlyMovedChildren) {
					// Exclude Asset, even if id is already included
					if (!matrix.isAsset()) {
						newlyMovedContainers.add(matrix.getChildId());
					}
				}

				// Move the structure under these containers to the newparent
				for (TeamsIdentifier newlyMovedContainer : newlyMovedContainers) {
						LinkMatrixSubtreeStorageManager.getInstance().moveSubtreeStructure(getParentContainerId(), parentContainer,
								newlyMovedContainer, request.getStorageContext(), session);
				}

				// Determine children that are inserted
				if (result.getValidChildren().size() > 0) { // If there are valid children or empty trees moved.
					children = new UoiList(result.getValidChildren().size());
					for (ListOperationResult.ValidChild c : result.getValidChildren()) {
						children.add(c.getUoiId());
					}
				}
			}

			if (existingChildrenIds != null) {
				if (children == null) {
					children = new UoiList();
				}
				// Existing children are detached from the source even though nothing was inserted
				// for them. This is what makes the operation behave as a move rather than leaving
				// duplicates.
				children.addAll(existingChildrenIds);// Add existing children for remove to ensure that appropriate denials are added.
			}

			ListOperationResult detachResult = null;
			// Detach Task of all moved children library
			if (children != null && !children.isEmpty()) {
				DetachChildrenTask task = new DetachChildrenTask(children, parentContainer, true);
				// Inheritance updates are allowed during the detach, so the metadata update runs
				// once there rather than during the insert.
				setInheritanceUpdateSuppressed(false);// reset since update should be performed from detach children task and not insert.
				detachResult = task.execute(request,session).getResultObject();
			}
			// Inheritance updates are suppressed after this point because the subtasks have
			// already applied them.
			setInheritanceUpdateSuppressed(true); // Inheritance updates were performed in detach children task/insert children task
			result = mergeListOperationResults(insertResult, detachResult, existingChildrenIds);
		}

		log.info(" <<<<MoveContainersTask for parent:" + parentContainer.asString());
		return ContainerUtils.createTaskResult(result);
	}

	@Override
	protected void validateRequestAndParameters(TaskRequest request,SecuritySession session) throws BaseTeamsException {
		super.assertParameterNotNull("Source container can not be null", parentContainer);

		super.assertParameter("New Parent Container",
				!ContainerUtils.isOrphanedContainer(newParentContainer, request.getStorageContext(), session),
				"Operation can not be performed on/to orphan hierarchy");
	}

	/**
	 * Return source container as ignore parent since the container can not be added as child to itself
	 */
	@Override
	public UoiList getIgnoreParents() {
		// Returns a single-element list holding the source container, or null when there is no
		// source.
		return parentContainer == null ? null : new UoiList(parentContainer.asTeamsIdList());
	}

	/**
	 * No ignore tree for move operation.
	 * @return null always
	 */
	@Override
	public TeamsIdentifier getIgnoreTree() {
		return null;
	}

	/**
	 * Convert to the Original Ids.
	 */
	public OriginalUoiList getOriginalUoiIdMap(TaskRequest request, SecuritySession session, UoiList children) throws BaseTeamsException{
		return new TranslateUoisTask.UoiToOriginal(children, ChildFilter.PERMISSION_VIEW).
				execute(request, session).getResultObject();
	}

	/**
	 * Get the original id for the passed uoi id.
	 * @return the original id, or null if none is found
	 */
	public TeamsIdentifier getOriginalUoiId(TaskRequest request, SecuritySession session, TeamsIdentifier parentId) throws BaseTeamsException{
		OriginalUoiList result = new TranslateUoisTask.UoiToOriginal(new UoiList(parentId.asTeamsIdList()),
				ChildFilter.PERMISSION_VIEW).execute(request, session).getResultObject();
		// Returns null when the id cannot be translated, for example when the session has no view
		// permission on it.
		return result.isEmpty() ? null : result.get(0);
	}

	/**
	 * Get the uoi id for the original uoi ids sent.
	 */
	public UoiList getOriginalUoiId(TaskRequest request, SecuritySession session, OriginalUoiList children) throws BaseTeamsException{
		UoiList result = new TranslateUoisTask.OriginalToUoi(children, ChildFilter.PERMISSION_VIEW).
				execute(request, session).getResultObject();
		return result;
	}

	/**
	 * Merge the list resultants and ensure that proper information is returned back to the user.
	 */
	private ListOperationResult mergeListOperationResults(ListOperationResult insertResult,
														  ListOperationResult detachResult, UoiList existingChildrenIds) {
		// Errors from both the insert and the detach are kept. Valid children come from the detach
		// result alone, because a child only counts as moved once it has left the source.
		ListOperationResult mergedResult = new ListOperationResult();
		List<ContainerConstants.ERROR> errorList;
		List<ContainmentError> insertFailedChildren = null;
		if (insertResult == null) {
			if (detachResult == null)
				return mergedResult;
		}
		else {
			insertFailedChildren = insertResult.getFailedChildren();
		}

		if (detachResult == null) {// just insert result.
			// With no detach result, the insert result is returned as it is and any existing-child
			// ids are not reported.
			return insertResult;
		}

		List<ContainmentError> detachFailedChildren = detachResult.getFailedChildren();

		if (insertFailedChildren != null) {
			for (ContainmentError containmentError : insertFailedChildren) {
				TeamsIdentifier id = containmentError.getId();
				errorList = containmentError.getReasons();
				for (ContainerConstants.ERROR anErrorList : errorList) {
					mergedResult.appendError(id, anErrorList);
				}
			}
		}

		if (detachFailedChildren != null) {
			for (ContainmentError containmentError : detachFailedChildren) {
				TeamsIdentifier id = containmentError.getId();
				errorList = containmentError.getReasons();
				for (ContainerConstants.ERROR anErrorList : errorList) {
					mergedResult.appendError(id, anErrorList);
				}
			}
		}

		// Children that already existed at the target are reported as errors
		if (existingChildrenIds == null) {
			mergedResult.setValidChildren(detachResult.getValidChildren());
			return mergedResult;
		}else {
			List<ListOperationResult.ValidChild> mergedValidChildren = new ArrayList<ListOperationResult.ValidChild>();
			for (ListOperationResult.ValidChild validChild : detachResult.getValidChildren()) {
				if (!existingChildrenIds.contains(validChild.getUoiId())) {
					mergedValidChildren.add(validChild);
				} else {
					mergedResult.appendError(validChild.getUoiId(), ContainerConstants.ERROR.EXISTING_CHILD);
					// The id is removed so the loop after this one does not report it a second
					// time. Note that this changes the caller's list.
					existingChildrenIds.remove(validChild.getUoiId());
				}
			}
			mergedResult.setValidChildren(mergedValidChildren);

			// These are existing children the detach did not report as valid, and they are still
			// flagged as EXISTING_CHILD.
			for (TeamsIdentifier childId : existingChildrenIds) {
				mergedResult.appendError(childId, ContainerConstants.ERROR.EXISTING_CHILD);
			}
		}
		return mergedResult;
	}
}
