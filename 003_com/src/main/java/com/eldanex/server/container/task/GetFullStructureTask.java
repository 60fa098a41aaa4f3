/*
 * Builds in-memory trees of the container hierarchy below a set of top nodes. executeTask
 * translates the given ids to original ids and fetches their first-link container links. For each
 * link it runs a GetStructure processor, which scrolls over all descendants and returns a
 * DefaultMutableTreeNode root. Nodes are first created with original ids as user objects, and
 * processBatch rewrites each pending node's id back to its uoi form. The count field is shared by
 * every GetStructure of one task, so totalCount caps the ids recorded across all returned trees
 * together.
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
	private int totalCount;
	private int depth;
	private boolean loadAssetIds;
	/**
	 * Incremented once per distinct id recorded by any GetStructure of this task, and compared
	 * against totalCount in processEntity.
	 */
	private long count = 0;

	/**
	 * Initialize task
	 * 
	 * @param topNodes
	 *            - top nodes for structure.
	 */
	public GetFullStructureTask(NestedTreeUtils.UoiList topNodes, boolean loadAssetIds,
			int totalCount, int depth, ContainerConstants.ChildFilter filter) {
		this.topNodes = topNodes;
		this.loadAssetIds = loadAssetIds;
		this.totalCount = totalCount;
		this.depth = depth;
		this.filter = filter;
	}

	@Override
	protected TaskResult<List<DefaultMutableTreeNode>> executeTask(
			TaskRequest request, SecuritySession session)
			throws BaseTeamsException {
		List<DefaultMutableTreeNode> result = new ArrayList<DefaultMutableTreeNode>(
				topNodes.size());
		// Translation uses ChildFilter.NONE regardless of the filter field, which is only passed
		// on to handleAllDescendants.
		NestedTreeUtils.OriginalUoiList parents = (NestedTreeUtils.OriginalUoiList) new TranslateUoisTask.UoiToOriginal(topNodes,
				ContainerConstants.ChildFilter.NONE).execute(request, session).getResultObject();
		StorageContext context = request.getStorageContext();
		List<LinkMatrixEntity> links = LinkMatrixSubtreeStorageManager
				.getInstance().getFirstLinkContainersLinks(parents, context);
		for (LinkMatrixEntity l : links) {
			// There is one processor per link, and each one yields a separate root, so result
			// holds one tree per link returned.
			DefaultMutableTreeNode node = new GetStructure(l, request, session)
					.handleAllDescendants(context.getHibernateSession(),
							session, this.filter);
			result.add(node);
		}

		return ContainerUtils.createTaskResult(result);
	}

	@Override
	protected void validateRequestAndParameters(TaskRequest request,
			SecuritySession session) throws BaseTeamsException {
		super.assertParameterNotNull("Parent nodes list", this.topNodes);
		super.assertParameterNotNull("Filter", this.filter);

	}

	/**
	 * Walks the descendants of one link and mirrors them as tree nodes. One id can appear under
	 * several parents, so every occurrence gets its own DefaultMutableTreeNode.
	 */
	private class GetStructure extends
			HierarchyBatchableProccessor<DefaultMutableTreeNode> {

		private LinkMatrix parent;
		// key is original id
		private Map<TeamsIdentifier, List<DefaultMutableTreeNode>> candidats = new HashMap<TeamsIdentifier, List<DefaultMutableTreeNode>>();
		/**
		 * Holds nodes whose user object is still an original id; processBatch translates them and
		 * then empties the list.
		 */
		private List<DefaultMutableTreeNode> batch = new ArrayList<DefaultMutableTreeNode>();
		private DefaultMutableTreeNode node;
		private TaskRequest request;
		private SecuritySession session;

		public GetStructure(LinkMatrixEntity parent, TaskRequest request,
				SecuritySession session) {
			super(DatabaseConfiguration.HIBERNATE_BATCH_LIST_FETCH_SIZE,
					GetFullStructureTask.this.depth, parent);
			this.parent = parent.getNode();
			// The root starts out holding the link's child id and is counted and queued like any
			// other node, so the first batch includes it.
			node = new DefaultMutableTreeNode(parent.getNode().getChildId());
			// Asset nodes are marked as leaves that cannot take children.
			node.setAllowsChildren(!parent.getNode().isAsset());
			List<DefaultMutableTreeNode> childList = new ArrayList<DefaultMutableTreeNode>();
			childList.add(node);
			candidats.put(this.parent.getChildId(), childList);
			batch.add(node);
			GetFullStructureTask.this.count++;
			this.request = request;
			this.session = session;
		}

		@Override
		protected long getBatchSize() {
			// Reports the number of distinct ids recorded so far, not the length of the pending
			// batch list.
			return candidats.size();
		}

		@Override
		protected boolean isSkipNode(LinkMatrixEntity node) {
			// Asset links are skipped unless asset ids were requested, while container links are
			// never skipped here.
			return !GetFullStructureTask.this.loadAssetIds && node.getNode().isAsset();
		}

		@Override
		protected void processBatch() throws BaseTeamsException {
			// Collects the original ids of all pending nodes into one list so that a single
			// OriginalToUoi translation covers the whole batch, then swaps each node's user object
			// for its mapped uoi id.
			NestedTreeUtils.OriginalUoiList idList = new NestedTreeUtils.OriginalUoiList(batch.size());
			for (DefaultMutableTreeNode d : batch) {
				idList.add((TeamsIdentifier) d.getUserObject());
			}
			NestedTreeUtils.UoiList ids = (NestedTreeUtils.UoiList) new TranslateUoisTask.OriginalToUoi(idList, ContainerConstants.ChildFilter.NONE)
					.execute(request, session).getResultObject();
			for (DefaultMutableTreeNode d : batch) {
				TeamsIdentifier oId = (TeamsIdentifier) d.getUserObject();
				d.setUserObject(ids.getUoiId(oId));
			}
			batch.clear();
		}

		@Override
		protected void processEntity(LinkMatrixEntity node,
				LinkMatrixEntity parent) {
			// The parent's id must already be in candidats, so the scroll has to deliver a parent
			// before its children; otherwise parentList is null when the loop below reads it.
			List<DefaultMutableTreeNode> parentList = candidats.get(parent
					.getNode().getChildId());
			// since canditats holds childid
			List<DefaultMutableTreeNode> childList = candidats.get(node
					.getNode().getChildId());
			if (childList == null) {
				childList = new ArrayList<DefaultMutableTreeNode>();
				candidats.put(node.getNode().getChildId(), childList);
				GetFullStructureTask.this.count++;
			}
			// A new child node is attached under every existing copy of the parent. For example, a
			// parent reached by two paths gives the child two nodes, and both are listed under the
			// child's id for its own children later.
			for (DefaultMutableTreeNode p : parentList) {
				DefaultMutableTreeNode c = new DefaultMutableTreeNode(node
						.getNode().getChildId());
				c.setAllowsChildren(!node.getNode().isAsset());
				batch.add(c);
				childList.add(c);
				p.add(c);
			}
			// A totalCount of zero or less means no limit. With a totalCount of 100, the stop flag
			// is set when the 101st distinct id is recorded, counting the root.
			if (GetFullStructureTask.this.totalCount > 0
					&& GetFullStructureTask.this.count > GetFullStructureTask.this.totalCount)
				setStopFlag();
		}

		@Override
		protected DefaultMutableTreeNode getResult() {
			// Returns the root, whose subtree is filled in as entities are processed.
			return node;
		}

		@Override
		protected ScrollableResults getScrollableResults(Session session) {
			// Opens the descendant scroll for this link's node on the Hibernate session handed in
			// by the base processor.
			return LinkMatrixSubtreeStorageManager.getInstance()
					.getAllDescendants(this.parent, true, session);
		}

	}

}
