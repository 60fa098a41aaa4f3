/*
 * Reads and rewrites the link_matrixes rows that place folders and assets in nested-interval
 * trees. Each row carries a 2x2 integer matrix (a11, a12, a21, a22), a tree id, a detached flag, a
 * depth and a sequence number. Most queries here treat a row as lying below a node when its
 * a11/a21 falls strictly between the node's (a11-a12)/(a21-a22) and a11/a21, so they bind the
 * node's four entries plus its tree id and detached flag. Copy, move and remove first fetch the
 * direct parent-to-child links with getDirectLinkMatrixes, then copy, re-map or delete the rows
 * under each link, either entity by entity through Hibernate or with one native SQL statement per
 * link. The other methods scroll, list or count descendants and direct children, optionally
 * through an enabled Hibernate filter or security joins chosen from the caller's SecuritySession,
 * and all of them use the Hibernate session held by the StorageContext they are given.
 */
package com.eldanex.server.container.entity;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.container.ContainerChildSortCriteria;
import com.eldanex.container.ContainerConstants;
import com.eldanex.container.LinkMatrix;
import com.eldanex.container.NestedIntervalData;
import com.eldanex.container.NestedTreeUtils;
import com.eldanex.container.RootIdentifier;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.entity.CriteriaBean;
import com.eldanex.server.common.entity.DatabaseConfiguration;
import com.eldanex.server.common.entity.util.HibernateUtil;
import com.eldanex.server.container.task.ScrollableResultSetHandler;
import com.eldanex.server.container.util.DescendantTreeWalker;
import com.eldanex.server.storage.StorageContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.Criteria;
import org.hibernate.Filter;
import org.hibernate.Query;
import org.hibernate.ScrollMode;
import org.hibernate.ScrollableResults;
import org.hibernate.Session;
import org.hibernate.criterion.Conjunction;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.ProjectionList;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.hibernate.type.LongType;
import org.hibernate.type.StringType;

/**
 * This class manages the storage and retrieval of subtrees from the link matrix
 * table: copying, moving, removing and counting descendants of a node.
 */
public class LinkMatrixSubtreeStorageManager
{

    /**
     * To get the log 
     */
    private static final Log		log			    = LogFactory.getLog( LinkMatrixSubtreeStorageManager.class );
    /**
     * Built eagerly and returned by getInstance. The class has no instance fields, so all callers
     * share it, and all state comes from the StorageContext and Session passed to each method.
     */
    private static final LinkMatrixSubtreeStorageManager __INSTANCE	= new LinkMatrixSubtreeStorageManager();

    /**
     * Named query for obtaining the subtree structure to delete beneath a parent.
     * See the {@link LinkMatrixEntity} for details.
     */
    private static final String		GET_DELETE_SUBTREE_STRUCTURE		                      = "com.eldanex.server.container.entity.LinkMatrixStorageManager.GET_DELETE_SUBTREE_STRUCTURE";

    /**
     * Root-level counterpart of GET_DELETE_SUBTREE_STRUCTURE that removeSubTreeStructure uses when
     * the parent is a RootIdentifier, bound by child id, tree id and detached flag instead of a
     * parent id. All these names carry LinkMatrixStorageManager's qualified-name prefix and must
     * match the query names declared under it.
     */
    private static final String		GET_DELETE_SUBTREE_STRUCTURE_FROM_ROOT		                   = "com.eldanex.server.container.entity.LinkMatrixStorageManager.GET_DELETE_SUBTREE_STRUCTURE_FROM_ROOT";

    /**
     * Named query for obtaining all descendants of a node.
     */
    private static final String		GET_ALL_DESCENDANTS		                   = "com.eldanex.server.container.entity.LinkMatrixStorageManager.GET_ALL_DESCENDANTS";

    /**
     * A variant of the {@link #GET_ALL_DESCENDANTS} query that includes an
     * ordering clause on the level, supporting top-down processing of links.
     */
    private static final String		GET_ALL_DESCENDANTS_ORDER_BY_LEVEL		   = "com.eldanex.server.container.entity.LinkMatrixStorageManager.GET_ALL_DESCENDANTS_ORDER_BY_LEVEL";

    /**
     * Variant of {@link #GET_ALL_DESCENDANTS} query that will not include
     * descendant folders that are marked deleted.
     */
    private static final String	GET_ALL_DESCENDANTS_NOT_MARKED_DELETED		= "com.eldanex.server.container.entity.LinkMatrixStorageManager.GET_ALL_DESCENDANTS_NOT_MARKED_DELETED";
    
    /**
     * Variant of {@link #GET_ALL_DESCENDANTS_ORDER_BY_LEVEL} query that will 
     * not include descendant folders that are marked as deleted.
     */
    private static final String	GET_ALL_DESCENDANTS_ORDER_BY_LEVEL_NOT_MARKED_DELETED= "com.eldanex.server.container.entity.LinkMatrixStorageManager.GET_ALL_DESCENDANTS_ORDER_BY_LEVEL_NOT_MARKED_DELETED";

    /**
     * Retrieves all the existing links ordered by level.
     */
    private static final String		GET_ALL_EXISTING_LINKS_ORDERBY_LEVEL	   = "com.eldanex.server.container.entity.LinkMatrixStorageManager.GET_ALL_EXISTING_LINKS_ORDERBY_LEVEL";

    /**
     * Level-ordered existing-links query without a treeId parameter, chosen by
     * getAllExisitingHierarchies when no parent is given.
     */
    private static final String		GET_ALL_EXISTING_LINKS_ORDERBY_LEVEL_FROM_ROOT	= "com.eldanex.server.container.entity.LinkMatrixStorageManager.GET_ALL_EXISTING_LINKS_ORDERBY_LEVEL_FROM_ROOT";

    /**
     * Single-number count used by getDescendantsCount. It takes the same interval, tree and flag
     * parameters as the descendant queries, plus an allLevels switch bound as 1 or 0.
     */
    private static final String		GET_DESCENDANT_COUNT	                   = "com.eldanex.server.container.entity.LinkMatrixStorageManager.GET_DESCENDANT_COUNT";
    /**
     * Grouped form of GET_DESCENDANT_COUNT that returns rows, read by
     * getDescendantsCountGroupByAsset; it takes no allLevels parameter.
     */
    private static final String		GET_DESCENDANT_COUNT_GROUPBY	           = "com.eldanex.server.container.entity.LinkMatrixStorageManager.GET_DESCENDANT_COUNT_GROUPBY";
    /**
     * Only its SQL text is used. getAltDescendantAssetCount re-creates it as a native query with
     * PARENT and ASSET_COUNT scalars and a parentId parameter.
     */
    private static final String		ALT_GET_IMMEDIATE_DESCENDANT_COUNT	       = "com.eldanex.server.container.entity.LinkMatrixStorageManager.ALT_GET_IMMEDIATE_DESCENDANT_COUNT";
    /**
     * Root form of ALT_GET_IMMEDIATE_DESCENDANT_COUNT, also re-run as native SQL, and bound
     * without parentId.
     */
    private static final String		ALT_GET_ROOT_IMMEDIATE_DESCENDANT_COUNT	   = "com.eldanex.server.container.entity.LinkMatrixStorageManager.ALT_GET_ROOT_IMMEDIATE_DESCENDANT_COUNT";
    /**
     * Bulk delete run by removeChildAssets, with a parent_id value and an idList list parameter.
     */
    private static final String		DELETE_CHILDS_ASSETS	               	   = "com.eldanex.server.container.entity.LinkMatrixStorageManager.DELETE_CHILDS_ASSETS";
    /**
     * Root form of the existence check in isDescendantAssetExists; it and EXISTS_DESCENDANT_FOLDER
     * are re-run as native SQL returning PARENT and DESCENDANT_EXIST, and only the folder form
     * takes parentId.
     */
    private static final String		EXISTS_DESCENDANT_ROOT	                   = "com.eldanex.server.container.entity.LinkMatrixStorageManager.EXISTS_DESCENDANT_ROOT";
    private static final String		EXISTS_DESCENDANT_FOLDER	               = "com.eldanex.server.container.entity.LinkMatrixStorageManager.EXISTS_DESCENDANT_FOLDER";

    

    /**
     * Returns the singleton instance.
     */
    public static final LinkMatrixSubtreeStorageManager getInstance()
    {
        return __INSTANCE;
    }


