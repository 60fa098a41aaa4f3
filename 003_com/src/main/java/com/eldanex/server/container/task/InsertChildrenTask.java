/*
 * Links a set of assets and containers as children of one parent container, which may be a tree
 * root, optionally at a relative or absolute position. Child ids come either from the given list
 * or from resolving a selection context. CanContainTask filters out invalid children. For every
 * place the parent occurs in the link matrix, each remaining child gets a node whose sequence
 * number follows a base value. When a position is requested, IncrementHandler first shifts later
 * siblings to make room. Existing subtrees of child containers are copied under the parent, and
 * then metadata-update, indexer and event handling follow. For CREATE_NEW with container children,
 * the parent's object_locks row is locked for the whole insert, on a separate JDBC transaction
 * that is committed at the end unless the database is Oracle.
 */
package com.eldanex.server.container.task;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.asset.selection.SelectionContext;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.exception.ErrorCode;
import com.eldanex.common.prefs.Preferences;
import com.eldanex.container.ContainerConstants;
import com.eldanex.container.ContainerConstants.MenuAction;
import com.eldanex.container.ContainerPosition;
import com.eldanex.container.LinkMatrix;
import com.eldanex.container.ListOperationResult;
import com.eldanex.container.ListOperationResult.ValidChild;
import com.eldanex.container.NestedTreeUtils;
import com.eldanex.container.NestedTreeUtils.OriginalUoiList;
import com.eldanex.container.NestedTreeUtils.UoiList;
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
 * Runs inside InheritedMDUpdateInitiator, whose batch handler receives the inserted ids after the
 * links are written so inherited metadata and indexer updates can follow.
 */
public class InsertChildrenTask extends InheritedMDUpdateInitiator<ListOperationResult>
{
    
    /**
     * Child ids to insert; executeTask replaces them with the ids resolved from selectionContext
     * when that yields a non-empty list.
     */
    private UoiList _childIds;
    
    /**
     * Used only when _childIds is null; resolved lazily in getChildIdsBySelection.
     */
    private SelectionContext selectionContext;
    
    private TeamsIdentifier _parentContainerId;
    
    /**
     * Either Relative (before/after an existing child) or Absolute (a sequence position); any
     * other kind leaves the position at -1 so no shift happens.
     */
    private ContainerPosition _pos;
    private ContainerConstants.MenuAction menuAction;
    
    /**
     * When true, executeTask does not ask the batch handler for the post-indexer-queue update; the
     * metadata ids are still added.
     */
    private boolean suppressIndexerQueueUpdate = false;
    // Row locking queries for Oracle and SQL Server
    private static String LOCK_SQL_ORACLE = "select * from object_locks where object_id = ? and object_type = ? for update";
    /**
     * The updlock hint holds the row until the owning transaction ends, which for SQL Server is
     * the separate connection committed or rolled back at the end of executeTask.
     */
    private static String LOCK_SQL_MSSQL = "select * from object_locks with(rowlock,updlock) where object_id = ? and object_type = ? ";
    
    /**
     * Upper bound on ids resolved from a selection context, read once from preferences with a
     * default of 1000; exceeding it fails the request.
     */
    private static final int BULK_OPERATION_LIMIT = Preferences.getIntPreference(
    		"COMMON", "CLIENT", "BULK_OPERATIONS_ASSET_LIMIT", 1000);
    
    private static final Log log = LogFactory.getLog(InsertChildrenTask.class);
    
    // Shifts the sequence numbers of the children from the desired position on by count
    // and returns the sequence number to use for the inserted children.
	public class IncrementHandler extends ScrollableResultSetHandler<LinkMatrixEntity, Long> {
		/**
		 * prevNum tracks the last sequence number kept or written, result is the first sequence
		 * number for the new children, and count is how many children are inserted, which is also
		 * the shift distance.
		 */
		private long prevNum = 0;
		private boolean stop = false;
		private long result;
		private boolean needToRetrivePrevious;
		private boolean handledFirstAfter = false;
		private List<LinkMatrixEntity> batch = new ArrayList<LinkMatrixEntity>();
		private int desiredPosition;
		private StorageContext context;
		private int count;
		
		/**
		 * result starts at desiredPosition, so for position 0 the new children start at 0 unless
		 * the first row changes it; for a positive position the first row read is treated as the
		 * predecessor.
		 */
		public IncrementHandler(int desiredPosition, StorageContext context, int count) {
			result = desiredPosition;
			needToRetrivePrevious = desiredPosition > 0;
			this.desiredPosition = desiredPosition;
			this.context = context;
			this.count = count;
		}

