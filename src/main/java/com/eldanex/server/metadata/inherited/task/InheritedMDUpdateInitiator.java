/*
 * Base for tasks whose changes must refresh inherited metadata and search indexing. executeTask
 * builds a BatchHandler and hands it to the subclass's own executeTask, which feeds asset ids into
 * it. Each time enough ids pile up, the handler recomputes cached inherited values and, when
 * asked, posts the ids to the indexer queue. Posting splits the ids into plain assets, which get
 * staging rows, and containers, which get either index_fli_updates rows for their whole subtree or
 * folder-update rows. Ids still pending when the subclass returns are flushed unless updates are
 * suppressed.
 */
package com.eldanex.server.metadata.inherited.task;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.container.ContainerConstants.ChildFilter;
import com.eldanex.container.NestedTreeUtils.OriginalUoiList;
import com.eldanex.container.NestedTreeUtils.UoiList;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.entity.AssetEntity;
import com.eldanex.server.common.entity.DatabaseConfiguration;
import com.eldanex.server.common.entity.DatabaseConfiguration.DatabaseType;
import com.eldanex.server.common.entity.util.HibernateUtil;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.container.entity.ContainerStorageManager;
import com.eldanex.server.container.entity.ContainerTableEntity;
import com.eldanex.server.container.task.ScrollableResultSetHandler;
import com.eldanex.server.container.task.TranslateUoisTask.UoiToOriginal;
import com.eldanex.server.metadata.inherited.entity.IndexStagingEntity;
import com.eldanex.server.metadata.inherited.entity.InheritedMDStorageManager;
import com.eldanex.server.storage.StorageContext;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.Query;
import org.hibernate.ScrollableResults;
import org.hibernate.Session;

public abstract class InheritedMDUpdateInitiator<A> extends TeamsTask<A> {
	private static final Log log = LogFactory.getLog(InheritedMDUpdateInitiator.class);
	/**
	 * Read by CreateStagingForHierarchy when it queries staging rows; the assets-only subclass
	 * does not pass it on.
	 */
	private boolean hierarchialCoverageForIndexing = true;	
	/**
	 * When true, executeTask skips the final flush, so ids still below the batch threshold are not
	 * processed; batches already flushed during the task are unaffected.
	 */
	private boolean inheritanceUpdateSuppressed = false;
	private boolean reorderingOperation = false;
	
	public InheritedMDUpdateInitiator(){
		
	}
	
	public final void setHierarchialCoverageForIndexing(boolean hierarchialCoverageForIndexing){
		this.hierarchialCoverageForIndexing = hierarchialCoverageForIndexing;
    }

	public boolean isInheritanceUpdateSuppressed() {
		return inheritanceUpdateSuppressed;
	}

	/**
	 * When set, the pending inheritance updates are not flushed at the end of the task.
	 * @param inheritanceUpdateSuppressed
	 */
	public void setInheritanceUpdateSuppressed(boolean inheritanceUpdateSuppressed) {
		this.inheritanceUpdateSuppressed = inheritanceUpdateSuppressed;
	}
	            
    /**
     * Scrolls staging rows for a list of original ids and saves them in batches;
     * insertHierarchyToFliTable is a separate path that writes directly with SQL and does not use
     * the batch.
     */
    private class CreateStagingForHierarchy extends ScrollableResultSetHandler<IndexStagingEntity, Boolean>{
    	/**
    	 * Rows waiting to be saved; cleared after each successful save.
    	 */
    	private List<IndexStagingEntity> batch = new ArrayList<IndexStagingEntity>();
    	private OriginalUoiList list;
    	
    	public CreateStagingForHierarchy(OriginalUoiList list){
    		this.list = list;
    	}
    	  		
	/**
	 * Returns true without opening a scroll when the list is null as well as empty, so the storage
	 * query is never given a missing or empty id list.
	 */
	@Override
		public Boolean handleAllDescendants(Session session, SecuritySession sec, ChildFilter includeAttachments)
				throws BaseTeamsException {
    		//nothing to query for an empty list
    		if(list == null || list.isEmpty()) return true;
    		else return super.handleAllDescendants(session, sec, includeAttachments);
		}
    	
		/**
		 * Reports success whenever the scroll completes; failures only surface as exceptions.
		 */
		@Override
		protected Boolean getResult(){
			return true;
		}

		@Override
		protected ScrollableResults getScrollableResults(Session session){
			// hierarchialCoverageForIndexing is the enclosing task's field, so its value is read
			// when the scroll starts, not when this handler is built.
			return InheritedMDStorageManager.getInstance().getIndexerQueueStagingEntities(list, null, session, hierarchialCoverageForIndexing);
		}