    /**
     * This looks for the first link from the container to its children and returns the link
     * Returns a one to one list of all link matrix entities associated with the child ids
     * 
     * The returned list represent the original list of children , so for example if one of the children
     * are assets and one is a container, the returned list should contain only the container link.
     * @param children
     * @param context
     * @return
     * @throws BaseTeamsException
     */
    public List<LinkMatrixEntity> getFirstLinkContainersLinks(
    		NestedTreeUtils.OriginalUoiList children,
	        StorageContext context) throws BaseTeamsException
	{
    	// Filled in the order of the children argument, not in query order.
    	List<LinkMatrixEntity> result = new ArrayList<LinkMatrixEntity>();
        Session session = context.getHibernateSession();
        CriteriaBean cr = new CriteriaBean(session,LinkMatrixEntity.class,"lm");
        // Only folder links are read, so an id that is linked only as an asset never reaches the
        // map and yields no entry.
        cr.add(Restrictions.eq("lm.node.asset", false));
        // Sorting by child id and then a11 brings each child's links together with the smallest
        // a11 first, and the loop below relies on that to keep exactly that link.
        cr.addOrder(Order.asc("lm.node.childId"));
        cr.addOrder(Order.asc("lm.node.data.a11"));
    	// Runs the criteria with lm.node.childId restricted to the ids in children, using the
    	// batching helper.
    	List<LinkMatrixEntity> res = HibernateUtil.executeBatchableCriteria(cr, children, context, "lm.node.childId");
    	TeamsIdentifier last=null;
    	// Keyed by child id and presized to the row count. Lookups below use TeamsIdentifier map
    	// equality, while the run test in the loop uses equalsId.
    	Map<TeamsIdentifier,LinkMatrixEntity> map = new HashMap<TeamsIdentifier, LinkMatrixEntity>(res.size());
    	for(LinkMatrixEntity l : res)
    	{
    		TeamsIdentifier childId = l.getNode().getChildId();
    		// Keeps only the first row of each run of equal child ids, which with the ordering
    		// above is the lowest-a11 link. Example: rows (F,3), (F,7), (G,2) store F as (F,3) and
    		// G as (G,2).
    		if(last==null || !last.equalsId(childId))
    		{
    			map.put(childId, l);
    			last=childId;
    		}
    	}
    	
    	// Walks the caller's list so the output keeps its order. Ids with no folder link are
    	// skipped, and an id listed twice appears twice. Example: children [asset A, folder F]
    	// gives only F's first link.
    	for(TeamsIdentifier id : children)
    	{
    		LinkMatrixEntity mx = map.get(id);
    		if(mx!=null)
    			result.add(mx);
    	}    	
    	return result;
	}