		@Override
		protected Long getResult() {
			return result;
		}

		@Override
		protected ScrollableResults getScrollableResults(Session session) throws BaseTeamsException {
			// Starts from the row before the target position so its sequence number can seed the
			// new children; position 0 has no predecessor.
			long pos = desiredPosition > 0 ? desiredPosition - 1 : desiredPosition;
			ScrollableResults entities = LinkMatrixStorageManager.getInstance().updateSeqNumberOfChildren(_parentContainerId,
					pos, context);
			// An empty result is returned as is, and handle is then never invoked, so result stays
			// at desiredPosition.
			LinkMatrixEntity e = entities.next() ? (LinkMatrixEntity) entities.get(0) : null;
			if (e != null) {
				// Place the cursor before the desired row, taking duplicate entries of the same child into account.
				TeamsIdentifier id = e.getId().getChildId();
				while (entities.previous() && ((LinkMatrixEntity) entities.get(0)).getId().getChildId().equalsId(id)
						) {
					// do nothing
				}
				// Counts the leading rows that share the first row's child id, which is at least
				// one because the first row matches.
				int noOfContainerDuplicates = 0;
				while (entities.next() && ((LinkMatrixEntity) entities.get(0)).getId().getChildId().equalsId(id)) {
					noOfContainerDuplicates ++;
				}
				// Converts the position into a cursor row that skips duplicate rows, e.g. pos 2
				// with 1 duplicate gives 2*1-1 = 1, with 2 duplicates gives 2*2-1 = 3 then +1 = 4;
				// pos 0 gives -1, so the cursor stays before the first row.
				pos = pos * noOfContainerDuplicates;
				pos -= 1;
				if (noOfContainerDuplicates > 1 && pos >= 0) {
					pos = pos + noOfContainerDuplicates - 1;
				}
				// Resets the cursor that the two scans moved, then places it at the computed row
				// when that is non-negative.
				entities.beforeFirst();
				if (pos >= 0) {
					entities.setRowNumber((int) pos);
				}
			}
			return entities;
		}

