/*
 * Deletes the container structure beneath a top container, with separate options for its assets,
 * its containers and its links. executeTask first flushes an inherited-metadata update for the top
 * container and resolves the container to its original ids under a permission filter. It then
 * walks every descendant link with DissolveAssetLinksAndGetDeletables to collect deletion
 * candidates. When other parents are excluded, children fetched by GetChildrenMultiSubtreeTask are
 * removed from those candidates, and verifyNonDeletableAssetsForDeletedParents restores some of
 * them to the container list. Assets are locked and deleted first, then containers, with events
 * held back inside lockAndDelete and sent afterwards; last, the links holding the top container
 * may be removed.
 */
package com.eldanex.server.container.task;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.container.ContainerConstants;
import com.eldanex.container.ContainerConstants.ChildFilter;
import com.eldanex.container.ContainerConstants.ChildType;
import com.eldanex.container.LinkMatrix;
import com.eldanex.container.NestedTreeUtils;
import com.eldanex.container.NestedTreeUtils.OriginalUoiList;
import com.eldanex.container.NestedTreeUtils.UoiList;
import com.eldanex.container.RootIdentifier;
import com.eldanex.container.TreeDescriptor;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.entity.AssetEntity;
import com.eldanex.server.asset.task.DeleteAssetsTask;
import com.eldanex.server.asset.task.LockAssetsTask;
import com.eldanex.server.asset.task.RetrieveAssetTask;
import com.eldanex.server.asset.task.RetrieveAssetVersionsTask;
import com.eldanex.server.common.entity.DatabaseConfiguration;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.container.entity.LinkMatrixEntity;
import com.eldanex.server.container.entity.LinkMatrixStorageManager;
import com.eldanex.server.container.entity.LinkMatrixSubtreeStorageManager;
import com.eldanex.server.container.util.ContainerEventUtil;
import com.eldanex.server.metadata.inherited.task.InheritedMDUpdateInitiator;
import com.eldanex.server.storage.StorageContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.hibernate.ScrollableResults;
import org.hibernate.Session;

/**
 * It deletes the subtree identified by top container id but the operations on the assets or
 * containers depend on the options passed to task like if
 * 1. Assets Option is MARK_FOR_DELETE then all containers which get marked for delete their containing assets are
 * marked for delete except if that asset is also contained by other sub tree and
 * otherParentOption is EXCLUDE, else it is deleted.
 */
public class DissolveContainersStructureTask extends InheritedMDUpdateInitiator<Boolean>{		
    /**
     * Root of the subtree to dissolve; under MARK_FOR_DELETE it is also added to the container
     * deletion list explicitly.
     */
    private TeamsIdentifier topContainer;
    private ContainerConstants.DeleteUoiOptions assetOption;
    private ContainerConstants.OtherParentsOption otherParentOption;
	private ContainerConstants.DeleteUoiOptions containerOption;
	private ContainerConstants.DeleteStructureOptions structOption;
	/**
	 * Both the descendant walk and GetChildrenMultiSubtreeTask receive this value, so they work to
	 * the same depth; it is not validated.
	 */
	private int depth;
	/**
	 * Not set by the constructor; call setDeleteAllVersionsOfAsset before execution to widen asset
	 * deletion to every version that RetrieveAssetVersionsTask returns.
	 */
	private boolean deleteAllVersionsOfAsset=false;
	

	public DissolveContainersStructureTask(TeamsIdentifier topContainer,
			int depth, ContainerConstants.DeleteUoiOptions assetOption, ContainerConstants.DeleteUoiOptions containerOption, 
			ContainerConstants.OtherParentsOption otherParentOption, ContainerConstants.DeleteStructureOptions structOption){
		this.topContainer = topContainer;
		this.depth = depth;
		this.assetOption = assetOption;
		this.containerOption = containerOption;
		this.otherParentOption = otherParentOption;
		this.structOption = structOption;
	}
	
	
	public boolean isDeleteAllVersionsOfAsset() {
		return deleteAllVersionsOfAsset;
	}


	public void setDeleteAllVersionsOfAsset(boolean deleteAllVersionsOfAsset) {
		this.deleteAllVersionsOfAsset = deleteAllVersionsOfAsset;
	}