    /**
     * Copies the subtree descending from the old existing structure in the
     * link matrix table to the new parent folder. Note that this function will
     * be called once for each parent that is placed in the folder hierarchy.
     * 
     * @param newTopParent
     *            The new parent folder to place the subtree beneath
     * @param oldNode
     *            The old top node of the subtree that is being copied, the
     *            subtree is copied beneath it into the new parent.
     * @param context
     *            The storage context holding the Hibernate session for this
     *            transaction.
     * 
     * @throws BaseTeamsException
     *             If anything goes wrong processing the copy request
     */
    public void copySubTreeStructure( final TeamsIdentifier newTopParent,
            final LinkMatrix oldNode, final StorageContext context,
            SecuritySession secSession )
            throws BaseTeamsException
    {
        Session session = context.getHibernateSession();

        // The child must already be linked directly under newTopParent; if it is not, newParentMxs
        // is empty and handle writes nothing.
        final TeamsIdentifier childId = oldNode.getChildId();
        // get direct links of the new parent
        final List<LinkMatrixEntity> newParentMxs = getDirectLinkMatrixes( newTopParent, childId, context );
        
        // Anonymous handler that holds the per-call batch state. newList collects the new link
        // rows, and newContainerTableEntity collects folders whose stored tree id must follow the
        // destination tree.
        final ScrollableResultSetHandler<LinkMatrixEntity, Integer> handler =
            new ScrollableResultSetHandler<LinkMatrixEntity, Integer>()
            {
                // Flush threshold. A flush happens once newList exceeds it, so each mid-scroll
                // batch holds saveCapacity + 1 entities.
                int                       saveCapacity = DatabaseConfiguration.HIBERNATE_BATCH_LIST_FETCH_SIZE;
                List<LinkMatrixEntity>    newList      = new ArrayList<LinkMatrixEntity>( saveCapacity ); ;
                List<ContainerTableEntity>  newContainerTableEntity     = new ArrayList<ContainerTableEntity>();
               
                @Override
                /**
                 * Nothing to return
                 * 
                 */
                public Integer getResult()
                {
                    // The copy works only through side effects, so the handler reports no result.
                    return null;
                }

                @Override
                protected ScrollableResults getScrollableResults(
                        Session session )
                {
                    // Scrolls every descendant row of oldNode, assets and folders alike, in no set
                    // order. No parent-first order is needed, because each row is re-mapped from
                    // oldNode's, the link's and its own matrices alone.
                    return getAllDescendants( oldNode, false, ContainerConstants.ChildType.ASSETS_AND_CONTAINERS , session);
                }

                /**
                 * For each child asset and folder we create a new LinkMatrix for each direct
                 * link of the destination.
                 */
                @Override
                protected void handle( final LinkMatrixEntity child,
                        Session session )throws BaseTeamsException
                {
                    // Writes one new row per direct link of the child under newTopParent, so a
                    // descendant reached through two such links gets two copies, each placed under
                    // its own path.
                    for ( LinkMatrixEntity parent : newParentMxs )
                    {
                        LinkMatrixEntity newEntity = new LinkMatrixEntity();
                        LinkMatrix lm = new LinkMatrix();
                        // Re-maps the descendant's interval from beneath oldNode to beneath this
                        // parent link.
                        NestedIntervalData matrix = NestedTreeUtils
                                .getNewAdjastedChild( oldNode.getData(), parent
                                        .getNode().getData(), child.getNode()
                                        .getData() );
                        // Child, parent, sequence number, asset flag and containment type are
                        // copied unchanged. Only the interval and the tree descriptor change, and
                        // the tree descriptor is taken from the new parent link.
                        lm.setChildId( child.getNode().getChildId() );
                        lm.setParentId( child.getNode().getParentId() );
                        lm.setSequenceNumber( child.getNode()
                                .getSequenceNumber() );
                        lm.setTreeDescriptor( parent.getNode()
                                .getTreeDescriptor() );
                        lm.setAsset( child.getNode().isAsset() );
                        lm.setData( matrix );
                        lm.setContainmentLinkTypeId( child.getNode()
                                .getContainmentLinkTypeId() );
                        newEntity.setNode( lm );
                        
                        newList.add( newEntity );
                        
                        // in case of copying folders, the tree id of 
                        // a folder node (ContainerTableEntity) may change 
                        if(!lm.isAsset())
                        {
                            // For a copied folder, loads its container row by id. If the
                            // destination tree id differs from the stored one, the row is changed
                            // and queued for the batch update in save.
                            ContainerTableEntity containerTableEntity = 
                                session.get(ContainerTableEntity.class,lm.getChildId().asString());
                            if(!containerTableEntity.getTreeId().equals(lm.getTreeDescriptor().getTreeId()))
                            {
                                containerTableEntity.setTreeId(lm.getTreeDescriptor().getTreeId());
                                newContainerTableEntity.add( containerTableEntity );
                            }
                        }
                        
                        // Flushes during the scroll to bound memory; endHandling writes whatever
                        // remains below the threshold.
                        if ( newList.size() > saveCapacity )
                                save(session);
                        
                    }
                }

                /*
                 * Ensures that any remaining batched processing happens here
                 */
                @Override
                public void endHandling( Session session )
                        throws BaseTeamsException
                {
                    if(!newList.isEmpty())
                    {
                        save( session );
                    }
                }

                protected void save( Session session )
                        throws BaseTeamsException
                {
                    // Saves the queued links, then empties newList so the next batch starts fresh.
                    HibernateUtil.batchSaveEntities( newList, session );
                    newList.clear();
                    
                    // If folder tree ids changed, update the folders
                    if(!newContainerTableEntity.isEmpty())
                        HibernateUtil.batchUpdateEntities( newContainerTableEntity, session );
                }
            };
        // Runs the scroll with no child filter; the overridden hooks above do the per-row work.
        handler.handleAllDescendants( session, secSession, ContainerConstants.ChildFilter.NONE);
    }
    
    
    /**
     * Does the same copy with native SQL instead of entity by entity. For each direct link of the
     * child under newTopParent, one INSERT ... SELECT copies every row below oldNode into that
     * link's interval, tree and detached state.
     */
    public void copySubTreeStructure1( final TeamsIdentifier newTopParent,
            final LinkMatrix oldNode, final StorageContext context,
            SecuritySession secSession )
            throws BaseTeamsException
    {
        

        // As in copySubTreeStructure, nothing is inserted when the child has no direct link under
        // newTopParent.
        final TeamsIdentifier childId = oldNode.getChildId();
        // get direct links of the new parent
        final List<LinkMatrixEntity> newParentMxs = getDirectLinkMatrixes( newTopParent, childId, context );
        
        // A child linked twice under newTopParent gets the subtree copied twice, once beneath each
        // link's matrix.
        for(LinkMatrixEntity newParentMx:newParentMxs)
        {
            insertSubTreeStructure(newParentMx.getNode(), oldNode, context, secSession);
        }
    }
    
    
    /**
     * Moves the rows below childId from its links under oldTopParent to its links under
     * newTopParent, pairing the two link lists by position. Example: 3 new links and 1 old link
     * re-map old[0]'s rows under new[0], then copy new[0]'s rows under new[1] and new[2]; 1 new
     * link and 3 old links re-map pair 0 and delete the rows under old[1] and old[2].
     */
    public void moveSubtreeStructure( final TeamsIdentifier newTopParent,
            final TeamsIdentifier oldTopParent, final TeamsIdentifier childId, final StorageContext context,
            SecuritySession secSession )
            throws BaseTeamsException
    {
        // get direct links of the new parent
        final List<LinkMatrixEntity> newParentMxs = getDirectLinkMatrixes( newTopParent, childId, context );
        // getDirectLinkMatrixes sets no ordering, so the index pairs follow the order the database
        // returns. Only rows strictly below the child's links change here; the link rows
        // themselves are left as they are.
        final List<LinkMatrixEntity> oldParentMxs = getDirectLinkMatrixes( oldTopParent, childId, context );
        int matrixIndex;
        /*
         * First, update the existing paths to the new parents.
         */
        for(matrixIndex=0; matrixIndex<newParentMxs.size() && matrixIndex<oldParentMxs.size(); matrixIndex++)
        {
        	// Re-maps rows in place, so paired paths neither gain nor lose rows.
        	updateSubTreeStructure(newParentMxs.get(matrixIndex).getNode(), 
        			oldParentMxs.get(matrixIndex).getNode(),context,secSession);
        }
        
        /*
         * Next, delete any paths that are no longer needed.
         */
        if(matrixIndex<oldParentMxs.size())
        {
        	// These old links have no new counterpart. Their intervals and trees were not touched
        	// by the update loop, so deleting by them still finds the original rows.
        	for( int oldNodeIndex=matrixIndex; oldNodeIndex<oldParentMxs.size(); oldNodeIndex++) 
        	{
        		deleteSubTreeStructure(oldParentMxs.get(oldNodeIndex).getNode(), context, secSession);
        	}
        }
        
        /*
         * Finally, construct new paths for the new parent mxs.
         */
        for( ; matrixIndex<newParentMxs.size(); matrixIndex++) {
        	// use the first new parent, which already holds the moved descendants, as the source of the descendant tree structure
        	insertSubTreeStructure(newParentMxs.get(matrixIndex).getNode(), 
        			newParentMxs.get(0).getNode(), context, secSession);        	
        }
    }
    
    
    /**
     * Copies every row strictly inside oldParentMtx's interval, within its tree and detached
     * state, into newNodeMtx's interval, tree and detached state using one native INSERT ...
     * SELECT. The node's own row fails the strict a11/a21 test and is not copied.
     */
    private void insertSubTreeStructure(LinkMatrix newNodeMtx, LinkMatrix oldParentMtx, 
            final StorageContext context, SecuritySession secSession) throws BaseTeamsException
    {
        Session session = context.getHibernateSession();
        
        // The four old entries define the source range. The first two WHERE tests keep rows whose
        // a11/a21 lies strictly between (olda11-olda12)/(olda21-olda22) and olda11/olda21, and the
        // upper_bound test repeats that range with each end padded by a small constant.
        NestedIntervalData oldParentNode = oldParentMtx.getData();
        
        
        // Each copied row's (a11,a21) and (a12,a22) column pairs are multiplied by M = -(New x
        // adj(Old)), where adj(Old) = [[olda22, -olda12], [-olda21, olda11]]. Because Old x
        // adj(Old) = det(Old) x I, a row equal to Old maps to -det(Old) x New. When New equals
        // Old, every row is scaled by -det(Old), so a determinant of -1 leaves rows unchanged. The
        // index hint is added only on Oracle.
        String copySubtreeQuery = 
        	"INSERT INTO link_matrixes " +
            "            (child_id, a11, a21, tree_id, parent_id, is_detached, containment_type_id, a12, a22, is_asset, node_depth, seq_num)  SELECT " +
            ((DatabaseConfiguration.DatabaseType.Oracle.equals(DatabaseConfiguration.DB_TYPE))?"/*+ index(LINK_MATRIXES LINK_MATRIXES_RANGE_IDX)*/":"") +
            "child_id, ( :olda21 * :newa12 - :olda22 * :newa11 ) * a11 + ( :olda12 * :newa11 - :olda11 * :newa12 ) * a21, "+      // a11
            "       ( :olda21 * :newa22 - :olda22 * :newa21 ) * a11 + ( :olda12 * :newa21 - :olda11 * :newa22 ) * a21, "+          // a21
            "       :new_tree_id, parent_id, :new_is_detached, containment_type_id, "+
            "       ( :olda21 * :newa12 - :olda22 * :newa11 ) * a12 + ( :olda12 * :newa11 - :olda11 * :newa12 ) * a22, "+          // a12
            "       ( :olda21 * :newa22 - :olda22 * :newa21 ) * a12 + ( :olda12 * :newa21 - :olda11 * :newa22 ) * a22, "+          // a22
            "       is_asset, :new_node_depth + node_depth - :old_node_depth, seq_num "+
            " FROM   link_matrixes "+
            " WHERE  a11 * :olda21 < a21 * :olda11 "+
            "       AND ( a11 ) * ( :olda21 - :olda22 ) > (a21) * ( :olda11 - :olda12 ) "+
            "       and upper_bound between (:olda11-:olda12)/(:olda21-:olda22)-0.00000001 and (:olda11/:olda21)+0.00000001" +
            "       AND tree_id = :old_tree_id" +
            "       and is_detached = :old_is_detached";
        
        Query query = session.createSQLQuery(copySubtreeQuery);

        // Debug only: builds a copy of the SQL with literal values for the log. The Query was
        // already created from the parameterised text, so these replacements never reach the
        // database.
        if(log.isDebugEnabled())
        {
        	copySubtreeQuery = copySubtreeQuery.replaceAll(":olda11", oldParentNode.getA11().toString());
            copySubtreeQuery = copySubtreeQuery.replaceAll(":olda12", oldParentNode.getA12().toString());
            copySubtreeQuery = copySubtreeQuery.replaceAll(":olda21", oldParentNode.getA21().toString());
            copySubtreeQuery = copySubtreeQuery.replaceAll(":olda22", oldParentNode.getA22().toString());
            copySubtreeQuery = copySubtreeQuery.replaceAll(":old_node_depth", Long.toString(oldParentNode.getLevel()));
            copySubtreeQuery = copySubtreeQuery.replaceAll(":old_tree_id", "'"+oldParentMtx.getTreeDescriptor().getTreeId().asString()+"'");
            copySubtreeQuery = copySubtreeQuery.replaceAll(":old_is_detached", oldParentMtx.getTreeDescriptor().isDetached()?"'Y'":"'N'");
            copySubtreeQuery = copySubtreeQuery.replaceAll(":newa11", newNodeMtx.getData().getA11().toString());
            copySubtreeQuery = copySubtreeQuery.replaceAll(":newa12", newNodeMtx.getData().getA12().toString());
            copySubtreeQuery = copySubtreeQuery.replaceAll(":newa21", newNodeMtx.getData().getA21().toString());
            copySubtreeQuery = copySubtreeQuery.replaceAll(":newa22", newNodeMtx.getData().getA22().toString());
            copySubtreeQuery = copySubtreeQuery.replaceAll(":new_node_depth", Long.toString(newNodeMtx.getData().getLevel()));
            copySubtreeQuery = copySubtreeQuery.replaceAll(":new_tree_id", "'"+newNodeMtx.getTreeDescriptor().getTreeId().asString()+"'");
            copySubtreeQuery = copySubtreeQuery.replaceAll(":new_is_detached", newNodeMtx.getTreeDescriptor().isDetached()?"'Y'":"'N'");
        	log.debug(copySubtreeQuery);
        }
        
        // Every named parameter in the text must be bound. The old values feed both the WHERE
        // range and the transform, while the new values feed the transform and the new tree
        // columns.
        query.setBigInteger("olda11", oldParentNode.getA11());
        query.setBigInteger("olda12", oldParentNode.getA12());
        query.setBigInteger("olda21", oldParentNode.getA21());
        query.setBigInteger("olda22", oldParentNode.getA22());
        query.setLong("old_node_depth", oldParentNode.getLevel());
        query.setString("old_tree_id", oldParentMtx.getTreeDescriptor().getTreeId().asString());
        // In this native SQL the detached state is stored as 'Y'/'N' text, unlike the boolean
        // bound for the named queries.
        query.setString("old_is_detached", oldParentMtx.getTreeDescriptor().isDetached()?"Y":"N");
        
        query.setBigInteger("newa11", newNodeMtx.getData().getA11());
        query.setBigInteger("newa12", newNodeMtx.getData().getA12());
        query.setBigInteger("newa21", newNodeMtx.getData().getA21());
        query.setBigInteger("newa22", newNodeMtx.getData().getA22());
        // Depth shifts by the level difference: with the old parent at level 2 and the new one at
        // 5, a row at depth 4 is copied at depth 7.
        query.setLong("new_node_depth", newNodeMtx.getData().getLevel());
        query.setString("new_tree_id", newNodeMtx.getTreeDescriptor().getTreeId().asString());
        query.setString("new_is_detached", newNodeMtx.getTreeDescriptor().isDetached()?"Y":"N");
        
        // The row count is only logged.
        int inserts = query.executeUpdate();
        log.debug("Inserted "+inserts+" records");
    }

