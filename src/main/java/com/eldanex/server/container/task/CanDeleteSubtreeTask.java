package com.eldanex.server.container.task;

import com.eldanex.asset.AssetIdMap;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.container.ContainerConstants;
import com.eldanex.container.ContainerConstants.ChildFilter;
import com.eldanex.container.ContainerConstants.DeleteUoiOptions;
import com.eldanex.container.LinkMatrix;
import com.eldanex.container.NestedTreeUtils;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.security.AccessControlDescriptor;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.entity.AssetEntityStorageManager;
import com.eldanex.server.common.entity.DatabaseConfiguration;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.container.entity.LinkMatrixEntity;
import com.eldanex.server.container.entity.LinkMatrixSubtreeStorageManager;
import com.eldanex.server.storage.StorageContext;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.hibernate.ScrollableResults;
import org.hibernate.Session;

/**
 * Scans the subtree and determines whether we have permission to delete all the
 * subtree. assetOption/containerOption dictate whether assets/containers
 * are included in the scan <p/>
 * This implementation stops the scan as soon as it determines that at least one
 * descendant cannot be deleted.
 *
 */
public class CanDeleteSubtreeTask extends TeamsTask<Boolean> {

    private TeamsIdentifier topContainer;
    private DeleteUoiOptions assetOption;
    private DeleteUoiOptions containerOption;
    private int depth;

    public CanDeleteSubtreeTask(TeamsIdentifier topContainer, int depth,
                                DeleteUoiOptions assetOption, DeleteUoiOptions containerOption) {
        this.topContainer = topContainer;
        this.depth = depth;
        this.assetOption = assetOption;
        this.containerOption = containerOption;
    }

    @Override
    protected TaskResult<Boolean> executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException {
        // A system administrator is always allowed to delete, so the subtree scan is skipped and
        // true is returned without touching the database.
        boolean result = session.isSystemAdministrator();
        if (!result) {
            ChildFilter filter = ChildFilter.PERMISSION_DELETEASSET;
            // The top container is translated with the delete-asset permission filter, so an empty
            // result covers both a container that does not exist and one the caller may not
            // delete.
            TranslateUoisTask.UoiToOriginal toOriginal = new TranslateUoisTask.UoiToOriginal(new NestedTreeUtils.UoiList(topContainer.asTeamsIdList()), filter);
            NestedTreeUtils.OriginalUoiList oUoi = toOriginal.execute(request, session).getResultObject();
            if (oUoi.isEmpty()) {
                throw new BaseTeamsException("message.error.container.default", "Parent container not found");
            }
            StorageContext context = request.getStorageContext();

            // An empty link list leaves result false: the top container has no container link, so
            // deletion is refused without scanning.
            List<LinkMatrixEntity> containersLinks = LinkMatrixSubtreeStorageManager.getInstance().getFirstLinkContainersLinks(oUoi, context);
            if (!containersLinks.isEmpty()) {
                //the top container is accessible, check the children scrolling them in chunks
                //instead of pulling them out from db at once
                GetChildrenMultiSubtreeTask subtree = new GetChildrenMultiSubtreeTask(depth, filter, ContainerConstants.ChildType.ASSETS_AND_CONTAINERS, topContainer);
                NestedTreeUtils.UoiList ids = subtree.execute(request, session).getResultObject();

                TranslateUoisTask.UoiToOriginal toO = new TranslateUoisTask.UoiToOriginal(ids, ChildFilter.NONE);
                NestedTreeUtils.OriginalUoiList ignore = toO.execute(request, session).getResultObject();
                // Only the first link of the top container is used as the scan root.
                CheckDelete check = new CheckDelete(ignore, containersLinks.get(0), depth, request, session);
                // Stops early: the first descendant lacking view or delete permission sets the
                // stop flag and the result becomes false. The scan is unfiltered, so descendants
                // outside the ignore set are seen and checked.
                Boolean checkResult = check.handleAllDescendants(context.getHibernateSession(), session, ChildFilter.NONE);
                result = checkResult;
            }
        }
        return ContainerUtils.createTaskResult(result);
    }


