/*
 * Inserts a list of child ids under a parent container in nested-tree link matrix storage. The ids
 * are given directly or resolved from a selection. executeTask validates the request, lets
 * CanContainTask decide which children are valid, and reserves a block of sequence numbers. When a
 * position is given, it moves existing siblings out of the way through IncrementHandler. It then
 * saves one new link node per valid child for every place the parent appears, copies container
 * subtrees, and queues inherited-metadata updates and events. For CREATE_NEW with a container, it
 * also locks the parent's object_locks row over JDBC, on a separately opened connection for
 * databases other than Oracle, and commits that connection at the end.
 */
package com.eldanex.server.container.task;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.asset.selection.SelectionContext;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.exception.ErrorCode;
import com.eldanex.container.ContainerConstants;
import com.eldanex.container.ContainerPosition;
import com.eldanex.container.LinkMatrix;
import com.eldanex.container.ListOperationResult;
import com.eldanex.container.NestedTreeUtils;
import com.eldanex.container.RootIdentifier;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.selection.task.SelectionContextTask;
import com.eldanex.server.common.entity.DatabaseConfiguration;
import com.eldanex.server.common.entity.util.HibernateUtil;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.container.entity.ContainerStorageManager;
import com.eldanex.server.container.entity.LinkMatrixEntity;
import com.eldanex.server.container.entity.LinkMatrixStorageManager;
import com.eldanex.server.container.entity.LinkMatrixSubtreeStorageManager;
import com.eldanex.server.container.util.ContainerEventUtil;
import com.eldanex.server.container.util.ContainerHelper;
import com.eldanex.server.metadata.inherited.task.InheritedMDUpdateInitiator;
import com.eldanex.server.storage.StorageContext;
import com.eldanex.server.system.task.SystemSettingTaskHelper;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.ScrollableResults;
import org.hibernate.Session;

import evsara.admin.db.DBMgr;
import evsara.common.common.TeamsException;

/**
 * Runs as an inherited-metadata update initiator: executeTask receives the batch handler and hands
 * it the child ids. The task result wraps the ListOperationResult produced by CanContainTask.
 */
public class InsertChildrenTask extends InheritedMDUpdateInitiator<ListOperationResult> {

    /**
     * Null when the task was built from a selection context; executeTask fills it from
     * getChildIdsBySelection. It may hold duplicates, which the children map in executeTask
     * collapses.
     */
    private NestedTreeUtils.UoiList _childIds;
    private TeamsIdentifier _parentContainerId;
    /**
     * Either Relative or Absolute is handled; any other kind leaves the computed position at -1,
     * so the new children take the reserved sequence block without shifting siblings.
     */
    private ContainerPosition _pos;
    private ContainerConstants.MenuAction menuAction;
    private SelectionContext selectionContext;
    private boolean suppressIndexerQueueUpdate = false;
    /**
     * When false, container subtrees are neither copied under the new parent nor removed for
     * detached links; changed through setModifySubtree.
     */
    private boolean _modifySubtree = true;
    
    /**
     * Collects every LinkMatrix saved during executeTask, across all valid children and all parent
     * links; exposed by getNewlyCreatedChildrenNode.
     */
    private List<LinkMatrix> newlyCreatedChildren = new ArrayList<LinkMatrix>();
    
    /**
     * Walks the parent's children in sequence order near desiredPosition and adds count to the
     * sequence numbers of the run that would collide with the inserted block, stopping at the
     * first gap wide enough. getResult gives the number the inserted block starts at.
     */
    public class IncrementHandler extends ScrollableResultSetHandler<LinkMatrixEntity, Long> {

        /**
         * Upper edge of the occupied range seen so far: the preceding sibling's number at first,
         * then the last shifted value.
         */
        private long prevNum = 0;
        private boolean stop = false;
        /**
         * Starts as desiredPosition and becomes the preceding sibling's number plus one once that
         * sibling is read.
         */
        private long result;
        /**
         * True only when desiredPosition > 0; the first node handled is then taken as the
         * preceding sibling and is never shifted.
         */
        private boolean needToRetrivePrevious;
        private boolean handledFirstAfter = false;
        /**
         * Modified entities waiting to be saved; flushed when BATCH_SIZE_FOR_INSERTS_AND_UPDATES
         * is reached and again in endHandling.
         */
        private List<LinkMatrixEntity> batch = new ArrayList<LinkMatrixEntity>();
        private int desiredPosition;
        private StorageContext context;
        /**
         * Number of distinct children being inserted, which is the width of the gap to open.
         */
        private int count;

