/*
 * Collects the ids of the containers and items below one parent, down to a given depth, as a
 * UoiList. The parent id is translated to its original form with the caller's filter, and an empty
 * translation raises a container-not-found error. Only the first link from
 * getFirstLinkContainersLinks is walked, by a ChildFinder that scrolls its descendants.
 * ChildFinder gathers ids into batches, and each batch keeps only ids whose storage links pass an
 * isDescendant test against the parent node. The surviving original ids are translated back to
 * UoiList form, and when no first link exists the task result wraps null.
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

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.hibernate.ScrollableResults;
import org.hibernate.Session;

public class GetChildrenMultiSubtreeTask extends TeamsTask<NestedTreeUtils.UoiList> {
	private TeamsIdentifier parent;
	private int depth;
	private ContainerConstants.ChildFilter filter;
	/**
	 * Null when the three-argument constructor is used; it is passed as given to both storage
	 * queries in ChildFinder.
	 */
	private ContainerConstants.ChildType childType;
	
	public GetChildrenMultiSubtreeTask(int depth, ContainerConstants.ChildFilter filter,  TeamsIdentifier parent) {
		this.depth = depth;
		this.filter = filter;
		this.parent = parent;
	}
	
	public GetChildrenMultiSubtreeTask(int depth,ContainerConstants.ChildFilter filter, ContainerConstants.ChildType childType,  TeamsIdentifier parent) {
		this.depth = depth;
		this.filter = filter;
		this.parent = parent;
		this.childType = childType;
	}
	
	@Override
	protected TaskResult<NestedTreeUtils.UoiList> executeTask(TaskRequest request,
			SecuritySession session) throws BaseTeamsException {
		
		// Unlike the other container tasks, translation here applies the caller's filter rather
		// than ChildFilter.NONE.
		NestedTreeUtils.OriginalUoiList originalList = new TranslateUoisTask.UoiToOriginal(new NestedTreeUtils.UoiList(parent.asTeamsIdList()), filter).execute(request, session).getResultObject();
		
		if (originalList.isEmpty()){
			throw new BaseTeamsException(
				"message.error.container.container-does-not-exist",
				"Container id not found");
		}
		
		StorageContext context = request.getStorageContext();
		
		// Only the first returned link is walked, even if the parent has several links.
		List<LinkMatrixEntity> firstLinks = LinkMatrixSubtreeStorageManager.getInstance().getFirstLinkContainersLinks(originalList, context);
		NestedTreeUtils.UoiList result = null;
		if(!firstLinks.isEmpty()) {
			ChildFinder childFinder = new ChildFinder(depth, firstLinks.get(0), request, childType, session);
			NestedTreeUtils.OriginalUoiList res = childFinder.handleAllDescendants(context.getHibernateSession(), session, filter);
			// An empty descendant list skips the translation task and returns an empty UoiList.
			result = res.isEmpty() ? new NestedTreeUtils.UoiList() : new TranslateUoisTask.OriginalToUoi(res, filter).execute(request, session).getResultObject();
		}
		return ContainerUtils.<NestedTreeUtils.UoiList>createTaskResult(result);
	}

	@Override
	protected void validateRequestAndParameters(TaskRequest request,
			SecuritySession session) throws BaseTeamsException {
		super.assertParameterNotNull("Parent id", parent);
		super.assertParameterNotNull("Filterd", filter);
	}
	
	private class ChildFinder extends HierarchyBatchableProccessor<NestedTreeUtils.OriginalUoiList> {
		private ContainerConstants.ChildType childType;
		/**
		 * A LinkedHashSet drops duplicate ids within a batch and keeps scroll order, so result
		 * receives ids in the order they were scrolled.
		 */
		private Set<TeamsIdentifier> entities = new LinkedHashSet<>();
		private List<TeamsIdentifier> result = new ArrayList<>();
		private LinkMatrix parentNode;
		private TaskRequest request;
		private SecuritySession session;
		
		public ChildFinder(int copyDepth, LinkMatrixEntity parentNode, TaskRequest request, ContainerConstants.ChildType childType, SecuritySession userId) {
			super(DatabaseConfiguration.HIBERNATE_BATCH_LIST_FETCH_SIZE, copyDepth, parentNode);
			this.parentNode = parentNode.getNode();
			this.request = request;
			this.session = userId;
			this.childType = childType;
		}

		@Override
		protected long getBatchSize() {
			// Reports the number of distinct ids pending in the current batch to the base
			// processor.
			return entities.size();
		}

		@Override
		protected boolean isSkipNode(LinkMatrixEntity node) {
			// No node is skipped, so every scrolled descendant is offered to processEntity.
			return false;
		}

		@Override
		protected void processBatch() throws BaseTeamsException {
			// Loads the links for all pending ids in one storage call, restricted to the child
			// type.
			List<LinkMatrixEntity> links = LinkMatrixStorageManager.getInstance().getLinksForChildIds(new NestedTreeUtils.OriginalUoiList(entities), childType, session, request.getStorageContext());
			List<TeamsIdentifier> childIds = new ArrayList<>();
			for(LinkMatrixEntity ent : links) {
				// Keeps a link's child id only when isDescendant on the parent node's data and the
				// link node's data is false, and lists each id once. The contains check on a list
				// is linear per link.
				if( !NestedTreeUtils.isDescendant(parentNode.getData(), ent.getNode().getData()) && ! childIds.contains(ent.getNode().getChildId())) {
					childIds.add(ent.getNode().getChildId());
				}
			}
			// childIds is never null here; when no link qualifies, nothing is added to result.
			if(childIds != null && childIds.size() > 0) {
				// retainAll keeps pending ids in scroll order: with pending A, B, C and qualifying
				// links for C and A, result gains A then C.
				entities.retainAll(childIds);
				result.addAll(entities);
			}
			// The batch is emptied whether or not any id qualified, so each scrolled id is tested
			// in only one batch.
			entities.clear();
		}

		@Override
		protected void processEntity(LinkMatrixEntity node, LinkMatrixEntity parentEntity) {
			// Only the child id is recorded; the parent entity plays no part in this finder.
			entities.add(node.getNode().getChildId());
		}

		@Override
		protected NestedTreeUtils.OriginalUoiList getResult() {
			return new NestedTreeUtils.OriginalUoiList(result);
		}

		@Override
		protected ScrollableResults getScrollableResults(Session session) {
			// The Session parameter here is the Hibernate session and hides the field of the same
			// name.
			return LinkMatrixSubtreeStorageManager.getInstance().getAllDescendants(parentNode, true, childType, session);
		}
	}
}
