/*
 * Reads, copies, deletes and counts the link-matrix rows that place children in a tree. Each row
 * carries nested-interval data (A11, A12, A21, A22), and a node's subtree is selected by comparing
 * these numbers with the parent's. The single shared instance holds no mutable state, and every
 * method works through the Hibernate session taken from the StorageContext. Subtree reads use
 * forward-only cursors, so large subtrees are streamed in fetch-size chunks and then saved or
 * deleted in batches; copySubTreeStructure uses getDirectLinkMatrixes and getAllDescendants to
 * rebuild a subtree under a new parent. The count methods run a hinted native SQL query on Oracle
 * and a named query elsewhere, optionally narrowed to children the current user may view.
 */
package com.eldanex.server.container.entity;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.container.ContainerConstants.ChildFilter;
import com.eldanex.container.ContainerConstants.ChildType;
import com.eldanex.container.LinkMatrix;
import com.eldanex.container.NestedIntervalData;
import com.eldanex.container.NestedTreeUtils;
import com.eldanex.container.NestedTreeUtils.OriginalUoiList;
import com.eldanex.container.RootIdentifier;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.entity.CriteriaBean;
import com.eldanex.server.common.entity.DatabaseConfiguration;
import com.eldanex.server.common.entity.DatabaseConfiguration.DatabaseType;
import com.eldanex.server.common.entity.util.HibernateUtil;
import com.eldanex.server.container.task.ScrollableResultSetHandler;
import com.eldanex.server.storage.StorageContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.Criteria;
import org.hibernate.Filter;
import org.hibernate.Hibernate;
import org.hibernate.Query;
import org.hibernate.ScrollMode;
import org.hibernate.ScrollableResults;
import org.hibernate.Session;
import org.hibernate.criterion.Conjunction;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;

public class LinkMatrixSubtreeStorageManager {

    private static final Log log = LogFactory.getLog(LinkMatrixSubtreeStorageManager.class);

    /**
     * Sole instance handed out by getInstance; the class keeps no per-call state, so one instance
     * serves every caller.
     */
    private static final LinkMatrixSubtreeStorageManager __INSTANCE = new LinkMatrixSubtreeStorageManager();
    /**
     * Keys for Session.getNamedQuery; each must exactly match a query name in the Hibernate
     * mapping, or the lookup fails at run time.
     */
    private static final String GET_DELETE_SUBTREE_STRUCTURE = "com.eldanex.server.container.entity.LinkMatrixStorageManager.GET_DELETE_SUBTREE_STRUCTURE";
    private static final String GET_DELETE_SUBTREE_STRUCTURE_FROM_ROOT = "com.eldanex.server.container.entity.LinkMatrixStorageManager.GET_DELETE_SUBTREE_STRUCTURE_FROM_ROOT";
    private static final String GET_ALL_DESCENDANTS = "com.eldanex.server.container.entity.LinkMatrixStorageManager.GET_ALL_DESCENDANTS";
    private static final String GET_ALL_DESCENDANTS_ORDER_BY_LEVEL = "com.eldanex.server.container.entity.LinkMatrixStorageManager.GET_ALL_DESCENDANTS_ORDER_BY_LEVEL";
    private static final String GET_ALL_DESCENDANTS_NOT_MARKED_DELETED = "com.eldanex.server.container.entity.LinkMatrixStorageManager.GET_ALL_DESCENDANTS_NOT_MARKED_DELETED";
    private static final String GET_ALL_DESCENDANTS_ORDER_BY_LEVEL_NOT_MARKED_DELETED = "com.eldanex.server.container.entity.LinkMatrixStorageManager.GET_ALL_DESCENDANTS_ORDER_BY_LEVEL_NOT_MARKED_DELETED";
    private static final String GET_ALL_EXISTING_LINKS_ORDERBY_LEVEL = "com.eldanex.server.container.entity.LinkMatrixStorageManager.GET_ALL_EXISTING_LINKS_ORDERBY_LEVEL";
    private static final String GET_ALL_EXISTING_LINKS_ORDERBY_LEVEL_FROM_ROOT = "com.eldanex.server.container.entity.LinkMatrixStorageManager.GET_ALL_EXISTING_LINKS_ORDERBY_LEVEL_FROM_ROOT";
    private static final String GET_DESCENDANT_COUNT = "com.eldanex.server.container.entity.LinkMatrixStorageManager.GET_DESCENDANT_COUNT";
    private static final String GET_DESCENDANT_COUNT_GROUPBY = "com.eldanex.server.container.entity.LinkMatrixStorageManager.GET_DESCENDANT_COUNT_GROUPBY";
    private static final String ALT_GET_DESCENDANT_COUNT = "com.eldanex.server.container.entity.LinkMatrixStorageManager.ALT_GET_DESCENDANT_COUNT";
    private static final String ALT_GET_IMMEDIATE_DESCENDANT_COUNT = "com.eldanex.server.container.entity.LinkMatrixStorageManager.ALT_GET_IMMEDIATE_DESCENDANT_COUNT";
    private static final String ALT_GET_ROOT_DESCENDANT_COUNT = "com.eldanex.server.container.entity.LinkMatrixStorageManager.ALT_GET_ROOT_DESCENDANT_COUNT";
    private static final String ALT_GET_ROOT_IMMEDIATE_DESCENDANT_COUNT = "com.eldanex.server.container.entity.LinkMatrixStorageManager.ALT_GET_ROOT_IMMEDIATE_DESCENDANT_COUNT";
    private static final String DELETE_CHILDS_ASSETS = "com.eldanex.server.container.entity.LinkMatrixStorageManager.DELETE_CHILDS_ASSETS";

