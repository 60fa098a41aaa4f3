/*
 * Gathers asset identifiers while a subclass task runs and processes them in batches: it refreshes
 * cached inherited metadata values and, when enabled, writes staging rows for the indexer queue.
 * executeTask builds one BatchHandler per request and passes it to the subclass's executeTask
 * overload. The subclass feeds identifiers in through addUoi, addUoiIds or the container-type
 * scans, and executeTask then flushes any remainder with finishUpdates unless isMDUpdateRequired
 * was cleared. Each flush may run UpdateCachedInheritedValuesTask, then translates the identifiers
 * to originals and saves IndexStagingEntity rows through separate scrolling handlers for assets
 * and for containers. The handler's flags are plain mutable state read at every flush, so set them
 * before identifiers are added.
 */
package com.eldanex.server.metadata.inherited.task;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.container.ContainerConstants;
import com.eldanex.container.NestedTreeUtils;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.entity.AssetEntity;
import com.eldanex.server.common.entity.DatabaseConfiguration;
import com.eldanex.server.common.entity.util.HibernateUtil;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.container.entity.ContainerStorageManager;
import com.eldanex.server.container.entity.ContainerTableEntity;
import com.eldanex.server.container.task.ScrollableResultSetHandler;
import com.eldanex.server.container.task.TranslateUoisTask;
import com.eldanex.server.metadata.inherited.entity.IndexStagingEntity;
import com.eldanex.server.metadata.inherited.entity.InheritedMDStorageManager;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.ScrollableResults;
import org.hibernate.Session;

/**
 * This is the base class for all the tasks that make direct changes to the structure 
 * or the metadata that needs to be inherited by the descendant metadata CI.
 */
public abstract class InheritedMDUpdateInitiator<A> extends TeamsTask<A>
{

    private static final Log log = LogFactory.getLog(InheritedMDUpdateInitiator.class);

    //passed to the staging query for containers to control whether their hierarchy is covered
    private boolean hierarchialCoverageForIndexing = true;

    /**
     * Only the container staging query in CreateStagingForHierarchy receives this flag; the asset
     * variant never reads it. The value is read when that query is built, so it must be set before
     * the batch handler posts to the index queue.
     */
    public final void setHierarchialCoverageForIndexing(boolean hierarchialCoverageForIndexing)
    {
        this.hierarchialCoverageForIndexing = hierarchialCoverageForIndexing;
    }

    /**
     * Scrolls the IndexStagingEntity rows returned by the storage manager's staging query for a
     * list of original identifiers and saves them in batches through the given Hibernate session.
     * The field id is null when the one-argument constructor is used and is passed to the query as
     * is.
     */
    private class CreateStagingForHierarchy
            extends ScrollableResultSetHandler<IndexStagingEntity, Boolean>
    {
        /**
         * Rows waiting to be saved; the buffer is cleared only after a batch save succeeds.
         */
        private List<IndexStagingEntity> batch = new ArrayList<IndexStagingEntity>();

        private NestedTreeUtils.OriginalUoiList list;
        private String inheritedMDfieldId;


        public CreateStagingForHierarchy(NestedTreeUtils.OriginalUoiList list)
        {
            this.list = list;
        }

        public CreateStagingForHierarchy(NestedTreeUtils.OriginalUoiList list, String inheritedMDfieldId)
        {
            this.list = list;
            this.inheritedMDfieldId = inheritedMDfieldId;
        }

        /**
         * Skips the query for a null or empty list and reports TRUE. The asset chunk handed in can
         * be empty once every identifier in it has turned out to be a container.
         */
        public Boolean handleAllDescendants(Session session, SecuritySession secSession,
                ContainerConstants.ChildFilter childFilter) throws BaseTeamsException
        {
            Boolean result;
            if (list != null && !list.isEmpty())
            {
                result = super.handleAllDescendants(session, secSession, childFilter);
            }
            else
            {
                result = Boolean.TRUE;
            }
            return result;
        }

        /**
         * The outcome is fixed at true; a failed save surfaces as an exception, not as a false
         * result.
         */
        protected Boolean getResult()
        {
            return true;
        }

        protected ScrollableResults getScrollableResults(Session session)
        {
            return InheritedMDStorageManager.getInstance().
                    getIndexerQueueStagingEntities(list, inheritedMDfieldId, session,
                            hierarchialCoverageForIndexing);
        }

        /**
         * Saves once the buffer holds more than BATCH_SIZE_FOR_INSERTS_AND_UPDATES rows. With a
         * limit of 100, the first save happens on the 101st row and writes all 101.
         */
        protected void handle(IndexStagingEntity node, Session session)
                throws BaseTeamsException
        {
            batch.add(node);

            handleBatch(DatabaseConfiguration.BATCH_SIZE_FOR_INSERTS_AND_UPDATES, session);
        }

        /**
         * Runs after the scroll ends; a threshold of 0 saves whatever is left and does nothing
         * when the buffer is empty.
         */
        protected void endHandling(Session session) throws BaseTeamsException
        {
            handleBatch(0l, session);
        }

        /**
         * Uses a strict greater-than. A save failure is rethrown as an unchecked exception and
         * leaves the buffer uncleared.
         */
        private void handleBatch(long size, Session session)
        {
            if (batch.size() > size)
            {
                try
                {
                    HibernateUtil.batchSaveOrUpdateEntities(batch, session);
                    batch.clear();
                }
                catch (BaseTeamsException e)
                {
                    throw new RuntimeException("Failed to save index staging entities", e);
                }
            }
        }

    }

