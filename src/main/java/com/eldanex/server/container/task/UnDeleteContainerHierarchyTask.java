/*
 * Undeletes the containers picked by a selection context, together with those of their descendants
 * that are marked as deleted. executeTask resolves the selection to container ids. For each
 * container, the inner UndeleteAssetAndGetUnDeletables processor walks the subtree and gathers
 * every descendant id, and that set is intersected with the descendants marked as deleted that
 * pass the caller's view filter. The container itself is then added. The ids from all containers
 * are merged into one set and handed to a single bulk task, which undeletes either all versions or
 * the current ones, depending on the options.
 */
package com.eldanex.server.container.task;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.asset.AssetStateOptions;
import com.eldanex.asset.BulkAssetResult;
import com.eldanex.asset.UndeleteOptions;
import com.eldanex.asset.selection.SelectionContext;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.container.ContainerConstants;
import com.eldanex.container.ContainerConstants.ChildFilter;
import com.eldanex.container.LinkMatrix;
import com.eldanex.container.NestedTreeUtils.OriginalUoiList;
import com.eldanex.container.NestedTreeUtils.UoiList;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.selection.task.SelectionContextTask;
import com.eldanex.server.asset.task.UnDeleteAssetVersionsTask;
import com.eldanex.server.asset.task.UndeleteAssetsTask;
import com.eldanex.server.common.entity.DatabaseConfiguration;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.container.entity.ContainerStorageManager;
import com.eldanex.server.container.entity.LinkMatrixEntity;
import com.eldanex.server.container.entity.LinkMatrixStorageManager;
import com.eldanex.server.container.entity.LinkMatrixSubtreeStorageManager;
import com.eldanex.server.storage.StorageContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.ScrollableResults;
import org.hibernate.Session;

/**
 * Undeletes the selected containers together with those of their descendants
 * that are marked as deleted, either for all versions or for the current ones.
 */


public class UnDeleteContainerHierarchyTask extends TeamsTask<BulkAssetResult> {
 
    private static final Log log = LogFactory.getLog(UnDeleteContainerHierarchyTask.class);
    /**
     * Overwritten on each executeTask run with the raw ids returned by the selection, before
     * filterContainerIds is applied to them.
     */
    private List<TeamsIdentifier> parentContainerIdList = new ArrayList<TeamsIdentifier>();
    private SelectionContext selectionContext;
    /**
     * Held as UndeleteOptions: both the constructor and the setter turn any other
     * AssetStateOptions into one by building an UndeleteOptions from it, so executeTask works with
     * a single options type.
     */
    private UndeleteOptions assetStateOptions;

    public UnDeleteContainerHierarchyTask(SelectionContext context , AssetStateOptions  options  ) {
        this.selectionContext = context;
            if (options instanceof UndeleteOptions)
                this.assetStateOptions = (UndeleteOptions)options;
            else 
                this.assetStateOptions = new UndeleteOptions(options);
    }

    public AssetStateOptions getAssetStateOptions()
    {
        return assetStateOptions;
    }

    /**
     * Applies the same conversion as the constructor, so options set after construction are also
     * held as UndeleteOptions.
     */
    public void setAssetStateOptions(AssetStateOptions assetStateOptions)
    {
        if (assetStateOptions instanceof UndeleteOptions)
            this.assetStateOptions = (UndeleteOptions)assetStateOptions;
        else 
            this.assetStateOptions = new UndeleteOptions(assetStateOptions);
    }

    /**
     * Overriden to validate the parameters to this task. The parameters that will be validated are:
     * <li>selectionContext reference</li>
     * @param request The task request object for this task
     * @param session The user sessions calling this task
     */
    @Override
    protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException {
        // Only the selection context is checked here; the options are not validated.
        super.assertParameterNotNull("SelectionContext ", this.selectionContext);
    }