    public static final LinkMatrixSubtreeStorageManager getInstance() {
        return __INSTANCE;
    }

    /**
     * Returns one non-asset link row for each id in children, in the caller's order: the row with
     * the smallest A11 for that child. Ids without a container row are left out, and an id listed
     * twice in children yields its row twice.
     */
    public List<LinkMatrixEntity> getFirstLinkContainersLinks(OriginalUoiList children, StorageContext context) throws BaseTeamsException {
        List<LinkMatrixEntity> result = new ArrayList<LinkMatrixEntity>();
        Session session = context.getHibernateSession();
        CriteriaBean cr = new CriteriaBean(session, LinkMatrixEntity.class, "lm");
        cr.add(Restrictions.eq("lm.node.asset", false));
        // Sorting by child id groups each child's rows together, and the second key puts the
        // smallest A11 first in each group; the de-duplicating loop below depends on both keys.
        cr.addOrder(Order.asc("lm.node.childId"));
        cr.addOrder(Order.asc("lm.node.data.a11"));
        // The children ids restrict lm.node.childId through this helper, which runs the criteria
        // bean built above.
        List<LinkMatrixEntity> res = HibernateUtil.executeBatchableCriteria(cr, children, context, "lm.node.childId");
        TeamsIdentifier last = null;
        Map<TeamsIdentifier, LinkMatrixEntity> map = new HashMap<TeamsIdentifier, LinkMatrixEntity>(res.size());
        for (LinkMatrixEntity l : res) {            
            TeamsIdentifier childId = l.getNode().getChildId();
            // Skips each row after the first in a run with the same child id. With rows (c1,
            // A11=4), (c1, A11=9), (c2, A11=2), the map keeps c1 with 4 and c2 with 2.
            if (last != null && last.equalsId(childId)) continue;
            map.put(childId, l);
            last = childId;
        }
        // Walks the caller's list rather than the map, so the result follows the input order and
        // not the query's child-id order.
        for (TeamsIdentifier id : children) {            
            LinkMatrixEntity mx = map.get(id);
            if (mx != null) {
                result.add(mx);
            }
        }
        return result;
    }

    /**
     * Copies every descendant link of oldNode under each existing link that joins newTopParent to
     * oldNode's child. The copies get fresh interval data and the target row's tree descriptor.
     * The links from newTopParent must already exist; if there are none, handle builds nothing and
     * nothing is saved.
     */
    public void copySubTreeStructure(final TeamsIdentifier newTopParent, LinkMatrix oldNode, StorageContext context, SecuritySession secSession) throws BaseTeamsException {
        Session session = context.getHibernateSession();
        final TeamsIdentifier childId = oldNode.getChildId();

        // Target rows: one for each place where the copied node already sits directly under
        // newTopParent.
        final List<LinkMatrixEntity> newParentMxs = getDirectLinkMatrixes(newTopParent, childId, context);
        // Final copies let the anonymous handler below read the parameter and this manager.
        final LinkMatrix oldNode1 = oldNode;
        final LinkMatrixSubtreeStorageManager me = this;
        // The copy is done inside the handler: getScrollableResults supplies the descendant rows,
        // handle turns each into new rows, and endHandling writes whatever is still buffered.
        ScrollableResultSetHandler<LinkMatrixEntity, Integer> handler = new ScrollableResultSetHandler<LinkMatrixEntity, Integer>() {

            // Flush threshold for buffered rows. A save runs once the buffer grows past this
            // value, so each full batch holds one row more than this value.
            int saveCapacity = DatabaseConfiguration.HIBERNATE_BATCH_LIST_FETCH_SIZE;
            List<LinkMatrixEntity> newList = new ArrayList<LinkMatrixEntity>(saveCapacity);
            // Container rows whose tree id was changed; these are written on each save.
            List<ContainerTableEntity> newContainerTableEntity = new ArrayList<ContainerTableEntity>();

            // The copy produces no value, so the handler's result is always null.
            public Integer getResult() {
                return null;
            }

            @Override
            protected ScrollableResults getScrollableResults(Session session) {
                // Streams the source node's descendants without level ordering (orderByLevel
                // false).
                return me.getAllDescendants(oldNode1, false, session);
            }

            protected void handle(LinkMatrixEntity child, Session session) throws BaseTeamsException {
                // Each descendant is copied once per target row, so two target links under
                // newTopParent double the copies.
                for (LinkMatrixEntity parent : newParentMxs) {
                    LinkMatrixEntity newEntity = new LinkMatrixEntity();
                    LinkMatrix lm = new LinkMatrix();
                    // Builds the copy's interval data from three inputs: the old top node, the
                    // target parent row and the descendant's own data.
                    NestedIntervalData matrix = NestedTreeUtils.getNewAdjastedChild(oldNode1.getData(), parent.getNode().getData(), child.getNode().getData());

                    // Ids, sequence number, asset flag and link type come from the descendant
                    // unchanged; only the tree descriptor and interval data come from the target
                    // parent row.
                    lm.setChildId(child.getNode().getChildId());
                    lm.setParentId(child.getNode().getParentId());
                    lm.setSequenceNumber(child.getNode().getSequenceNumber());
                    lm.setTreeDescriptor(parent.getNode().getTreeDescriptor());
                    lm.setAsset(child.getNode().isAsset());
                    lm.setData(matrix);
                    lm.setContainmentLinkTypeId(child.getNode().getContainmentLinkTypeId());

                    newEntity.setNode(lm);
                    newList.add(newEntity);

                    // Containers copied into another tree take over that tree's id
                    if (!lm.isAsset()) {

                        // The container row is fetched by the string form of the child id. It is
                        // changed only when its tree id differs, so copying within the same tree
                        // queues no update.
                        ContainerTableEntity containerTableEntity = (ContainerTableEntity) session.get(ContainerTableEntity.class, lm.getChildId().asString());
                        if (!containerTableEntity.getTreeId().equals(lm.getTreeDescriptor().getTreeId())) {
                            containerTableEntity.setTreeId(lm.getTreeDescriptor().getTreeId());
                            newContainerTableEntity.add(containerTableEntity);
                        }
                    }
                    // Checked after each added row, so the buffer stays bounded no matter how
                    // large the subtree is.
                    if (newList.size() > saveCapacity) {
                        save(session);
                    }
                }
            }

            @Override
            public void endHandling(Session session) throws BaseTeamsException {
                // Writes the last partial batch left below the threshold; without this call those
                // rows would never be saved.
                if (!newList.isEmpty()) {
                    save(session);
                }
            }

            // Saves the buffered rows, then clears the buffer so they are not saved twice, then
            // writes the queued container updates.
            protected void save(Session session) throws BaseTeamsException {
                HibernateUtil.batchSaveEntities(newList, session);
                newList.clear();
                if (!newContainerTableEntity.isEmpty()) {
                    HibernateUtil.batchUpdateEntities(newContainerTableEntity, session);
                }
            }
        };
        handler.handleAllDescendants(session, secSession, ChildFilter.NONE);
    }