    /**
     * Batches the same way but uses the storage manager's asset query overload, which takes no
     * hierarchy-coverage flag.
     */
    private final class CreateStagingForAssetsHierarchy extends CreateStagingForHierarchy
    {
        public CreateStagingForAssetsHierarchy(NestedTreeUtils.OriginalUoiList list)
        {
            super(list);
        }

        public CreateStagingForAssetsHierarchy(NestedTreeUtils.OriginalUoiList list, String inheritedMDfieldId)
        {
            super(list, inheritedMDfieldId);
        }

        @Override
        protected ScrollableResults getScrollableResults(Session session)
        {
            return InheritedMDStorageManager.getInstance().
                    getIndexerQueueStagingEntities(super.list, super.inheritedMDfieldId, session);
        }

    }

    /**
     * 
     * This class is the holder of the UOIs collected for batch processing.
     */
    protected final class BatchHandler
    {
        /**
         * Scans every container of one type and queues each container's id as an AssetIdentifier,
         * so flushes can fire during the scan. The constructor writes the cache-skip flag onto the
         * enclosing BatchHandler. That flag stays in force for every later flush of the handler,
         * including finishUpdates.
         */
        private final class UpdateByType extends ScrollableResultSetHandler<ContainerTableEntity, Boolean>
        {
            private final TeamsIdentifier typeId;

            private UpdateByType(TeamsIdentifier typeId, boolean doNotUpdateCacheRecords)
            {
                this.typeId = typeId;
                BatchHandler.this.doNotUpdateCache = doNotUpdateCacheRecords;
            }

            @Override
            protected  Boolean getResult()
            {
                return true;
            }

            protected  ScrollableResults getScrollableResults(Session session)
            {
                return ContainerStorageManager.getInstance().getContainersByType(typeId, session);
            }

            @Override
            protected void handle(ContainerTableEntity node, Session session)
                    throws BaseTeamsException
            {
                addUoi(new AssetIdentifier(node.getId()));
            }

        }

        /**
         * Works like UpdateByType, but scans only the storage manager's public containers of the
         * type and leaves the cache-skip flag untouched.
         */
        private final class UpdatePublicByType extends ScrollableResultSetHandler<ContainerTableEntity, Boolean>
        {
            private final TeamsIdentifier typeId;

            private UpdatePublicByType(TeamsIdentifier typeId)
            {
                this.typeId = typeId;
            }

            @Override
            protected  Boolean getResult()
            {
                return true;
            }

            protected  ScrollableResults getScrollableResults(Session session)
            {
                return ContainerStorageManager.getInstance().getPublicContainersByType(typeId, session);
            }

            @Override
            protected void handle(ContainerTableEntity node, Session session)
                    throws BaseTeamsException
            {
                addUoi(new AssetIdentifier(node.getId()));
            }

        }
        /**
         * Flush threshold: handleBatch(batchSize) fires once the pending list holds at least this
         * many identifiers.
         */
        private int batchSize = DatabaseConfiguration.HIBERNATE_BATCH_LIST_FETCH_SIZE;
        /**
         * Pending identifiers, shared by every add method and emptied only after a flush completes
         * without an exception.
         */
        private NestedTreeUtils.UoiList uoiList = new NestedTreeUtils.UoiList();
        /**
         * Fields whose cached inherited values are refreshed. When this is null or empty, the
         * cache refresh is skipped unless updateAllMetadata is set.
         */
        private List<TeamsIdentifier> fields;
        /**
         * When non-null, index postings are made for this single inherited field; when null, a
         * structure update is posted instead.
         */
        private String inheritedMDfieldId;
        /**
         * Index queue postings are off by default and run only after this is set to true.
         */
        private boolean postIndexerQueueUpdate = false;
        private boolean propagateSearchToChildren = true;

        private TaskRequest request;
        private SecuritySession session;
        private boolean updateAllMetadata = false;
        /**
         * Set through updateByContainerType. When true, every flush skips the cache refresh but
         * still posts to the index queue if posting is enabled.
         */
        private boolean doNotUpdateCache = false;