    @Override
    protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException {
        super.assertParameterNotNull("Top container", topContainer);
        super.assertParameterNotNull("Asset option", assetOption);
        super.assertParameterNotNull("Container option", containerOption);
    }

    /**
     * Walks all descendants of one link in batches, collecting candidate ids and checking their
     * security descriptors once the batch fills; result stays true unless some candidate fails.
     */
    private class CheckDelete extends HierarchyBatchableProccessor<Boolean> {
        private LinkMatrix parent;
        private Set<TeamsIdentifier> ignore;
        private Set<TeamsIdentifier> candidats = new HashSet<TeamsIdentifier>();
        private boolean result = true;//from the processBatch()
        private TaskRequest request;
        private SecuritySession session;

        public CheckDelete(NestedTreeUtils.OriginalUoiList ignore, LinkMatrixEntity parent, int depth, TaskRequest request, SecuritySession session) {
            // The batch threshold comes from the Hibernate fetch size and is compared against the
            // number of collected candidates.
            super(DatabaseConfiguration.HIBERNATE_BATCH_LIST_FETCH_SIZE, depth, parent);
            this.ignore = new HashSet<TeamsIdentifier>(ignore);
            this.parent = parent.getNode();
            this.request = request;
            this.session = session;
        }

        @Override
        protected long getBatchSize() {
            return candidats.size();
        }

        @Override
        protected boolean isSkipNode(LinkMatrixEntity node) {
            // Assets are skipped entirely when the asset option is NONE. Ignored nodes are still
            // walked, so their descendants are checked, but processEntity does not collect them.
            return assetOption == DeleteUoiOptions.NONE && node.getNode().isAsset();
        }

        @Override
        protected void processBatch() throws BaseTeamsException {
            // Candidates are original ids and must be translated back to uois before security
            // descriptors can be looked up per uoi.
            NestedTreeUtils.UoiList ids = new TranslateUoisTask.OriginalToUoi(new NestedTreeUtils.OriginalUoiList(candidats), ContainerConstants.ChildFilter.NONE).execute(request, session).getResultObject();
            AssetIdMap secMap = AssetEntityStorageManager.getInstance().getAssetSecDescriptorMap(ids.getAssetIds(), session, request.getStorageContext());
            for (TeamsIdentifier id : ids) {
                AccessControlDescriptor acd = (AccessControlDescriptor) secMap.getAssociatedObjectForTeamsId(id);
                // Both view and delete-asset permission are required; missing either one, or no
                // descriptor at all, fails the whole check.
                if (acd == null || !acd.hasPermission(ChildFilter.PERMISSION_VIEW.getPermission()) ||
                        !acd.hasPermission(ChildFilter.PERMISSION_DELETEASSET.getPermission())) {
                    setStopFlag();
                    result = false;
                    break;
                }
            }
            //reset for the next batch
            candidats.clear();
        }

        @Override
        protected void processEntity(LinkMatrixEntity node, LinkMatrixEntity parent) {
            // A node is a candidate only if its kind, asset or container, is enabled by its option
            // and it is not already in the ignore set.
            if (((assetOption != DeleteUoiOptions.NONE && node.getNode().isAsset()) ||
                    (containerOption != DeleteUoiOptions.NONE && !node.getNode().isAsset())) &&
                    !ignore.contains(node.getNode().getChildId())) {
                candidats.add(node.getNode().getChildId());
            }
        }

        @Override
        protected Boolean getResult() {
            return result;
        }

        @Override
        protected ScrollableResults getScrollableResults(Session session) {
            return LinkMatrixSubtreeStorageManager.getInstance().getAllDescendants(parent, true, ContainerConstants.ChildType.ASSETS_AND_CONTAINERS, session);
        }
    }
}