    /**
     * Opens a forward-only cursor over the link rows below oldNode in the same tree and detached
     * state; the caller owns the cursor and must close it. orderByLevel picks the variant whose
     * name says the rows are ordered by level.
     */
    public ScrollableResults getAllDescendants(LinkMatrix oldNode, boolean orderByLevel, Session session) {
    
        String q = orderByLevel ? GET_ALL_DESCENDANTS_ORDER_BY_LEVEL : GET_ALL_DESCENDANTS;
        // The batch fetch size lets the driver pull rows in chunks as the cursor advances, instead
        // of loading the whole subtree at once.
        Query query = session.getNamedQuery(q).setFetchSize(DatabaseConfiguration.HIBERNATE_BATCH_LIST_FETCH_SIZE);
        // The bounds are bound as precomputed values, including the differences A21−A22 and
        // A11−A12. For a parent with A11=3, A12=2, A21=2, A22=1, the four parameters are 3, 2, 1
        // and 1.
        query.setBigInteger("parent_a11", oldNode.getData().getA11());
        query.setBigInteger("parent_a21", oldNode.getData().getA21());
        query.setBigInteger("parent_a21_parent_a22", oldNode.getData().getA21().subtract(oldNode.getData().getA22()));
        query.setBigInteger("parent_a11_parent_a12", oldNode.getData().getA11().subtract(oldNode.getData().getA12()));
        query.setParameter("treeId", oldNode.getTreeDescriptor().getTreeId().getTeamsId());
        query.setParameter("isDetached", oldNode.getTreeDescriptor().isDetached());
    
        ScrollableResults oldChildrenMxs = query.scroll(ScrollMode.FORWARD_ONLY);
    
        return oldChildrenMxs;
    }

    /**
     * Same bindings as getAllDescendants, but this picks the query variants whose names exclude
     * rows marked deleted.
     */
    public ScrollableResults getAllNotDeletedDescendants(LinkMatrix oldNode, boolean orderByLevel, Session session) {

        String q = orderByLevel ? GET_ALL_DESCENDANTS_ORDER_BY_LEVEL_NOT_MARKED_DELETED : GET_ALL_DESCENDANTS_NOT_MARKED_DELETED;
        Query query = session.getNamedQuery(q).setFetchSize(DatabaseConfiguration.HIBERNATE_BATCH_LIST_FETCH_SIZE);
        query.setBigInteger("parent_a11", oldNode.getData().getA11());
        query.setBigInteger("parent_a21", oldNode.getData().getA21());
        query.setBigInteger("parent_a21_parent_a22", oldNode.getData().getA21().subtract(oldNode.getData().getA22()));
        query.setBigInteger("parent_a11_parent_a12", oldNode.getData().getA11().subtract(oldNode.getData().getA12()));
        query.setParameter("treeId", oldNode.getTreeDescriptor().getTreeId().getTeamsId());
        query.setParameter("isDetached", oldNode.getTreeDescriptor().isDetached());

        ScrollableResults oldChildrenMxs = query.scroll(ScrollMode.FORWARD_ONLY);

        return oldChildrenMxs;
    }