		@Override
		protected void handle(IndexStagingEntity node, Session session) throws BaseTeamsException {
	        this.batch.add(node);
	        // Saves once the batch grows past the configured size; if that constant were 50, the
	        // 51st node triggers a save of all 51.
	        handleBatch(DatabaseConfiguration.BATCH_SIZE_FOR_INSERTS_AND_UPDATES, session);
	    }
	    
		@Override
	    protected void endHandling(Session session) throws BaseTeamsException {
	        // Threshold 0 saves any non-empty remainder after the scroll ends.
	        handleBatch(0, session);
	    }
		
		private void handleBatch(long size, Session session) throws BaseTeamsException {
	        // Strict comparison: the batch must exceed size, so size 0 means any non-empty batch.
	        if (this.batch.size() > size) {
	            try {
	                HibernateUtil.batchSaveOrUpdateEntities(this.batch, session);
	                this.batch.clear();
	            } catch (BaseTeamsException e) {
	                // The exception is printed and rethrown to the caller, with the batch left
	                // uncleared.
	                e.printStackTrace();
	                throw e;
	            }
	        }
	    }
		
		public void insertHierarchyToFliTable(StorageContext context) throws BaseTeamsException{
        	Session session = context.getHibernateSession();
        	// Builds one INSERT ... SELECT: for each parent id bound to :ids it picks
        	// link_matrixes rows of the same tree and detached state whose a11/a21 ratio lies
        	// strictly between the parent's (a11-a12)/(a21-a22) and a11/a21, written as
        	// cross-multiplied comparisons, with upper_bound in that span widened by 0.00000001 on
        	// each side. Matches are mapped to uois through logical_uoi_id, de-duplicated, and
        	// skipped when the asset already has an index_fli_updates row. The index hint is only
        	// emitted on Oracle.
        	String sqlQuery = new StringBuilder().
        		append("insert into index_fli_updates(ACTION,ASSET_ID,MODEL_ID) ").
        		append(" select ").
        		append(DatabaseType.Oracle.equals(DatabaseConfiguration.DB_TYPE) ? "/*+ index(child LINK_MATRIXES_RANGE_IDX)*/" : "").
        		append(" distinct 'FLI_UPDATE',uoi.uoi_id, uoi.model_id ").
        		append(" from link_matrixes child,").
        		append(" link_matrixes parent, ").
        		append(" uois uoi ").
        		append(" where ").
        		append(" parent.child_id in (:ids)").
        		append(" and child.a11*parent.a21 < child.a21*parent.a11").
        		append(" and child.a11*(parent.a21-parent.a22) > child.a21*(parent.a11-parent.a12)").
        		append(" and child.upper_bound between (parent.a11-parent.a12)/(parent.a21-parent.a22)-0.00000001 and (parent.a11/parent.a21) + 0.00000001 ").
        		append(" and child.tree_id = parent.tree_id").
        		append(" and child.is_detached = parent.is_detached").
        		append(" and uoi.logical_uoi_id = child.child_id").
        		append(" and not exists (select 1 from index_fli_updates ifu where ifu.asset_id = uoi.uoi_Id)").toString();

        	Query query = session.createSQLQuery(sqlQuery);
            // The named parameter takes the string form of each id.
            List<String> parentIds = new ArrayList<String>();
            for(TeamsIdentifier teamsId : list) {
            	parentIds.add(teamsId.asString());
            }
            // The whole list is bound as the :ids parameter.
            HibernateUtil.executeUpdateWithParamList(query, parentIds, context, "ids");            
        }
    }
            
    /**
     * Same batching as its parent but queries staging rows through the overload without the
     * coverage flag; used for ids that are not containers.
     */
    private final class CreateStagingForAssetsHierarchy extends CreateStagingForHierarchy{
		public CreateStagingForAssetsHierarchy(OriginalUoiList list) {
			super(list);
		}

		@Override
		protected ScrollableResults getScrollableResults(Session session) {
			return InheritedMDStorageManager.getInstance().getIndexerQueueStagingEntities(super.list, null, session);
		}
	}
    
    /**
     * Collects asset ids for the running task and flushes them in groups; its flags are set by the
     * subclass and apply to every later flush.
     */
    public final class BatchHandler{
        /**
         * Flush threshold: a flush happens as soon as the pending list reaches this many ids.
         */
        private int batchSize = DatabaseConfiguration.HIBERNATE_BATCH_LIST_FETCH_SIZE;
        private UoiList uoiList = new UoiList();
        private List<TeamsIdentifier> fields;
        private String inheritedMDfieldId;
        private boolean postIndexerQueueUpdate = false;
        private boolean propagateSearchToChildren = false;
        private TaskRequest request;
        private SecuritySession session;
        private boolean updateAllMetadata = false;
        private boolean doNotUpdateCache = false;
        /**
         * Set by the two-argument addUoiIds and kept for every later flush, including ones
         * triggered by the other add methods.
         */
        private AssetEntity[] assets;
        