    /**
     * Deletes every row strictly inside oldNode's interval within its tree and detached state.
     * oldNode's own row fails the strict a11/a21 test and survives, so the path to the node itself
     * stays.
     */
    private void deleteSubTreeStructure(LinkMatrix oldNode, 
            final StorageContext context, SecuritySession secSession) throws BaseTeamsException
    {
    	Session session = context.getHibernateSession();
    	
    	// Uses the same range tests as insertSubTreeStructure, with the Oracle-only index hint
    	// placed right after DELETE.
    	String deleteSubtreeQuery = 
    		"delete "+
    		((DatabaseConfiguration.DatabaseType.Oracle.equals(DatabaseConfiguration.DB_TYPE)) ? "/*+ index(LINK_MATRIXES LINK_MATRIXES_RANGE_IDX)*/":"")+
    		" from LINK_MATRIXES where A11*:olda21 < A21*:olda11 and "+
            " upper_bound between (:olda11-:olda12)/(:olda21-:olda22)-0.00000001 and (:olda11/:olda21)+0.00000001 and "+
    		" (A11)*(:olda21-:olda22) > (A21)*(:olda11-:olda12) and tree_id = :tree_id and is_detached = :is_detached";
    	
    	Query query = session.createSQLQuery(deleteSubtreeQuery);
    	
        query.setBigInteger("olda11", oldNode.getData().getA11());
        query.setBigInteger("olda12", oldNode.getData().getA12());
        query.setBigInteger("olda21", oldNode.getData().getA21());
        query.setBigInteger("olda22", oldNode.getData().getA22());
        query.setString("is_detached", oldNode.getTreeDescriptor().isDetached()?"Y":"N");
        query.setString("tree_id", oldNode.getTreeDescriptor().getTreeId().asString());
        
        query.executeUpdate();
        return;
    }
    
    /**
     * Re-maps, in one UPDATE, every row strictly inside oldNode's interval and tree so it sits
     * under newParentMx. Matrices go through the same transform as insertSubTreeStructure, depth
     * shifts by the difference of the two levels, and tree id and detached flag take newParentMx's
     * values.
     */
    private void updateSubTreeStructure(LinkMatrix newParentMx, 
    		LinkMatrix oldNode, final StorageContext context, SecuritySession secSession) throws BaseTeamsException
    {
    	Session session = context.getHibernateSession();
    	// The parameter names differ from insertSubTreeStructure (old_treeid, new_detachedflag and
    	// others), and the bindings below must use these exact names.
    	String copySubtreeQuery = 	
    		"update  " +
    		((DatabaseConfiguration.DatabaseType.Oracle.equals(DatabaseConfiguration.DB_TYPE)) ? "/*+ index(LINK_MATRIXES LINK_MATRIXES_RANGE_IDX)*/":"")+
    		"  LINK_MATRIXES set " +
    		" a11 = (:olda21*:newa12-:olda22*:newa11)*a11 + (:olda12*:newa11-:olda11*:newa12)*a21,"+
    		" a12 = (:olda21*:newa12-:olda22*:newa11)*a12 + (:olda12*:newa11-:olda11*:newa12)*a22,"+
    		" a21 = (:olda21*:newa22-:olda22*:newa21)*a11 + (:olda12*:newa21-:olda11*:newa22)*a21,"+
    		" a22 = (:olda21*:newa22-:olda22*:newa21)*a12 + (:olda12*:newa21-:olda11*:newa22)*a22,"+
            " NODE_DEPTH = :new_node_depth+NODE_DEPTH-:old_node_depth," +
    		" TREE_ID = :new_treeid,"+
    		" IS_DETACHED = :new_detachedflag"+
    		" where " +
            " A11*:olda21 < A21*:olda11 and"+
            " (A11)*(:olda21-:olda22) > (A21)*(:olda11-:olda12) and"+
            " upper_bound between (:olda11-:olda12)/(:olda21-:olda22)-0.00000001 and (:olda11/:olda21)+0.00000001 and "+
            " is_detached = :old_detached_flag and"+
            " tree_id = :old_treeid";
        
        Query query = session.createSQLQuery(copySubtreeQuery);

        query.setBigInteger("olda11", oldNode.getData().getA11());
        query.setBigInteger("olda12", oldNode.getData().getA12());
        query.setBigInteger("olda21", oldNode.getData().getA21());
        query.setBigInteger("olda22", oldNode.getData().getA22());
        query.setLong("old_node_depth", oldNode.getData().getLevel());
        query.setString("old_detached_flag", oldNode.getTreeDescriptor().isDetached()?"Y":"N");
        query.setString("old_treeid", oldNode.getTreeDescriptor().getTreeId().asString());
        query.setBigInteger("newa11", newParentMx.getData().getA11());
        query.setBigInteger("newa12", newParentMx.getData().getA12());
        query.setBigInteger("newa21", newParentMx.getData().getA21());
        query.setBigInteger("newa22", newParentMx.getData().getA22());
        query.setLong("new_node_depth", newParentMx.getData().getLevel());
        query.setString("new_detachedflag", newParentMx.getTreeDescriptor().isDetached()?"Y":"N");
        query.setString("new_treeid", newParentMx.getTreeDescriptor().getTreeId().asString());
        
        // The updated row count is only logged.
        int updated = query.executeUpdate();
        log.debug("updated "+updated+" rows");
    }
    
    /**
     * Returns a scrollable result iterating over all the descendants of a given
     * LinkMatrix node identifying a folder. Depending on the input query used,
     * the results may be ordered by descendant node level.
     * 
     * See the {@link #GET_ALL_DESCENDANTS} and
     * {@link #GET_ALL_DESCENDANTS_ORDER_BY_LEVEL} queries for more details on
     * the way in which the links are ordered.
     * 
     * @param oldNode
     *            The parent node to determine descendants for
     * @param orderByLevel
     *            If set true the links are ordered by level, if false there
     *            is no particular order
     * @param childType
     *            The kind of descendants to return
     * @param session
     *            The hibernate session bound to the storage context
     * @return The scrollable result, if a particular order is specified, the
     *         results come ordered accordingly.
     */
    public ScrollableResults getAllDescendants(LinkMatrix oldNode,
            boolean orderByLevel,
            ContainerConstants.ChildType childType,
            Session session)
    {
      
        String q = (orderByLevel) ? GET_ALL_DESCENDANTS_ORDER_BY_LEVEL : GET_ALL_DESCENDANTS;
        // Fetch size sets only how many rows the driver pulls per round trip; the scroll still
        // covers every match.
        Query query = session.getNamedQuery( q ).setFetchSize( DatabaseConfiguration.HIBERNATE_BATCH_LIST_FETCH_SIZE );
        
        query.setBigInteger( "parent_a11", oldNode.getData().getA11() );
        query.setBigInteger( "parent_a21", oldNode.getData().getA21() );
        // The two differences are computed in Java and bound directly. The tree id is bound as its
        // raw id and the detached flag as a boolean.
        query.setBigInteger( "parent_a21_parent_a22",                              	
        							oldNode.getData().getA21().subtract(oldNode.getData().getA22()) );
        query.setBigInteger( "parent_a11_parent_a12",
                oldNode.getData().getA11().subtract(oldNode.getData().getA12()) );
        query.setParameter( "treeId", oldNode.getTreeDescriptor().getTreeId().getTeamsId() );
        query.setParameter( "isDetached", oldNode.getTreeDescriptor().isDetached() );

        // Maps the child type to the isAsset/isContainer pair: ASSETS binds (true, true),
        // CONTAINERS (false, false) and ASSETS_AND_CONTAINERS (true, false). Any other value
        // leaves both unbound.
        switch ( childType )
        {
            case ASSETS:
                    // Adjacent in non-folder hierarchy only
                    // treat containers as assets so that we do not set container link nodes this parameter
                    query.setParameter("isAsset", true);
                    query.setParameter("isContainer", true);
                break;
            case CONTAINERS:
                    // Adjacent in folder hierarchy only
                    query.setParameter("isAsset", false);
                    query.setParameter("isContainer", false);
                break;
            case ASSETS_AND_CONTAINERS:
                    query.setParameter("isAsset", true);
                    query.setParameter("isContainer", false);
                break;
            default:
                break;
        }
        // Forward-only scroll that the caller must close. It can be read only while the session
        // stays open.
        ScrollableResults oldChildrenMxs = query.scroll( ScrollMode.FORWARD_ONLY );
        return oldChildrenMxs;
    }