    @Override
    protected TaskResult<BulkAssetResult> executeTask(TaskRequest request, SecuritySession session ) throws BaseTeamsException {
       
        log.trace(">>UnDeleteContainerHierarchyTask()");
       
        StorageContext context = request.getStorageContext();
        
        TaskResult<BulkAssetResult> bulkAssetResultDetails = new TaskResult<BulkAssetResult>();
       
        // A set, so that an id reached from several selected parents, such as a selected folder
        // and its selected subfolder, is passed to the undelete task only once.
        Set<AssetIdentifier> assetIdSet = new HashSet<AssetIdentifier>();

        //Executing the selection context task to get the parentContainerId
        SelectionContextTask selectionContextTask = new SelectionContextTask(this.selectionContext );
        
        // Runs the selection as a nested task with the same request and session, so it uses the
        // same storage context as the rest of this task.
        this.parentContainerIdList = selectionContextTask.execute(request, session).getResultObject();
        List<TeamsIdentifier> containerIds = ContainerStorageManager.getInstance().filterContainerIds(parentContainerIdList, session, request.getStorageContext());
        
        // the entire subtree of deleted will be considered in case of a system admin. 
        ChildFilter filter = 
            session.isSystemAdministrator() ? ChildFilter.NONE : ChildFilter.PERMISSION_VIEW;


        for (TeamsIdentifier _parentContainerId : containerIds)
        {
       
            // Translates the single container id without a permission filter. An empty result
            // makes the whole task fail at this point, before any undelete runs, rather than
            // skipping just this container.
            OriginalUoiList oUoi = new TranslateUoisTask.UoiToOriginal(new UoiList(_parentContainerId.asTeamsIdList()), ChildFilter.NONE).execute(request, session).getResultObject();
            // The container was not found .. or not visible 
            if (oUoi.isEmpty())
                throw new BaseTeamsException("message.error.container.default", "Parent container not found");


            List<LinkMatrixEntity> containersLinks = LinkMatrixSubtreeStorageManager.getInstance().getFirstLinkContainersLinks(oUoi , context);
            // Only the first link entity is used as the root of the subtree walk.
            LinkMatrixEntity parent = containersLinks.get(0);

            // collect all descendants of the parent container
            UndeleteAssetAndGetUnDeletables task1 = new UndeleteAssetAndGetUnDeletables(parent, -1);
            // Walks the descendants with the filter chosen above (copyDepth -1 is given to the
            // processor). processEntity records each node's id and processBatch does nothing, so
            // the walk only gathers ids.
            task1.handleAllDescendants(context.getHibernateSession(),  session, filter );

            OriginalUoiList uois = new OriginalUoiList(task1.getDeletableAssets());
            // Converts the gathered original ids back to UOIs with no filter, so they can be
            // compared with the deleted list built below.
            UoiList cntUois = new TranslateUoisTask.OriginalToUoi(uois , ChildFilter.NONE)
                .execute(request, session).getResultObject();    

            // Keep only the descendants that are marked as deleted under this parent,
            // the rest of the containers and assets stay as they are.

            List<TeamsIdentifier> deletedIdsList = 
                            LinkMatrixStorageManager.getInstance().getAllDescendantIdsForParentMarkedAsDeleted(_parentContainerId, request.getStorageContext().getHibernateSession());

            // Only this list is filtered by view permission for non-administrators, so the
            // intersection below drops descendants the caller cannot view. Administrators use
            // ChildFilter.NONE and get the whole deleted subtree.
            UoiList filterdeletedList =  new TranslateUoisTask.OriginalToUoi(new OriginalUoiList(deletedIdsList) , filter)
            .execute(request, session).getResultObject();

                            
            // Keeps the intersection of the two lists. For example, if the walk found A, B and C
            // and only B and C are deleted and viewable, cntUois becomes B and C, and A is left as
            // it is.
            cntUois.retainAll(filterdeletedList);

            // The parent is added after the intersection, so it is undeleted even though the
            // deleted-descendant list does not contain it. It is added by the id from the
            // selection.
            cntUois.add(_parentContainerId);
            AssetIdentifier assetIds[] = cntUois.getAssetIds();
            List<AssetIdentifier> assetIdList = Arrays.asList(assetIds);
            assetIdSet.addAll(assetIdList);
        }

        // One bulk task runs for the merged set, so its result covers every selected hierarchy. If
        // no containers were selected, it still runs, with an empty list.
        if (assetStateOptions.getApplyToAllVersions()) {
            List<AssetIdentifier> assetIdList = new ArrayList<AssetIdentifier>(assetIdSet);
            UnDeleteAssetVersionsTask unDeleteAssetVersionsTask = new UnDeleteAssetVersionsTask(assetIdList);
            bulkAssetResultDetails = unDeleteAssetVersionsTask.execute(request, session);
        }
        else {
            // else undelete the collected assets.
            List<AssetIdentifier> assetIdList = new ArrayList<AssetIdentifier>(assetIdSet);
            UndeleteAssetsTask undeleteAssets = new UndeleteAssetsTask(assetIdList);
            bulkAssetResultDetails = undeleteAssets.execute(request, session);
        }

        log.trace(">>UnDeleteContainerHierarchyTask()");
        return bulkAssetResultDetails;
    }