	@Override
	protected TaskResult<Boolean> executeTask(BatchHandler batchMDUpdateHandler,
			TaskRequest request, SecuritySession session)
			throws BaseTeamsException {
		
        // The top container is queued for the inherited-metadata batch, and the batch is finished
        // here, before any asset, container or link is removed.
        batchMDUpdateHandler.setPostIndexerQueueUpdate(true);
        
        batchMDUpdateHandler.addUoi(new AssetIdentifier(this.topContainer.asString()));
        
        batchMDUpdateHandler.finishUpdates();
        
        boolean result = false;
        // System administrators get no filter; everyone else only gets ids they hold delete-asset
        // permission on, both in the translation below and in the descendant walk.
        ContainerConstants.ChildFilter filter = session.isSystemAdministrator() ? 
        		ContainerConstants.ChildFilter.NONE : ContainerConstants.ChildFilter.PERMISSION_DELETEASSET;
		
		//verify we have delete asset permission
        OriginalUoiList oUoi = (OriginalUoiList) new TranslateUoisTask.UoiToOriginal(new UoiList(this.topContainer.asTeamsIdList()), filter).execute(request, session).getResultObject();

        // An empty translation covers both a missing container and one the permission filter hid,
        // so a user without delete permission gets the same not-found error.
        if(oUoi.isEmpty()){
        	throw new BaseTeamsException("message.error.container.default","Parent container not found");
        }
        StorageContext context = request.getStorageContext();
		List<LinkMatrixEntity> containersLinks = LinkMatrixSubtreeStorageManager.getInstance().getFirstLinkContainersLinks(oUoi, context);
		// If the container has no link, there is nothing to dissolve, and the task returns false
		// instead of throwing.
		if(containersLinks.isEmpty()){
			return ContainerUtils.createTaskResult(result);
		}
		// Only the first link is walked, so descendant collection starts from a single position of
		// the container.
		LinkMatrixEntity parent = containersLinks.get(0);

		DissolveAssetLinksAndGetDeletables task1 = new DissolveAssetLinksAndGetDeletables(parent, depth);
		task1.handleAllDescendants(context.getHibernateSession(), session, filter);

		// Stays null unless other parents are excluded; the null checks below then skip the
		// exclusion step.
		UoiList ids = null;
		
		if(otherParentOption == ContainerConstants.OtherParentsOption.EXCLUDE){
			// Only container children are fetched for exclusion when containers are deleted and
			// assets are left alone; every other combination fetches both kinds.
			if(containerOption == ContainerConstants.DeleteUoiOptions.MARK_FOR_DELETE && assetOption == ContainerConstants.DeleteUoiOptions.NONE){
				ids = (UoiList) new GetChildrenMultiSubtreeTask(depth, ChildFilter.NONE, 
						ContainerConstants.ChildType.CONTAINERS, this.topContainer).execute(request, session).getResultObject();
			}else{
				ids = (UoiList) new GetChildrenMultiSubtreeTask(depth, ChildFilter.NONE, 
						ContainerConstants.ChildType.ASSETS_AND_CONTAINERS, this.topContainer)
				.execute(request, session).getResultObject();
			}
		}
		
		// Only MARK_FOR_DELETE acts; any other asset option skips asset deletion entirely.
		switch(this.assetOption){
			case MARK_FOR_DELETE:
				OriginalUoiList assetOUoi = new OriginalUoiList(task1.getDeletableAssets());
				// The walk collected original ids; they are mapped back to uois without a filter,
				// so the walk's result is taken as it is.
				UoiList assetUois = (UoiList) new TranslateUoisTask.OriginalToUoi(assetOUoi, ChildFilter.NONE).execute(request, session).getResultObject();				
				if(ids!=null)
				{
					// Example: candidates {A1, A2} and fetched children {A2} leave only A1 to
					// delete.
					assetUois.removeAll(ids);
				}				
				if(deleteAllVersionsOfAsset)
				{
					// The current uois are replaced wholesale by the version list, so every
					// version of each remaining asset is locked and deleted.
					RetrieveAssetVersionsTask assetVersionsTask = new RetrieveAssetVersionsTask(Arrays.asList(assetUois.getAssetIds()));
					List<AssetIdentifier> assetIdsList = (List<AssetIdentifier>)assetVersionsTask.execute(request, session).getResultObject();
					assetUois.clear();
					assetUois.addAll(assetIdsList);					
				}
				lockAndDelete(request, session, assetUois);
				// lockAndDelete restores the request's event setting afterwards, so this event is
				// sent unless the caller had event sending suppressed.
				if(!request.isEventSendingSuppressed()){					
					ContainerEventUtil.sendRemovedAssetsFromContainerEvent(assetUois, this.topContainer,session);
				}
			break;
		}
		
		switch(this.containerOption){
			case MARK_FOR_DELETE:
				OriginalUoiList contOUoi = new OriginalUoiList(task1.getDeletableContainers());
				UoiList cntUois = (UoiList) new TranslateUoisTask.OriginalToUoi(contOUoi, ChildFilter.NONE).execute(request, session).getResultObject();				
				// The walk's results are joined by the top container itself before exclusion is
				// applied.
				cntUois.add(this.topContainer);
				if(ids!=null)
				{
					cntUois.removeAll(ids);
					//Add back the excluded ids whose remaining parents are all deleted.
					cntUois = verifyNonDeletableAssetsForDeletedParents(cntUois,ids,request, session);

				}
				// Containers are deleted after assets, and the delete event lists every container
				// id in the final list.
				lockAndDelete(request, session, cntUois);
				
				if(!request.isEventSendingSuppressed()){
					ContainerEventUtil.sendDeleteContainerEvent(cntUois.getAssetIds(), session);
				}
				break;
		}

		// Only DISSOLVE_LINKS acts; any other structure option keeps all links.
		switch(this.structOption){
			case DISSOLVE_LINKS:
				// These are the links whose child is one of the top container's original ids, that
				// is, the places where the top container hangs under a parent.
				List<LinkMatrixEntity> linksForChildIds = LinkMatrixStorageManager.getInstance().getLinksForChildIds(oUoi, ChildType.ASSETS_AND_CONTAINERS, session, context);
				// Holds parents already handled; a null parent id is keyed by the root identifier
				// of the walked link's tree.
				Set<TeamsIdentifier> parents = new HashSet();
				for (LinkMatrixEntity e : linksForChildIds) {
					TeamsIdentifier parentId = e.getNode().getParentId();
					if (parentId == null) {
						parentId = NestedTreeUtils.getRootIdentifier(parent.getNode().getTreeDescriptor());
					}
					/**
					 * When a tree spans more than one subtree, multiple links to the same parent may exist;
					 * the structure is removed only once per parent.
					 */
					if (!parents.contains(parentId)) {
						// The call removes the subtree under the current link; parentId limits it
						// to once per parent.
						LinkMatrixSubtreeStorageManager.getInstance().removeSubTreeStructure(e.getNode().getParentId(), e.getNode().getChildId(), context);
						parents.add(parentId);
					}
				}
		}
		
		result = true;
		return ContainerUtils.createTaskResult(result);
	}
	