        public IncrementHandler(int desiredPosition, StorageContext context, int count) {
            this.result = desiredPosition;
            this.needToRetrivePrevious = desiredPosition > 0;
            this.desiredPosition = desiredPosition;
            this.context = context;
            this.count = count;
        }

        @Override
        protected Long getResult() {
            return result;
        }

        @Override
        protected ScrollableResults getScrollableResults(Session session)
                throws BaseTeamsException {
            //We have to retrive one element that corresponds to the first child that is after desired seq number
            long pos = desiredPosition > 0 ? desiredPosition - 1 : desiredPosition;
            // Opens the cursor over the parent's child links for pos; the first row is peeked to
            // learn its child id. With no rows, e is null and the cursor is returned as opened.
            ScrollableResults entities = LinkMatrixStorageManager.getInstance().updateSeqNumberOfChildren(_parentContainerId, pos, context);
            LinkMatrixEntity e = entities.next() ? (LinkMatrixEntity) entities.get(0) : null;
            if (e != null) {
                //  If this element is a container , we need to find the number of duplicates of that container.
                TeamsIdentifier id = e.getId().getChildId();
                // The empty loop body only moves the cursor back to just before the run of rows
                // that share that child id.
                while (entities.previous() && ((LinkMatrixEntity) entities.get(0)).getId().getChildId().equalsId(id)) {
                }
                int noOfContainerDuplicates = 0;
                // Counts the consecutive rows sharing the child id, that is, how many times that
                // child appears in the listing.
                while (entities.next() && ((LinkMatrixEntity) entities.get(0)).getId().getChildId().equalsId(id)) {
                    noOfContainerDuplicates++;
                }
                // Scales the row index by the duplicate count. For example, desiredPosition 3
                // gives pos 2; with 1 duplicate, pos becomes 2*1-1 = 1; with 2 duplicates, pos
                // becomes 2*2-1+1 = 4. desiredPosition 0 yields -1, so the cursor stays before the
                // first row.
                pos *= noOfContainerDuplicates;
                pos -= 1;
                if (noOfContainerDuplicates > 1 && pos >= 0) pos += noOfContainerDuplicates - 1;   //to account for containers and their duplicates
                // Resets the cursor after the counting scan so that iteration starts from the
                // computed row, or from the start when pos is negative.
                entities.beforeFirst();
                if (pos >= 0)
                    entities.setRowNumber((int) pos);
            }
            return entities;
        }

        @Override
        protected void handle(LinkMatrixEntity node, Session session)
                throws BaseTeamsException {
            long x = node.getNode().getSequenceNumber();

            if (!handledFirstAfter) {
                // First node when inserting after a position: it records the preceding sibling,
                // and the new block starts just after it, e.g. preceding number 5 gives result 6.
                if (needToRetrivePrevious) {
                    prevNum = x;
                    needToRetrivePrevious = false;
                    result = prevNum + 1;
                    //node may has greater seq number than desired and than we do not want to update children                 
                } else if (x > count + prevNum) {
                    stop = true;
                } else {
                    handledFirstAfter = true;
                }
            }
            if (handledFirstAfter) {
                //child with seq number prevNum + count
                if (prevNum + count < x) {
                    stop = true;
                } else {
                    // Pushes the sibling up by count. With count 2 and siblings 6, 7, 12 after
                    // preceding 5: 6 becomes 8, 7 becomes 9, then 12 exceeds 9+2 and the walk
                    // stops, leaving 6 and 7 for the new children.
                    node.getNode().setSequenceNumber(x + count);
                    addToBatch(node);
                    prevNum = x + count;
                }
            }
        }

        @Override
        protected boolean stopIteration() {
            return stop;
        }

        private void addToBatch(LinkMatrixEntity entity)
                throws BaseTeamsException {
            batch.add(entity);
            handleBatch(context, DatabaseConfiguration.BATCH_SIZE_FOR_INSERTS_AND_UPDATES);
        }