        /**
         * Each addUoiIds call that supplies assets replaces this array rather than merging into
         * it. The array is not reset after a flush, so it reaches every later cache refresh.
         */
        private AssetEntity[] assets; //optional assets passed on to the cache update

        public BatchHandler(TaskRequest request, SecuritySession session)
        {
            this.request = request;
            this.session = session;
        }

        public void setPropagateSearchToChildren(boolean propagateSearchToChildren)
        {
            this.propagateSearchToChildren = propagateSearchToChildren;
        }

        public void setPostIndexerQueueUpdate(boolean postIndexerQueueUpdate)
        {
            this.postIndexerQueueUpdate = postIndexerQueueUpdate;
        }

        public void setInheritedMDFieldId(String inheritedMDfieldId)
        {
            this.inheritedMDfieldId = inheritedMDfieldId;
        }

        public void setFieldIds(List<TeamsIdentifier> fields)
        {
            this.fields = fields;
        }

        /**
         * Adds the whole list, then flushes once if the threshold is reached, sending everything
         * pending rather than slices of batchSize. With a threshold of 500, adding 1200 ids sends
         * all 1200 in one flush.
         */
        public void addUoiIds(NestedTreeUtils.UoiList uoiList)
        {
            this.uoiList.addAll(uoiList);
            handleBatch(batchSize);
        }
        public void addUoiIds(NestedTreeUtils.UoiList uoiList, AssetEntity[] allAssets)
        {
            this.uoiList.addAll(uoiList);
            this.assets = allAssets;
            handleBatch(batchSize);
        }

        public void addUoi(AssetIdentifier id)
        {
            uoiList.add(id);
            handleBatch(batchSize);
        }

        /**
         * Scans with the request's Hibernate session and the security session given to the
         * constructor. Ids arrive through addUoi, so threshold flushes can happen mid-scan.
         */
        public void updateByContainerType(TeamsIdentifier typeId, boolean doNotUpdateCache)
                throws BaseTeamsException
        {
            ScrollableResultSetHandler<ContainerTableEntity, Boolean> handler =
                    new UpdateByType(typeId, doNotUpdateCache);
            handler.handleAllDescendants(request.getStorageContext().getHibernateSession(), session,
                    ContainerConstants.ChildFilter.NONE);
        }

        public void updatePublicByContainerType(TeamsIdentifier typeId)
                throws BaseTeamsException
        {
            ScrollableResultSetHandler<ContainerTableEntity, Boolean> handler =
                    new UpdatePublicByType(typeId);
            handler.handleAllDescendants(request.getStorageContext().getHibernateSession(), session,
                    ContainerConstants.ChildFilter.NONE);
        }

        public void setUpdateAllMetadata(boolean updateAllMetadata)
        {
            this.updateAllMetadata = updateAllMetadata;
        }

        /**
         * The test size > size - 1 means the list holds at least the threshold. finishUpdates
         * passes 0, so any non-empty list flushes, while a threshold of 500 waits for 500 ids. The
         * cache refresh runs before index posting, and both work on the same list.
         */
        private void handleBatch(int size)
        {
            if (!uoiList.isEmpty() && uoiList.size() > (size - 1))
            {
                try
                {
                    // This should be also done for every container whose
                    // inherited values is called.
                    if (!doNotUpdateCache && (updateAllMetadata || (fields != null && !fields.isEmpty())))
                    {
                        UpdateCachedInheritedValuesTask task = new UpdateCachedInheritedValuesTask(fields,
                                uoiList, assets);
                        task.execute(request, session);
                    }

                    // Posting depends only on postIndexerQueueUpdate, so it still runs when the
                    // cache refresh was skipped.
                    if (postIndexerQueueUpdate)
                    {
                        if (inheritedMDfieldId != null) // update for a single inherited field
                        {
                            postInheritedMDUpdateToIndexQueue(uoiList, inheritedMDfieldId,
                                    propagateSearchToChildren, request, session);
                        }
                        else
                        {
                            postStructureUpdateToIndexQueue(uoiList, propagateSearchToChildren,
                                    request, session);
                        }
                    }
                    // Reached only if neither step threw. After an exception the identifiers stay
                    // queued and are sent again with the next flush, together with any new ones.
                    uoiList.clear();
                }
                catch (Exception e)
                {
                    // Failures are logged and not rethrown, so the calling task still completes
                    // and returns its result.
                    log.warn("Exception updating inherited values", e);
                }
            }
        }

        /**
         * Flushes whatever remains, regardless of how few identifiers are pending.
         */
        public void finishUpdates()
        {
            handleBatch(0);
        }

    }