    /**
     * Returns descendants for which the user has security view permission sorted by parameter specified
     * @param oldNode
     * @param childType
     * @param startIndex
     * @param count
     * @param context
     * @return
     * @throws BaseTeamsException 
     */
    public Set<TeamsIdentifier> getDescendantsWithPermission(LinkMatrix oldNode,ContainerConstants.ChildType childType,int startIndex, int count, boolean ignoreDeletedFolderHierarchy, boolean checkViewPermission, List<ContainerChildSortCriteria> sortOrder, StorageContext context,
            SecuritySession secSession) throws BaseTeamsException
    {
        Session session = context.getHibernateSession();
        // Phase one collects (child_id, parent_id) for every folder link in the parent's tree and
        // detached state whose a11/a21 is below the parent's, and whose own lower end
        // (a11-a12)/(a21-a22) is at or above the parent's lower end.
        StringBuilder q = new StringBuilder();
        
        q
        .append("select "+((DatabaseConfiguration.DatabaseType.Oracle.equals(DatabaseConfiguration.DB_TYPE)) ? "/*+ index(lm LNK_MATRIXS_DESCS_PID_CID_I)*/":"")+" lm.child_id,lm.parent_id");
        q
        .append("  from link_matrixes lm");
        q
        .append(" where lm.a11*:parenta21<lm.a21*:parenta11 ");
        q
        .append(" and (lm.a11-lm.a12)*(:parenta21-:parenta22) >= (lm.a21-lm.a22)*(:parenta11-:parenta12) ");
        // check only subfolders.
        q
        .append(" and lm.is_asset=\'N\'");
        
        q
        .append(" and lm.tree_id = :treeId ");
         
        q
        .append(" and lm.is_detached = :isDetached ");
        
        
        // System administrators who ask to ignore deleted hierarchies keep only folders whose uois
        // row is not DELETED; no permission join applies to them.
        if(secSession.isSystemAdministrator() && ignoreDeletedFolderHierarchy)
        {
            q 
                .append(" and exists (select 1");
            q
                .append( "  from " );

                q
                .append("uois uois");
                    
            q
                .append(" where uois.uoi_id = lm.child_id");
            
            q
            .append(" and uois.content_state != \'").append("DELETED").append("\')");
        }
       
        // Non-administrators get a view-permission join unless checkViewPermission is off or the
        // tree id equals their own user id. Deleted folders are excluded in this branch only when
        // ignoreDeletedFolderHierarchy is also set.
        if(!secSession.isSystemAdministrator() && checkViewPermission && !oldNode.getTreeDescriptor().getTreeId().equals(secSession.getUserId()))
        {
            q
                .append(" and exists (select 1");
            q
                .append( "  from " );
            q
                .append(" security_policy_uois spu,");
            q
                .append(" security_policy_permissions spp,");
            if(ignoreDeletedFolderHierarchy)
            {
                q
                    .append(" uois uois,");
            }
            q
                .append(" user_group_users usu where ");
            q
                .append(" spu.uoi_Id = lm.child_id ");
            if(ignoreDeletedFolderHierarchy)
            {
                q
                    .append(" and spu.uoi_id = uois.uoi_id");
                q
                    .append(" and uois.content_state != \'").append("DELETED").append("\'");
            }
            q
                .append(" and spp.sec_policy_id = spu.sec_policy_id");
            q
                .append(" and spp.user_group_id = usu.user_group_id");
            q
            .append(" and spp.asset_view_perm =\'Y\' ");
            q
                .append(" and usu.user_id = :userid)");
        }
        
        q
        .append(" order by lm.a12 ");
        
        Query query = session.createSQLQuery(q.toString());
        
        // Must test exactly the same condition as the permission branch, because :userid exists in
        // the SQL only when that branch ran.
        if(!secSession.isSystemAdministrator() && checkViewPermission && !oldNode.getTreeDescriptor().getTreeId().equals(secSession.getUserId()))
        {
            query.setString("userid", secSession.getUserId().asString());
        }
        query.setBigInteger( "parenta11", oldNode.getData().getA11() );
        query.setBigInteger( "parenta21", oldNode.getData().getA21() );
        query.setBigInteger( "parenta12", oldNode.getData().getA12() );
        query.setBigInteger( "parenta22", oldNode.getData().getA22() );
        // This is native SQL, so the tree id is bound as its string form and the detached flag as
        // 'Y'/'N'.
        query.setString("treeId", oldNode.getTreeDescriptor().getTreeId().asString());
        query.setString("isDetached", oldNode.getTreeDescriptor().isDetached()?"Y":"N");
        // All matching folder pairs are loaded into memory at once.
        List<Object []> folderIds = query.list();
        // create a tree of these elements
        DescendantTreeWalker treeWalker = new DescendantTreeWalker();
        // add oldNode as the root node so that all paths will 
        // originate from it 
        treeWalker.addTreeRoot(oldNode.getChildId());
        log.debug("Constructing descendant treewalker");
        // Builds the walker's tree from the (child, parent) pairs. Only folder ids it reports as
        // reachable are searched for children in phase two.
        treeWalker.constructTree(folderIds);
        // get the reachable folders
        List<TeamsIdentifier> reachableFolderIds = treeWalker.getReachableFolders();
        log.debug("Got reachable folders");
        List<String> reachableFolderIdsStr = new ArrayList<String>();
        for(TeamsIdentifier reachableFolder:reachableFolderIds)
        {
            // Converts the ids to strings for the native :ids list parameter.
            reachableFolderIdsStr.add(reachableFolder.asString());
        }

        // now add the assets
        q = new StringBuilder();
        // Phase two lists latest-version uois whose logical id is linked directly under a
        // reachable folder. The sort expressions also appear in the select list, as SELECT
        // DISTINCT combined with ORDER BY generally requires.
        q.append("select distinct uoi.logical_uoi_id, uoi.uoi_id, lm.parent_id, lm.seq_num, lower(uoi.name), uoi.import_dt, (case when uoi.data_type  is null then 1 else 0 end ) as dataTypeSort, uoi.content_type");
        q
        .append("  from link_matrixes lm,uois uoi");
        q
        .append(" where uoi.logical_uoi_id=lm.child_id and uoi.is_latest_version=\'Y\' and lm.parent_id in (:ids) ");
        // restrict to the requested child type
        switch ( childType )
        {
            // ASSETS and CONTAINERS narrow rows by is_asset; any other type keeps both.
            case ASSETS:
                    q
                        .append(" and lm.is_asset = \'Y\'");
                    
                break;
            case CONTAINERS:
                    q
                        .append(" and lm.is_asset = \'N\'");
                break;
            default:
                break;
        }
        
        // Non-administrators see only items whose versioned uoi_id grants view to one of their
        // groups. Unlike phase one, there is no exemption for the tree owner here.
        if(!secSession.isSystemAdministrator())
        {
            q
                .append(" and exists (select 1");
            q
                .append( "  from " );
            q
                .append(" security_policy_uois spu,");
            q
                .append(" security_policy_permissions spp,");
            q
                .append(" user_group_users usu where ");
            q
                .append(" spu.uoi_Id = uoi.uoi_id ");
            q
                .append(" and spp.sec_policy_id = spu.sec_policy_id");
            q
                .append(" and spp.user_group_id = usu.user_group_id");
            q
            .append(" and spp.asset_view_perm =\'Y\' ");
            q
                .append(" and usu.user_id = :userid)");
        }
        
        // add sort order
        if ( sortOrder != null && !sortOrder.isEmpty() )
        {
            q.append(" order by");
            int sortOrderCount = 0;
            // Drops duplicates by ContainerChildSortCriteria equality, keeping the order of first
            // occurrence.
            LinkedHashSet<ContainerChildSortCriteria> uniqSortOrders = new LinkedHashSet<ContainerChildSortCriteria>();
            for ( ContainerChildSortCriteria sortOrderIn : sortOrder )
            {
                // drop duplicate sort criteria, keeping their order
                if ( !uniqSortOrders.contains( sortOrderIn ) )
                    uniqSortOrders.add( sortOrderIn );
            }

            for ( ContainerChildSortCriteria sortOrderCriteria : uniqSortOrders )
            {
                    sortOrderCount++;
                    ContainerConstants.ChildSortField sortParam = sortOrderCriteria.getSortParameter();
                    // CREATION_DATE, NAME and CONTENT_TYPE all put the data_type-null flag and
                    // then parent_id ahead of the field; any other field sorts by parent_id and
                    // then seq_num.
                    switch ( sortParam )
                    {
                        case CREATION_DATE:
                            q
                                .append(" (case when uoi.data_type  is null then 1 else 0 end ) , lm.parent_id, uoi.import_dt");
                            break;
                        case NAME:
                            q
                            .append("  (case when uoi.data_type  is null then 1 else 0 end ), lm.parent_id, lower(uoi.name)");
                            break;
                        case CONTENT_TYPE:
                            q
                            .append(" (case when uoi.data_type  is null then 1 else 0 end ), lm.parent_id, uoi.content_type");
                            break;
                        default:
                            q
                                .append(" lm.parent_id, lm.seq_num");
                    }

                    boolean isAsc = true;
                    // The direction word attaches only to the last term just written, so the flag
                    // and parent_id always sort ascending and rows with a null data_type always
                    // come last. Example: one NAME criterion, descending, gives order by (case
                    // ...), lm.parent_id, lower(uoi.name) desc. A sort order that is neither value
                    // appends no word, which SQL treats as ascending.
                    switch ( sortOrderCriteria.getSortOrder() )
                    {
                        case ASCENDING:
                            isAsc = true;
                            q.append(" asc ");
                            break;
                        case DESCENDING:
                            isAsc = false;
                            q.append(" desc ");
                            break;
                        default:
                            break;
                    }
                    // When CONTENT_TYPE is the only criterion, name is added as a tie-breaker in
                    // the same direction; isAsc stays true when no direction was given.
                    if ( sortParam.equals( ContainerConstants.ChildSortField.CONTENT_TYPE ) && uniqSortOrders.size() == 1 )
                    {
                        // secondary sort by name in the same direction
                        q
                        .append(", lower(uoi.name)")
                        .append( isAsc ? " asc " :  " desc ");
                            
                    }

                    // The comma check compares against the size of the de-duplicated set.
                    if ( sortOrderCount != uniqSortOrders.size() )
                    {
                        q
                            .append(",");
                    }
            }
        }
        else
        { // default ordering by name
            // With no criteria, rows sort by name alone, with no grouping by parent.
            q.append(" order by lower(uoi.name)");
        }
        
        
        
        
        
        // The final text takes :ids and, for non-administrators only, :userid.
        query = session.createSQLQuery(q.toString());
        
        if(!secSession.isSystemAdministrator() )
        {
            query.setString("userid", secSession.getUserId().asString());
        }
                
        // Paging offset and limit; a value of zero or below leaves that bound off.
        if(startIndex>0)
        {
            query.setFirstResult( startIndex );
        }
        if(count>0)
        {
            query.setMaxResults( count );
        }
        
        int startIdx = 0;
        int endIdx = 0;
        Set<TeamsIdentifier> reachableChildrenWithPermission = new LinkedHashSet<TeamsIdentifier>();
        // query the children of the reachable folders batch by batch
        while(startIdx<reachableFolderIdsStr.size())
        {
            // Splits the folder ids into slices of HIBERNATE_BATCH_LIST_FETCH_SIZE. Example with a
            // slice size of 100 and 250 ids: [0,100), [100,200), [200,250). A list that fits in
            // one slice is passed whole rather than as a subList view.
            if(endIdx+DatabaseConfiguration.HIBERNATE_BATCH_LIST_FETCH_SIZE<reachableFolderIdsStr.size())
            {
                endIdx+=DatabaseConfiguration.HIBERNATE_BATCH_LIST_FETCH_SIZE;
            }
            else
            {
                endIdx = reachableFolderIdsStr.size();
            }
            List<String> sublist;
            if(startIdx==0 && endIdx==reachableFolderIdsStr.size())
            {
                sublist = reachableFolderIdsStr;
            }
            else
            {
                sublist = reachableFolderIdsStr.subList( startIdx, endIdx );
            }
            // Runs the same query once per slice. Each row is an Object[] of the eight selected
            // columns, and index 1 (uoi.uoi_id) is what gets returned; the String branch covers a
            // single-column row.
            List<Object[]> childIds = HibernateUtil.executeBatchableQueryWithParamList( query, "ids", sublist );
            for(Object childId:childIds)
            {
                if(childId instanceof String)
                {
                    reachableChildrenWithPermission.add( new TeamsIdentifier((String)childId));
                }
                else
                {
                    reachableChildrenWithPermission.add( new TeamsIdentifier((String)((Object[])childId)[1]));
                }
            }
            
            // Stops as soon as the set holds exactly count ids. Otherwise the next slice starts at
            // offset 0 and asks only for the shortfall, so startIndex skips rows only in the first
            // slice, and ordering holds within each slice but not across slices. Example: count 10
            // and 4 ids from slice one limits slice two to 6. When count is 0, the test is met
            // only while the set is still empty.
            if(reachableChildrenWithPermission.size()==count)
            {
                // we have the required number of children, break and return
                break;
            }
            else
            {
                query.setFirstResult( 0 );
                if(count>0)
                {
                    query.setMaxResults( count-reachableChildrenWithPermission.size() );
                }
            }
            startIdx = endIdx;
        }
        
        // Empty when no folder is reachable, because the loop then never runs.
        return reachableChildrenWithPermission;
    }