        private void handleBatch(StorageContext context, int limit)
                throws BaseTeamsException {
            // The batch is cleared only after a successful save, so a failure leaves its entities
            // in place while the exception propagates.
            if (batch.size() >= limit) {
                try {
                    HibernateUtil.batchSaveEntities(batch,
                            context.getHibernateSession());
                    batch.clear();
                } catch (BaseTeamsException e) {
                    log.error("Error saving updates for shift", e);
                    throw e;
                }
            }
        }

        protected void endHandling(Session session) throws
                BaseTeamsException {
            // A limit of 1 saves whatever remains in the batch once iteration ends.
            handleBatch(context, 1);
        }
    }

    public InsertChildrenTask(NestedTreeUtils.UoiList childIds, TeamsIdentifier parentContainerId, ContainerPosition pos) {
        this(childIds, parentContainerId, pos, ContainerConstants.MenuAction.ADD);
    }

    /**
     * Delegates with the ADD action, then overrides the indexer flag.
     */
    public InsertChildrenTask(NestedTreeUtils.UoiList childIds, TeamsIdentifier parentContainerId, ContainerPosition pos, boolean suppressIndexerQueueUpdate) {
        this(childIds, parentContainerId, pos, ContainerConstants.MenuAction.ADD);
        this.suppressIndexerQueueUpdate = suppressIndexerQueueUpdate;
    }

    /**
     * Child ids stay null here and are resolved from the selection when the task executes.
     */
    public InsertChildrenTask(SelectionContext selectionContext, TeamsIdentifier parentContainerId, ContainerPosition pos) {
        this(selectionContext, parentContainerId, pos, ContainerConstants.MenuAction.ADD);
    }

    public InsertChildrenTask(SelectionContext selectionContext, TeamsIdentifier parentContainerId, ContainerPosition pos, ContainerConstants.MenuAction menuAction) {
        this.selectionContext = selectionContext;
        _parentContainerId = parentContainerId;
        _pos = pos;
        this.menuAction = menuAction;
    }

    public InsertChildrenTask(NestedTreeUtils.UoiList childIds, TeamsIdentifier parentContainerId, ContainerPosition pos, ContainerConstants.MenuAction menuAction) {
        _childIds = childIds;
        _parentContainerId = parentContainerId;
        _pos = pos;
        this.menuAction = menuAction;
    }

    protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException {
        // The null check on the parent comes first because the orphan check on the next line needs
        // the parent id.
        super.assertParameterNotNull("Parent Container Id null ", _parentContainerId);
        super.assertParameter("Parent Container", !ContainerUtils.isOrphanedContainer(_parentContainerId, request.getStorageContext(), session), "Operation can not be performed on/to orphan hierarchy");
        super.assertParameterNotNull("Position null ", _pos);
    }