	/**
	 * Null or empty lists are skipped. Event sending is off during this call and restored to
	 * its previous value afterwards.
	 */
	private void lockAndDelete(TaskRequest request, SecuritySession session, UoiList uois) throws BaseTeamsException{
		if(uois!=null && !uois.isEmpty()){
			boolean wasSuppressed = request.isEventSendingSuppressed();
			request.setEventSendingSuppressed(true);
			try {
				// Locking comes before deletion; if either task throws, the finally block still
				// restores the event setting and the exception propagates.
				new LockAssetsTask(uois.getAssetIds()).execute(request, session);
				
				new DeleteAssetsTask(uois.getAssetIds(), true).execute(request, session);
			} finally {
				request.setEventSendingSuppressed(wasSuppressed);
			}
		}
	}
	
	/**
	 * Builds the root identifier of the detached tree that carries the same tree id as the given
	 * link.
	 */
	private RootIdentifier getDetachedRoot(LinkMatrixEntity parent) {
		TreeDescriptor t = new TreeDescriptor();
		t.setDetached(true);
		t.setTreeId(parent.getNode().getTreeDescriptor().getTreeId());
		RootIdentifier detachedRoot = NestedTreeUtils.getRootIdentifier(t);
		return detachedRoot;
	}

	/**
	 * Adds to deleteIds those ids of doNotDeleteIds whose parents outside deleteIds are all deleted,
	 * and returns deleteIds.
	 * @param deleteIds ids to delete
	 * @param doNotDeleteIds ids excluded from deletion
	 */
	private UoiList verifyNonDeletableAssetsForDeletedParents(UoiList deleteIds, UoiList doNotDeleteIds,TaskRequest request, SecuritySession session)throws BaseTeamsException
	{
		
		// Collects excluded ids that have at least one live parent outside deleteIds; it only
		// serves the membership check at the end of each iteration.
		UoiList doNotDeleteIdsListNew = new UoiList();
		
		for (TeamsIdentifier id : doNotDeleteIds) {
			// Parents are read without a filter, so parents the user cannot see also count.
			List<TeamsIdentifier>immediateParentIds = LinkMatrixStorageManager.getInstance().getImmediateParentIds(id, ChildFilter.NONE, session, request.getStorageContext());
			
			List<TeamsIdentifier> retrieveParents = new ArrayList<TeamsIdentifier>();
			for (TeamsIdentifier parentId : immediateParentIds) {
				if (!deleteIds.contains(parentId)) {
					retrieveParents.add(parentId);
				}
			}
			// Every parent is already in the deletion list, so the id joins it directly.
			if (retrieveParents.size() == 0) {
				deleteIds.add(id);
			}
			else {
			//Only if all of the remaining parents are deleted, this id will appear as delete candidate. Otherwise not.
			for (TeamsIdentifier containerId : retrieveParents) {

				// Each remaining parent is loaded to check its deleted flag; the first live parent
				// ends the scan.
				RetrieveAssetTask retrieveTask = new RetrieveAssetTask(new AssetIdentifier(containerId.getTeamsId()));
				AssetEntity retAssetEntity = (AssetEntity)retrieveTask.execute(request, session).getResultObject();
				if (!retAssetEntity.getAsset().isDeleted()) {
					//A parent is not deleted, so keep it.
					doNotDeleteIdsListNew.add(id);
					break;
				}
			}
			}
			// Example: X has parent A in deleteIds and parent B outside it; if B is marked
			// deleted, X is added, and if B is live, X stays excluded. The contains check keeps an
			// id added above from being added twice.
			if (!doNotDeleteIdsListNew.contains(id) && !deleteIds.contains(id)) {
				//All of the parents are deleted.
				deleteIds.add(id);
			}
		}
		
		// deleteIds is changed in place and also returned; ids added in earlier iterations count
		// as deleted parents for later ones, so the iteration order of doNotDeleteIds affects the
		// result.
		return deleteIds;
		
	}
	