    /**
     * With a null parent the root variant runs with no parameters; otherwise the parent identifier
     * is bound as treeId. The forward-only cursor must be closed by the caller.
     */
    public ScrollableResults getAllExisitingHierarchies(TeamsIdentifier parent, Session session) {
        String q = parent == null ? GET_ALL_EXISTING_LINKS_ORDERBY_LEVEL_FROM_ROOT : GET_ALL_EXISTING_LINKS_ORDERBY_LEVEL;
        Query query = session.getNamedQuery(q).setFetchSize(DatabaseConfiguration.HIBERNATE_BATCH_LIST_FETCH_SIZE);
        if (parent != null) {
            query.setParameter("treeId", parent);
        }
        ScrollableResults oldChildrenMxs = query.scroll(ScrollMode.FORWARD_ONLY);

        return oldChildrenMxs;
    }

    /**
     * Returns the link rows that join parent directly to child; the list may be empty or hold
     * several rows. For a RootIdentifier parent, a root link has no parent id and is matched on
     * the root's tree id and detached flag instead.
     */
    public List<LinkMatrixEntity> getDirectLinkMatrixes(TeamsIdentifier parent, TeamsIdentifier child, StorageContext context) throws BaseTeamsException {
        Criteria cr = context.getHibernateSession().createCriteria(LinkMatrixEntity.class, "lm");
        cr.setFetchSize(DatabaseConfiguration.HIBERNATE_BATCH_LIST_FETCH_SIZE);
        // Cacheable, so repeated identical lookups can be answered from Hibernate's query cache
        // when that cache is enabled.
        cr.setCacheable(true);
        if (parent instanceof RootIdentifier) {
            cr.add(Restrictions.isNull("lm.node.parentId"));
            RootIdentifier root = (RootIdentifier) parent;
            cr.add(Restrictions.eq("lm.node.treeDescriptor.detached", root.isDetached()));
            cr.add(Restrictions.eq("lm.node.treeDescriptor.treeId.teamsId", root.getTreeId()));
        } else {
            cr.add(Restrictions.eq("lm.node.parentId", parent));
        }
        cr.add(Restrictions.eq("lm.node.childId", child));

        List<LinkMatrixEntity> newParentMxs = (List<LinkMatrixEntity>) cr.list();
        return newParentMxs;
    }

    /**
     * Returns the child's zero-based position among rows that share its A12/A22 pair in the same
     * tree, by counting those with a lower sequence number. With sibling sequence numbers 10, 20
     * and 30, the row with 30 gets 2 and the row with 10 gets 0.
     */
    public long getChildOrder(LinkMatrix child, StorageContext context) throws BaseTeamsException {

        Criteria cr = context.getHibernateSession().createCriteria(LinkMatrixEntity.class, "lm");
        cr.setProjection(Projections.rowCount());
        Conjunction c = Restrictions.conjunction();
        // The native count SQL below compares this A12/A22 pair with a parent's A11/A21 to pick
        // immediate children, so matching rows are the child's siblings.
        c.add(Restrictions.eq("lm.node.data.a12", child.getData().getA12()));
        c.add(Restrictions.eq("lm.node.data.a22", child.getData().getA22()));
        c.add(Restrictions.eq("lm.node.treeDescriptor.detached", child.getTreeDescriptor().isDetached()));
        c.add(Restrictions.eq("lm.node.treeDescriptor.treeId.teamsId", child.getTreeDescriptor().getTreeId().asString()));
        c.add(Restrictions.lt("lm.node.sequenceNumber", child.getSequenceNumber()));
        cr.add(c);

        Number res = (Number) cr.uniqueResult();

        return res.longValue();
    }

    /**
     * Deletes the link rows returned by the delete-subtree query for the parent-child link,
     * streaming them and deleting in fixed-size batches. A RootIdentifier parent switches to the
     * root variant, which matches on tree id and detached flag instead of a parent id.
     */
    public void removeSubTreeStructure(TeamsIdentifier parent, TeamsIdentifier child, StorageContext context) throws BaseTeamsException {

        Session session = context.getHibernateSession();
        Query query;
        if (parent instanceof RootIdentifier) {
            RootIdentifier id = (RootIdentifier) parent;
            query = session.getNamedQuery(GET_DELETE_SUBTREE_STRUCTURE_FROM_ROOT);
            query.setParameter("child_id", child);
            query.setParameter("tree_id", id.getTreeId());
            query.setParameter("is_detached", id.isDetached());
        } else {
            query = session.getNamedQuery(GET_DELETE_SUBTREE_STRUCTURE);
            query.setParameter("parent_id", parent);
            query.setParameter("child_id", child);
        }
        query.setFetchSize(DatabaseConfiguration.HIBERNATE_BATCH_LIST_FETCH_SIZE);

        ScrollableResults rs = query.scroll(ScrollMode.FORWARD_ONLY);

        try {
            List saveList = new ArrayList(DatabaseConfiguration.BATCH_SIZE_FOR_INSERTS_AND_UPDATES);

            // With a batch size of 100 and 250 rows, the loop deletes two batches of 100 and
            // leaves 50 for the step after it.
            while (rs.next()) {
                LinkMatrixEntity next = (LinkMatrixEntity) rs.get(0);
                saveList.add(next);
                if (saveList.size() == DatabaseConfiguration.BATCH_SIZE_FOR_INSERTS_AND_UPDATES) {
                    HibernateUtil.batchDeleteEntities(saveList, context.getHibernateSession());
                    saveList.clear();
                }
            }
            // Deletes the final partial batch; when the query returns nothing, there is nothing to
            // delete.
            if (saveList.size() > 0) {
                HibernateUtil.batchDeleteEntities(saveList, context.getHibernateSession());
                saveList.clear();
            }
        } finally {
            // Closing in finally releases the cursor even when a batch delete throws.
            rs.close();
        }
    }