    protected TaskResult<ListOperationResult> executeTask(BatchHandler batchMDUpdateHandler, TaskRequest request, SecuritySession session) throws BaseTeamsException {
        log.debug(">>InsertChildren for parent:" + _parentContainerId.asString());
        List<TeamsIdentifier> assetIds = new ArrayList<TeamsIdentifier>();
        List<TeamsIdentifier> containerIds = new ArrayList<TeamsIdentifier>();

        //selection context case for copy operation
        NestedTreeUtils.UoiList childIds = getChildIdsBySelection(request, session);
        if (childIds != null && childIds.size() > 0) {
            _childIds = childIds;
            
            List<TeamsIdentifier> orphans = ContainerUtils.getOrphansAssets(_childIds,
                    ContainerConstants.ChildType.ASSETS_AND_CONTAINERS, 
                    request.getStorageContext(),
                    session);
            
            if(!orphans.isEmpty()) {
                throw new BaseTeamsException("Invalid Request", "Copy Operation can not be performed on/to orphan hierarchy. One or more assets being copied are orphans");                                
            }
        }
        validateRelatedContainerId();

        ContainerHelper.validateContainersNotDeleted(request, new AssetIdentifier(_parentContainerId.asString()), session);

        // CanContainTask splits the children into valid and failed ones; its result drives the
        // insertion and is also what this task returns.
        CanContainTask canContainTask = new CanContainTask(_childIds, getIgnoreTree(), getIgnoreParents(), _parentContainerId, menuAction);
        ListOperationResult result = canContainTask.execute(request, session).getResultObject();

        List<ListOperationResult.ValidChild> validChildren = result.getValidChildren();
        
        //each distinct, non-failed child id is mapped to its order of first appearance
        Map<TeamsIdentifier, Integer> children = new HashMap<TeamsIdentifier, Integer>();
        // Offsets are compact. For example, ids [A, B, A, C] with B failed map A to 0 and C to 1,
        // so the two inserted children take seqNum and seqNum+1.
        int i = 0;
        for (TeamsIdentifier childId : _childIds) {
            if (!children.containsKey(childId) && !result.getFailedList().contains(childId)) {
                children.put(childId, i);
                i++;
            }
        }
        boolean isContainerInList = false;  // needed only for the create new functionality
        // Row-lock queries on the parent's object_locks row, chosen below by database product
        // name; the SQL Server form uses lock hints instead of FOR UPDATE.
        String LOCK_SQL_ORACLE_HANA = "select * from object_locks where object_id = ? and object_type = ? for update";
        String LOCK_SQL_POSTGRESQL = "select * from object_locks where object_id = ? and object_type = ? for update";
        String LOCK_SQL_MSSQL = "select * from object_locks with (rowlock,updlock) where object_id = ? and object_type = ? ";
        String dbName = null;
        Connection conn = null;
        // Non-null only when a separate connection was opened; only that connection is committed,
        // rolled back or closed by this method.
        Connection ownConn = null;
        // Set as the last step of the try block, so any exception before it triggers rollback and
        // close in finally.
        boolean completed = false;
        try {
            if (children.size() > 0) {
            
                long seqNum = 0;
                StorageContext context = request.getStorageContext();
                List<LinkMatrixEntity> linkMatrixContainerEntities;
                // A root parent gets numbers after its current maximum, and a single synthetic
                // link entity built from the root matrix stands in for the parent's own links.
                if (_parentContainerId instanceof RootIdentifier) {
                        seqNum = LinkMatrixStorageManager.getInstance().getMaxSequence(_parentContainerId, context) + 1 ;
                        RootIdentifier root = (RootIdentifier)_parentContainerId;
                    linkMatrixContainerEntities = new ArrayList<LinkMatrixEntity>();
                     linkMatrixContainerEntities.add(new LinkMatrixEntity(null, NestedTreeUtils.getRootMatrix(root)));
                    
                } else {
                    // The returned value is the start of the block; each child adds its offset
                    // from the children map. Every link in which the parent appears as a child is
                    // loaded, so each child gets a node under each of them.
                    seqNum = ContainerStorageManager.getInstance().getAndUpdateSeqNumber(
                        _parentContainerId, children.size(), context);
                    linkMatrixContainerEntities = LinkMatrixStorageManager.getInstance().getContainersByChildId(_parentContainerId, context);
                }
                
                // -1 means no shift: the children go into the reserved block as is.
                long position = -1;

                if (_pos instanceof ContainerPosition.Relative) {
                    ContainerPosition.Relative p = (ContainerPosition.Relative) _pos;
                    
                    // The related id is mapped to its original id, then to its direct link under
                    // this parent, whose child order gives the position; AFTER adds one, so
                    // related order 4 yields position 5.
                    NestedTreeUtils.UoiList childIdList = new NestedTreeUtils.UoiList(1);
                    childIdList.add(p.getRelated());
                    
                    Map<String, TeamsIdentifier> originalUoiIdMap = LinkMatrixStorageManager.getInstance().getOriginalUoiIdMap(childIdList, context);
                    //get link entities using both parent and child (because child may has several parents)
                    List<LinkMatrixEntity> directLinkMatrixes = LinkMatrixSubtreeStorageManager.getInstance().getDirectLinkMatrixes(_parentContainerId, originalUoiIdMap.get(p.getRelated().asString()), context);
                    super.assertListNotEmpty("Related element is not a child of specified parent", directLinkMatrixes);
                    //we should have only one entity (from child to direct parent)
                    long childOrder = LinkMatrixSubtreeStorageManager.getInstance().getChildOrder(directLinkMatrixes.get(0).getNode(), context);
                    if (p.getPosition() == ContainerPosition.Relative.Position.AFTER)
                        childOrder++;
                    position = childOrder;
                } else if (_pos instanceof ContainerPosition.Absolute) {
                    ContainerPosition.Absolute p = (ContainerPosition.Absolute) _pos;
                    position = p.getPosition();
                }

                // Shifting happens only for a position between 0 and seqNum; the handler's result
                // then replaces seqNum as the block start. For example, Absolute 3 with seqNum 10
                // shifts siblings from 3 onward.
                if (position >= 0 && position <= seqNum)
                    seqNum = shiftChildren(request, session, children, (int) position);
               
                for (ListOperationResult.ValidChild child : validChildren) {
                    if (child.isContainer()) {
                    	isContainerInList = true;
                        break;
                    }
                }
                
                // For CREATE_NEW with at least one container, the parent's lock row is locked over
                // JDBC before any node is created.
                if(isContainerInList && ContainerConstants.MenuAction.CREATE_NEW.equals(this.menuAction)){
					conn = context.getJDBCConnection();
					dbName = conn.getMetaData().getDatabaseProductName();

					// Oracle keeps the storage context's connection; other databases get a
					// separate read-committed connection with manual commit, which is committed or
					// rolled back later in this method.
					if (dbName != null && !dbName.trim().toUpperCase().startsWith("ORACLE")) {
						DBMgr dbMgr = new DBMgr();
						conn = dbMgr.openDatabase();
						ownConn = conn;
						conn.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
						conn.setAutoCommit(false);
						
					}
					
					String stmt = null;

					// The product-name prefix chooses the statement; anything not Oracle, HDB or
					// PostgreSQL gets the SQL Server form.
					if (dbName != null) {
						String trimmedDBName = dbName.trim().toUpperCase();
						if (trimmedDBName.startsWith("ORACLE")
								|| trimmedDBName.startsWith("HDB")) {
							stmt = LOCK_SQL_ORACLE_HANA;
						}else if (trimmedDBName.startsWith("POSTGRESQL")) {
							stmt = LOCK_SQL_POSTGRESQL;
						} else {
							stmt = LOCK_SQL_MSSQL;
						
						}
					}
					// The row lock taken here lasts until conn commits or rolls back.
					PreparedStatement pStmt = conn.prepareStatement(stmt);
					pStmt.setString(1, _parentContainerId.asString());
					pStmt.setString(2, "CONTAINER");
					pStmt.execute();
										
				}

                // For each valid child, one node is built per parent link entity, so a parent
                // shown in several places receives the child in each of them.
                for (ListOperationResult.ValidChild child : validChildren) {
                    NestedTreeUtils.OriginalUoiList containersOriginalUoiIds = new NestedTreeUtils.OriginalUoiList();
                    List<LinkMatrix> childrenNode = new ArrayList<LinkMatrix>();
                    
                    for (LinkMatrixEntity parentLinkEntity : linkMatrixContainerEntities) {
                        
                    	// A valid child that is missing from the children map, e.g. one listed as
                    	// failed, gets no node.
                    	if (children.containsKey(child.getUoiId())) {

                            LinkMatrix childNode = null;
                            if (child.isContainer()) {
                            	Long newChildPlacement = null;
                            	
                            	// On SQL Server the placement query runs on conn, the connection
                            	// holding the lock; every other case asks the storage manager.
                            	if(ContainerConstants.MenuAction.CREATE_NEW.equals(this.menuAction)){
                            		if(dbName != null && dbName.trim().toUpperCase().startsWith("SQLSERVER"))
										newChildPlacement = getChildPlacement(parentLinkEntity,conn);
									else
										newChildPlacement = getChildPlacement(request,parentLinkEntity);
                            	}else{
                            		newChildPlacement = getChildPlacement(request,parentLinkEntity);
                            	}                            
                            	
                            	childNode = NestedTreeUtils.createNewChildNode(
                        	    		parentLinkEntity.getNode(),
                        	    		newChildPlacement,
                        	    		child.getOriginalId());
                            	childNode.setAsset(false);
                            	childNode.setContainmentLinkTypeId(child.getContainmentLinkId());
                            	containersOriginalUoiIds.add(child.getOriginalId());
                            	containerIds.add(child.getUoiId());

                            } else {
                            	// Assets always use placement 2.
                            	childNode = NestedTreeUtils.createNewChildNode(
                            			parentLinkEntity.getNode(),
                            			2L,
                            			child.getOriginalId());
                            	childNode.setAsset(true);
                                assetIds.add(child.getUoiId());
                            }
                            // With seqNum 6 and offsets 0 and 1, the two children get 6 and 7;
                            // every parent link of the same child gets the same number.
                            childNode.setSequenceNumber(seqNum + children.get(child.getUoiId()));
                            childrenNode.add(childNode);
                            
                        }
                    }
                    // Existing links of the container children, read before the new nodes are
                    // saved; they drive the subtree copy below.
                    List<LinkMatrixEntity> linksForChildIds = LinkMatrixStorageManager.getInstance().getLinksForChildIds(containersOriginalUoiIds, ContainerConstants.ChildType.ASSETS_AND_CONTAINERS, session, context);
                    //create new link entities 
                    LinkMatrixStorageManager.getInstance().saveChildAttachment(childrenNode, context);
                    newlyCreatedChildren.addAll(childrenNode);
                    log.debug("InsertChildren >>Created linkMatrixEntries");

                    // Ensures a child's subtree is copied once even when the child has several
                    // existing links.
                    Set<TeamsIdentifier> done = new HashSet<TeamsIdentifier>();
                    
                    if (_modifySubtree) {
                         
                        for (LinkMatrixEntity lm : linksForChildIds) {
                            
                            if (!done.contains(lm.getNode().getChildId())) {
                                done.add(lm.getNode().getChildId());
                                LinkMatrixSubtreeStorageManager.getInstance().copySubTreeStructure1(_parentContainerId, lm.getNode(), context, session);
                            }

                            // A detached link with A22 equal to zero has its subtree structure
                            // removed; when it has no parent id, the root identifier of its tree
                            // is used instead.
                            if (lm.getNode().getTreeDescriptor().isDetached() && lm.getNode().getData().getA22().equals(BigInteger.ZERO)) {
                                TeamsIdentifier parentId = lm.getNode().getParentId();
                                if (parentId == null) {
                                    parentId = NestedTreeUtils.getRootIdentifier(lm.getNode().getTreeDescriptor());
                                }
                                LinkMatrixSubtreeStorageManager.getInstance().removeSubTreeStructure(parentId, lm.getNode().getChildId(), context);
                            }
                        }
                        
                    }

                    // Inserts an object_locks row for each valid child id whenever a container is
                    // in the list, on the connection holding the parent lock.
                    if(isContainerInList && ContainerConstants.MenuAction.CREATE_NEW.equals(this.menuAction)){
                    	populateObjectLocks(child.getUoiId().asString(), conn);
					}
                    
                }

            }

            log.trace("<<InsertChildren for parent:" + _parentContainerId.asString());

            // Reordering or an explicit suppression turns off both the indexer queue update and
            // the cache update.
            if (!isReorderingOperation() && !suppressIndexerQueueUpdate) {
                batchMDUpdateHandler.setPostIndexerQueueUpdate(true);
                batchMDUpdateHandler.setDoNotUpdateCache(false);
            } else {
                batchMDUpdateHandler.setPostIndexerQueueUpdate(false);
                batchMDUpdateHandler.setDoNotUpdateCache(true);
            }

            // perform the inherited md update for the children
            batchMDUpdateHandler.addUoiIds(_childIds);

            // Asset and container events go out separately, and only for non-reordering requests
            // whose events are not suppressed.
            if (!isReorderingOperation() && !request.isEventSendingSuppressed()) {
                if (assetIds.size() > 0) {
                    ContainerEventUtil.sendAddedAssetsIntoContainerEvent(assetIds, _parentContainerId, session);
                }
                if (containerIds.size() > 0 && !request.isEventSendingSuppressed()) {
                    ContainerEventUtil.sendContainerParentAddedEvent(containerIds, _parentContainerId, session);
                    
                }
            }
            // Only the separately opened connection is committed here; the storage context's
            // connection is left to its owner.
            if (ownConn != null) {
                ownConn.commit();
            }
            completed = true;
        } catch (SQLException e) {
            throw new BaseTeamsException("SQL Exception while inserting children",
                    "SQL Exception While inserting childre " + e.getMessage());
        } catch(TeamsException e) {
            throw new BaseTeamsException("Teams Exception while inserting children",
                    "TEAMS Exception While inserting childre " + e.getMessage());
        } finally {
            // An incomplete run rolls back and closes the separate connection; each step logs its
            // own failure so the other still runs.
            if (!completed && ownConn != null) {
                try {
                    ownConn.rollback();
                } catch (SQLException e) {
                    log.error("Error while rolling back the jdbc connection " + e.getMessage());
                }
                try {
                    ownConn.close();
                } catch (SQLException e) {
                    log.error("Error while closing the jdbc connection " + e.getMessage());
                }
            }
        } 
        
        // Runs after the try block. If an exception propagates, the finally block above rolls
        // back and closes the separately opened connection instead.
        if(isContainerInList && ContainerConstants.MenuAction.CREATE_NEW.equals(this.menuAction)){
            // Only on non-Oracle databases is conn the separately opened connection; on Oracle it
            // belongs to the storage context and stays open.
            if(dbName!=null && !dbName.trim().toUpperCase().startsWith("ORACLE")){
    			try {
    				
					conn.close();
					
				} catch (SQLException e) {
					// The commit ran in the try block above; a failed close is only logged.
					log.error("Error while closing the SQLServer jdbc " + e.getMessage());
				}
    		} 
        }
        
        return ContainerUtils.createTaskResult(result);
    }