    /**
     * Depth and the all-versions flag are not checked; each option enum must be non-null because
     * executeTask switches on it, and a switch on null throws.
     */
    @Override
    protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException {
        super.assertParameterNotNull("Top container", this.topContainer);
        super.assertParameterNotNull("Asset option", this.assetOption);
        super.assertParameterNotNull("Container option", this.containerOption);
        super.assertParameterNotNull("Structure option", this.structOption);
        super.assertParameterNotNull("Other subtree option", this.otherParentOption);
    }
    
    /**
     * Walks every descendant link of the starting node and sorts children into asset and container
     * candidates by the task's options; it changes nothing itself, since its batch step is empty.
     */
    private class DissolveAssetLinksAndGetDeletables extends HierarchyBatchableProccessor<Set<TeamsIdentifier>>{		
		private LinkMatrix parent;
		private List<LinkMatrixEntity> entities = new ArrayList<>();
		private Set<AssetIdentifier> deletableAssets = new HashSet();
		private Set<TeamsIdentifier> deletableContainers = new HashSet();
		
		public DissolveAssetLinksAndGetDeletables(LinkMatrixEntity parent, int copyDepth) {
			// The batch size constant, the depth and the starting link go to the hierarchy
			// processor, which drives the walk and calls processEntity.
			super(DatabaseConfiguration.BATCH_SIZE_FOR_INSERTS_AND_UPDATES, copyDepth, parent);
			this.parent = parent.getNode();
		}
		
		@Override
		protected long getBatchSize() {
			return entities.size();
		}

		@Override
		protected boolean isSkipNode(LinkMatrixEntity node) {
			// No node is skipped here, so every node the walk yields is considered.
			return false;
		}

		@Override
		protected void processBatch() throws BaseTeamsException {}

		@Override
		protected void processEntity(LinkMatrixEntity node, LinkMatrixEntity parent) {
			// Assets are stored as AssetIdentifier and containers as TeamsIdentifier; executeTask
			// wraps each set in OriginalUoiList before translating it.
			if(node.getNode().isAsset()){
				switch(assetOption){
					case MARK_FOR_DELETE:
						deletableAssets.add(new AssetIdentifier(node.getNode().getChildId().getTeamsId()));
						break;
				}
			}else{
				switch(containerOption){
					case MARK_FOR_DELETE:
						deletableContainers.add(node.getNode().getChildId());
						break;
				}
			}
		}

		/**
		 * The processor's own result is only the container set; executeTask reads both sets
		 * through the getters instead.
		 */
		@Override
		protected Set<TeamsIdentifier> getResult() {
			return getDeletableContainers();
		}

		@Override
		protected ScrollableResults getScrollableResults(Session session) {
			// Descendants of the stored parent node are streamed through a Hibernate scrollable
			// result rather than loaded all at once.
			return LinkMatrixSubtreeStorageManager.getInstance().getAllDescendants(parent, true, session);
		}
		
		//gets the assets which user has delete permsissions on
		protected Set<AssetIdentifier> getDeletableAssets(){
			return deletableAssets;
		}

		//gets the containers user has delete containers permissions on
		protected Set<TeamsIdentifier> getDeletableContainers(){
			return deletableContainers;
		}
	}
}