    /**
     * Get the number of distinct descendants of the specified parent linkmatrix.
     *
     * @param parent Parent LinkMatrix.
     * @param type The type of children to count: ASSETS, CONTAINERS, or ASSETS_AND_CONTAINERS
     * @param allLevels If true, counts all descendant levels, otherwise only the immediate level.
     * @param context Storage context providing the Hibernate session.
     * @param secSession Security session of the current user.
     * @param childFilter Filter restricting the counted children.
     * @return Number of descendants.
     */
    public long getDescendantsCount(
            LinkMatrix parent,
            ChildType type,
            boolean allLevels,
            StorageContext context,
            SecuritySession secSession,
            ChildFilter childFilter) throws BaseTeamsException {
        Filter filter = null;
        Number result = null;

        // Oracle takes the hinted native SQL path; every other database runs the named query, with
        // the optional Hibernate filter.
        if (DatabaseConfiguration.DB_TYPE == DatabaseType.Oracle) {
            result = getDescendantsCountWithHint(parent, type, allLevels, context, secSession, childFilter);
        } else {
            Session session = context.getHibernateSession();
            // The view filter is enabled on the whole session and bound to the current user id. It
            // is turned off after the query, so later queries in the session are not narrowed.
            if (childFilter != ChildFilter.NONE) {
                filter = session.enableFilter(childFilter.getFilterName());
                filter.setParameter(childFilter.getParamName(), secSession.getUserId().getTeamsId());
            }
            Query query = session.getNamedQuery(GET_DESCENDANT_COUNT);
            query.setBigInteger("parent_a11", parent.getData().getA11());
            query.setBigInteger("parent_a21", parent.getData().getA21());
            query.setBigInteger("parent_a21_parent_a22", parent.getData().getA21().subtract(parent.getData().getA22()));
            query.setBigInteger("parent_a11_parent_a12", parent.getData().getA11().subtract(parent.getData().getA12()));
            query.setParameter("treeId", parent.getTreeDescriptor().getTreeId().getTeamsId());
            query.setParameter("isDetached", parent.getTreeDescriptor().isDetached());
            // Passed as the integer 1 or 0, matching the :allLevels=1 test in the native SQL
            // variant.
            query.setParameter("allLevels", allLevels ? 1 : 0);
            // Each ChildType sets the asset/container pair the same way as
            // getDescendantsCountWithHint, where the pair feeds an OR test on the asset flag.
            switch (type) {
                case ASSETS:
                    query.setParameter("asset", true);
                    query.setParameter("container", true);
                    break;
                case CONTAINERS:
                    query.setParameter("asset", false);
                    query.setParameter("container", false);
                    break;
                case ASSETS_AND_CONTAINERS:
                    query.setParameter("asset", true);
                    query.setParameter("container", false);
                    break;
            }
            result = (Number) query.uniqueResult();
            if (filter != null) {
                session.disableFilter(childFilter.getFilterName());
            }
        }

        // Both paths yield a single Number, widened to long here.
        return result.longValue();

    }