    /**
     * Runs IncrementHandler over the parent's children with ChildFilter NONE and returns the start
     * number of the inserted block.
     */
    private long shiftChildren(TaskRequest request, SecuritySession secSession, Map<TeamsIdentifier, Integer> children, int desiredPosition) throws BaseTeamsException {
        IncrementHandler task = new IncrementHandler(desiredPosition, request.getStorageContext(), children.size());
        task.handleAllDescendants(request.getStorageContext().getHibernateSession(), secSession, ContainerConstants.ChildFilter.NONE);
        return task.getResult();
    }

    
    
    /**
     * Default placement from the storage manager, using the parent node and the request's storage
     * context.
     */
    protected Long getChildPlacement(TaskRequest request,LinkMatrixEntity parentLinkEntity) throws BaseTeamsException{
		return LinkMatrixStorageManager.getInstance().getNewChildPlacement(
                parentLinkEntity.getNode(),
                request.getStorageContext());
	}
    
    /**
	 * Computes the next child placement on SQL Server using the given connection.
	 */
    private Long getChildPlacement(LinkMatrixEntity parentLinkEntity,Connection conn) throws BaseTeamsException{
    	
		ResultSet rSet = null;
		Long childPlacement = new Long(-1);
		PreparedStatement pStmt = null;
		try {
			// Takes the highest floor(a11/a12) among rows matching the parent's matrix values,
			// tree id and detached flag; the lock hints let it read uncommitted rows.
			pStmt = conn
					.prepareStatement("select max(floor(a11/a12)) from link_matrixes with (nolock,readuncommitted)  where a12=? and a22=? and TREE_ID = ? and IS_DETACHED = ?");
			pStmt.setBigDecimal(1, new BigDecimal(parentLinkEntity.getNode().getData().getA11()));
			pStmt.setBigDecimal(2, new BigDecimal(parentLinkEntity.getNode().getData().getA21()));
			pStmt.setString(3, parentLinkEntity.getNode().getTreeDescriptor().getTreeId().asString());
			pStmt.setString(4, parentLinkEntity.getNode().getTreeDescriptor().isDetached()? "Y" : "N");
			rSet = pStmt.executeQuery();
			// getLong returns 0 for SQL NULL, so no match becomes 2 and the method returns 3; a
			// maximum of 5 returns 6. With no row at all, the result is -1 + 1 = 0.
			if (rSet.next()) {
				childPlacement = rSet.getLong(1);
				if (childPlacement == null || childPlacement == 0) {
					childPlacement = new Long(2);
				}
			}
		

		} catch (SQLException e) {
			// The SQL exception's message is not carried into the thrown exception.
			throw new BaseTeamsException("SQL Error getting new child placement", "SQL Error getting new child placement");
		}finally{
			if(pStmt!=null){
				try {
					pStmt.close();
				} catch (SQLException e) {
					log.error("Not able to close the connection "+e.getMessage());
				}
			}
		}
		
		return childPlacement + 1;
	}
    