    /**
     * Returns a scrollable result iterating over all not deleted descendants of a given
     * LinkMatrix node identifying a folder. Depending on the input query used,
     * the results may be ordered by descendant node level.
     * 
     * See the {@link #GET_ALL_DESCENDANTS_NOT_MARKED_DELETED} and
     * {@link #GET_ALL_DESCENDANTS_ORDER_BY_LEVEL_NOT_MARKED_DELETED} queries for more details on
     * the way in which the links are ordered.
     * 
     * @param oldNode
     *            The parent node to determine descendants for
     * @param orderByLevel
     *            If set true the links are ordered by level, if false there
     *            is no particular order
     * @param session
     *            The hibernate session bound to the storage context
     * @return The scrollable result, if a particular order is specified, the
     *         results come ordered accordingly.
     */
    public ScrollableResults getAllNotDeletedDescendants(LinkMatrix oldNode,
            boolean orderByLevel,
            Session session)
    {
        String q = (orderByLevel) ? GET_ALL_DESCENDANTS_ORDER_BY_LEVEL_NOT_MARKED_DELETED : 
                                        GET_ALL_DESCENDANTS_NOT_MARKED_DELETED;
        // Binds the same interval, tree and detached parameters as getAllDescendants but no
        // isAsset/isContainer pair, so the child type cannot be narrowed here. The caller must
        // close the scroll.
        Query query = session.getNamedQuery( q ).setFetchSize( DatabaseConfiguration.HIBERNATE_BATCH_LIST_FETCH_SIZE );
        
        query.setBigInteger( "parent_a11", oldNode.getData().getA11() );
        query.setBigInteger( "parent_a21", oldNode.getData().getA21() );
        query.setBigInteger( "parent_a21_parent_a22",                                   
                                    oldNode.getData().getA21().subtract(oldNode.getData().getA22()) );
        query.setBigInteger( "parent_a11_parent_a12",
                oldNode.getData().getA11().subtract(oldNode.getData().getA12()) );
        query.setParameter( "treeId", oldNode.getTreeDescriptor().getTreeId().getTeamsId() );
        query.setParameter( "isDetached", oldNode.getTreeDescriptor().isDetached() );
        return query.scroll( ScrollMode.FORWARD_ONLY );
    }
    
    /**
     * <p>Returns the child identifiers of all descendants of a given container.</p>
     * 
     * @param parentId the identifier of the container to find the descendants for
     * @param childFilter the {@link ContainerConstants.ChildFilter} to enable for the user, may be null
     * @param context the {@link StorageContext} that is defining the context for the query. 
     * It is expected that a hibernate session exists in this {@link StorageContext}
     * @param secSession the {@link SecuritySession} to perform the filter for
     * @return a List of the descendant identifiers
     * @throws BaseTeamsException
     */
    public List<TeamsIdentifier> getDescendantAssetIds(TeamsIdentifier parentId,ContainerConstants.ChildFilter childFilter, final StorageContext context, SecuritySession secSession) 
	    throws BaseTeamsException
	{
    	
    	NestedTreeUtils.OriginalUoiList uoiList = new NestedTreeUtils.OriginalUoiList();
    	uoiList.add(parentId);
    	// Finds the parent's folder link with the smallest a11. parentId must have at least one
    	// non-asset link; otherwise get(0) below throws IndexOutOfBoundsException.
    	List<LinkMatrixEntity> parentLinkMatirxEntity = getFirstLinkContainersLinks(
    			uoiList, context);    	
    	
        LinkMatrix oldNode = parentLinkMatirxEntity.get(0).getNode();
        Session session = context.getHibernateSession();
        Filter filter = null;
    	
    	// The filter enabled here is disabled again once the query has run.
    	if(childFilter!=null)
        {
            // The filter parameter is the caller's user id, and the filter narrows the entity
            // query that follows.
            filter = session.enableFilter( childFilter.getFilterName() );
            filter.setParameter( childFilter.getParamName(), secSession.getUserId().getTeamsId() );
        }
        Query query = session.getNamedQuery( GET_ALL_DESCENDANTS ).setFetchSize( DatabaseConfiguration.HIBERNATE_BATCH_LIST_FETCH_SIZE );
        
        query.setBigInteger( "parent_a11", oldNode.getData().getA11() );
        query.setBigInteger( "parent_a21", oldNode.getData().getA21() );
        query.setBigInteger( "parent_a21_parent_a22",                                   
                                    oldNode.getData().getA21().subtract(oldNode.getData().getA22()) );
        query.setBigInteger( "parent_a11_parent_a12",
                oldNode.getData().getA11().subtract(oldNode.getData().getA12()) );
        query.setParameter( "treeId", oldNode.getTreeDescriptor().getTreeId().getTeamsId() );
        query.setParameter( "isDetached", oldNode.getTreeDescriptor().isDetached() );
        // Same flag pair as ASSETS_AND_CONTAINERS in getAllDescendants.
        query.setParameter( "isAsset", true );
        query.setParameter( "isContainer", false );
        // Loads the whole result into memory instead of scrolling.
        List<LinkMatrixEntity> entityList = query.list();
        if(filter!=null)
        {
            session.disableFilter( childFilter.getFilterName() );
        }
        List<TeamsIdentifier> assetIds = new ArrayList<TeamsIdentifier>();
        for(LinkMatrixEntity entity: entityList)
        {
        	// Reads the child id from the entity's identifier, not from its node.
        	assetIds.add(entity.getId().getChildId());
        }
        return assetIds;
	}
    
    
    /**
     * Returns the list of all existing hierarchies found in the matrixes table, optionally
     * restricted to a given tree
     * @param parent
     * @param session
     * @return
     */
    public ScrollableResults getAllExisitingHierarchies(TeamsIdentifier parent, 
        Session session) 
    {
        
        // A null parent selects the from-root query, which takes no parameters. Otherwise parent
        // is bound as treeId. Either way the caller must close the returned scroll.
        String q = (parent==null)? 
                    GET_ALL_EXISTING_LINKS_ORDERBY_LEVEL_FROM_ROOT : 
                    GET_ALL_EXISTING_LINKS_ORDERBY_LEVEL;
        Query query = session.getNamedQuery( q ).setFetchSize( DatabaseConfiguration.HIBERNATE_BATCH_LIST_FETCH_SIZE );
        
        if(parent!=null)
        {
            query.setParameter( "treeId", parent );
        }
        
        return query.scroll( ScrollMode.FORWARD_ONLY );
    }
    
    
    /**
     * Returns every link row that joins parent directly to child, one per path; an empty list
     * means child is not directly under parent. A RootIdentifier matches rows with no parent id in
     * the root's tree and detached state, while any other parent matches on parent id across all
     * trees. No order is set, and the query is marked cacheable.
     */
    public List<LinkMatrixEntity> getDirectLinkMatrixes( TeamsIdentifier parent, TeamsIdentifier child, final StorageContext context )
            throws BaseTeamsException
    {
        Criteria cr = context.getHibernateSession().createCriteria( LinkMatrixEntity.class, "lm" );
        cr.setFetchSize( DatabaseConfiguration.HIBERNATE_BATCH_LIST_FETCH_SIZE );
        cr.setCacheable(true);
        if(parent instanceof RootIdentifier)
        {
            cr.add( Restrictions.isNull("lm.node.parentId"));
            RootIdentifier root = (RootIdentifier)parent;
            cr.add( Restrictions.eq("lm.node.treeDescriptor.detached", root.isDetached()));
            cr.add( Restrictions.eq("lm.node.treeDescriptor.treeId.teamsId", root.getTreeId()) );
        }
        else
        {
            cr.add( Restrictions.eq("lm.node.parentId", parent ));
        }
        cr.add( Restrictions.eq("lm.node.childId", child ));
        return cr.list();
    }