    /**
     * Subtree processor that only collects ids: isSkipNode never skips a node, processEntity adds
     * the id of each visited node to a set, and getResult returns that set. The set holds every
     * descendant returned by the query, whether deleted or not; executeTask narrows it afterwards.
     */
    private class UndeleteAssetAndGetUnDeletables extends HierarchyBatchableProccessor<Set<TeamsIdentifier>>
    {
        private LinkMatrix parent;
        private List<LinkMatrixEntity> entities = new ArrayList<LinkMatrixEntity>();
        private Set<TeamsIdentifier> unDeletableAssets = new HashSet<TeamsIdentifier>();


        public UndeleteAssetAndGetUnDeletables(LinkMatrixEntity parent , int copyDepth)
        {
            super(DatabaseConfiguration.BATCH_SIZE_FOR_INSERTS_AND_UPDATES , copyDepth, parent);
            this.parent = parent.getNode();
        }

        /**
         *  Size of list
         */
        @Override
        protected long getBatchSize()
        {
            return entities.size();
        }

        @Override
        protected boolean isSkipNode(LinkMatrixEntity node)
        {
            // don't skip any nodes .. we deal with the permissions
            return false;
        }

        @Override
        protected void processBatch() throws BaseTeamsException
        {
            
        }

        @Override
        protected void processEntity(LinkMatrixEntity node , LinkMatrixEntity parent)
        {
            // Asset nodes are recorded as a new TeamsIdentifier built from the child's TeamsId,
            // and container nodes by their child id as it is, so both kinds land as
            // TeamsIdentifier values in the same set.
            if (node.getNode().isAsset()) {
                this.unDeletableAssets.add(new TeamsIdentifier(node.getNode().getChildId().getTeamsId()));
            } else {
                this.unDeletableAssets.add(node.getNode().getChildId());
            }
        }        

        @Override
        protected ScrollableResults getScrollableResults(Session aSession)
        throws BaseTeamsException {
            // The query asks for both assets and containers below the parent, so processEntity
            // sees every kind of node.
            LinkMatrixSubtreeStorageManager lmsm = LinkMatrixSubtreeStorageManager.getInstance();

            // get the containers .. don't filter them.
            return lmsm.getAllDescendants(parent, true, ContainerConstants.ChildType.ASSETS_AND_CONTAINERS, aSession);

        }

        @Override
        protected Set<TeamsIdentifier> getResult() {
            // getResult and getDeletableAssets both return the same set object that processEntity
            // fills.
            return getDeletableAssets();
        }

        protected Set<TeamsIdentifier> getDeletableAssets() {
            return this.unDeletableAssets;
        }
    }

}