    /**
     * Adds a CONTAINER row in UNLOCKED state on the given connection; the row becomes permanent
     * when that connection commits.
     */
    private void populateObjectLocks(String containerId,Connection conn) throws BaseTeamsException{
			
			try{
				PreparedStatement pStmt = conn.prepareStatement("insert into object_locks values (?,'CONTAINER','UNLOCKED')");
				pStmt.setString(1,containerId);
				pStmt.execute();
			}catch(SQLException e){
				throw new BaseTeamsException("Error inserting into object locks table", "Error inserting into object locks table "+e.getMessage());
			}
		}
    
    protected NestedTreeUtils.UoiList getChildIds() {
        return _childIds;
    }

    protected void setChildIds(NestedTreeUtils.UoiList childIds) {
        this._childIds = childIds;
    }

    protected TeamsIdentifier getParentContainerId() {
        return _parentContainerId;
    }

    /**
     * Hook returning null; the value is passed as the ignore tree to CanContainTask.
     */
    protected TeamsIdentifier getIgnoreTree() {
        return null;
    }

    /**
     * Hook returning null; the value is passed as the ignore-parents list to CanContainTask.
     */
    protected NestedTreeUtils.UoiList getIgnoreParents() {
        return null;
    }

    protected void setSuppressIndexerQueueUpdate(boolean onOff) {
        this.suppressIndexerQueueUpdate = onOff;
    }