        public BatchHandler(TaskRequest request, SecuritySession session){        	
        	this.request = request;
        	this.session = session;
        }
        
        public void setPropagateSearchToChildren(boolean propagateSearchToChildren){
        	this.propagateSearchToChildren = propagateSearchToChildren;
        }
        
        public void setPostIndexerQueueUpdate(boolean postIndexerQueueUpdate){
        	this.postIndexerQueueUpdate = postIndexerQueueUpdate;
        }
                
        public void setInheritedMDFieldId(String inheritedMDfieldId){
			this.inheritedMDfieldId = inheritedMDfieldId;
		}

		public void setFieldIds(List<TeamsIdentifier> fields){
        	this.fields = fields;
        }
                
		/**
		 * The threshold is checked after the whole list is added, so a large list is flushed at
		 * once rather than split into batchSize pieces.
		 */
		public void addUoiIds(UoiList uoiList){
        	this.uoiList.addAll(uoiList);
        	handleBatch(batchSize);
        }
    
		public void addUoiIds(UoiList uoiList, AssetEntity[] allAssets){
        	this.uoiList.addAll(uoiList);
        	this.assets = allAssets;
        	handleBatch(batchSize);
        }
        
        public void addUoi(AssetIdentifier id){
        	uoiList.add(id);
        	handleBatch(batchSize);
        }
        
        /**
         * Adds every container of a type to the handler one at a time; each addUoi may trigger a
         * flush in the middle of the scroll.
         */
        private final class UpdateByType extends ScrollableResultSetHandler<ContainerTableEntity, Boolean>{
        	private final TeamsIdentifier typeId;
        	private UpdateByType(TeamsIdentifier typeId, boolean doNotUpdateCacheRecords){
        		this.typeId = typeId;
        		setDoNotUpdateCache(doNotUpdateCacheRecords);
        	}
        	@Override
			protected Boolean getResult(){
        		return true;		
			}
        				
			@Override
			protected ScrollableResults getScrollableResults(Session session){
				return ContainerStorageManager.getInstance().getContainersByType(typeId, session);
			}

			@Override
			protected void handle(ContainerTableEntity node, Session session) throws BaseTeamsException {
				addUoi(new AssetIdentifier(node.getId()));
			}
        }
        
        /**
         * Same as UpdateByType but scrolls only the public containers of the type.
         */
        private final class UpdatePublicByType extends ScrollableResultSetHandler<ContainerTableEntity, Boolean>{
        	private final TeamsIdentifier typeId;
        	private UpdatePublicByType(TeamsIdentifier typeId){
        		this.typeId = typeId;
        	}
        	@Override
			protected Boolean getResult(){
        		return true;		
			}
        				
			@Override
			protected ScrollableResults getScrollableResults(Session session){
				return ContainerStorageManager.getInstance().getPublicContainersByType(typeId, session);
			}

			@Override
			protected void handle(ContainerTableEntity node, Session session) throws BaseTeamsException {
				addUoi(new AssetIdentifier(node.getId()));
			}
        }
        
        /**
         * Runs the scroll on the request's Hibernate session with no child filter; ids left below
         * the threshold wait for a later flush or finishUpdates.
         */
        public void updateByContainerType(TeamsIdentifier typeId, boolean doNotUpdateCache) throws BaseTeamsException{
        	ScrollableResultSetHandler<ContainerTableEntity, Boolean> handler = new UpdateByType(typeId, doNotUpdateCache);
        	handler.handleAllDescendants(request.getStorageContext().getHibernateSession(), session, ChildFilter.NONE);
        }
        
        public void updatePublicByContainerType(TeamsIdentifier typeId) throws BaseTeamsException{
        	ScrollableResultSetHandler<ContainerTableEntity, Boolean> handler = new UpdatePublicByType(typeId);
        	handler.handleAllDescendants(request.getStorageContext().getHibernateSession(), session, ChildFilter.NONE);
        }
        
        public void setUpdateAllMetadata(boolean updateAllMetadata){
        	this.updateAllMetadata = updateAllMetadata;
        }

		public boolean isDoNotUpdateCache() {
			return doNotUpdateCache;
		}

		public void setDoNotUpdateCache(boolean doNotUpdateCache) {
			this.doNotUpdateCache = doNotUpdateCache;
		}