		@Override
		protected void handle(LinkMatrixEntity node, Session session) throws BaseTeamsException {
			// Example with count 2 and a predecessor at 4: result becomes 5, a following row at 5
			// is moved to 7 (prevNum 7), a row at 6 is moved to 8, and a row at 20 stops the scan
			// because 8 + 2 < 20.
			long x = node.getNode().getSequenceNumber();
			if (!handledFirstAfter) {
				// Only the first row for a positive position is consumed here; it is the
				// predecessor and is never shifted.
				if (needToRetrivePrevious) {
					prevNum = x;
					needToRetrivePrevious = false;
					result = prevNum + 1;
				} else if (x > count + prevNum) { // gap between elements - stop
					stop = true;
				} else // no gap or just first element
				{
					handledFirstAfter = true;
				}
			}
			if (handledFirstAfter) {
				// Stops at the first row beyond prevNum + count; every earlier row is moved up by
				// count and saved through the batch.
				if (prevNum + count < x) {
					stop = true;
				} else {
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

		/**
		 * Batches saves so that rows are written every BATCH_SIZE_FOR_INSERTS_AND_UPDATES entities
		 * instead of one by one.
		 */
		private void addToBatch(LinkMatrixEntity entity) throws BaseTeamsException {
			batch.add(entity);			
			handleBatch(context,DatabaseConfiguration.BATCH_SIZE_FOR_INSERTS_AND_UPDATES);		
		}
		
		/**
		 * Saves and clears the batch only when it holds at least limit entries; on failure the
		 * batch is kept, the error logged and rethrown.
		 */
		private void handleBatch(StorageContext context,int limit) throws BaseTeamsException
		{
			if(batch.size() >= limit)
			{
				try
				{
					HibernateUtil.batchSaveEntities(batch,context.getHibernateSession());
					batch.clear();
				}catch(BaseTeamsException bte)
				{
					log.error("Error saving updates for shift",bte);					
					throw bte;
				}
			}
		}
		
		@Override
		protected void endHandling(Session session) throws BaseTeamsException {
			// A limit of 1 flushes any remainder after the scan ends; an empty batch is left
			// alone.
			handleBatch(context,1);			
		}

	}
    
    /**
     * Defaults the action to ADD, which means the object_locks handling in executeTask is skipped.
     */
    public InsertChildrenTask(UoiList childIds, TeamsIdentifier parentContainerId, ContainerPosition pos)
    {
        this( childIds, parentContainerId, pos, ContainerConstants.MenuAction.ADD );
    }
    
    /**
     * Constructor that allows the Indexer Queue update to be suppressed
     */
    public InsertChildrenTask(UoiList childIds, TeamsIdentifier parentContainerId, ContainerPosition pos, boolean suppressIndexerQueueUpdate)
    {
        // Delegates with ADD and then sets the flag, so this constructor cannot be combined with
        // another action.
        this(childIds, parentContainerId, pos, ContainerConstants.MenuAction.ADD);
        this.suppressIndexerQueueUpdate = suppressIndexerQueueUpdate;
    }
    
    /**
     * Child ids stay null here, so getChildIdsBySelection resolves them at execution time.
     */
    public InsertChildrenTask(SelectionContext selectionContext, TeamsIdentifier parentContainerId, ContainerPosition pos)
    {
        this(selectionContext, parentContainerId, pos, ContainerConstants.MenuAction.ADD);
    }
    
    /**
     * Does not set _childIds; executeTask needs the selection to resolve to at least one id.
     */
    public InsertChildrenTask(SelectionContext selectionContext, TeamsIdentifier parentContainerId, ContainerPosition pos, ContainerConstants.MenuAction menuAction)
    {
        this.selectionContext = selectionContext;
        _parentContainerId = parentContainerId;
        _pos = pos;
        this.menuAction = menuAction;
    }

    /**
     * Sets only the fields for an explicit list; selectionContext stays null, so
     * getChildIdsBySelection returns null and the list is kept.
     */
    public InsertChildrenTask(UoiList childIds, TeamsIdentifier parentContainerId, ContainerPosition pos, ContainerConstants.MenuAction menuAction)
    {
        _childIds = childIds;
        _parentContainerId = parentContainerId;
        _pos = pos;
        this.menuAction = menuAction;
    }

    /**
     * Checks only the parent and position; child ids are checked later, after a possible selection
     * lookup.
     */
    protected void validateRequestAndParameters( TaskRequest request, SecuritySession session ) throws BaseTeamsException
    {
        super.assertParameterNotNull("Parent Container Id null ", _parentContainerId );
        super.assertParameterNotNull("Position null ", _pos );
    }

    /**
     * Returns the ListOperationResult from CanContainTask, so callers see valid and failed
     * children even though only the valid ones are linked.
     */
    protected TaskResult<ListOperationResult> executeTask( InheritedMDUpdateInitiator<ListOperationResult>.BatchHandler batchMDUpdateHandler, TaskRequest request, SecuritySession session ) throws BaseTeamsException
    {
        log.trace(">>GetChildrenTask()");
        List<TeamsIdentifier> assetIds = new ArrayList<TeamsIdentifier>();
        List<TeamsIdentifier> containerIds = new ArrayList<TeamsIdentifier>();
        // Must run before validateRelatedContainerId and CanContainTask, both of which read
        // _childIds.
        UoiList childIds = getChildIdsBySelection(request, session);
        if (childIds != null && childIds.size() > 0)
        {
        	_childIds = childIds;
        }
        validateRelatedContainerId();
        ContainerHelper.validateContainersNotDeleted(request, new AssetIdentifier(_parentContainerId.asString()), session);
        // getIgnoreTree and getIgnoreParents return null here; subclasses may override them to
        // change what CanContainTask ignores.
        CanContainTask canContainTask = new CanContainTask( _childIds, getIgnoreTree(), getIgnoreParents(), _parentContainerId, menuAction );        
        ListOperationResult result = (ListOperationResult) canContainTask.execute( request, session ).getResultObject();
        List<ValidChild> validChildren = result.getValidChildren();
        // Maps each distinct, non-failed child to its order among them, e.g. ids A, B, A, C with B
        // failed give A=0, C=1; that order offsets each child's sequence number.
        Map<TeamsIdentifier, Integer> children = new HashMap<TeamsIdentifier, Integer>();
        int i = 0;
        for ( TeamsIdentifier childId : _childIds )
        {
            if (! children.containsKey( childId ) && ! result.getFailedList().contains( childId ))
            {
                children.put( childId, i++ );
            }
        }
        String dbName = null;
        Connection conn = null;
        boolean isContainerInList = false;
        boolean separateConnOpened = false;
        boolean completed = false;
        try {
	        // With no insertable child no links are written, but the indexer, metadata and event
	        // steps below still run.
	        if( children.size() > 0 )
	        {
	            long seqNum = 0;
	            StorageContext context = request.getStorageContext();
	            List<LinkMatrixEntity> linkMatrixContainerEntities;
	            // A root has no container row, so the next sequence is max+1 and a single
	            // in-memory root entity stands in for the parent's occurrences.
	            if( _parentContainerId instanceof RootIdentifier )
	            {
	                seqNum = LinkMatrixStorageManager.getInstance().getMaxSequence(_parentContainerId, context) + 1;
	                RootIdentifier root = (RootIdentifier) _parentContainerId;
	                linkMatrixContainerEntities = new ArrayList<LinkMatrixEntity>();
	                linkMatrixContainerEntities.add(new LinkMatrixEntity( null, NestedTreeUtils.getRootMatrix((RootIdentifier)root) ));
	            }
	            else {
	                // Passes the child count with the parent id and uses the returned value as the
	                // base sequence number.
	                seqNum = ContainerStorageManager.getInstance().getAndUpdateSeqNumber(_parentContainerId, children.size(), context);
	                // Rows where the parent appears as a child, one per place it sits in a tree;
	                // each child is linked under every one of them.
	                linkMatrixContainerEntities = LinkMatrixStorageManager.getInstance().getContainersByChildId(_parentContainerId, context);
	            }
	            
	            long position = -1;
	            // Relative position becomes the related child's order, plus one for AFTER, so the
	            // new children land right after it.
	            if( _pos instanceof com.eldanex.container.ContainerPosition.Relative )
	            {			
	                com.eldanex.container.ContainerPosition.Relative p = (com.eldanex.container.ContainerPosition.Relative) _pos;
	
	                List<LinkMatrixEntity> directLinkMatrixes = LinkMatrixSubtreeStorageManager.getInstance().getDirectLinkMatrixes(_parentContainerId, p.getRelated(), context);
	
	                super.assertListNotEmpty( "Related element is not a child of specified parent", directLinkMatrixes );
	
	                long childOrder = LinkMatrixSubtreeStorageManager.getInstance().getChildOrder( directLinkMatrixes.get(0).getNode(), context );
	                if( p.getPosition() == com.eldanex.container.ContainerPosition.Relative.Position.AFTER)
	                {
	                    childOrder += 1;
	                }				
	
	                position = childOrder;
	            }
	            else if( _pos instanceof com.eldanex.container.ContainerPosition.Absolute )
	            {
	                com.eldanex.container.ContainerPosition.Absolute p = (com.eldanex.container.ContainerPosition.Absolute) _pos;	    
	                position = p.getPosition();
	            }
	
	            // Shifts only when the position is within the current sequence range; the
	            // handler's result then replaces the base, otherwise the children are appended at
	            // seqNum.
	            if( position >= 0 && position <= seqNum )
	            {
	            	seqNum = shiftChildren(request, session, children, (int) position);
	            }
	            
	            for (ValidChild child : validChildren) {
					if(child.isContainer()) {
						isContainerInList = true;
						break;
					}
	            }
	            // The lock is taken only when creating with at least one container among the valid
	            // children.
	            if(isContainerInList && MenuAction.CREATE_NEW.equals(menuAction)) {
	            	conn = context.getJDBCConnection();
		            // Check if the database type is SQL Server
					dbName = conn.getMetaData().getDatabaseProductName();
					// Any non-Oracle database gets its own connection in read-committed,
					// manual-commit mode, so the row lock and the object_locks inserts share one
					// transaction that is ended below.
					if (dbName != null && !dbName.trim().toUpperCase().startsWith("ORACLE")) {
						DBMgr dbMgr = new DBMgr();
						conn = dbMgr.openDatabase();
						separateConnOpened = true;
						conn.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
						conn.setAutoCommit(false);
						}
					// Executes the locking select on the parent's object_locks row; the result is
					// not read, only the lock matters.
					PreparedStatement pStmt = conn.prepareStatement(((dbName != null && dbName.trim().toUpperCase().startsWith("ORACLE")) ? LOCK_SQL_ORACLE : LOCK_SQL_MSSQL));
					pStmt.setString(1, _parentContainerId.asString());
					pStmt.setString(2, "CONTAINER");
					pStmt.execute();
	            }
	
	            for (ValidChild child : validChildren) {
	            	OriginalUoiList containersOriginalUoiIds = new OriginalUoiList();
	            	List<LinkMatrix> childrenNode = new ArrayList<LinkMatrix>();
		            // Builds one node per parent occurrence, so a parent that appears in two trees
		            // gets two nodes for this child.
		            for (LinkMatrixEntity parentLinkEntity : linkMatrixContainerEntities) {			                
			                if( children.containsKey( child.getUoiId()) )
			                {
			                    LinkMatrix childNode = null;
			                    if( child.isContainer() )
			                    {
			                    	// For CREATE_NEW on a non-Oracle database, the placement is
			                    	// read over the separate locked connection; otherwise it comes
			                    	// from the storage manager.
			                    	Long newChildPlacement = null;
			                    	if(MenuAction.CREATE_NEW.equals(menuAction)) {
			    		    			if(dbName != null && dbName.trim().toUpperCase().startsWith("ORACLE"))
				    		    			newChildPlacement = getChildPlacement(request, parentLinkEntity);
			    		    			else
				    		    			newChildPlacement = getChildPlacement(parentLinkEntity, conn);
			                    	}
			                    	else
				    		    		newChildPlacement = getChildPlacement(request, parentLinkEntity);
			                        childNode = NestedTreeUtils.createNewChildNode(parentLinkEntity.getNode(), newChildPlacement, child.getOriginalId() ); 
			                        childNode.setAsset(false);
		                            childNode.setContainmentLinkTypeId( child.getContainmentLinkId() );
		                            containersOriginalUoiIds.add(child.getOriginalId());
		                            containerIds.add(child.getUoiId());
			                    }
			                    else
			                    {
			                        // Assets get a fixed placement value, while containers get a
			                        // computed one and also have their subtree copied below.
			                        childNode = NestedTreeUtils.createNewChildNode(parentLinkEntity.getNode(), 2L, child.getOriginalId() );
			                        childNode.setAsset(true);
			                        assetIds.add(child.getUoiId());
			                    }
			                    // Example: base 5 and map order 1 gives sequence number 6; the
			                    // same number is used in every parent occurrence.
			                    childNode.setSequenceNumber(seqNum + children.get( child.getUoiId()));
			                    childrenNode.add(childNode);
			                }
	
		            }
		            // if child is a container, copy its subtree structure under the parent
		            List<LinkMatrixEntity> linksForChildIds = LinkMatrixStorageManager.getInstance().getLinksForChildIds(containersOriginalUoiIds, ContainerConstants.ChildType.ASSETS_AND_CONTAINERS, session, context);
		            // Saves this child's nodes before its existing subtree structure is copied
		            // under the parent.
		            LinkMatrixStorageManager.getInstance().saveChildAttachment( childrenNode, context);
		            log.debug("InsertChildren >>Created linkMatrixEntries");
		            // Copies each child container's subtree only once, even when it has several
		            // link rows.
		            Set<TeamsIdentifier> done = new HashSet<TeamsIdentifier>();
			        for (LinkMatrixEntity lm : linksForChildIds)
			        {
			            if (!done.contains(lm.getNode().getChildId()))
			            {
			                done.add(lm.getNode().getChildId());
			                LinkMatrixSubtreeStorageManager.getInstance().copySubTreeStructure(_parentContainerId, lm.getNode(), context, session);
			            }
			            // Removes detached structures whose a22 is zero, using the tree root as
			            // the parent when the node has none.
			            if (lm.getNode().getTreeDescriptor().isDetached() && lm.getNode().getData().getA22().equals(BigInteger.ZERO))
			            {
			                TeamsIdentifier parentId = lm.getNode().getParentId();
			                if (parentId == null)
			                {
			                    parentId = NestedTreeUtils.getRootIdentifier(lm.getNode().getTreeDescriptor());
			                }
			                LinkMatrixSubtreeStorageManager.getInstance().removeSubTreeStructure( parentId, lm.getNode().getChildId(), context );
			            }
			        }
			        // Adds an UNLOCKED object_locks row for each valid child on the same
			        // connection as the parent lock.
			        if(isContainerInList && MenuAction.CREATE_NEW.equals(menuAction))
		    			populateObjectLocks(child.getUoiId().asString(), conn);
	            }
	        }
        	
            log.trace("<<GetChildrenTask()");
            // The post-indexer flag is set unless suppressed, while the child ids are always
            // added.
            if (suppressIndexerQueueUpdate == false) {
            	batchMDUpdateHandler.setPostIndexerQueueUpdate(true);
            }
            // Adds all requested ids, including those CanContainTask rejected.
            batchMDUpdateHandler.addUoiIds(_childIds);
            if(!request.isEventSendingSuppressed()) {
                if (assetIds.size() > 0) {
                	ContainerEventUtil.sendAddedAssetsIntoContainerEvent(assetIds, _parentContainerId, session);
    	        }
            	// Sends separate events for added assets and added containers, both skipped when
            	// event sending is suppressed.
            	if(containerIds.size() > 0 && !request.isEventSendingSuppressed()) {
            		ContainerEventUtil.sendContainerParentAddedEvent(containerIds, _parentContainerId, session);
            	}
            }
            completed = true;
        }
        catch(SQLException e) {
        	throw new BaseTeamsException("SQL Exception while inserting children", "SQL Exception While inserting childre " + e.getMessage());
        }
        catch(TeamsException e) {
        	throw new BaseTeamsException("Teams Exception while inserting children", "TEAMS Exception While inserting childre " + e.getMessage());
        }
        finally {
        	// Only the separately opened connection is rolled back here; the request's own
        	// connection is left to its owner.
        	if (!completed && separateConnOpened) {
        		rollbackAndClose(conn);
        	}
        }
        
        // Runs after the try block succeeded, so on non-Oracle the separate transaction is
        // committed and then closed.
        if(isContainerInList && MenuAction.CREATE_NEW.equals(menuAction)) {
        	if (dbName != null && !dbName.trim().toUpperCase().startsWith("ORACLE")) {
	        	try {
	        		conn.commit();
	    		} catch (SQLException e) {
	    			log.error("Error while committing the SQLServer jdbc " + e.getMessage());
	    			// A failed commit rolls back, closes and fails the task; a failed close below
	    			// is only logged.
	    			rollbackAndClose(conn);
	    			throw new BaseTeamsException("SQL Exception while inserting children", "SQL Exception while committing inserted children " + e.getMessage());
	    		}
	        	try {
	    			conn.close();
	    		} catch (SQLException e) {
	    			log.error("Error while committing or closing the SQLServer jdbc " + e.getMessage());
	    		}
			}
        }
        
        
        log.info("InsertChildren >>Added IMD and Indexes");        
        return ContainerUtils.createTaskResult( result );
    }
    
    private long shiftChildren(TaskRequest request, SecuritySession secSession, Map<TeamsIdentifier, Integer> children, int desiredPosition) throws BaseTeamsException
    {
		// The handler's count is the number of distinct insertable children, so later siblings
		// move up by exactly that many.
		IncrementHandler task = new IncrementHandler(desiredPosition, request.getStorageContext(), children.size());
		task.handleAllDescendants(request.getStorageContext().getHibernateSession(), secSession, ContainerConstants.ChildFilter.NONE);
		return task.getResult();
	}
    
    /**
     * Placement from the storage manager on the request's storage context; subclasses may override
     * it.
     */
    protected Long getChildPlacement(TaskRequest request, LinkMatrixEntity parentLinkEntity) throws BaseTeamsException {
    	Long newChildPlacement = LinkMatrixStorageManager.getInstance().getNewChildPlacement(parentLinkEntity.getNode(), request.getStorageContext());
    	return newChildPlacement;
    }
    
    private Long getChildPlacement(LinkMatrixEntity parentLinkEntity, Connection conn) throws BaseTeamsException {
    	// Stays -1 only if the query returns no row.
    	Long childPlacement = new Long (-1);
    	PreparedStatement pStmt = null;
    	try {
    		// Takes the largest floor(a11/a12) among rows whose a12 equals the parent's a11 and
    		// whose a22 equals its a21 in the same tree and detached state; the next placement is
    		// that plus one, with a NULL maximum read as 0, giving 1.
    		pStmt = conn.prepareStatement("select max(floor(a11/a12)) from link_matrixes with(nolock,readuncommitted)  where a12=? and a22=? and TREE_ID = ? and IS_DETACHED = ?");
    		pStmt.setBigDecimal(1, new BigDecimal(parentLinkEntity.getNode().getData().getA11()));
    		pStmt.setBigDecimal(2, new BigDecimal(parentLinkEntity.getNode().getData().getA21()));
    		pStmt.setString(3, parentLinkEntity.getNode().getTreeDescriptor().getTreeId().asString());
			pStmt.setString(4, parentLinkEntity.getNode().getTreeDescriptor().isDetached() ? "Y" : "N");
    		ResultSet rSet = pStmt.executeQuery();
    		if(rSet.next()) {
    			childPlacement = rSet.getLong(1);
    			childPlacement = childPlacement + 1;
    		}
    	} catch (SQLException e) {
    		throw new BaseTeamsException("SQL Error getting new child placement", "SQL Error getting new child placement");
    	} finally {
    		if(pStmt != null) {
    			 try{  
    		            pStmt.close();  
    		        }catch(SQLException e){
    		        	log.error("Not able to close the connection " + e.getMessage());
    		        } 
    		}
    	}
    	return childPlacement;
    }
    
    /**
     * Best-effort cleanup: errors from rollback and close are logged and not rethrown.
     */
    private void rollbackAndClose(Connection conn) {
    	try {
    		conn.rollback();
    	} catch (SQLException e) {
    		log.error("Error while rolling back the SQLServer jdbc " + e.getMessage());
    	}
    	try {
    		conn.close();
    	} catch (SQLException e) {
    		log.error("Error while closing the SQLServer jdbc " + e.getMessage());
    	}
    }
    
    /**
     * Writes an object_locks row of type CONTAINER with state UNLOCKED for the id; SQL failures
     * become a BaseTeamsException.
     */
    private void populateObjectLocks(String containerId, Connection conn) throws BaseTeamsException {
    	try {
    		PreparedStatement pStmt = conn.prepareStatement("insert into object_locks values (?,'CONTAINER','UNLOCKED')");
    		pStmt.setString(1, containerId);
    		pStmt.execute();
    	} catch (SQLException e) {
    		throw new BaseTeamsException ("Error inserting into object locks table", "Error inserting into object locks table " + e.getMessage());
    	}
    }
    
    protected UoiList getChildIds()
    {
        return _childIds;
    }

    protected void setChildIds(UoiList childIds)
    {
        _childIds = childIds;
    }

    protected TeamsIdentifier getParentContainerId()
    {
        return _parentContainerId;
    }
    
    protected TeamsIdentifier getIgnoreTree()
    {
        return null;
    }
    
    protected UoiList getIgnoreParents()
    {
        return null;
    }
    
    /**
     * Returns null when ids were given explicitly, when no selection exists, or when the selection
     * resolves to nothing; executeTask then keeps the current list.
     */
    protected UoiList getChildIdsBySelection(TaskRequest request, SecuritySession session) throws BaseTeamsException
	{
    	UoiList uoiList = null;
		if(_childIds == null && selectionContext != null)
		{
			SelectionContextTask selectionContextTask = new SelectionContextTask(selectionContext);	
			List<TeamsIdentifier> childIds = (List<TeamsIdentifier>) selectionContextTask.execute(request, session).getResultObject();
			if (childIds != null && childIds.size() > 0)
			{
				// More ids than BULK_OPERATION_LIMIT, e.g. 1001 with the default 1000, fail the
				// task before any link is written.
				if(childIds.size() > BULK_OPERATION_LIMIT) {
					throw new BaseTeamsException(ErrorCode.ASSET.BULK_OPERATION_LIMIT_EXCEEDED, "The number of assets to be move to folder " +
																				childIds.size() + " exceeded the bulk opertion limit of " + BULK_OPERATION_LIMIT);
				}
				uoiList = new UoiList(childIds);	
			}			
		}
		return uoiList;
	}
    
    /**
     * For relative positions, requires a related id and a before/after value, and rejects the
     * related id itself appearing among the new children.
     */
    private void validateRelatedContainerId() throws BaseTeamsException {
    	if( _pos instanceof com.eldanex.container.ContainerPosition.Relative )
        {
            com.eldanex.container.ContainerPosition.Relative p = (com.eldanex.container.ContainerPosition.Relative) _pos;
            super.assertParameterNotNull( "Related id null ", p.getRelated() );
            super.assertParameterNotNull( "Related position null ", p.getPosition() );
            for (TeamsIdentifier id : _childIds) {
            	super.assertParameter( "_childIds", !id.equalsId(p.getRelated()) , "Relative id can not be listed in new child list" );
            }        
        }    	
    }
}