    /**
     * Resolves ids only when no explicit list exists and a selection context is present. The limit
     * comes from the BULK_OPERATIONS_ASSET_LIMIT setting, defaulting to 1000, and a larger
     * selection throws. An empty or null selection returns null.
     */
    protected NestedTreeUtils.UoiList getChildIdsBySelection(TaskRequest request, SecuritySession session)
            throws BaseTeamsException {

        NestedTreeUtils.UoiList uoiList = null;
        if (_childIds == null && this.selectionContext != null) {
            SelectionContextTask selectionContextTask = new SelectionContextTask(this.selectionContext);
            List<TeamsIdentifier> childIds = selectionContextTask.execute(request, session).getResultObject();

            //get the limit
            int bulkOperationLimit = SystemSettingTaskHelper.getIntSystemSetting(
                    "COMMON",
                    "CLIENT",
                    "BULK_OPERATIONS_ASSET_LIMIT",
                    1000);

            if (childIds != null && childIds.size() > 0) {
                if (childIds.size() > bulkOperationLimit) {
                    throw new BaseTeamsException(ErrorCode.ASSET.BULK_OPERATION_LIMIT_EXCEEDED, "The number of assets to be move to folder " + childIds.size() + " exceeded the bulk opertion limit of " + bulkOperationLimit);
                }
                uoiList = new NestedTreeUtils.UoiList(childIds);
            }
        }
        return uoiList;
    }

    /**
     * For a relative position, requires the related id and direction, and rejects any child id
     * equal to the related one.
     */
    private void validateRelatedContainerId() throws BaseTeamsException {
        if (_pos instanceof ContainerPosition.Relative) {
            ContainerPosition.Relative p = (ContainerPosition.Relative) _pos;
            super.assertParameterNotNull("Related id null ", p.getRelated());
            super.assertParameterNotNull("Related position null ", p.getPosition());
            for (TeamsIdentifier id : _childIds) {
                super.assertParameter("_childIds", !id.equalsId(p.getRelated()), "Relative id can not be listed in new child list");
            }
        }
    }

    /**
     * Package-private switch for the subtree copy and removal step in executeTask.
     */
    void setModifySubtree(boolean modifySubTree) {
        this._modifySubtree = modifySubTree;
    }
    
    /**
     * Returns the accumulating list itself, not a copy.
     */
    List<LinkMatrix> getNewlyCreatedChildrenNode(){
    	
    	return newlyCreatedChildren;
    	
    }

    private static final Log log = LogFactory.getLog(InsertChildrenTask.class);

}