    /**
     * Finds number of children preceding the child specified
     * @param child
     * @param context the {@link StorageContext}
     * @return total number of children ahead of this child
     * @throws BaseTeamsException
     */
    public long getChildOrder(LinkMatrix child, StorageContext context) throws BaseTeamsException
    {
        // Counts rows that share child's a12 and a22 in the same tree and detached state and have
        // a lower sequence number. getDirectChildCount matches a parent's a11/a21 against its
        // children's a12/a22, so these rows are the earlier siblings. Example: siblings with
        // sequence numbers 1, 2 and 5 give 2 for the one at 5.
        Criteria cr = context.getHibernateSession().createCriteria( LinkMatrixEntity.class, "lm" );
        cr.setProjection(Projections.rowCount());
        
        Conjunction c = Restrictions.conjunction();
        c.add(Restrictions.eq("lm.node.data.a12", child.getData().getA12()));
        c.add(Restrictions.eq("lm.node.data.a22", child.getData().getA22()));
        c.add(Restrictions.eq("lm.node.treeDescriptor.detached", child.getTreeDescriptor().isDetached()));
        c.add(Restrictions.eq("lm.node.treeDescriptor.treeId.teamsId", child.getTreeDescriptor().getTreeId().asString()));
        c.add(Restrictions.lt("lm.node.sequenceNumber", child.getSequenceNumber()));
        cr.add(c);
        // A row count always yields one row, so the result is never null.
        Number res = (Number)cr.uniqueResult();
        return res.longValue();
    }

    /**
     * Removes the links of the subtree below the given child of the given parent.
     * @param parent
     * @param child
     * @param context
     * @throws BaseTeamsException
     */
    public void removeSubTreeStructure(
            TeamsIdentifier parent, TeamsIdentifier child, final StorageContext context )
            throws BaseTeamsException
    {
    	// Logging needs both ids, but the removal runs regardless.
    	if(parent!=null && child!=null)
    	{
	    	log.info("Removing child:"+child.asString()+" from parent:"+parent.asString());
    	}
        Session session = context.getHibernateSession();
        Query query;
        // A RootIdentifier parent selects the root query, bound by tree and detached state; any
        // other parent uses the named query bound by parent and child id.
        if(parent instanceof RootIdentifier)
        {
            RootIdentifier id = (RootIdentifier)parent;
            query = session.getNamedQuery( GET_DELETE_SUBTREE_STRUCTURE_FROM_ROOT );
            query.setParameter( "child_id", child );
            query.setParameter( "tree_id", id.getTreeId() );
            query.setParameter( "is_detached", id.isDetached() );
        }
        else
        {
            query = session.getNamedQuery( GET_DELETE_SUBTREE_STRUCTURE );
            query.setParameter( "parent_id", parent );
            query.setParameter( "child_id", child );
        }        
        query.setFetchSize( DatabaseConfiguration.HIBERNATE_BATCH_LIST_FETCH_SIZE );
        // Rows are deleted in batches while the scroll is still open, and the finally block closes
        // the scroll even if a delete throws.
        ScrollableResults rs = query.scroll( ScrollMode.FORWARD_ONLY );
        try
        {
            List saveList = new ArrayList( DatabaseConfiguration.BATCH_SIZE_FOR_INSERTS_AND_UPDATES );
            int childCount=0;
            while ( rs.next() )
            {
            	childCount++;
            	LinkMatrixEntity next = (LinkMatrixEntity) rs.get( 0 );
                saveList.add( next );
                // delete in batches
                if ( saveList.size() == DatabaseConfiguration.BATCH_SIZE_FOR_INSERTS_AND_UPDATES )
                {
                    // Example with a batch size of 100 and 250 rows: deletes of 100 and 100 here,
                    // then 50 after the loop.
                    HibernateUtil.batchDeleteEntities( saveList, context.getHibernateSession() );
                    saveList.clear();
                }
            }
            // trailing batch processing if required.
            if ( saveList.size() > 0 )
            {
                HibernateUtil.batchDeleteEntities( saveList, context.getHibernateSession() );
                saveList.clear();
            }
            log.info("Count of deleted children:"+childCount);
        }
        finally
        {
            rs.close();
        } 
        return;
    }

    /**
     * Counts the descendants of parent with one named query. allLevels is bound as 1 or 0, and the
     * child type maps to the asset/container pair the same way as in getAllDescendants.
     */
    public long getDescendantsCount(LinkMatrix parent, ContainerConstants.ChildType type, boolean allLevels, StorageContext context, SecuritySession secSession, ContainerConstants.ChildFilter childFilter) 
    throws BaseTeamsException
    {
        Filter filter = null;
        Number result = null;
        if(log.isDebugEnabled())
        {
            log.debug("getDescendantsCount>> "+allLevels+" type "+type);
        }
        Session session = context.getHibernateSession();
        // Any value other than NONE, null included, is enabled by name, so callers must pass NONE
        // rather than null to skip filtering.
        if(childFilter!=ContainerConstants.ChildFilter.NONE)
        {
            filter = session.enableFilter( childFilter.getFilterName() );
            filter.setParameter( childFilter.getParamName(), secSession.getUserId().getTeamsId() );
        }
        
        Query query = session.getNamedQuery( GET_DESCENDANT_COUNT );
        query.setBigInteger( "parent_a11", parent.getData().getA11() );
        query.setBigInteger( "parent_a21", parent.getData().getA21() );
        query.setBigInteger( "parent_a21_parent_a22",                                   
                                    parent.getData().getA21().subtract(parent.getData().getA22()) );
        query.setBigInteger( "parent_a11_parent_a12",
                parent.getData().getA11().subtract(parent.getData().getA12()) );
        query.setParameter( "treeId", parent.getTreeDescriptor().getTreeId().getTeamsId() );
        query.setParameter( "isDetached", parent.getTreeDescriptor().isDetached() );
        query.setParameter( "allLevels", allLevels ? 1 : 0 );
        switch ( type )
        {
            case ASSETS:
                // Adjacent in non-folder hierarchy only
                // treat containers as assets so that we do not set container link nodes this parameter
                query.setParameter("asset", true);
                query.setParameter("container", true);
            break;
        case CONTAINERS:
                // Adjacent in folder hierarchy only
                query.setParameter("asset", false);
                query.setParameter("container", false);
            break;
        case ASSETS_AND_CONTAINERS:
                query.setParameter("asset", true);
                query.setParameter("container", false);
            break;
        default:
            break;
            
        }
        
        // The filter is disabled only after the count is read, so it covers this query and no
        // later ones in the session.
        result = (Number) query.uniqueResult();
        if(filter!=null)
        {
            session.disableFilter( childFilter.getFilterName() );
        }
        if(log.isDebugEnabled())
        {
            log.debug("getDescendantsCount<< result "+result.longValue());
        }
        return result.longValue();
    }
    /**
     * Gets the count of descendants of the given Parent LinkMatrix
     * @param parent
     * @param type
     * @param context
     * @return
     * @throws BaseTeamsException
     */
    public List<Object[]> getDescendantsCountGroupByAsset(LinkMatrix parent, ContainerConstants.ChildType type, boolean allLevels, StorageContext context, SecuritySession secSession, ContainerConstants.ChildFilter childFilter) 
    		throws BaseTeamsException
    {
    	Filter filter = null;
        List<Object[]> result = null;
        if(log.isDebugEnabled())
        {
            log.debug("getDescendantsCountGroupByAsset "+allLevels+" type "+type);
        }
        Session session = context.getHibernateSession();
        if(childFilter!=ContainerConstants.ChildFilter.NONE)
        {
            filter = session.enableFilter( childFilter.getFilterName() );
            filter.setParameter( childFilter.getParamName(), secSession.getUserId().getTeamsId() );
        }
        
        // Same bindings as getDescendantsCount without allLevels; the grouped rows are returned
        // unchanged.
        Query query = session.getNamedQuery( GET_DESCENDANT_COUNT_GROUPBY  );
        query.setBigInteger( "parent_a11", parent.getData().getA11() );
        query.setBigInteger( "parent_a21", parent.getData().getA21() );
        query.setBigInteger( "parent_a21_parent_a22",                                   
                                    parent.getData().getA21().subtract(parent.getData().getA22()) );
        query.setBigInteger( "parent_a11_parent_a12",
                parent.getData().getA11().subtract(parent.getData().getA12()) );
        query.setParameter( "treeId", parent.getTreeDescriptor().getTreeId().getTeamsId() );
        query.setParameter( "isDetached", parent.getTreeDescriptor().isDetached() );
        switch ( type )
        {
            case ASSETS:
                // Adjacent in non-folder hierarchy only
                // treat containers as assets so that we do not set container link nodes this parameter
                query.setParameter("asset", true);
                query.setParameter("container", true);
            break;
        case CONTAINERS:
                // Adjacent in folder hierarchy only
                query.setParameter("asset", false);
                query.setParameter("container", false);
            break;
        case ASSETS_AND_CONTAINERS:
                query.setParameter("asset", true);
                query.setParameter("container", false);
            break;
        default:
            break;
            
        }
        
        result = (List<Object[]>) query.list();
        if(filter!=null)
        {
            session.disableFilter( childFilter.getFilterName() );
        }
        return result;
       
    }