    /**
     * Native Oracle SQL with a FULL table-scan hint on LINK_MATRIXES. It counts distinct child
     * ids, so a child linked several times below the parent counts once. A requested child filter
     * adds an EXISTS clause here, because Hibernate filters do not apply to native SQL.
     */
    private Number getDescendantsCountWithHint(
            LinkMatrix parent,
            ChildType type,
            boolean allLevels,
            StorageContext context,
            SecuritySession secSession,
            ChildFilter childFilter) throws BaseTeamsException {
        Session session = context.getHibernateSession();

        Query query;
        String sqlQueryString = null;
        boolean filtered = false;

        if (childFilter != ChildFilter.NONE) {
            filtered = true;
            // Requires that the child's latest-version row grants view permission to :userId.
            String filterString = "(exists (select 1 from UOIS uoi, ASSET_ACCESS_CONTROL_V2 acv "
                    + "where uoi.LOGICAL_UOI_ID=linkmatrix0_.CHILD_ID and uoi.IS_LATEST_VERSION='Y' and acv.UOI_ID=uoi.UOI_ID and acv.USER_ID=:userId"
                    + " and acv.ASSET_VIEW_PERM='Y'))";
            // The first two range tests compare fractions by cross-multiplying: a row's A11/A21
            // must lie strictly between the parent's (a11−a12)/(a21−a22) and a11/a21, given
            // positive A21 values. For a parent with 3, 2, 2, 1 the range is 1 to 1.5; a row with
            // A11=5, A21=4 passes, since 5·2=10<4·3=12 and 5·1=5>4·1=4. The last clause keeps
            // every level when allLevels is 1; otherwise it keeps only rows whose A12 and A22
            // equal the parent's A11 and A21.
            sqlQueryString
                    = "select /*+ FULL(linkmatrix0_) */ count(distinct linkmatrix0_.CHILD_ID) as col_1_0_ "
                    + "from LINK_MATRIXES linkmatrix0_ "
                    + "where " + filterString
                    + " and linkmatrix0_.A11*:parent_a21<linkmatrix0_.A21*:parent_a11 "
                    + "and linkmatrix0_.A11*:parent_a21_parent_a22>linkmatrix0_.A21*:parent_a11_parent_a12 "
                    + "and linkmatrix0_.TREE_ID=:treeId "
                    + "and linkmatrix0_.IS_DETACHED=:isDetached "
                    + "and (linkmatrix0_.IS_ASSET=:asset or linkmatrix0_.IS_ASSET=:container) "
                    + "and (:allLevels=1 or (linkmatrix0_.A12=:parent_a11 and linkmatrix0_.A22=:parent_a21))";
        } else {
            sqlQueryString
                    = "select /*+ FULL(linkmatrix0_) */ count(distinct linkmatrix0_.CHILD_ID) as col_1_0_ "
                    + "from LINK_MATRIXES linkmatrix0_ "
                    + "where linkmatrix0_.A11*:parent_a21<linkmatrix0_.A21*:parent_a11 "
                    + "and linkmatrix0_.A11*:parent_a21_parent_a22>linkmatrix0_.A21*:parent_a11_parent_a12 "
                    + "and linkmatrix0_.TREE_ID=:treeId "
                    + "and linkmatrix0_.IS_DETACHED=:isDetached "
                    + "and (linkmatrix0_.IS_ASSET=:asset or linkmatrix0_.IS_ASSET=:container) "
                    + "and (:allLevels=1 or (linkmatrix0_.A12=:parent_a11 and linkmatrix0_.A22=:parent_a21))";
        }
        query = session.createSQLQuery(sqlQueryString);
        if (filtered) {
            // userId is bound only when the EXISTS clause is present, because binding a name the
            // SQL lacks makes Hibernate throw.
            query.setParameter("userId", secSession.getUserId().getTeamsId());
        }
        query.setBigInteger("parent_a11", parent.getData().getA11());
        query.setBigInteger("parent_a21", parent.getData().getA21());
        query.setBigInteger("parent_a21_parent_a22", parent.getData().getA21().subtract(parent.getData().getA22()));
        query.setBigInteger("parent_a11_parent_a12", parent.getData().getA11().subtract(parent.getData().getA12()));
        query.setParameter("treeId", parent.getTreeDescriptor().getTreeId().getTeamsId());
        // The flags are bound as 'Y' or 'N' because the native SQL compares the flag columns with
        // those character values.
        if (parent.getTreeDescriptor().isDetached()) {
            query.setParameter("isDetached", "Y");
        } else {
            query.setParameter("isDetached", "N");
        }
        query.setParameter("allLevels", allLevels ? 1 : 0);
        // ASSETS binds Y and Y, so only asset rows pass; CONTAINERS binds N and N, so only
        // containers pass; ASSETS_AND_CONTAINERS binds Y and N, so either passes.
        switch (type) {
            case ASSETS:
                query.setParameter("asset", "Y");
                query.setParameter("container", "Y");
                break;
            case CONTAINERS:
                query.setParameter("asset", "N");
                query.setParameter("container", "N");
                break;
            case ASSETS_AND_CONTAINERS:
                query.setParameter("asset", "Y");
                query.setParameter("container", "N");
                break;
        }
        Number result = (Number) query.uniqueResult();

        return result;
    }

