/*
 * Collects descendants of a container and returns them as UoiList ids. The parent id is translated
 * to original ids with the task's filter, and the first container link found for them is handed to
 * a ChildFinder, which walks the subtree under that link in batches. Each batch of visited child
 * ids is checked against link records of the requested child type. Only ids with a link whose node
 * is not a descendant of the parent node are kept. The collected original ids are translated back
 * to UoIs with the same filter; when no first link exists, the result passed on is null.
 */
package com.eldanex.server.container.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.container.ContainerConstants.ChildFilter;
import com.eldanex.container.ContainerConstants.ChildType;
import com.eldanex.container.LinkMatrix;
import com.eldanex.container.NestedTreeUtils;
import com.eldanex.container.NestedTreeUtils.OriginalUoiList;
import com.eldanex.container.NestedTreeUtils.UoiList;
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

public class GetChildrenMultiSubtreeTask extends TeamsTask<UoiList>{
	
	private TeamsIdentifier parent;
	/**
	 * Handed to the ChildFinder's base class as its copy depth.
	 */
	private int depth;
	private ChildFilter filter;
	/**
	 * Left null by the three-argument constructor and not validated; it goes unchanged to the link
	 * lookup in processBatch.
	 */
	private ChildType childType;
	
	public GetChildrenMultiSubtreeTask(int depth, ChildFilter filter, TeamsIdentifier tident) {
		this.depth = depth;
		this.filter = filter;
		parent = tident;
	}
	
	public GetChildrenMultiSubtreeTask(int depth, ChildFilter filter, ChildType childType, TeamsIdentifier tident) {
		this.depth = depth;
		this.filter = filter;
		this.parent = tident;
		this.childType = childType;
	}

	@Override
	protected TaskResult<UoiList> executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException {
		// The task's own filter drives this translation, and every translated id is passed to the
		// first-link lookup below.
		TranslateUoisTask.UoiToOriginal task = new TranslateUoisTask.UoiToOriginal(new UoiList(parent.asTeamsIdList()), filter);
        OriginalUoiList originalList = (OriginalUoiList) task.execute(request, session).getResultObject();
		if (originalList.isEmpty())
			throw new BaseTeamsException("message.error.container.container-does-not-exist", "Container id not found");
		StorageContext context = request.getStorageContext();
		List<LinkMatrixEntity> firstLinks = LinkMatrixSubtreeStorageManager.getInstance().getFirstLinkContainersLinks(originalList, context);
		UoiList result = null;
		// With no first link, result stays null and is handed as null to
		// ContainerUtils.createTaskResult.
		if (!firstLinks.isEmpty()){
			// Only the first link found is walked, even if several original ids were translated.
			ChildFinder childFinder = new ChildFinder(depth, firstLinks.get(0), request, session);
			OriginalUoiList res = childFinder.handleAllDescendants(context.getHibernateSession(), session, filter);
			// An empty descendant list skips the reverse translation and gives an empty UoiList.
			if (res.isEmpty()){
				result = new UoiList();
			} else {
                TranslateUoisTask.OriginalToUoi toUoiTask = new TranslateUoisTask.OriginalToUoi(res, filter);
				result = (UoiList) toUoiTask.execute(request, session).getResultObject();
			}
		}
		return ContainerUtils.createTaskResult(result);
	}

	@Override
	protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException {
		super.assertParameterNotNull("Parent id", parent);
		super.assertParameterNotNull("Filterd", filter);
	}

	/**
	 * The base class feeds visited nodes to processEntity, which queues child ids in entities.
	 * processBatch then filters that queue and moves the survivors into result, and getBatchSize
	 * reports how many ids are pending.
	 */
	private class ChildFinder extends HierarchyBatchableProccessor<OriginalUoiList>{

		/**
		 * A LinkedHashSet, so an id visited twice within one batch is queried once and keeps its
		 * first visit position.
		 */
		private Set<TeamsIdentifier> entities = new LinkedHashSet<TeamsIdentifier>();
		/**
		 * Accumulates across all batches and is never cleared, unlike entities.
		 */
		private List<TeamsIdentifier> result = new ArrayList<TeamsIdentifier>();
		private LinkMatrix parentNode;
		private TaskRequest request;
		private SecuritySession session;
		
		public ChildFinder(int copyDepth, LinkMatrixEntity parentNode, TaskRequest request, SecuritySession userId) {
			super(DatabaseConfiguration.HIBERNATE_BATCH_LIST_FETCH_SIZE, copyDepth, parentNode);
			this.parentNode = parentNode.getNode();
			this.request = request;
			session = userId;
		}

		@Override
		protected long getBatchSize() {
			return entities.size();
		}

		@Override
		protected boolean isSkipNode(LinkMatrixEntity node) {
			return false;
		}

		@Override
		protected void processBatch() throws BaseTeamsException {
			// All pending ids go to the store in one query, filtered by childType.
			List<LinkMatrixEntity> links = LinkMatrixStorageManager.getInstance().getLinksForChildIds(new OriginalUoiList(entities), childType, session, request.getStorageContext());
			List<TeamsIdentifier> childIds = new ArrayList<TeamsIdentifier>();
			for (LinkMatrixEntity ent : links) {
				// Links whose node data NestedTreeUtils.isDescendant reports as under the parent
				// node's data contribute nothing.
				if (!NestedTreeUtils.isDescendant(parentNode.getData(), ent.getNode().getData())) {
					if (!childIds.contains(ent.getNode().getChildId()))
						childIds.add(ent.getNode().getChildId());
				}
			}
			// childIds is never null here, so the size test decides; if no link passed, nothing
			// from this batch reaches result.
			if (childIds != null && childIds.size() > 0) {
				// Trims the batch to the ids that passed while keeping their visit order, e.g.
				// pending {a, b, c} with passing [c, a] leaves {a, c}.
				entities.retainAll(childIds);
				result.addAll(entities);
			}
			// Cleared in every case, so the next batch starts empty and getBatchSize restarts from
			// zero.
			entities.clear();
		}

		@Override
		protected void processEntity(LinkMatrixEntity node, LinkMatrixEntity parentEntity) {
			// The parent entity is ignored; only the visited node's child id is queued.
			entities.add(node.getNode().getChildId());
		}

		@Override
		protected OriginalUoiList getResult() {
			return new OriginalUoiList(result);
		}

		@Override
		protected ScrollableResults getScrollableResults(Session session) {
			// Descendants of the parent node are read from the storage manager through the given
			// Hibernate session, with the flag passed as true.
			return LinkMatrixSubtreeStorageManager.getInstance().getAllDescendants(parentNode, true, session);
		}
		
	}

}