    /**
     * Counts the direct children of the given parent, grouped by whether they are assets.
     * @param parent
     * @param childFilter
     * @param context
     * @param secSession
     * @return rows of (is asset, child count)
     * @throws BaseTeamsException
     */
    public List<Object[]> getDirectChildCount(LinkMatrix parent, ContainerConstants.ChildFilter childFilter, StorageContext context, 
    		SecuritySession secSession) throws BaseTeamsException
    {
    	Filter filter = null;
        Session session = context.getHibernateSession();
    	// Filters only for a non-null value other than NONE and a non-administrator. The disable
    	// step below tests the same condition, so it turns off exactly what was turned on.
    	if(childFilter!=null && childFilter!=ContainerConstants.ChildFilter.NONE && !secSession.isSystemAdministrator())
        {
            filter = session.enableFilter( childFilter.getFilterName() );
            filter.setParameter( childFilter.getParamName(), secSession.getUserId().getTeamsId() );
        }
    	
    	Criteria cr = context.getHibernateSession().createCriteria( LinkMatrixEntity.class, "lm" );
    	ProjectionList projectionList = Projections.projectionList();
    	// Groups by asset flag, so each row is (asset flag, number of child ids).
    	projectionList.add(Projections.groupProperty("lm.node.asset"));
    	projectionList.add(Projections.count("lm.node.childId"));
    	cr.setProjection( projectionList );
	    
	    Conjunction c = Restrictions.conjunction();
	    // Matching a12 and a22 to the parent's a11 and a21 within its tree and detached state
	    // selects the parent's direct children.
	    c.add(Restrictions.eq("lm.node.data.a12", parent.getData().getA11()));
	    c.add(Restrictions.eq("lm.node.data.a22", parent.getData().getA21()));
	    c.add(Restrictions.eq("lm.node.treeDescriptor.treeId.teamsId", parent.getTreeDescriptor().getTreeId().asString()));
	    c.add(Restrictions.eq("lm.node.treeDescriptor.detached", parent.getTreeDescriptor().isDetached()));
	    cr.add(c);
	    List<Object[]> result = cr.list();
    	
    	if(childFilter!=null && childFilter!=ContainerConstants.ChildFilter.NONE && !secSession.isSystemAdministrator())
        {
            session.disableFilter( childFilter.getFilterName() );
        }
    	return result;
    }
    
    /**
     * Counts assets per PARENT for a container. grandChildren chooses the deep query text from
     * LinkMatrixStorageManager.getDescendantQuery, read as DEEP_ASSET_COUNT, over the
     * immediate-count named queries, read as ASSET_COUNT. rootNode chooses the root form, which is
     * bound without parentId.
     */
    public List<Object[]> getAltDescendantAssetCount(LinkMatrix parentContainer, boolean rootNode, 
    		StorageContext context, SecuritySession secSession, boolean grandChildren) throws BaseTeamsException
    {
        String parentId=null;
        String treeId=parentContainer.getTreeDescriptor().getTreeId().getTeamsId();
        NestedIntervalData data=parentContainer.getData();
        long depth=data.getLevel();
        Session session = context.getHibernateSession();
        Query query=null;
        if(grandChildren)
        {
            if(rootNode)
            {
            	query = session.createSQLQuery(
            			LinkMatrixStorageManager.getDescendantQuery(true))
        		    	.addScalar("PARENT",StringType.INSTANCE)
        		    	.addScalar("DEEP_ASSET_COUNT",LongType.INSTANCE);
            }
            else
            {
                query = session.createSQLQuery(
                		LinkMatrixStorageManager.getDescendantQuery(false))
            	    	.addScalar("PARENT",StringType.INSTANCE)
            	    	.addScalar("DEEP_ASSET_COUNT",LongType.INSTANCE);
                parentId=parentContainer.getChildId().getTeamsId();
                query.setParameter("parentId", parentId);
                 // Depth is the container's level plus two; a container at level 3 binds 5.
                 query.setLong("depth", depth+2);
            }
        }
        else    
        {
            if(rootNode)
            {
                // Reuses only the named query's SQL text, re-created as a native SQL query on
                // which addScalar sets the two result column types.
                query = session.createSQLQuery(
                        session.getNamedQuery(ALT_GET_ROOT_IMMEDIATE_DESCENDANT_COUNT).getQueryString())
                		.addScalar("PARENT",StringType.INSTANCE)
                		.addScalar("ASSET_COUNT",LongType.INSTANCE);
            }
            else
            {
                query = session.createSQLQuery(
                        session.getNamedQuery(ALT_GET_IMMEDIATE_DESCENDANT_COUNT).getQueryString())
                		.addScalar("PARENT",StringType.INSTANCE)
                		.addScalar("ASSET_COUNT",LongType.INSTANCE);
                parentId=parentContainer.getChildId().getTeamsId();
                query.setParameter("parentId", parentId);
            }
        }
        
        query.setParameter("treeId", treeId );
        // The detached flag is bound here as a char 'Y' or 'N', not as a String.
        query.setParameter( "isDetached", parentContainer.getTreeDescriptor().isDetached()?'Y':'N' );
        // Administrators bind adminUser 1 with a fixed user id string; others bind -1 with their
        // own id.
        if(secSession.isSystemAdministrator())
        {
             query.setInteger("adminUser", 1);
             query.setParameter("userId", "xx");
        }
        else
        {
             query.setInteger("adminUser", -1);
             query.setParameter("userId", secSession.getUserId().getTeamsId());
        }
        log.debug("params: userId "+secSession.getUserId().getTeamsId() + " treeId "+treeId + " isDetached "+parentContainer.getTreeDescriptor().isDetached()+" parentId "+parentId );
        log.debug(query.getQueryString());
        // Returns the raw rows, typed String then Long by the two addScalar calls.
        return query.list();
    }
    
    /**
     * @param parentId
     * @param ids
     * @throws BaseTeamsException 
     */
    public void removeChildAssets(TeamsIdentifier parentId,List<TeamsIdentifier> ids,StorageContext context) throws BaseTeamsException
    {
		Session hibernateSession = context.getHibernateSession();
		// Binds parent_id once, and the helper supplies ids as the idList list parameter.
		Query query = hibernateSession.getNamedQuery(DELETE_CHILDS_ASSETS );
		query.setParameter( "parent_id", parentId);
		HibernateUtil.executeUpdateWithParamList(query, ids, context, "idList");
    }

    /**
     * Returns (PARENT, DESCENDANT_EXIST) rows from the root or folder existence query. Unlike
     * getAltDescendantAssetCount, depth is bound in both forms.
     */
    public List<Object[]> isDescendantAssetExists(LinkMatrix parentContainer, boolean rootNode, 
    		StorageContext context, SecuritySession secSession) throws BaseTeamsException
    {
        String parentId=null;
        String treeId=parentContainer.getTreeDescriptor().getTreeId().getTeamsId();
        NestedIntervalData data=parentContainer.getData();
        long depth=data.getLevel();
        Session session = context.getHibernateSession();
        Query query=null;

        if(rootNode)
        {
            query = session.createSQLQuery(
                    session.getNamedQuery(EXISTS_DESCENDANT_ROOT).getQueryString())
            				.addScalar("PARENT",StringType.INSTANCE)
            				.addScalar("DESCENDANT_EXIST",LongType.INSTANCE);
        }
        else
        {
            query = session.createSQLQuery(
                    session.getNamedQuery(EXISTS_DESCENDANT_FOLDER).getQueryString())
            				.addScalar("PARENT",StringType.INSTANCE)
            				.addScalar("DESCENDANT_EXIST",LongType.INSTANCE);
            parentId=parentContainer.getChildId().getTeamsId();
            query.setParameter("parentId", parentId);
        }
        
        // Level plus two, as in the deep count: a folder at level 1 binds 3.
        query.setLong("depth", depth+2);
        query.setParameter("treeId", treeId );
        query.setParameter( "isDetached", parentContainer.getTreeDescriptor().isDetached()?'Y':'N' );
        // The two flags are complementary. Administrators bind adminUser 1 and nonadminUser 0 with
        // a fixed user id string; others bind the reverse with their own id.
        if(secSession.isSystemAdministrator())
        {
             query.setInteger( "adminUser", 1 );
             query.setInteger("nonadminUser", 0);
             query.setParameter("userId", "xx");
        }
        else
        {
             query.setInteger("nonadminUser", 1);
             query.setInteger("adminUser", 0);
             query.setParameter("userId", secSession.getUserId().getTeamsId());
        }
        if(log.isDebugEnabled())
        {
            log.debug("params: userId "+secSession.getUserId().getTeamsId() + " treeId "+treeId + " isDetached "+parentContainer.getTreeDescriptor().isDetached()+"depth "+depth+" parentId "+parentId );
            log.debug(query.getQueryString());
        }
        return query.list();
    }
}