		private void handleBatch(int size) {
        	// Flushes when the list is non-empty and holds at least size ids; with size 500 the
        	// 500th id triggers it, and with size 0 any non-empty list does.
        	if (!uoiList.isEmpty() && uoiList.size() > size - 1) {
	            try {
	            	// Cached values are recomputed only when caching is allowed and either all
	            	// metadata or at least one field id is requested.
	            	if(!doNotUpdateCache && (updateAllMetadata || (fields != null && !fields.isEmpty()))){
	            		UpdateCachedInheritedValuesTask task = new UpdateCachedInheritedValuesTask(fields, uoiList, assets);
	            		task.execute(request, session);
	            	}
	            	if(postIndexerQueueUpdate){
	            		postStructureUpdateToIndexQueue(uoiList, propagateSearchToChildren, request, session);
	            	}
	                // Clearing happens only after both steps succeed; on an exception the ids stay
	                // pending and go out with the next flush.
	                this.uoiList.clear();
	            } catch (Exception e) {	    
	            	// Failures are logged and not rethrown, so the calling task carries on.
	            	log.warn("Exception updating inherited values", e);  
	            }
        	}
		}

		/**
		 * Flushes whatever is pending regardless of batchSize.
		 */
		public void finishUpdates() {
			handleBatch(0);
		}
    }

	@Override
	protected TaskResult<A> executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException{
		InheritedMDUpdateInitiator<A>.BatchHandler handler = new BatchHandler(request, session);
		// The subclass does its work and feeds ids into the handler during this call.
		TaskResult<A> result = this.executeTask(handler, request, session);
		// Skipped for reordering operations and whenever suppression was set directly.
		if(!isInheritanceUpdateSuppressed()) {
			handler.finishUpdates();
		}	
		return result;
	}
	
	/**
	 * Subclasses implement their work here and report affected ids through batcher.
	 */
	protected abstract TaskResult<A> executeTask(InheritedMDUpdateInitiator<A>.BatchHandler batcher, TaskRequest request, SecuritySession session) throws BaseTeamsException;
	
	
	private void postStructureUpdateToIndexQueue(UoiList list, boolean propagateToChildren, TaskRequest request, SecuritySession session) throws BaseTeamsException {
		if(list == null || list.isEmpty()) return;
		// Ids are resolved to their originals before anything is staged.
		OriginalUoiList uois = new UoiToOriginal(list, ChildFilter.NONE).execute(request, session).getResultObject();
		// Chunk size; for example, 2500 ids give the ranges 0-999, 999-1998 and 1998-2500.
		int maxElementsIn = 999;
		//Process the ids in chunks of at most maxElementsIn
		for(int start = 0; start < uois.size(); start = start + maxElementsIn){
			int end = Math.min(start + maxElementsIn, uois.size());
			OriginalUoiList sublist = new OriginalUoiList(uois.subList(start, end));
			OriginalUoiList containersList = InheritedMDStorageManager.getInstance().getContainerIds(sublist, request.getStorageContext());
			// What remains after removing containers is treated as plain assets and staged
			// directly.
			sublist.removeAll(containersList);
			new CreateStagingForAssetsHierarchy(sublist).handleAllDescendants(request.getStorageContext().getHibernateSession(), session, ChildFilter.NONE);
			// Containers get either FLI rows for every asset below them or a folder-update post,
			// depending on propagateToChildren.
			if(containersList.size() > 0){
				if(propagateToChildren)
					new CreateStagingForHierarchy(containersList).insertHierarchyToFliTable(request.getStorageContext());
				else
					postFolderUpdates(containersList, request, session);
			}
		}
	}
	
	/**
	 * Uses the folder-list mode of PostIndexFolderUpdatesTask, which writes one row per container
	 * with no field id.
	 */
	private void postFolderUpdates(OriginalUoiList containerList, TaskRequest request, SecuritySession session) throws BaseTeamsException {
		PostIndexFolderUpdatesTask postUpdatesTask = new PostIndexFolderUpdatesTask();
		postUpdatesTask.setFolderList(containerList);
		postUpdatesTask.execute(request, session);
	}
	
	public boolean isReorderingOperation() {
		return reorderingOperation;
	}
	
	/**
	 * Marks a reordering operation; this also suppresses the inheritance updates.
	 * @param reorderingOperation
	 */
	public void setReorderingOperation(boolean reorderingOperation) {
		this.reorderingOperation = reorderingOperation;
		// Setting reordering also sets suppression to the same value, so clearing reordering
		// re-enables the final flush even if suppression was set separately.
		this.setInheritanceUpdateSuppressed(reorderingOperation);
	}
}