    /**
     * Get the number of descendants (grouped by asset/containers) for the specified parent linkmatrix.
     *
     * @param parent Parent LinkMatrix.
     * @param type The type of children to return: ASSETS, CONTAINERS, or ASSETS_AND_CONTAINERS
     * @param allLevels If true, returns all descendant levels, otherwise only returns the immediate level.
     * @param context Storage context providing the Hibernate session.
     * @param secSession Security session of the current user.
     * @param childFilter Filter restricting the counted children.
     * @return List of rows holding the asset flag and its count.
     */
    public List<Object[]> getDescendantsCountGroupByAsset(
            LinkMatrix parent,
            ChildType type,
            boolean allLevels,
            StorageContext context,
            SecuritySession secSession,
            ChildFilter childFilter) throws BaseTeamsException {


        Filter filter = null;
        List<Object[]> result = null;

        // Oracle again takes the hinted native SQL; elsewhere the named group-by query runs under
        // the optional session filter.
        if (DatabaseConfiguration.DB_TYPE == DatabaseType.Oracle) {
            result = getDescendantsCountGroupByAssetWithHint(parent, type, allLevels, context, secSession, childFilter);
        } else {
            Session session = context.getHibernateSession();


            if (childFilter != ChildFilter.NONE) {
                filter = session.enableFilter(childFilter.getFilterName());
                filter.setParameter(childFilter.getParamName(), secSession.getUserId().getTeamsId());
            }
            Query query = session.getNamedQuery(GET_DESCENDANT_COUNT_GROUPBY);
            query.setBigInteger("parent_a11", parent.getData().getA11());
            query.setBigInteger("parent_a21", parent.getData().getA21());
            query.setBigInteger("parent_a21_parent_a22", parent.getData().getA21().subtract(parent.getData().getA22()));
            query.setBigInteger("parent_a11_parent_a12", parent.getData().getA11().subtract(parent.getData().getA12()));
            query.setParameter("treeId", parent.getTreeDescriptor().getTreeId().getTeamsId());
            query.setParameter("isDetached", parent.getTreeDescriptor().isDetached());
            query.setParameter("allLevels", allLevels ? 1 : 0);
            switch (type) {
                case ASSETS:
                    query.setParameter("asset", true);
                    query.setParameter("container", true);
                    break;
                case CONTAINERS:
                    query.setParameter("asset", false);
                    query.setParameter("container", false);
                    break;
                case ASSETS_AND_CONTAINERS:
                    query.setParameter("asset", true);
                    query.setParameter("container", false);

                    break;
            }
            result = (List<Object[]>) query.list();
            // Turned off again so the user restriction does not leak into later queries on the
            // same session.
            if (filter != null) {
                session.disableFilter(childFilter.getFilterName());
            }
            
        }
        return result;
    }

    /**
     * Grouped variant of getDescendantsCountWithHint, with the same range, level and asset tests;
     * each row holds an IS_ASSET value and the distinct child count for it.
     */
    private List<Object[]> getDescendantsCountGroupByAssetWithHint(
            LinkMatrix parent,
            ChildType type,
            boolean allLevels,
            StorageContext context,
            SecuritySession secSession,
            ChildFilter childFilter) throws BaseTeamsException {
        Session session = context.getHibernateSession();

        Query query;
        String sqlQueryString = null;
        boolean filtered = false;


        // Unlike getDescendantsCountWithHint, a system administrator gets the unfiltered query
        // here even when a child filter is requested.
        if (childFilter != ChildFilter.NONE && !secSession.isSystemAdministrator()) {
            filtered = true;

            String filterString = "(exists (select 1 from UOIS uoi, ASSET_ACCESS_CONTROL_V2 acv "
                    + "where uoi.LOGICAL_UOI_ID=linkmatrix0_.CHILD_ID and uoi.IS_LATEST_VERSION='Y' and acv.UOI_ID=uoi.UOI_ID and acv.USER_ID=:userId"
                    + " and acv.ASSET_VIEW_PERM='Y'))";
            // Returns one row per IS_ASSET value present among the matches, so ASSETS or
            // CONTAINERS yields at most one row and an empty subtree yields an empty list.
            sqlQueryString
                    = "select /*+ FULL(linkmatrix0_) */ linkmatrix0_.IS_ASSET as col_0_0_, count(distinct linkmatrix0_.CHILD_ID) as col_1_0_ "
                    + "from LINK_MATRIXES linkmatrix0_ "
                    + "where " + filterString
                    + " and linkmatrix0_.A11*:parent_a21<linkmatrix0_.A21*:parent_a11 "
                    + "and linkmatrix0_.A11*:parent_a21_parent_a22>linkmatrix0_.A21*:parent_a11_parent_a12 "
                    + "and linkmatrix0_.TREE_ID=:treeId "
                    + "and linkmatrix0_.IS_DETACHED=:isDetached "
                    + "and (linkmatrix0_.IS_ASSET=:asset or linkmatrix0_.IS_ASSET=:container) "
                    + "and (:allLevels=1 or (linkmatrix0_.A12=:parent_a11 and linkmatrix0_.A22=:parent_a21)) group by linkmatrix0_.IS_ASSET";

        } else {
            sqlQueryString
                    = "select /*+ FULL(linkmatrix0_) */ linkmatrix0_.IS_ASSET as col_0_0_, count(distinct linkmatrix0_.CHILD_ID) as col_1_0_ "
                    + "from LINK_MATRIXES linkmatrix0_ "
                    + "where linkmatrix0_.A11*:parent_a21<linkmatrix0_.A21*:parent_a11 "
                    + "and linkmatrix0_.A11*:parent_a21_parent_a22>linkmatrix0_.A21*:parent_a11_parent_a12 "
                    + "and linkmatrix0_.TREE_ID=:treeId "
                    + "and linkmatrix0_.IS_DETACHED=:isDetached "
                    + "and (linkmatrix0_.IS_ASSET=:asset or linkmatrix0_.IS_ASSET=:container) "
                    + "and (:allLevels=1 or (linkmatrix0_.A12=:parent_a11 and linkmatrix0_.A22=:parent_a21)) group by linkmatrix0_.IS_ASSET";

        }

        query = session.createSQLQuery(sqlQueryString);
        if (filtered) {
            query.setParameter("userId", secSession.getUserId().getTeamsId());
        }
        query.setBigInteger("parent_a11", parent.getData().getA11());
        query.setBigInteger("parent_a21", parent.getData().getA21());
        query.setBigInteger("parent_a21_parent_a22", parent.getData().getA21().subtract(parent.getData().getA22()));
        query.setBigInteger("parent_a11_parent_a12", parent.getData().getA11().subtract(parent.getData().getA12()));
        query.setParameter("treeId", parent.getTreeDescriptor().getTreeId().getTeamsId());
        if (parent.getTreeDescriptor().isDetached()) {
            query.setParameter("isDetached", "Y");
        } else {
            query.setParameter("isDetached", "N");
        }
        query.setParameter("allLevels", allLevels ? 1 : 0);
        switch (type) {
            case ASSETS:
                query.setParameter("asset", "Y");
                query.setParameter("container", "Y");
                break;
            case CONTAINERS:
                query.setParameter("asset", "N");
                query.setParameter("container", "N");
                break;
            case ASSETS_AND_CONTAINERS:
                query.setParameter("asset", "Y");
                query.setParameter("container", "N");
                break;
        }
        // No scalars are declared, so the row values come back in whatever Java types the driver
        // gives them.
        List<Object[]> result = (List<Object[]>) query.list();

        return result;
    }

