/*
 * Detaches a set of child assets and containers from one parent container in the link-matrix tree
 * storage. executeTask resolves the parent to its original id and gets the children from the given
 * list or from a selection context. It drops children the user may not edit parents of, then moves
 * children that have no other parent into their tree's orphan hierarchy before removing their
 * links from the parent. Containers lose their whole subtree under the parent, while plain assets
 * are removed in one bulk call. Lookups go through the DataProvider interface, whose default
 * forwards to the link-matrix storage manager and the uoi translation task. Afterwards each child
 * is registered with the batch handler, and removal events are sent unless sending is suppressed
 * or the task is reordering.
 */
package com.eldanex.server.container.task;

import com.eldanex.asset.Asset;
import com.eldanex.asset.AssetIdentifier;
import com.eldanex.asset.selection.SelectionContext;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.exception.ErrorCode;
import com.eldanex.container.ContainerConstants;
import com.eldanex.container.LinkMatrix;
import com.eldanex.container.ListOperationResult;
import com.eldanex.container.NestedTreeUtils;
import com.eldanex.container.RootIdentifier;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.entity.AssetEntity;
import com.eldanex.server.asset.selection.task.SelectionContextTask;
import com.eldanex.server.asset.task.RetrieveAssetsTask;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.container.entity.ContainerEntity;
import com.eldanex.server.container.entity.LinkMatrixEntity;
import com.eldanex.server.container.entity.LinkMatrixStorageManager;
import com.eldanex.server.container.entity.LinkMatrixSubtreeStorageManager;
import com.eldanex.server.container.util.ContainerEventUtil;
import com.eldanex.server.metadata.inherited.task.InheritedMDUpdateInitiator;
import com.eldanex.server.storage.StorageContext;
import com.eldanex.server.system.task.SystemSettingTaskHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DetachChildrenTask extends InheritedMDUpdateInitiator<ListOperationResult>
{

	private static final Log log = LogFactory.getLog(DetachChildrenTask.class);
    
    /**
     * Container the children are removed from. A RootIdentifier is used as it is; any other id is
     * translated to its original id before the link matrix is touched.
     */
    private TeamsIdentifier parentId;
    
    /**
     * Children to detach. The field is null when the task is built from a selection context, until
     * executeTask fills it. executeTask removes children lacking edit-parents permission from this
     * list in place.
     */
    private NestedTreeUtils.UoiList children;
    
    /**
     * Set only by the package-private constructor. When true, validation skips the check that
     * rejects detaching from the public or user orphan roots.
     */
    private boolean isMoveOperation = false;
    
    /**
     * Every constructor shown sets DefaultDataProvider. The field keeps the id translation and
     * other-parent lookups behind the DataProvider interface.
     */
    private DataProvider dataProvider;
    
    /**
     * Used only while children is null; getChildIdsBySelection turns it into child ids.
     */
    private SelectionContext selectionContext;
    
    public DetachChildrenTask(NestedTreeUtils.UoiList children,TeamsIdentifier parentId)
    {
        this.children=children;
        this.parentId=parentId;
        this.dataProvider = new DefaultDataProvider();
    }
    
    /**
     * Package-private variant for move operations, which may detach from the orphan root folders
     * that validation otherwise rejects.
     */
    DetachChildrenTask(NestedTreeUtils.UoiList children,TeamsIdentifier parentId, boolean isMoveOperation)
    {
        this.children=children;
        this.parentId=parentId;
        this.dataProvider = new DefaultDataProvider();
        this.isMoveOperation = isMoveOperation;
    }
    
    /**
     * children stays null here, so validation requires a non-null selectionContext and executeTask
     * loads the ids later.
     */
    public DetachChildrenTask(SelectionContext selectionContext,TeamsIdentifier parentId)
    {
    	this.selectionContext=selectionContext;
        this.parentId=parentId;
        this.dataProvider = new DefaultDataProvider();
    }
    

    protected TaskResult<ListOperationResult> executeTask(BatchHandler batchMDUpdateHandler, TaskRequest request,
            SecuritySession session)throws BaseTeamsException
    {
        log.info(">>detachChildren from parent:" + parentId.asString());
        ListOperationResult result = new ListOperationResult();
        StorageContext context = request.getStorageContext();
        TeamsIdentifier originalUoiId = null;
        long seqNum = 0;
        // A root identifier is used directly with no permission translation. Other parents are
        // translated with content-edit permission, and the default provider throws when that
        // yields nothing.
        if(parentId instanceof RootIdentifier)
        {
            originalUoiId = parentId;
        }
        else
        {
            originalUoiId = dataProvider.getOriginalUoiId(request, session, parentId);
        }
        // When no original parent id is found, nothing is detached and an empty result is
        // returned.
        if (originalUoiId != null)
        {
            // children is still null only for the selection constructor. If the selection is empty
            // or null, getChildIdsBySelection returns null and there is nothing to detach.
            if(children==null)children = getChildIdsBySelection(request,session);
            if(children==null)
            {
                log.info("<<detachChildren from parent:" + parentId.asString());
                return ContainerUtils.createTaskResult(result);
            }
            log.info("Count of children getting detached:" + (children!=null?children.size():0));

            // only children on which the user has EDIT_PARENTS permission are detached
            NestedTreeUtils.OriginalUoiList childrenWithEditParents = dataProvider.getOriginalUoiIdMap(request, session, children, ContainerConstants.ChildFilter.PERMISSION_EDITPARENTS);
            // Iterator.remove drops denied children from the list during the loop without a
            // concurrent modification error. Each dropped child gets a NO_EDIT_PARENTS error in
            // the result, and the later steps and events see only the remaining children.
            for (Iterator<TeamsIdentifier> childIterator = children.iterator(); childIterator.hasNext();)
            {
                TeamsIdentifier uoiId = childIterator.next();
                if (childrenWithEditParents.getOriginalId(uoiId.getTeamsId()) == null)
                {
                    result.appendError(uoiId, ContainerConstants.ERROR.NO_EDIT_PARENTS);
                    childIterator.remove();
                }
            }
            
            // The remaining children are translated to original ids, filtered by view permission;
            // all link-matrix work below uses these original ids.
            NestedTreeUtils.OriginalUoiList newChildrenList = dataProvider.getOriginalUoiIdMap(request, session, children);
            // Get Children of the Parent that are going to be detached
            // Find out the children whose other parents is not be orpans
            // tree.i.e. The one to be detached and has parent other than the
            // one to be detached from
            NestedTreeUtils.OriginalUoiList childrenWithOtherParents = dataProvider.getChildrenWithOtherParents(context, session,
                    originalUoiId, newChildrenList);
            // Copy and removeAll leave the children whose only parent is this one, which would
            // otherwise be orphaned. Example: detaching A, B and C, where B also sits in another
            // container, leaves A and C as roots.
            NestedTreeUtils.OriginalUoiList toBeDetachedRoots = new NestedTreeUtils.OriginalUoiList(newChildrenList);
            toBeDetachedRoots.removeAll(childrenWithOtherParents);
            
            // Maps a child's original id to its first link-matrix entity. It is filled only for
            // roots that get an orphan entry, and later decides whether a child is an asset or a
            // container without loading it.
            Map<TeamsIdentifier,LinkMatrixEntity> newlyDetached = new HashMap<TeamsIdentifier,LinkMatrixEntity>(toBeDetachedRoots.size());
            if (toBeDetachedRoots.size() > 0)
            {
                // Step 1: Create New Link Matrix Entry for the new Parent in
                // the Orpant Hierarchy
                // Step 1:Get Root Matrix Entity for the New Parent Entry as
                // Reference
                // Step 2: Get the Maximun Placement for the Root Matrix Entity
                // Step 3: Create New Link Matrix Entity by incrementing the
                // Placement from the Reference Root Matrix Entity
                
                // get the first link structures assoc to the top container
                List<LinkMatrixEntity> newlyDetachedList = LinkMatrixSubtreeStorageManager.getInstance().getFirstLinkContainersLinks(toBeDetachedRoots, context);
                // i offsets the placement by the number of entries already saved in this loop. So
                // the second saved entry gets the returned placement plus one, and the third gets
                // it plus two.
                int i = 0;
                for (LinkMatrixEntity d : newlyDetachedList)
                {
                    if(d == null) continue;// link matrix removed  
                    // create a copy of new Link Matrix of the Children to be added to Orpant Hierarchy
                    List<LinkMatrix> list = new ArrayList<LinkMatrix>(1);
                    // Create New Link Matrix Entry for the new Parent
                    // in the Orpant Hierarchy
                    newlyDetached.put(d.getNode().getChildId(),d);
                    LinkMatrix root = NestedTreeUtils.getRootMatrix(d.getNode().getTreeDescriptor().getTreeId(), true);
                    Long newChildPlacement = LinkMatrixStorageManager.getInstance().getNewChildPlacement(root, context);
                    LinkMatrix newChild = NestedTreeUtils.createNewChildNode(root, newChildPlacement + i++, d.getNode().getChildId());
                    // The sequence number is one past the largest sequence under the detached root
                    // identifier built from the child's tree id. Each new orphan entry therefore
                    // gets a higher sequence than the existing ones.
                    RootIdentifier rootIdentifier = new RootIdentifier(new TeamsIdentifier(d.getNode().getTreeDescriptor().getTreeId().toString() + "s"));
                    rootIdentifier.setDetached(true);
                    seqNum =  LinkMatrixStorageManager.getInstance().
                                       getMaxSequence(rootIdentifier, context)+1;                                    
                    newChild.setAsset(d.getNode().isAsset());
                    newChild.setSequenceNumber(seqNum);
                    list.add(newChild);               
                    // Each entry is saved on its own, before the next iteration reads the
                    // placement and sequence again.
                    LinkMatrixStorageManager.getInstance().saveChildAttachment(list, request.getStorageContext());

                }
                
                // copy the subtree of each newly detached child into the orphan hierarchy,
                // unless it is already a direct child of the orphan root
                for (TeamsIdentifier child : newChildrenList)
                {
                    // Only children that got an orphan entry are copied; children with other
                    // parents keep their subtree where it already is.
                    LinkMatrixEntity detach = newlyDetached.get(child);
                    if (detach != null)
                    { 
                    	RootIdentifier orphans = new RootIdentifier(NestedTreeUtils.getRootIdentifier(detach.getNode()
                    			.getTreeDescriptor()).getTreeId(),true);
                    	LinkMatrix rootMatrix = NestedTreeUtils.getRootMatrix(orphans);
                    	if(detach.getNode().getTreeDescriptor().isDetached()
                    			&& NestedTreeUtils.isDirectChild(rootMatrix.getData(), detach.getNode().getData())) continue;
                    	LinkMatrixSubtreeStorageManager.getInstance().copySubTreeStructure(orphans,  detach.getNode(), context,session);
                    }
                }

            }

            // Children are split into assets and containers and kept twice. The ids as passed go
            // to events and the batch handler, and the original ids go to the link-matrix
            // removals.
            List<TeamsIdentifier> assetIds = new ArrayList<TeamsIdentifier>();
            List<TeamsIdentifier> containerIds = new ArrayList<TeamsIdentifier>();
            List<TeamsIdentifier> originalAssetIds = new ArrayList<TeamsIdentifier>();
            List<TeamsIdentifier> originalContainerIds = new ArrayList<TeamsIdentifier>();
            List<AssetIdentifier> undefined = new ArrayList<AssetIdentifier>();
            for (TeamsIdentifier id : children)
            {
                TeamsIdentifier originalId = newChildrenList.getOriginalId(id.asString());
                LinkMatrixEntity linkMatrixEntity = newlyDetached.get(originalId);
                if (linkMatrixEntity != null)
                {
                    if(linkMatrixEntity.getNode().isAsset())
                    {
                      assetIds.add(id);
                      originalAssetIds.add(originalId);
                    }
                    else
                    {
                        containerIds.add(id);
                        originalContainerIds.add(originalId);
                    }
                }
                else
                {
                    // Children with other parents have no entry in newlyDetached, so their type is
                    // unknown here and they are loaded as asset entities below.
                    undefined.add(new AssetIdentifier(id.asString()));
                }
            }
            if(!undefined.isEmpty())
            {
                // Null entries are skipped. A ContainerEntity counts as a container and anything
                // else as an asset, and each original id is added only when the loaded asset is
                // non-null.
                AssetEntity[] undefinedEntities = new RetrieveAssetsTask(undefined).execute(request, session).getResultObject();
                for(AssetEntity a : undefinedEntities)
                {
                    if(a != null)
                    {
                        if(a instanceof ContainerEntity)
                        {
                            containerIds.add(a.getEntityId());
                            Asset asset = a.getAsset();
                            if(asset != null)
                            {
                                originalContainerIds.add(asset.getOriginalAssetId());
                            }
                        }
                        else 
                        {
                            assetIds.add(a.getEntityId());
                            Asset asset = a.getAsset();
                            if(asset != null)
                            {
                                originalAssetIds.add(asset.getOriginalAssetId());
                            }
                        }
                    }
                }
            }
            // Now, remove the actual subtree of Containers from this parent Container
            if(originalContainerIds.size() > 0)
            {
                for (TeamsIdentifier id : originalContainerIds) 
                {
                    // Each container's subtree is removed under the parent one at a time, while
                    // plain assets below are removed in a single bulk call.
                    LinkMatrixSubtreeStorageManager.getInstance().removeSubTreeStructure(parentId, id, context);
                }
            }
            //Now, remove Child Assets in bulk
           
            if(originalAssetIds.size() > 0)
            {
                LinkMatrixSubtreeStorageManager.getInstance().removeChildAssets(parentId, originalAssetIds, context);
            }
            // Turns on the post-indexer queue update for the batch handler and registers each
            // remaining child uoi with it.
            batchMDUpdateHandler.setPostIndexerQueueUpdate(true);
            for (TeamsIdentifier id : children) 
            { 
                // Every remaining child is reported as a valid child, paired with its original id.
                result.addValidChild(false, newChildrenList.getOriginalId(id.asString()), id, null);
                batchMDUpdateHandler.addUoi(new AssetIdentifier(id.asString()));
            }
           
            // Fire Event only if it is not a reorder operation.
            if (!isReorderingOperation() && !request.isEventSendingSuppressed())
            {
                // Send Event for Detachment
                if (assetIds.size() > 0)
                {
                    // Asset removals and container removals raise separate events, each only when
                    // its list is non-empty.
                    ContainerEventUtil.sendRemovedAssetsFromContainerEvent(assetIds, parentId, session);
                }
                if (containerIds.size() > 0)
                {
                    ContainerEventUtil.sendContainerParentRemovedEvent(containerIds, parentId, session);
                }
            }
        }
        
        log.info("<<detachChildren from parent:" + parentId.asString());
        return ContainerUtils.createTaskResult(result);

    }
    

    /**
     * The parent id is always required. A selection context is required only when no child list
     * was given; otherwise the list must be non-empty.
     */
    protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException
    {
        super.assertParameterNotNull("Parent container Id", parentId);
        if(children == null)
		{
        	super.assertParameterNotNull("SelectionContext ", selectionContext);
        }
        else
        {
        	super.assertListNotEmpty("Child ID list", children);
        }
        if(!isMoveOperation)
        {
            // Unless moving, the parent may not be the public tree root or the session user's
            // root. Both are built with the same flag passed when the orphan root is built in
            // executeTask.
            super.assertParameter("parentId", !new RootIdentifier("ELDANEX.PUBLIC.TREE", true).equals(parentId)
                    && !new RootIdentifier(session.getUserId().asString(), true).equals(parentId),
                    "Cannot remove root folders from orpan hierarchy");
        }
    }
    

    /**
     * Default lookups: other-parent checks go to the link-matrix storage manager, and id
     * translation goes to TranslateUoisTask.UoiToOriginal.
     */
    private static class DefaultDataProvider implements DataProvider
    {
    	private LinkMatrixStorageManager smLinkMatrix = LinkMatrixStorageManager.getInstance();

        public NestedTreeUtils.OriginalUoiList getChildrenWithOtherParents(StorageContext context, SecuritySession session,
                TeamsIdentifier parentId, NestedTreeUtils.OriginalUoiList newChildrenList) throws BaseTeamsException
        {
        	return smLinkMatrix.hasOtherParents(parentId, newChildrenList, context);
        }

        public NestedTreeUtils.OriginalUoiList getOriginalUoiIdMap(TaskRequest request, SecuritySession session, NestedTreeUtils.UoiList children)
                throws BaseTeamsException
        {
            // Without an explicit filter, children are translated with view permission; the
            // overload below takes the filter from the caller.
            return (new TranslateUoisTask.UoiToOriginal(children, ContainerConstants.ChildFilter.PERMISSION_VIEW).execute(
                    request, session).getResultObject());
        }

        
        public NestedTreeUtils.OriginalUoiList getOriginalUoiIdMap(TaskRequest request, SecuritySession session, NestedTreeUtils.UoiList children, ContainerConstants.ChildFilter childFilter)
                throws BaseTeamsException
        {
            return (new TranslateUoisTask.UoiToOriginal(children, childFilter).execute(
                    request, session).getResultObject());
        }

        public TeamsIdentifier getOriginalUoiId(TaskRequest request, SecuritySession session, TeamsIdentifier parentId)
                throws BaseTeamsException
        {
            // The parent is translated with content-edit permission. An empty result throws, and
            // otherwise the first original id is returned.
            NestedTreeUtils.OriginalUoiList result = (new TranslateUoisTask.UoiToOriginal(new NestedTreeUtils.UoiList(parentId.asTeamsIdList()), ContainerConstants.ChildFilter.PERMISSION_CONTENTEDIT)
                    .execute(request, session).getResultObject());
            if (result.isEmpty()) throw new BaseTeamsException(
                    "message.error.containter.type.container-type-removal-not-permitted",
                    "Unable to detach Assets from container check if user has required permissions");
            return result.get(0);
        }
    }

    /**
     * Lookups executeTask needs, kept behind an interface so another implementation can replace
     * DefaultDataProvider.
     */
    static interface DataProvider
    {

        NestedTreeUtils.OriginalUoiList getChildrenWithOtherParents(StorageContext context, SecuritySession session,
                TeamsIdentifier parentId, NestedTreeUtils.OriginalUoiList newChildrenList) throws BaseTeamsException;

        NestedTreeUtils.OriginalUoiList getOriginalUoiIdMap(TaskRequest request, SecuritySession session, NestedTreeUtils.UoiList children)
                throws BaseTeamsException;

        TeamsIdentifier getOriginalUoiId(TaskRequest request, SecuritySession session, TeamsIdentifier parentId)
                throws BaseTeamsException;

        NestedTreeUtils.OriginalUoiList getOriginalUoiIdMap(TaskRequest request, SecuritySession session, NestedTreeUtils.UoiList children,
                ContainerConstants.ChildFilter childFilter) throws BaseTeamsException;

    }  
    
    /**
     * Returns null when there is no selection context or the selection yields no ids, and
     * executeTask then returns an empty result.
     */
    protected NestedTreeUtils.UoiList getChildIdsBySelection(TaskRequest request, SecuritySession session) throws BaseTeamsException
    {
    	NestedTreeUtils.UoiList uoiList=null;
    	if(selectionContext!=null)
		{
    		SelectionContextTask selectionContextTask = new SelectionContextTask(selectionContext);
    		List<TeamsIdentifier> childIds = (List)selectionContextTask.execute(request, session).getResultObject();
    		// The limit comes from a system setting, with 1000 passed as the fallback. Example:
    		// with that fallback, 1200 selected ids throw BULK_OPERATION_LIMIT_EXCEEDED, while
    		// exactly 1000 pass.
    		int bulkOperationLimit = SystemSettingTaskHelper.getIntSystemSetting("COMMON","CLIENT","BULK_OPERATIONS_ASSET_LIMIT",1000);
    		
    		if(childIds!=null && childIds.size()>0){
    			if(childIds.size()>bulkOperationLimit){
    				throw new BaseTeamsException(ErrorCode.ASSET.BULK_OPERATION_LIMIT_EXCEEDED,"The number of assets to be remove to folder "+childIds.size()+" exceeded the bulk opertion limit of "+bulkOperationLimit);
                }
    			uoiList=new NestedTreeUtils.UoiList(childIds);       			
    		}
        }
    	return uoiList;
    }
    
}
