/*
 * Builds one javax.swing DefaultMutableTreeNode tree for each top-level link found for the given
 * nodes, mirroring the link structure beneath it. executeTask translates the top nodes to original
 * ids and runs a GetStructure processor per link over a scroll of all descendants. Each processor
 * first creates tree nodes holding original ids, then in processBatch replaces those user objects
 * with translated ids. The count field is shared by every GetStructure of the task and counts
 * distinct ids, so totalCount limits the whole result, not each tree. Asset nodes never allow
 * children and are skipped entirely unless loadAssetIds is set.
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
import com.eldanex.server.container.entity.LinkMatrixSubtreeStorageManager;
import com.eldanex.server.storage.StorageContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.tree.DefaultMutableTreeNode;

import org.hibernate.ScrollableResults;
import org.hibernate.Session;

public class GetFullStructureTask extends TeamsTask<List<DefaultMutableTreeNode>> {
	private ContainerConstants.ChildFilter filter;
	private NestedTreeUtils.UoiList topNodes;
	/**
	 * A value of 0 or less means no limit on the number of distinct ids.
	 */
	private int totalCount;
	private int depth;
	private boolean loadAssetIds;
	/**
	 * Shared by all GetStructure processors of this task and never reset by executeTask.
	 */
	private long count = 0;
	
	public GetFullStructureTask(NestedTreeUtils.UoiList topNodes, boolean loadAssetIds, int totalCount, int depth, ContainerConstants.ChildFilter filter) {
		this.topNodes = topNodes;
		this.loadAssetIds = loadAssetIds;
		this.totalCount = totalCount;
		this.depth = depth;
		this.filter = filter;
	}
	
	@Override
	protected TaskResult<List<DefaultMutableTreeNode>> executeTask(TaskRequest request, SecuritySession session)
			throws BaseTeamsException {
		// The size is only an initial capacity; the result holds one tree per returned link, in
		// link order, not per top node.
		List<DefaultMutableTreeNode> result = new ArrayList<>(topNodes.size());
		// Translation ignores the caller's filter, which is applied only while walking
		// descendants.
		NestedTreeUtils.OriginalUoiList parents = new TranslateUoisTask.UoiToOriginal(topNodes, ContainerConstants.ChildFilter.NONE).execute(request, session).getResultObject();
		StorageContext context = request.getStorageContext();
		List<LinkMatrixEntity> links = LinkMatrixSubtreeStorageManager.getInstance().getFirstLinkContainersLinks(parents, context);
		for(LinkMatrixEntity l : links) {
			// Each link gets a fresh processor, but count carries on from the previous trees.
			DefaultMutableTreeNode node = new GetStructure(l, request, session).handleAllDescendants(context.getHibernateSession(), session, filter);
			result.add(node);
		}
		return ContainerUtils.<List<DefaultMutableTreeNode>> createTaskResult(result);
	}

	@Override
	protected void validateRequestAndParameters(TaskRequest request, SecuritySession session)
			throws BaseTeamsException {
		super.assertParameterNotNull("Parent nodes list", topNodes);
		super.assertParameterNotNull("Filter", filter);

	}
	
	private class GetStructure extends HierarchyBatchableProccessor<DefaultMutableTreeNode> {
		private LinkMatrix parent;
		/**
		 * Maps each original id to every tree node made for it; an id reached through several
		 * parent nodes holds several nodes.
		 */
		private Map<TeamsIdentifier, List<DefaultMutableTreeNode>> candidats = new HashMap<>();
		/**
		 * Nodes whose user object still holds an original id, awaiting translation in
		 * processBatch.
		 */
		private List<DefaultMutableTreeNode> batch = new ArrayList<>();
		private DefaultMutableTreeNode node;
		private TaskRequest request;
		private SecuritySession session;
		
		public GetStructure(LinkMatrixEntity parent, TaskRequest request, SecuritySession session) {
			super(DatabaseConfiguration.HIBERNATE_BATCH_LIST_FETCH_SIZE, GetFullStructureTask.this.depth, parent);
			this.parent = parent.getNode();
			// The root starts with its original id and is translated in the first batch, since it
			// is added to batch here.
			node = new DefaultMutableTreeNode(parent.getNode().getChildId());
			// Assets are leaves, so their nodes never allow children.
			node.setAllowsChildren(!parent.getNode().isAsset());
			List<DefaultMutableTreeNode> childList =  new ArrayList<>();
			childList.add(node);
			candidats.put(this.parent.getChildId(), childList);
			batch.add(node);
			count ++;
			this.request = request;
			this.session = session;
		}

		@Override
		protected long getBatchSize() {
			// Returns the number of distinct ids recorded so far, including the root, not the
			// number of nodes in batch.
			return candidats.size();
		}

		@Override
		protected boolean isSkipNode(LinkMatrixEntity node) {
			// Assets are dropped unless loadAssetIds is set, so without it the trees hold
			// containers only.
			return !loadAssetIds && node.getNode().isAsset() ;
		}

		@Override
		protected void processBatch() throws BaseTeamsException {
			NestedTreeUtils.OriginalUoiList idList = new NestedTreeUtils.OriginalUoiList(batch.size());
			for(DefaultMutableTreeNode d : batch) {
				idList.add((TeamsIdentifier)d.getUserObject());
			}
			// Translates the whole batch in one call; each node then looks up its own id with
			// getUoiId.
			NestedTreeUtils.UoiList ids = new TranslateUoisTask.OriginalToUoi(idList, ContainerConstants.ChildFilter.NONE).execute(request, session).getResultObject();
			for(DefaultMutableTreeNode d : batch) {
				TeamsIdentifier oId = (TeamsIdentifier) d.getUserObject();
				d.setUserObject(ids.getUoiId(oId));
			}
			// Only batch is cleared; candidats keeps every node, because later children still need
			// their parents' nodes.
			batch.clear();
		}

		@Override
		protected void processEntity(LinkMatrixEntity node, LinkMatrixEntity parentEntity) {
			// Requires the parent's id to already have nodes in candidats, which holds when the
			// scroll yields each parent before its children.
			List<DefaultMutableTreeNode> parentList = candidats.get(parentEntity.getNode().getChildId());
			List<DefaultMutableTreeNode> childList = candidats.get(node.getNode().getChildId());
			if (childList == null) {
				childList = new ArrayList<>();
				candidats.put(node.getNode().getChildId(), childList);
				count ++;
			}
			// One child node is made under each parent node: if parent P has two nodes and child C
			// arrives, C gets two nodes but count rises only once for C.
			for(DefaultMutableTreeNode p : parentList) {
				DefaultMutableTreeNode c = new DefaultMutableTreeNode(node.getNode().getChildId());
				c.setAllowsChildren(!node.getNode().isAsset());
				
				batch.add(c);
				childList.add(c);
				
				p.add(c);
			}
			// With totalCount 10, the stop flag is set once the eleventh distinct id is recorded;
			// with 0 it never is.
			if(totalCount > 0 && count > totalCount) {
				setStopFlag();
			}
		}

		@Override
		protected DefaultMutableTreeNode getResult() {
			// The root node, whose subtree holds translated ids once every batch has been
			// processed.
			return node;
		}

		@Override
		protected ScrollableResults getScrollableResults(Session session) {
			// Always scrolls assets and containers; the asset exclusion is made by isSkipNode, not
			// by the query.
			return LinkMatrixSubtreeStorageManager.getInstance().getAllDescendants(parent, true, ContainerConstants.ChildType.ASSETS_AND_CONTAINERS, session);
		}
	}
}