    /**
     * Get the asset counts of the children of a container, optionally including the grandchildren level.
     *
     * @param parentContainer container object to return children for
     * @param rootNode true if the parentContainer is the root of its tree
     * @param context storage context providing the Hibernate session
     * @param secSession security session of the current user
     * @param grandChildren true to count two levels deep
     * @return List of object arrays containing the parent and its asset count.
     */
    public List<Object[]> getAltDescendantAssetCount(
            LinkMatrix parentContainer,
            boolean rootNode,
            StorageContext context,
            SecuritySession secSession,
            boolean grandChildren) throws BaseTeamsException {

        // Stays null for root nodes, whose query variants take no parentId parameter.
        String parentId = null;
        String treeId = parentContainer.getTreeDescriptor().getTreeId().getTeamsId();
        NestedIntervalData data = parentContainer.getData();
        long depth = data.getLevel();

        Session session = context.getHibernateSession();

        Query query = null;
        if (grandChildren) {
            if (rootNode) {
                // The named query's text is run as native SQL with declared scalars, so each row
                // is a String PARENT and a Long count.
                query = session.createSQLQuery(session.getNamedQuery(ALT_GET_ROOT_DESCENDANT_COUNT).getQueryString()).addScalar("PARENT", Hibernate.STRING).addScalar("DEEP_ASSET_COUNT", Hibernate.LONG);
            } else {
                query = session.createSQLQuery(session.getNamedQuery(ALT_GET_DESCENDANT_COUNT).getQueryString()).addScalar("PARENT", Hibernate.STRING).addScalar("DEEP_ASSET_COUNT", Hibernate.LONG);
                parentId = parentContainer.getChildId().getTeamsId();                
                query.setParameter("parentId", parentId);
                // The grandchild variant also binds depth as the parent's level plus two; a parent
                // at level 3 binds 5.
                query.setLong("depth", depth + 2L);
            }
        } else {
            if (rootNode) {
                query = session.createSQLQuery(session.getNamedQuery(ALT_GET_ROOT_IMMEDIATE_DESCENDANT_COUNT).getQueryString()).addScalar("PARENT", Hibernate.STRING).addScalar("ASSET_COUNT", Hibernate.LONG);
            } else {
                query = session.createSQLQuery(session.getNamedQuery(ALT_GET_IMMEDIATE_DESCENDANT_COUNT).getQueryString()).addScalar("PARENT", Hibernate.STRING).addScalar("ASSET_COUNT", Hibernate.LONG);
                parentId = parentContainer.getChildId().getTeamsId();
                query.setParameter("parentId", parentId);
            }
        }

        query.setParameter("treeId", treeId);
        // The detached flag is bound as the char 'Y' or 'N' rather than as a boolean.
        query.setParameter("isDetached", parentContainer.getTreeDescriptor().isDetached() ? 'Y' : 'N');

        // administrators bypass the per-user access check
        if (secSession.isSystemAdministrator()) {
            // Administrators get adminUser 1 with a fixed userId literal; others get -1 with their
            // own user id. The named query decides how these two values apply the access check.
            query.setInteger("adminUser", 1);
            query.setParameter("userId", "xx");
        } else {
            query.setInteger("adminUser", -1);
            query.setParameter("userId", secSession.getUserId().getTeamsId());
        }

        List<Object[]> result = (List<Object[]>) query.list();

        return result;
    }

   
    /**
     * Deletes through the DELETE_CHILDS_ASSETS statement with parent_id bound. The helper receives
     * ids as the list for idList and runs the update within the given context.
     */
    public void removeChildAssets(TeamsIdentifier parentId, List<TeamsIdentifier> ids, StorageContext context) throws BaseTeamsException {
        
        Session hibernateSession = context.getHibernateSession();
        Query query = hibernateSession.getNamedQuery(DELETE_CHILDS_ASSETS);
        query.setParameter("parent_id", parentId);
        
        HibernateUtil.executeUpdateWithParamList(query, ids, context, "idList");
    }




}