    /**
     * finishUpdates runs only after the subclass returns normally; if the subclass throws, the
     * queued identifiers are not flushed here.
     */
    @Override
    protected TaskResult<A> executeTask(TaskRequest request, SecuritySession session)
            throws BaseTeamsException
    {
        BatchHandler handler = new BatchHandler(request, session);

        TaskResult<A> result = executeTask(handler, request, session);

        // if this class of event has updated the values then
        //invoke the handler further.
        if (isMDUpdateRequired)
        {
            handler.finishUpdates();
        }

        return result;

    }

    //subclasses need to implement this execute method
    protected abstract TaskResult<A>
            executeTask(InheritedMDUpdateInitiator<A>.BatchHandler batchHandler,
            TaskRequest request, SecuritySession session)
                    throws BaseTeamsException;


    /**
     * A subclass may set this to false during its executeTask to skip the final flush; batches
     * already flushed at the threshold are not undone.
     */
    protected Boolean isMDUpdateRequired = true;

    /**
     * Converts the batch to original identifiers, then works through chunks of at most 999. Each
     * chunk is split into containers and assets, the asset rows are staged first, then the
     * container rows, using the hierarchy-coverage flag. For example, 2500 originals give chunks
     * 0-998, 999-1997 and 1998-2499.
     */
    private void postStructureUpdateToIndexQueue(NestedTreeUtils.UoiList list,
            boolean propagateToChildren, TaskRequest request, SecuritySession session)
            throws BaseTeamsException
    {
        if (list != null && !list.isEmpty())
        {
            NestedTreeUtils.OriginalUoiList uois = (NestedTreeUtils.OriginalUoiList) new TranslateUoisTask.UoiToOriginal(list,
                    ContainerConstants.ChildFilter.NONE).execute(request, session).getResultObject();

            // process the ids in chunks of at most 999
            int maxElementsIn = 999;
            for (int start = 0; start < uois.size(); start += maxElementsIn)
            {
                int end = Math.min(start + maxElementsIn, uois.size());
                NestedTreeUtils.OriginalUoiList sublist = new NestedTreeUtils.OriginalUoiList(uois.subList(start, end));
                //separate the containers from the assets in this chunk.

                NestedTreeUtils.OriginalUoiList containersList = InheritedMDStorageManager.getInstance()
                        .getContainerIds(sublist, request.getStorageContext());
                // After this the chunk holds only non-container ids. It may now be empty, which
                // the asset staging handler treats as a no-op.
                sublist.removeAll(containersList);

                //perform the posts to the staging table of assets, and then to containers.
                new CreateStagingForAssetsHierarchy(sublist).handleAllDescendants(
                        request.getStorageContext().getHibernateSession(), session,
                        ContainerConstants.ChildFilter.NONE);
                if (containersList.size() > 0)
                {
                    new CreateStagingForHierarchy(containersList).handleAllDescendants(
                            request.getStorageContext().getHibernateSession(), session,
                            ContainerConstants.ChildFilter.NONE);
                }
            }

        }
    }

    /**
     * Uses the same chunking and container/asset split as postStructureUpdateToIndexQueue, but
     * passes the field id to both staging queries.
     */
    private void postInheritedMDUpdateToIndexQueue(NestedTreeUtils.UoiList list, String fieldId,
            boolean propagateToChildren,
            TaskRequest
            request, SecuritySession session) throws BaseTeamsException
    {
        if (list != null && !list.isEmpty())
        {
            NestedTreeUtils.OriginalUoiList uois = (NestedTreeUtils.OriginalUoiList) new TranslateUoisTask.UoiToOriginal(list,
                    ContainerConstants.ChildFilter.NONE).execute(request, session).getResultObject();

            // process the ids in chunks of at most 999
            int maxElementsIn = 999;
            for (int start = 0; start < uois.size(); start += maxElementsIn)
            {
                int end = Math.min(start + maxElementsIn, uois.size());
                NestedTreeUtils.OriginalUoiList sublist = new NestedTreeUtils.OriginalUoiList(uois.subList(start, end));
                //separate the containers from the assets in this chunk.

                NestedTreeUtils.OriginalUoiList containersList = InheritedMDStorageManager.getInstance()
                        .getContainerIds(sublist, request.getStorageContext());
                sublist.removeAll(containersList);

                //perform the posts to the staging table of assets, and then to containers.
                new CreateStagingForAssetsHierarchy(sublist, fieldId).handleAllDescendants(
                        request.getStorageContext().getHibernateSession(), session,
                        ContainerConstants.ChildFilter.NONE);
                if (containersList.size() > 0)
                {
                    new CreateStagingForHierarchy(containersList, fieldId).handleAllDescendants(
                            request.getStorageContext().getHibernateSession(), session,
                            ContainerConstants.ChildFilter.NONE);
                }
            }

        }
    }

}
