/*
 * Reads and writes the link rows that place a child asset or container under a parent in a tree,
 * where each row carries nested-interval numbers (a11, a12, a21, a22, level), a tree descriptor
 * (tree id plus detached flag) and a sequence number. A parent is either a concrete id or a
 * RootIdentifier that stands for the top of one tree; methods that take a parent match a root as a
 * null parentId plus that tree id and, in most cases, the detached flag. Most methods take the
 * Hibernate session from the StorageContext they are given, so they run on the caller's session.
 * Non-admin reads are narrowed by view-permission subqueries, access-control joins, or a limit to
 * the public tree and the user's own tree. Long id lists go through the HibernateUtil batching
 * helpers instead of one large IN list.
 */
package com.eldanex.server.container.entity;

import com.eldanex.asset.AssetFilterRequest;
import com.eldanex.asset.AssetIdentifier;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.container.ContainerChildSortCriteria;
import com.eldanex.container.ContainerConstants;
import com.eldanex.container.ContainerConstants.ChildFilter;
import com.eldanex.container.ContainerConstants.ChildSortField;
import com.eldanex.container.ContainerConstants.ChildType;
import com.eldanex.container.ContainerPath;
import com.eldanex.container.LightContainer;
import com.eldanex.container.LinkMatrix;
import com.eldanex.container.LinkMatrixSearch;
import com.eldanex.container.NestedIntervalData;
import com.eldanex.container.NestedTreeUtils;
import com.eldanex.container.RelatedContainersRequest;
import com.eldanex.container.RootIdentifier;
import com.eldanex.container.TreeDescriptor;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.entity.CriteriaBean;
import com.eldanex.server.common.entity.DatabaseConfiguration;
import com.eldanex.server.common.entity.util.HibernateUtil;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.container.task.ContainerUtils;
import com.eldanex.server.storage.StorageContext;
import com.eldanex.server.uoi.entity.UoiEntity;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.Criteria;
import org.hibernate.Filter;
import org.hibernate.HibernateException;
import org.hibernate.LockMode;
import org.hibernate.Query;
import org.hibernate.ScrollableResults;
import org.hibernate.Session;
import org.hibernate.criterion.Conjunction;
import org.hibernate.criterion.Disjunction;
import org.hibernate.criterion.Expression;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.ProjectionList;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;

/**
 * Keeps no per-call state in fields: every method works only on its arguments and the session it
 * obtains from them.
 */
public class LinkMatrixStorageManager extends AbstractStorageManager<LinkMatrixEntity>  {
    private static final Log log = LogFactory.getLog(LinkMatrixStorageManager.class);

    /**
     * Created when the class loads; because the constructor is private, getInstance is the only
     * way to reach an instance.
     */
    private static final LinkMatrixStorageManager __INSTANCE = new LinkMatrixStorageManager();

    public static final LinkMatrixStorageManager getInstance () {
        return __INSTANCE;
    }

    private LinkMatrixStorageManager() {
        super( LinkMatrixEntity.class );
    }

    /**
     * Keys of named queries resolved through getNamedQuery; the query text is not built in this
     * class, so each key must match a declared query name exactly.
     */
    private static final String RETRIEVE_NEW_PLACEMENT_QUERY = "com.eldanex.server.container.entity.LinkMatrixStorageManager.RETRIEVE_NEW_PLACEMENT_QUERY";
    private static final String RETRIEVE_CONTAINERS_BY_CHILD_QUERY = "com.eldanex.server.container.entity.LinkMatrixStorageManager.RETRIEVE_CONTAINERS_BY_CHILD_QUERY";

    private static final String DELETE_LINKS = "com.eldanex.server.container.entity.LinkMatrixStorageManager.DELETE_ASSET_LINKS";
    private static final String DELETE_ALL_ASSET_LINKS ="com.eldanex.server.container.entity.LinkMatrixStorageManager.DELETE_ALL_ASSET_LINKS";
    private static final String DETACH_ASSET = "com.eldanex.server.container.entity.LinkMatrixStorageManager.DETACH_ASSET";
    private static final String DETACH_ASSET_FROM_ROOT = "com.eldanex.server.container.entity.LinkMatrixStorageManager.DETACH_ASSET_FROM_ROOT";

    /**
     * The text of these three named queries is read as a string and then extended with extra
     * and-clauses and an order by in getRelatedIds and getRootChildIds, so each must end inside a
     * where clause.
     */
    private static final String GET_CHILD_CONTAINERS_TEMPLATE = "com.eldanex.server.container.entity.LinkMatrixStorageManager.GET_CHILD_CONTAINERS_TEMPLATE";
    private static final String GET_PARENT_CONTAINERS_TEMPLATE = "com.eldanex.server.container.entity.LinkMatrixStorageManager.GET_PARENT_CONTAINERS_TEMPLATE";
    private static final String GET_CHILD_ROOT_CONTAINERS_TEMPLATE = "com.eldanex.server.container.entity.LinkMatrixStorageManager.GET_CHILD_ROOT_CONTAINERS_TEMPLATE";

    /**
     * Descendant lookups: the container variant binds containerId, the root variant binds tree_id
     * and is_detached, and all three bind the isAsset and isContainer flags.
     */
    private static final String GET_DESCENDANT_IDS_FOR_CONTAINER = "com.eldanex.server.container.entity.LinkMatrixStorageManager.GET_DESCENDANT_IDS_FOR_CONTAINER";
    private static final String GET_DESCENDANT_IDS_FOR_ROOT_CONTAINER = "com.eldanex.server.container.entity.LinkMatrixStorageManager.GET_DESCENDANT_IDS_FOR_ROOT_CONTAINER";
    private static final String GET_DESCENDANT_DELETED_IDS_FOR_CONTAINER = "com.eldanex.server.container.entity.LinkMatrixStorageManager.GET_DESCENDANT_DELETED_IDS_FOR_CONTAINER";

    private static final String DELETE_PARENTS = "com.eldanex.server.container.entity.LinkMatrixStorageManager.DELETE_PARENTS";
    private static final String RETRIEVE_ALL_PARENTS_QUERY = "com.eldanex.server.container.entity.LinkMatrixStorageManager.RETRIEVE_ALL_PARENTS_QUERY";

    /**
     * Finds the rows where id is the child, turns them into transfer objects, and lets
     * NestedTreeUtils derive one interval search per parent position; the rows matched by any of
     * those searches are then projected to their distinct childId values. The batching helper
     * applies the searches through the search property in chunks, and the HashSet removes ids that
     * turn up in more than one chunk.
     */
    public Set<TeamsIdentifier> retrieveParentIds(TeamsIdentifier id, StorageContext context) throws BaseTeamsException {
        log.trace(">>retrieveLinkMatrixes(List search)");
        Session session = context.getHibernateSession();
        List<LinkMatrixEntity> links = getContainersByChildId(id, context);
        // No link rows means the id has no placement at all, which is reported as an error instead
        // of returning an empty set.
        if(links != null && !links.isEmpty()){
            List<LinkMatrix> list = ContainerUtils.extractTransferObjects(links);
            Set<LinkMatrixSearch> parents = NestedTreeUtils.getParentSearchesObjects(list);
            CriteriaBean cr = new CriteriaBean( session, LinkMatrixEntity.class );
            cr.setProjection(Projections.distinct(Projections.property("node.childId")));
            List result = HibernateUtil.executeComplexBatchableCriteria(cr, new ArrayList<LinkMatrixSearch>(parents), context, "search");
            return new HashSet<TeamsIdentifier>(result);
        } else {
            throw new BaseTeamsException("message.error.container.default", "Id supplied is not a container or not exists");
        }
    }

    /**
     * Counts how many distinct parent ids hold childId. Rows at the top of a tree have a null
     * parentId, and COUNT(DISTINCT) skips nulls in SQL, so top-level placements are not counted.
     */
    public long getImmediateParentCount(TeamsIdentifier childId, ChildFilter filter, SecuritySession security, StorageContext context) throws BaseTeamsException {


        Session session = context.getHibernateSession();
        Filter f = null;
        // A Hibernate filter stays enabled on the session until it is disabled, so it is switched
        // on only for this count and switched off again before returning; otherwise later queries
        // on the same session would also be filtered.
        if(filter != ChildFilter.NONE) {
            f = session.enableFilter(filter.getFilterName());
            f.setParameter(filter.getParamName(), security.getUserId().getTeamsId());
        }

        Criteria cr = session.createCriteria(LinkMatrixEntity.class);
        cr.setProjection(Projections.countDistinct("node.parentId"));
        cr.add(Restrictions.eq("node.childId", childId));
        Number result = (Number) cr.uniqueResult();

        if(f != null) {
            session.disableFilter(filter.getFilterName());
        }

        return result.longValue();
    }

    /**
     * Lists the direct parents of childId within the public tree and the session user's tree,
     * returning top-level placements as RootIdentifier values built from the tree id and detached
     * flag of the row.
     */
    public List<TeamsIdentifier> getImmediateParentIds(TeamsIdentifier childId, ChildFilter filter, SecuritySession security, StorageContext context) throws BaseTeamsException {

        //this is public tree id + user tree
        List<String> treeIds = new ArrayList<String>();
        treeIds.add(NestedTreeUtils.PUBLIC_TREE_ID.asString());
        treeIds.add(security.getUserId().getTeamsId());

        Session session = context.getHibernateSession();
        Filter f = null;
        // System administrators skip the filter, so they see parents the filter would hide; the
        // tree-id restriction below still applies to them.
        if(filter != ChildFilter.NONE && !security.isSystemAdministrator()) {
            f = session.enableFilter(filter.getFilterName());
            f.setParameter(filter.getParamName(), security.getUserId().getTeamsId());
        }

        Criteria cr = session.createCriteria(LinkMatrixEntity.class);
        ProjectionList projectionList = Projections.projectionList();
        projectionList.add(Projections.property("node.parentId"));
        projectionList.add(Projections.property("node.treeDescriptor.treeId.teamsId"));
        projectionList.add(Projections.property("node.treeDescriptor.detached"));
        // Rows are made distinct over parent id, tree id and detached flag together, so one row
        // per distinct combination comes back.
        cr.setProjection(Projections.distinct(projectionList));
        cr.add(Restrictions.eq("node.childId", childId));
        cr.add(Restrictions.in("node.treeDescriptor.treeId.teamsId", treeIds));
        List<Object[]> result = (List<Object[]>) cr.list();

        if(f != null && !security.isSystemAdministrator()) {
            session.disableFilter(filter.getFilterName());
        }

        List<TeamsIdentifier> parentIds = new ArrayList<TeamsIdentifier>();
        // Each row is laid out as [parentId, treeId, detached]. Example: a child placed under
        // container C and at the top of the user's attached tree yields C and
        // RootIdentifier(userTreeId, false), in query order.
        for(Object[] row : result){
            if(row[0] != null){
                parentIds.add((TeamsIdentifier) row[0]);
            }else{
                parentIds.add(new RootIdentifier((String) row[1], ((Boolean)row[2]).booleanValue()));
            }
        }
        return parentIds;
    }

    /**
     * Fetches every row matching any of the searches, in chunks on the search property, and then
     * sorts the combined list so the deepest rows come first.
     */
    public List<LinkMatrixEntity> retrieveLinkMatrixes(Set<LinkMatrixSearch> search, StorageContext context) throws BaseTeamsException {
        log.trace(">>retrieveLinkMatrixes()");
        List<LinkMatrixEntity> entities;
        try {
            Session session = context.getHibernateSession();
            CriteriaBean cr = new CriteriaBean( session, LinkMatrixEntity.class );
            ArrayList list = new ArrayList<LinkMatrixSearch>(search);
            entities = (List<LinkMatrixEntity>)HibernateUtil.executeComplexBatchableCriteria(cr, list, context, "search");
            if(entities != null){
                // Sorting is done in memory after all chunks are merged, because each chunk query
                // on its own cannot order the whole result. Example: levels 1, 3, 2 come out as 3,
                // 2, 1.
                Collections.sort(entities, new Comparator<LinkMatrixEntity>() {
                    public int compare(LinkMatrixEntity lm1, LinkMatrixEntity lm2){
                        int level1 = (int)lm1.getNode().getData().getLevel();
                        int level2 = (int)lm2.getNode().getData().getLevel();
                        return level2 - level1;
                    }
                });
            }
        } catch ( HibernateException e ) {
            throw new BaseTeamsException("message.error.container.unable-to-get-child-assets", "error occured while gretrieveing link matrixes", e);
        }
        log.trace("<<retrieveLinkMatrixes()");
        return entities;

    }
    /**
     * Rebuilds the container chain above each link as LinkMatrix entries. For each kept link it
     * takes the interval path from NestedTreeUtils, turns every step into a search, and looks up
     * the container rows at those steps. Each returned row is matched back to the path step with
     * the same a11 and a21, and an entry is created that carries the path's interval data. The
     * result is ordered deepest first.
     */
    public List<LinkMatrix> retrievePathForAsset(List<LinkMatrix> links, boolean useIndexerRules, StorageContext context, SecuritySession secSession) throws BaseTeamsException {
        log.debug(">>retrievePathForAsset");
        List<List<NestedIntervalData>> pathDataList = new ArrayList<List<NestedIntervalData>>();
        List<LinkMatrix> pathList = new ArrayList<LinkMatrix>();

        //compile list of parent searches
        Set<LinkMatrixSearch> parents = new HashSet<LinkMatrixSearch>();
        for(LinkMatrix l : links) {
            // A link is kept when indexer rules are on, when it lies in the public tree, or when
            // it lies in the session user's own tree; links in other users' trees contribute no
            // path.
            if (! useIndexerRules && ! NestedTreeUtils.PUBLIC_TREE_ID.equals(l.getTreeDescriptor().getTreeId()) && ! secSession.getUserId().equalsId(l.getTreeDescriptor().getTreeId())) {
                continue; // this path is from a user tree and we don't want user paths
            }
            List<NestedIntervalData> path  = NestedTreeUtils.getPath(l.getData());
            for(NestedIntervalData data : path) {
                // Only a11 and a21 are set on the search, together with the tree descriptor, so a
                // step is found by its position numbers within the link's tree.
                LinkMatrixSearch search = new LinkMatrixSearch();
                search.setA11(data.getA11());
                search.setA21(data.getA21());
                search.setTreeDescriptor(l.getTreeDescriptor()); //need to have a tree descriptor for this search to work
                parents.add(search);
            }
            // After the reverse, element 0 of each path is the one treated below as the top
            // container (rootContainer), and every row is checked against it first.
            Collections.reverse(path);
            pathDataList.add(path);
        }
        // Levels are overwritten with the position in the reversed path, from 1 at the top.
        // Example: a path of three steps gets levels 1, 2, 3. These same objects later become the
        // data of the returned entries, so the returned levels are path positions, not the stored
        // levels.
        for(List<NestedIntervalData> pathData : pathDataList) {
            for(int i = 0; i < pathData.size(); i++) {
                pathData.get(i).setLevel(i + 1);
            }
        }

        try {
            Session session = context.getHibernateSession();
            CriteriaBean cr = new CriteriaBean( session, LinkMatrixEntity.class );
            ProjectionList projectionList = Projections.projectionList();
            projectionList.add(Projections.property("id.a11"));
            projectionList.add(Projections.property("id.a21"));
            projectionList.add(Projections.property("id.childIdString"));
            projectionList.add(Projections.property("id.treeIdString"));
            projectionList.add(Projections.property("id.detached"));
            cr.setProjection(projectionList);
            // Only container rows are wanted; the asset itself is not part of its own path.
            cr.add(Restrictions.eq("node.asset", false));

            ArrayList list = new ArrayList<LinkMatrixSearch>(parents);
            List<Object[]> linkMatrixIDList = (List<Object[]>)HibernateUtil.executeComplexBatchableCriteria(cr, list, context, "search");

            // Each row is laid out as [a11, a21, childIdString, treeIdString, detached], following
            // the projection list above.
            for(Object[] id : linkMatrixIDList){
                NestedIntervalData childData = new NestedIntervalData();
                TreeDescriptor treeDescriptor = new TreeDescriptor();
                treeDescriptor.setTreeId(new TeamsIdentifier((String) id[3]));
                treeDescriptor.setDetached((Boolean)id[4]);

                //to compare colum low and upper values and and prepare LinkMatrix
                childData.setA11((BigInteger) id[0]);
                childData.setA21((BigInteger) id[1]);
                // Every returned row is checked against every path, so a container shared by
                // several paths yields an entry for each matching path step, subject to the
                // contains check.
                for(int i=0; i < pathDataList.size(); i++) {
                    if(pathDataList.get(i).size() != 0){
                        NestedIntervalData rootContainer = pathDataList.get(i).get(0);
                        //check if rootcontainer same as child .. then return the plain path
                        if(childData.getA11().equals(rootContainer.getA11()) && childData.getA21().equals(rootContainer.getA21())){
                            LinkMatrix pathEntry = new LinkMatrix();
                            pathEntry.setAsset(false);
                            pathEntry.setChildId(new TeamsIdentifier((String) id[2]));
                            pathEntry.setTreeDescriptor(treeDescriptor);
                            pathEntry.setData(rootContainer);
                            // contains depends on LinkMatrix equality, which keeps a container
                            // found through several searches from being listed twice.
                            if(!pathList.contains(pathEntry)){
                                pathList.add(pathEntry);
                            }
                        }
                        // check if found container is descendent of root, then add its matching path entries
                        if(NestedTreeUtils.isDescendant(rootContainer, childData)){
                            // Within a path, the row is matched to its step by comparing both a11
                            // and a21, and the path's own data object is attached so the entry
                            // carries the level assigned above.
                            for(int j=0; j < pathDataList.get(i).size(); j++){
                                if(childData.getA11().equals(pathDataList.get(i).get(j).getA11()) && childData.getA21().equals(pathDataList.get(i).get(j).getA21())){
                                    LinkMatrix pathEntry = new LinkMatrix();                    
                                    pathEntry.setAsset(false);
                                    pathEntry.setChildId(new TeamsIdentifier((String) id[2]));
                                    pathEntry.setTreeDescriptor(treeDescriptor);
                                    pathEntry.setData(pathDataList.get(i).get(j));
                                    if(!pathList.contains(pathEntry)){
                                        pathList.add(pathEntry);
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // Deepest entries come first and the top container comes last. The level difference is
            // cast to int, which is enough for tree depths.
            Collections.sort(pathList, new Comparator<LinkMatrix>() {
                public int compare(LinkMatrix o1, LinkMatrix o2) {
                    return (int)(o2.getData().getLevel() - o1.getData().getLevel());
                }
            });

        } catch ( HibernateException e ) {
            throw new BaseTeamsException("message.error.container.unable-to-get-child-assets", "error occured while gretrieveing link matrixes", e);
        }

        log.debug("<<retrievePathForAsset");

        return pathList;
    }

    /**
     * Maps each requested parent to the visible container children directly under it, with the
     * name and content state of each child. The parents are queried in chunks of 1000 so that no
     * single IN list grows beyond that size. The map starts with empty entries for the attached
     * and detached tops of both the public tree and the user's tree.
     */
    public Map<TeamsIdentifier, Set<LightContainer>> retrievePathWithChildren(Set<TeamsIdentifier> parents, StorageContext context, SecuritySession secSession) throws BaseTeamsException {
		log.debug(">>retrievePathWithChildren");

        // break up parents into batches of 1000 to limit the parameters of the IN statement
        Iterator<TeamsIdentifier> parentsIdIterator = parents.iterator();
        Set<TeamsIdentifier> parentIdsBatched = new HashSet<TeamsIdentifier>();
        List<Object[]> ancestorRecords = new ArrayList<Object[]>();
        // The counter starts at 1, so a chunk is sent after every 1000th id. Example: 2500 parents
        // produce calls after ids 1000 and 2000, and the remaining 500 go out after the loop.
        int i = 1;
        while(parentsIdIterator.hasNext()) {
            parentIdsBatched.add(parentsIdIterator.next());
            if(i%1000 == 0) {
                ancestorRecords.addAll(retrievePathWithChildrenBatched(parentIdsBatched, context, secSession));
                // Reusing the set is fine because the chunk call has already built, bound and run
                // its query before returning.
                parentIdsBatched.clear();
            }
            i++;
        }
        if(! parentIdsBatched.isEmpty()) {
            ancestorRecords.addAll(retrievePathWithChildrenBatched(parentIdsBatched, context, secSession));
        }

        Map<TeamsIdentifier, Set<LightContainer>> parentToChildrenMap = new HashMap<TeamsIdentifier, Set<LightContainer>>();
        // Seeding the four tree-top keys lets a caller read those entries as empty sets instead of
        // null even when no rows come back for them.
        parentToChildrenMap.put(new RootIdentifier(NestedTreeUtils.PUBLIC_TREE_ID.asString(), true), new HashSet<LightContainer>());
        parentToChildrenMap.put(new RootIdentifier(NestedTreeUtils.PUBLIC_TREE_ID.asString(), false), new HashSet<LightContainer>());
        parentToChildrenMap.put(new RootIdentifier(secSession.getUserId().asString(), true), new HashSet<LightContainer>());
        parentToChildrenMap.put(new RootIdentifier(secSession.getUserId().asString(), false), new HashSet<LightContainer>());

        // Rows follow the select of retrievePathWithChildrenBatched: [childId, parentId, treeId,
        // detached, name, contentState].
        for(Object[] id : ancestorRecords){
            TreeDescriptor treeDescriptor = new TreeDescriptor();
            treeDescriptor.setTreeId(new TeamsIdentifier((String) id[2]));
            treeDescriptor.setDetached((Boolean)id[3]);

            TeamsIdentifier parentId = (TeamsIdentifier)id[1];
            // A null parent means the child sits at the top of a tree, so it is filed under the
            // RootIdentifier for that tree and detached flag.
            if(parentId == null){
                parentId = new RootIdentifier(treeDescriptor.getTreeId().asString(), treeDescriptor.isDetached());
            }

            AssetIdentifier childId = new AssetIdentifier((String) id[0]);
            String name = (String)id[4];
            String contentState = (String)id[5];
            LightContainer container = new LightContainer();
            container.setName(name);
            container.setId(childId);
            // The query joins the link's childId to the UOI's original id, so the child id read
            // from the row is already the original id and serves for both fields.
            container.setOriginalUoiId(childId);
            container.setContainerState(contentState);
            // Keys other than the seeded roots get their set the first time a child for them
            // appears.
            if(parentToChildrenMap.get(parentId) == null) {
                parentToChildrenMap.put(parentId, new HashSet<LightContainer>());
            }
            parentToChildrenMap.get(parentId).add(container);
        }

        log.debug("<<retrievePathWithChildren");
        return parentToChildrenMap;
    }

    /**
     * Builds and runs one HQL query that joins container link rows to their UOI rows and keeps
     * those whose parent is in the given set. For a RootIdentifier it also ORs in a match on
     * top-level rows of that tree. Parameter names are numbered per id, and all values are bound
     * from a map by type after the text is complete.
     */
    public List<Object[]> retrievePathWithChildrenBatched(Set<TeamsIdentifier> parents, StorageContext context, SecuritySession secSession) throws BaseTeamsException {
		log.debug(">>retrievePathWithChildrenBatched");

        Map<String, Object> bindParams = new HashMap<String, Object>();
        Session session = context.getHibernateSession();
        StringBuffer queryStr = new StringBuffer();

        queryStr.append( "select linkmatrix.id.childIdString, linkmatrix.node.parentId,  linkmatrix.id.treeIdString, linkmatrix.id.detached, uoi.name, uoi.contentState " );

        queryStr.append(" from LinkMatrixEntity linkmatrix, com.eldanex.server.uoi.entity.UoiEntity uoi");
        queryStr.append(" where");
        // The child is joined on the original UOI id, and only container rows are kept.
        queryStr.append(" linkmatrix.node.childId = uoi.originalUoiId and linkmatrix.node.asset='N' ");

        //if admin, show everything, else go through security governed by user session
        if(! secSession.isSystemAdministrator())
        {
            queryStr.append(" and exists ");
            queryStr.append(" (select 1 from com.eldanex.server.security.entity.UserGroupUserEntity uguEntity, com.eldanex.server.security.entity.SecurityPolicyUOISEntity spuEntity, com.eldanex.server.security.entity.SecurityPermissionsEntity spEntity");
            queryStr.append(" where");
            queryStr.append(" spEntity.securityPermissions.securityPolicyIdAsLong = spuEntity.securityPolicyUOI.secPolicyId");
            queryStr.append(" and spEntity.securityPermissions.userGroupIdAsLong = uguEntity.userGroupUser.userGroupId");
            queryStr.append(" and spuEntity.securityPolicyUOI.uoiId = uoi.id ");
            queryStr.append(" and spEntity.assetViewPermission='Y'");
            queryStr.append(" and uguEntity.userGroupUser.userId=:sessionUserId)");
            bindParams.put("sessionUserId", secSession.getUserId().asString());
        }
       
        int paramIndex = 0;
        queryStr.append(" and (linkmatrix.node.parentId in (");
        StringBuffer rootIdClause = new StringBuffer();

        for(TeamsIdentifier parentId : parents) {
            if(parentId instanceof RootIdentifier) {
                // The tree id appears in a parameter name, so its dots are replaced with
                // underscores to keep the name usable. Example: a root of tree T.1 adds "or (
                // parentId is null and treeIdString=:tree_idT_1".
                rootIdClause.append("or ( linkmatrix.node.parentId is null and linkmatrix.id.treeIdString=:tree_id"+((RootIdentifier)parentId).getTreeId().replace('.', '_') );

                // The detached condition is added only for attached roots; a detached root is
                // matched on tree id alone, so top-level rows of that tree match whatever their
                // detached flag.
                if (! ((RootIdentifier)parentId).isDetached()) {
                    rootIdClause.append("  and linkmatrix.id.detached = :detached_" + (((RootIdentifier)parentId).isDetached() ? "Y" : "N"));
                    bindParams.put("detached_" + (((RootIdentifier)parentId).isDetached() ? "Y" : "N"), ((RootIdentifier)parentId).isDetached());
                }
                rootIdClause.append(")");
                bindParams.put("tree_id" + ((RootIdentifier)parentId).getTreeId().replace('.', '_'), ((RootIdentifier)parentId).getTreeId());
            }
            // Every parent, roots included, also lands in the IN list as its asString value, which
            // is why the IN list is never empty for a non-empty input.
            queryStr.append(":parentId_" + paramIndex + ",");
            bindParams.put("parentId_" + paramIndex++, parentId.asString());
        }

        // take off last comma
        queryStr.deleteCharAt( queryStr.length() - 1 );
        queryStr.append(")");

        if(rootIdClause != null && rootIdClause.length() != 0) {
            queryStr.append(rootIdClause.toString());
        }

        queryStr.append(")");
        Query query = session.createQuery( queryStr.toString() );

        // The values placed in the map here are Strings and Booleans, so each is bound with its
        // matching typed setter.
        for(Map.Entry<String, Object> bindParam : bindParams.entrySet()) {
            if(bindParam.getValue() instanceof BigInteger) {
                query.setBigInteger(bindParam.getKey(), (BigInteger)bindParam.getValue());
            }
            else if(bindParam.getValue() instanceof String){
                query.setString(bindParam.getKey(), (String)bindParam.getValue());
            }
            else if(bindParam.getValue() instanceof Boolean){
                query.setBoolean(bindParam.getKey(), (Boolean)bindParam.getValue());
            }
        }

        log.debug("<<retrievePathWithChildrenBatched");
        return query.list();
    }



    /**
     * Returns those of the given children that have at least one row that is not detached and
     * whose a22 is non-zero, checking the ids in chunks on node.childId.
     */
    public Set<TeamsIdentifier> getContainersWithParents(StorageContext context, NestedTreeUtils.OriginalUoiList containersToCheckParents) throws BaseTeamsException {
        Session session = context.getHibernateSession();

        CriteriaBean existingParents = new CriteriaBean( session, LinkMatrixEntity.class );
        existingParents.setProjection( Projections.distinct( Projections.property( "node.childId" ) ) );
        existingParents.add( Restrictions.ne( "node.treeDescriptor.detached", true ) );
        existingParents.add( Restrictions.ne( "node.data.a22", BigInteger.ZERO ) );
        List<TeamsIdentifier> haveParents = HibernateUtil.executeBatchableCriteria(existingParents, containersToCheckParents, context, "node.childId");
        return new HashSet<TeamsIdentifier>( haveParents );
    }

    /**
     * Loads the container table rows for the given ids, converted to strings first, because the
     * container table's id property holds the id as a string.
     */
    public List<ContainerTableEntity> getContainerTableObjects(StorageContext context, NestedTreeUtils.OriginalUoiList newChildrenList) throws BaseTeamsException {
        Session session = context.getHibernateSession();
        CriteriaBean cr = new CriteriaBean(session, ContainerTableEntity.class);
        List<String> idList = ContainerUtils.toStringList(newChildrenList);
        return (List<ContainerTableEntity>)HibernateUtil.executeBatchableCriteria(cr, idList, context, "id");
    }

    /**
     * Tells which of the candidate children already sit directly under parentId; for a root this
     * means top-level rows with the root's tree id and detached flag.
     */
    public Set<TeamsIdentifier> getCurrentChildren(TeamsIdentifier parentId, StorageContext context, NestedTreeUtils.OriginalUoiList newChildrenList) throws BaseTeamsException {
        Session session = context.getHibernateSession();

        CriteriaBean crExisitingChildren = new CriteriaBean( session, LinkMatrixEntity.class );
        crExisitingChildren.setProjection( Projections.distinct( Projections.property( "node.childId" ) ) );
        if(parentId instanceof RootIdentifier){
            RootIdentifier root = (RootIdentifier)parentId;
            crExisitingChildren.add( Restrictions.isNull( "node.parentId" ) );
            crExisitingChildren.add( Restrictions.eq( "node.treeDescriptor.treeId.teamsId", root.getTreeId()));
            crExisitingChildren.add( Restrictions.eq( "node.treeDescriptor.detached", root.isDetached() ) );
        } else {
            crExisitingChildren.add( Restrictions.eq( "node.parentId", parentId ) );
        }
        // Only the candidate ids are checked, in chunks, so the result is the part of
        // newChildrenList that is already linked, each id once.
        List<TeamsIdentifier> exisitingChildrenList = HibernateUtil.executeBatchableCriteria(crExisitingChildren, newChildrenList, context, "node.childId");
        return new HashSet<TeamsIdentifier>( exisitingChildrenList );
    }


    /**
     * Maps the id string of each UOI version to its original UOI id; ids with no UOI row are
     * simply absent from the map.
     */
    public Map<String,TeamsIdentifier> getOriginalUoiIdMap(NestedTreeUtils.UoiList children, StorageContext context) throws BaseTeamsException {
        CriteriaBean cr = new CriteriaBean( context.getHibernateSession(), UoiEntity.class );
        cr.setProjection( Projections.projectionList()
                .add( Projections.property( "id" ) )
                .add( Projections.property( "originalUoiId" ) ) );
        List<String> idList = ContainerUtils.toStringList(children);
        List<Object[]> existing = HibernateUtil.executeBatchableCriteria(cr, idList, context, "id");
        Map<String,TeamsIdentifier> originalUoiIds = new HashMap<String,TeamsIdentifier>( existing.size() );
        for ( Object[] r : existing ) {
            originalUoiIds.put( (String)r[0], (TeamsIdentifier)r[1] );
        }
        return originalUoiIds;
    }

    /**
     * Maps original UOI ids to the id of their latest version only, so each original id yields at
     * most one entry per latest version row.
     */
    public Map<TeamsIdentifier,String> getUoiIdMap(List<? extends TeamsIdentifier> children, StorageContext context) throws BaseTeamsException {
        CriteriaBean cr = new CriteriaBean( context.getHibernateSession(), UoiEntity.class );
        cr.setProjection( Projections.projectionList()
                .add( Projections.property( "originalUoiId" ) )
                .add( Projections.property( "id" ) ) );
        cr.add( Restrictions.eq( "latestUoiVersion", true ) );
        List<Object[]> existing = HibernateUtil.executeBatchableCriteria(cr, children, context, "originalUoiId");
        Map<TeamsIdentifier,String> uoiIds = new HashMap<TeamsIdentifier,String>( existing.size() );
        for ( Object[] r : existing ) {
            uoiIds.put( (TeamsIdentifier)r[0], (String)r[1] );
        }
        return uoiIds;
    }

    /**
     * Gets all the links for a list of child ids at once.
     * @param children
     * @param childType
     * @param secSession
     * @param context
     * @return the matching links
     */

    public List<LinkMatrixEntity> getLinksForChildIds(NestedTreeUtils.OriginalUoiList children, ChildType childType, SecuritySession secSession, StorageContext context) throws BaseTeamsException {
        // Restricts by child type when it is CONTAINERS or ASSETS; any other type applies no asset
        // restriction.
        Session session = context.getHibernateSession();
        CriteriaBean cr = new CriteriaBean( session, LinkMatrixEntity.class, "lm" );

        if(childType == ContainerConstants.ChildType.CONTAINERS) {
            cr.add(Restrictions.eq("lm.node.asset", false));
        }else if(childType == ContainerConstants.ChildType.ASSETS) {
            cr.add(Restrictions.eq("lm.node.asset", true));
        }

        //if admin, show everything, else go through security governed by user session
        if(! secSession.isSystemAdministrator())
        {
            List<String>  treeIds = new ArrayList<String>();
            treeIds.add(NestedTreeUtils.PUBLIC_TREE_ID.toString());
            treeIds.add(secSession.getUserId().toString());
            cr.add(Expression.in("lm.node.treeDescriptor.treeId.teamsId",treeIds));
        }       
        return (List<LinkMatrixEntity>)HibernateUtil.executeBatchableCriteria(cr, children, context, "lm.node.childId");
    }

    /**
     * Returns the number for a new child under parent, one above the value found by the named
     * query for the parent's a11, a21, tree id and detached flag. An empty result, null or zero is
     * replaced by 2, so the first child gets 3. Example: a query value of 7 gives 8.
     */
    public Long getNewChildPlacement(LinkMatrix parent, StorageContext context) throws BaseTeamsException {
        log.trace( ">>getNewChildPlacement()" );
        Session hibernateSession = context.getHibernateSession();
        Long maxChildNumber = null;
        try {
            Query query = hibernateSession.getNamedQuery( RETRIEVE_NEW_PLACEMENT_QUERY );
            query.setParameter("parent_a11", parent.getData().getA11());
            query.setParameter("parent_a21", parent.getData().getA21());
            query.setParameter("treeId", parent.getTreeDescriptor().getTreeId().getTeamsId());
            query.setParameter("isDetached", parent.getTreeDescriptor().isDetached());
            List list = query.list();
            if ( list.size() > 0 && query.list().get( 0 ) != null ) {
                maxChildNumber = ( (BigInteger)query.list().get( 0 ) ).longValue();
            }

        } catch ( HibernateException e ) {
            throw new BaseTeamsException( "message.error.container.unable-to-get-containers",
                                          "error occured while getting the placement number for a new child", e );
        }
        if ( maxChildNumber == null || maxChildNumber == 0 ) {
            maxChildNumber = new Long( 2 );
        }
        log.trace( "<<getNewChildPlacement()" );
        return maxChildNumber + 1;
    }

    /**
     * The link rows returned are those where the given id is the child. The id is first mapped
     * to its original UOI id.
     */
    public List<LinkMatrixEntity> getContainersByChildId(TeamsIdentifier childId, StorageContext context) throws BaseTeamsException {
        log.trace( ">>getParentContainerIDRows()" );
        Session hibernateSession = context.getHibernateSession();
        List<LinkMatrixEntity> nestedTreeNodeEntities;
        // The given id is mapped to its original UOI id first, because link rows store original
        // ids; if the id has no UOI row, get returns null and that null is what gets bound.
        TeamsIdentifier originalId = getOriginalUoiIdMap(new NestedTreeUtils.UoiList(childId.asTeamsIdList()), context).get(childId.getTeamsId());
        try {
            Query query = hibernateSession.getNamedQuery( RETRIEVE_CONTAINERS_BY_CHILD_QUERY );

            query.setParameter( "parentContainerId", originalId );

            nestedTreeNodeEntities = query.list();
            log.debug( "Retrieved rows with parent container" );
        } catch ( HibernateException e ) {
            throw new BaseTeamsException( "message.error.container.unable-to-get-child-assets",
                                          "error occured while getting parent container rows", e );
        }
        log.trace( "<<getParentContainerIDRows()" );
        return nestedTreeNodeEntities;
    }

    /**
     * Saves the given links and moves each container child to the tree of its new link.
     *
     * @param childNodes
     * @param context
     * @throws BaseTeamsException
     */
    public void saveChildAttachment(List<LinkMatrix> childNodes, StorageContext context) throws BaseTeamsException {
        log.trace( ">>saveChildAttachment()" );
        Session hibernateSesison = context.getHibernateSession();
        try {
            // Each link is wrapped in a new entity, and for container children the container table
            // row is loaded so its tree id can follow the tree of the new link.
            List<LinkMatrixEntity> childAssetNodeEntities = new ArrayList<LinkMatrixEntity>( childNodes.size() );
            List<ContainerTableEntity> containerTableEntityList = new ArrayList<ContainerTableEntity>();
            for ( LinkMatrix childNode : childNodes ) {
                // set all of the properties of the assetNode
                LinkMatrixEntity linkMatrixEntity = new LinkMatrixEntity();
                linkMatrixEntity.setNode( childNode );
                childAssetNodeEntities.add( linkMatrixEntity );
                if(!childNode.isAsset()) {
                    // Asset children have no container table row, which is why only container
                    // children are looked up here.
                    ContainerTableEntity containerTableEntity = hibernateSesison.get(ContainerTableEntity.class, childNode.getChildId().asString());
                    // Only rows whose tree id actually changes are collected, so the batch update
                    // touches just the containers that moved to another tree.
                    if(!containerTableEntity.getTreeId().equals(childNode.getTreeDescriptor().getTreeId())) {
                        containerTableEntity.setTreeId(childNode.getTreeDescriptor().getTreeId());
                        containerTableEntityList.add(containerTableEntity);
                    }
                }
            }
            // Links are saved before the container updates are sent, and both go through the same
            // session.
            HibernateUtil.batchSaveEntities( childAssetNodeEntities, hibernateSesison );
            if(!containerTableEntityList.isEmpty()) {
                HibernateUtil.batchUpdateEntities(containerTableEntityList, hibernateSesison);
            }
        } catch ( HibernateException e ) {
            throw new BaseTeamsException( "message.error.container.unable-to-get-containers", "error occured while saving the child", e );
        } catch ( BaseTeamsException bte ) {
            // These texts are the SQL Server truncation message and the Oracle errors for a value
            // too large for its column or precision; they are rethrown under a message key that
            // says a field was too long, and every other failure is rethrown unchanged.
            if ( bte.getCause() != null && bte.getCause().getMessage() != null && ( bte.getCause().getMessage().contains( "String or binary data would be truncated" ) || bte.getCause().getMessage().contains( "ORA-12899" ) || bte.getCause().getMessage().contains( "ORA-01438" ) ) ) {
                throw new BaseTeamsException( "message.error.container.child.database-field-exceeded", "Unable to set child for a given container: " + bte, bte );
            }
            throw bte;

        }

        log.trace( "<<saveChildAttachment()" );
    }

    
    /**
     * Returns the children that still have a placement other than the one under exceptParent,
     * meaning at least one row that does not belong to that parent.
     */
    public NestedTreeUtils.OriginalUoiList hasOtherParents(TeamsIdentifier exceptParent, NestedTreeUtils.OriginalUoiList children, StorageContext context) throws BaseTeamsException {
        Session session = context.getHibernateSession();
        CriteriaBean cr = new CriteriaBean( session, LinkMatrixEntity.class );
        cr.setProjection( Projections.distinct( Projections.property( "node.childId" ) ) );
        // For a root, a row belongs to that parent only when it is top-level in the same tree with
        // the same detached flag, so the negated conjunction keeps every other row.
        if ( exceptParent instanceof RootIdentifier ) {
            RootIdentifier root = (RootIdentifier) exceptParent;
            Conjunction c = Restrictions.conjunction();
            c.add( Restrictions.isNull( "node.parentId" ) );
            c.add( Restrictions.eq( "node.treeDescriptor.treeId.teamsId", root.getTreeId() ) );
            c.add( Restrictions.eq( "node.treeDescriptor.detached", root.isDetached() ) );
            cr.add( Restrictions.not( c ) );
        } else {
            // The not-equal test alone would drop rows with a null parentId, because SQL
            // comparisons with null are never true; the isNull branch keeps top-level rows counted
            // as other parents.
            Disjunction d = Restrictions.disjunction();
            d.add( Restrictions.isNull( "node.parentId" ) );
            d.add( Restrictions.ne( "node.parentId", exceptParent ) );
            cr.add( d );
        }
        return new NestedTreeUtils.OriginalUoiList(HibernateUtil.executeBatchableCriteria(cr, children, context, "node.childId"));
    }

    /**
     * Returns one page of the link rows directly under a parent, ordered by sequence number,
     * optionally limited to assets or containers.
     */
    public List<LinkMatrixEntity> getChildLinksForParentIds(TeamsIdentifier parentContainerId, int startIndex, int count, ChildType childType, StorageContext context) throws BaseTeamsException {
        log.trace( ">>getChildIds()" );
        List<LinkMatrixEntity> result = null;

        try {
            Session hibernateSession = context.getHibernateSession();

            Criteria cr = hibernateSession.createCriteria( LinkMatrixEntity.class );
            if(parentContainerId instanceof RootIdentifier) {
                RootIdentifier root = (RootIdentifier)parentContainerId;
                cr.add(Restrictions.isNull("node.parentId"));
                cr.add(Restrictions.eq("node.treeDescriptor.treeId.teamsId", root.getTreeId()));
                cr.add(Restrictions.eq("node.treeDescriptor.detached", root.isDetached()));
            } else {
                cr.add( Restrictions.eq( "node.parentId", parentContainerId ) );
            }

            // Any child type other than ASSETS or CONTAINERS adds no restriction, so both kinds
            // are returned.
            switch ( childType ) {
                case ASSETS:
                    cr.add( Restrictions.eq( "node.asset", true ) );
                    break;
                case CONTAINERS:
                    cr.add( Restrictions.eq( "node.asset", false ) );
                    break;
            }

            // A start of 0 or less means no offset, and a count of 0 or less means no limit.
            // Example: start 20 and count 10 return the 21st through 30th children.
            if ( startIndex > 0 ) {
                cr.setFirstResult( startIndex );
            }
            if ( count > 0 ) {
                cr.setMaxResults( count );
            }

            cr.addOrder( Order.asc( "node.sequenceNumber" ) );

            result = cr.list();

            log.debug( "Retrieved child ids" );
        } catch ( HibernateException e ) {

            e.printStackTrace();
            throw new BaseTeamsException( "message.error.container.default", "error occured while retrieveing child ids", e );
        }

        log.trace( "<<getChildIds()" );
        return result;
    }


    /**
     * Same as the overload below with no asset filter, so deleted children are not excluded.
     */
    public Map<TeamsIdentifier,String> getChildIdsForParentIds(TeamsIdentifier parentContainerId, int startIndex, int count, ChildType childType, List<ContainerChildSortCriteria> sortOrders, StorageContext context, SecuritySession session) throws BaseTeamsException {
        return getChildIdsForParentIds(parentContainerId, startIndex, count, childType, sortOrders, null, context, session);
    }

    /**
     * As above, leaving out the children that the asset filter request excludes (e.g. deleted assets).
     */
    public Map<TeamsIdentifier,String> getChildIdsForParentIds(TeamsIdentifier parentContainerId, int startIndex, int count, ChildType childType, List<ContainerChildSortCriteria> sortOrders, AssetFilterRequest filterRequest, StorageContext context, SecuritySession session) throws BaseTeamsException {
        log.trace( ">>getChildIds()" );
        Map<TeamsIdentifier,String> uoiIds = null;

        try {
            // Paging is applied here on the query returned by getChildIdQuery; the index and count
            // passed along do not change its text.
            Query q = getChildIdQuery(parentContainerId, startIndex, count, childType, sortOrders, filterRequest, session, context);
            if ( startIndex > 0 ) {
                q.setFirstResult( startIndex );
            }

            if ( count > 0 ) {
                q.setMaxResults( count );
            }

            List<Object[]> result = q.list();
            // A LinkedHashMap keeps the order given by the sort criteria. Each row is
            // [originalUoiId, uoiId, ...], giving original id to current version id.
            uoiIds = new LinkedHashMap<TeamsIdentifier,String>( result.size() );
            for ( Object[] r : result ) {
                uoiIds.put( (TeamsIdentifier)r[0], (String)r[1] );
            }

            log.debug( "Retrieved filtered child ids" );
        } catch ( HibernateException e ) {
            e.printStackTrace();
            throw new BaseTeamsException( "message.error.container.default", "error occured while retrieveing child ids", e );
        }

        log.trace( "<<getChildIds()" );
        return uoiIds;
    }

    /**
     * This will give children Id to ContentType map
     *
     * @param parentContainerId : Id of parent
     * @param startIndex        : Paging start index
     * @param count             : Page size
     * @param childType
     * @param sortOrders        : list of sort criteria
     * @param context           : contains hibernate session
     * @param session           : for security policy info
     * @return children ids to ContentType map
     * @throws BaseTeamsException
     */
    public Map<TeamsIdentifier,String> getChildIdToContentTypeMap(TeamsIdentifier parentContainerId, int startIndex, int count, ChildType childType, List<ContainerChildSortCriteria> sortOrders, StorageContext context, SecuritySession session) throws BaseTeamsException {
        log.trace( ">>getChildIdToContentTypeMap()" );
        Map<TeamsIdentifier,String> uoiIds = null;

        try {
            // Uses the same query and paging as getChildIdsForParentIds, without an asset filter.
            Query q = getChildIdQuery(parentContainerId, startIndex, count, childType, sortOrders, null, session, context);
            if ( startIndex > 0 ) {
                q.setFirstResult( startIndex );
            }
            if ( count > 0 ) {
                q.setMaxResults( count );
            }
            List<Object[]> result = q.list();
            uoiIds = new LinkedHashMap<TeamsIdentifier,String>( result.size() );
            // Rows whose current version id is null are skipped, and the key is built from that
            // version id instead of the original id.
            for ( Object[] r : result ) {
                if((String)r[1] != null){
                    // r[5] is the dataTypeSort column from getChildIdQuery: 0 when uoi.dataType is
                    // set and 1 when it is null. Rows with 0 are labelled CONTAINER, and the
                    // others take their contentType from r[6].
                    if((Integer)r[5] == 0 ){ // if r[5] returns 1 then have content type
                        uoiIds.put(new TeamsIdentifier((String)r[1]), "CONTAINER");
                    } else {
                        uoiIds.put(new TeamsIdentifier((String)r[1]), (String)r[6]);
                        // r[6] returns content type for children
                    }
                }
            }          
            log.debug( "Retrieved filtered child ids" );
        } catch ( HibernateException e ) {
            e.printStackTrace();
            throw new BaseTeamsException( "message.error.container.default", "error occured while retrieveing child ids", e );
        }
        log.trace( "<<getChildIdToContentTypeMap()" );
        return uoiIds;
    }

    /**
     * Lists descendant ids below a container or below the top of a tree through one of two named
     * queries; the child type only sets the isAsset and isContainer flags those queries receive.
     */
    public List<TeamsIdentifier> getAllDescendantIdsForParent(TeamsIdentifier parentContainerId, ChildType childType, StorageContext context, SecuritySession session) throws BaseTeamsException {
        log.trace( ">>getAllDescendantIds()" );
        List<TeamsIdentifier> uoiIds = null;
        try {
            log.debug("Retrieving descendants for the container:" + parentContainerId);
            Session hibernateSession = context.getHibernateSession();

            Query query;
            if(parentContainerId instanceof RootIdentifier) {
                RootIdentifier rootContainerId = (RootIdentifier)parentContainerId;
                query = hibernateSession.getNamedQuery(GET_DESCENDANT_IDS_FOR_ROOT_CONTAINER);
                query.setParameter("tree_id", rootContainerId.getTreeId());
                query.setParameter("is_detached", rootContainerId.isDetached());
            } else {
                query = hibernateSession.getNamedQuery(GET_DESCENDANT_IDS_FOR_CONTAINER);
                query.setParameter("containerId", parentContainerId.toString());
            }

            // The flags are set as (isAsset, isContainer): ASSETS gives (true, true), CONTAINERS
            // gives (false, false), and ASSETS_AND_CONTAINERS gives (true, false). Any other type
            // sets neither flag.
            switch (childType) {
                case ASSETS:
                    query.setParameter("isAsset", true);
                    query.setParameter("isContainer", true);
                    break;
                case CONTAINERS:
                    query.setParameter("isAsset", false);
                    query.setParameter("isContainer", false);
                    break;
                case ASSETS_AND_CONTAINERS:
                    query.setParameter("isAsset", true);
                    query.setParameter("isContainer", false); 
                    break;
            }
            uoiIds = query.list();
        }catch(HibernateException e){
            throw new BaseTeamsException("message.error.container.default","error occured while retrieveing descendant ids for the container:"+parentContainerId, e);
        }
        log.trace( "<<getAllDescendantIds()" );
        return uoiIds;

    }

    /**
     * Works on a session passed in directly instead of a storage context, and supports only the
     * non-root container query.
     */
    public   List<TeamsIdentifier> getAllDescendantIdsForParentMarkedAsDeleted(TeamsIdentifier parentContainerId,Session session) throws BaseTeamsException {
        log.trace( ">>getAllDescendantIdsForParentMarkedAsDeleted()" );
        List<TeamsIdentifier> uoiIds = null;
        try {
            log.debug("Retrieving deleted descendants for the container:" + parentContainerId);
            Query query;
                query = session.getNamedQuery(GET_DESCENDANT_DELETED_IDS_FOR_CONTAINER);
                query.setParameter("containerId", parentContainerId.toString());

         // only  child which is marked as deleted
                query.setParameter("isAsset", true);
                query.setParameter("isContainer", false);
            uoiIds = query.list();
        }catch(HibernateException e){
            throw new BaseTeamsException("message.error.container.default","error occured while retrieveing descendant ids for the container:"+parentContainerId, e);
        }
        log.trace( "<<getAllDescendantIdsForParentMarkedAsDeleted()" );
        return uoiIds;

    }

    /**
     * Counts the link rows directly under a parent, with a root matched as top-level rows of its
     * tree and detached flag.
     */
    public long getMatrixCountByParentId(TeamsIdentifier parent, StorageContext context) throws BaseTeamsException {
        Session session = context.getHibernateSession();
        Criteria cr = session.createCriteria(LinkMatrixEntity.class);
        cr.setProjection(Projections.rowCount());
        if(parent instanceof RootIdentifier) {
            RootIdentifier root = (RootIdentifier)parent;
            cr.add(Restrictions.isNull("node.parentId"));
            cr.add(Restrictions.eq("node.treeDescriptor.treeId.teamsId", root.getTreeId()));
            cr.add(Restrictions.eq("node.treeDescriptor.detached", root.isDetached()));
        } else {
            cr.add(Restrictions.eq("node.parentId", parent));
        }

        Number result = (Number)cr.uniqueResult();
        return result.longValue();
    }
    /**
     * Counts every row that holds childId, which is the number of placements of that child across
     * all parents and trees.
     */
    public long getMatrixCountByChildId(TeamsIdentifier childId, StorageContext context) throws BaseTeamsException {
        Session session = context.getHibernateSession();
        Criteria cr = session.createCriteria(LinkMatrixEntity.class);
        cr.setProjection(Projections.rowCount());
        cr.add(Restrictions.eq("node.childId", childId));
        Number result = (Number)cr.uniqueResult();
        return result.longValue();
    }

    /**
     * This method is used to update the sequence number of the children of
     * the given parent which should starts with the given position
     *
     * @param parentContainerId container Id of the parent
     * @param pos               starting position (sequence number)
     * @return Scrollable results
     */

    public ScrollableResults updateSeqNumberOfChildren( TeamsIdentifier parentContainerId, long pos, StorageContext context ) throws BaseTeamsException {

        // Returns a locked scroll over the children of a parent from position pos onward, so the
        // caller can rewrite their sequence numbers row by row.
        Session hibernateSession = context.getHibernateSession();
        Criteria cr = hibernateSession.createCriteria( LinkMatrixEntity.class );
        cr.setComment( "Update sequence number" );
        if ( parentContainerId instanceof RootIdentifier ) {
            RootIdentifier root = (RootIdentifier) parentContainerId;
            cr.add( Restrictions.isNull( "node.parentId" ) );
            cr.add( Restrictions.eq( "node.treeDescriptor.treeId.teamsId", root.getTreeId() ) );
            cr.add( Restrictions.eq( "node.treeDescriptor.detached", root.isDetached() ) );
        } else {
            cr.add( Restrictions.eq( "node.parentId", parentContainerId ) );
        }
        cr.addOrder( Order.asc( "node.sequenceNumber" ) );
        // pos is a zero-based offset into the rows ordered by sequence number, not a sequence
        // value. Example: pos 2 starts at the third child whatever its number.
        cr.setFirstResult( (int) pos );
        // UPGRADE takes a row lock for update on the selected rows, so the caller must walk and
        // close the scroll within the same transaction.
        cr.setLockMode( LockMode.UPGRADE );
        return cr.scroll();
    }

    /**
     * Runs the named delete bound to id, removing the links that query selects in one statement.
     */
    public void removeAllLinks( TeamsIdentifier id, StorageContext context ) throws BaseTeamsException {
        Session hibernateSession = context.getHibernateSession();
        // build base query
        Query query = hibernateSession.getNamedQuery( DELETE_LINKS );
        query.setParameter( "id", id );
        query.executeUpdate();
    }

    public void dissolveLinks( TeamsIdentifier parentId, TeamsIdentifier childId, StorageContext context ) throws BaseTeamsException {
        Session hibernateSession = context.getHibernateSession();
        // build base query
        Query query;
        // A root parent is matched by tree id and detached flag through a separate named query,
        // because it has no parent id to bind.
        if(parentId instanceof RootIdentifier) {
            RootIdentifier id = (RootIdentifier)parentId;
            query = hibernateSession.getNamedQuery( DETACH_ASSET_FROM_ROOT );
            query.setParameter("child_id", childId);
            query.setParameter("tree_id", id.getTreeId());
            query.setParameter("is_detached", id.isDetached());
        } else {
            query = hibernateSession.getNamedQuery( DETACH_ASSET );
            query.setParameter("parent_id", parentId);
            query.setParameter("child_id", childId);
        }
        query.executeUpdate();
    }

    /**
     * Removes all links of the given assets.
     *
     * @param ids
     * @param context - local context
     * @throws BaseTeamsException
     */

    public void removeAllLinks( Set<AssetIdentifier> ids, StorageContext context ) throws BaseTeamsException {

        // Deletes through the named query with the asset ids bound as the ids list, in chunks
        // handled by the helper.
        Session hibernateSession = context.getHibernateSession();
        // build base query
        Query query = hibernateSession.getNamedQuery( DELETE_ALL_ASSET_LINKS );
        HibernateUtil.executeUpdateWithParamList(query, new ArrayList<AssetIdentifier>(ids), context, "ids");
        query.executeUpdate();
    }

    /**
     * Returns the highest sequence number among a parent's direct children, or -1 when it has
     * none. Example: numbers 0, 1 and 4 give 4.
     */
    public long getMaxSequence(TeamsIdentifier parent, StorageContext context) throws BaseTeamsException {
        Session session = context.getHibernateSession();
        Criteria cr = session.createCriteria(LinkMatrixEntity.class);
        cr.setProjection(Projections.max("node.sequenceNumber"));
        if(parent instanceof RootIdentifier) {
            RootIdentifier root = (RootIdentifier)parent;
            cr.add(Restrictions.isNull("node.parentId"));
            cr.add(Restrictions.eq("node.treeDescriptor.treeId.teamsId", root.getTreeId()));
            cr.add(Restrictions.eq("node.treeDescriptor.detached", root.isDetached()));
        } else {
            cr.add(Restrictions.eq("node.parentId", parent));
        }

        Number result = (Number)cr.uniqueResult();
        return result == null ? -1 : result.longValue();
    }

    /**
     * Returns the containers related to the sources as children or parents, built from a named
     * query template, an optional type or model filter, and sequence ordering. A null relation
     * leaves the result null.
     */
    public List<ContainerRelation> getRelatedIds(NestedTreeUtils.OriginalUoiList source, RelatedContainersRequest filter, StorageContext context) throws BaseTeamsException {
        List<ContainerRelation> result = null;
        Session session =  context.getHibernateSession();
        StringBuffer queryTemplate = null;
        if ( filter.getRelation() != null ) {
            switch ( filter.getRelation() ) {
                case CHILDREN:
                    queryTemplate = new StringBuffer( session.getNamedQuery( GET_CHILD_CONTAINERS_TEMPLATE ).getQueryString() );
                    break;
                case PARENTS:
                    queryTemplate = new StringBuffer( session.getNamedQuery( GET_PARENT_CONTAINERS_TEMPLATE ).getQueryString() );
                    break;
            }
            boolean applyFilterValue = false;
            // Only a set filter value adds a clause; when the value is set, TYPE compares the
            // container type id and MODEL compares the metadata model id. The clauses refer to the
            // aliases containers and link, which the templates must define.
            if ( filter.getFilterValue() != null ) {
                switch ( filter.getFilter() ) {
                    case TYPE:
                        queryTemplate.append( " and containers.containerTableEntity.containerTypeId=:value" );
                        applyFilterValue = true;
                        break;
                    case MODEL:
                        queryTemplate.append( " and containers.hbmContainer.metadataModelId=:value" );
                        applyFilterValue = true;
                        break;
                }
            }
            queryTemplate.append( " order by link.node.sequenceNumber" );
            Query q = session.createQuery( queryTemplate.toString() );
            // The whole source list is bound as one parameter list here, with no chunking.
            q.setParameterList( "srcIds", source );
            if ( applyFilterValue ) {
                q.setParameter( "value", filter.getFilterValue() );
            }
            result = q.list();
        }
        return result;
    }

    /**
     * Same as getRelatedIds for the children at the top of one tree; the relation must be
     * non-null, but its value does not choose the query.
     */
    public List<ContainerRelation> getRootChildIds(RootIdentifier source, RelatedContainersRequest filter, StorageContext context) throws BaseTeamsException {
        List<ContainerRelation> result = null;
        Session session =  context.getHibernateSession();
        if ( filter.getRelation() != null ) {
            StringBuffer queryTemplate = new StringBuffer( session.getNamedQuery( GET_CHILD_ROOT_CONTAINERS_TEMPLATE ).getQueryString() );
            boolean applyFilterValue = false;
            if ( filter.getFilterValue() != null ) {
                switch ( filter.getFilter() ) {
                    case TYPE:
                        queryTemplate.append( " and containers.containerTableEntity.containerTypeId=:value" );
                        applyFilterValue = true;
                        break;
                    case MODEL:
                        queryTemplate.append( " and containers.hbmContainer.metadataModelId=:value" );
                        applyFilterValue = true;
                        break;
                }
            }
            queryTemplate.append( " order by link.node.sequenceNumber" );
            Query q = session.createQuery( queryTemplate.toString() );
            // children of a root are matched by the tree descriptor of the root
            TreeDescriptor td = new TreeDescriptor();
            td.setDetached( source.isDetached() );
            td.setTreeId( new TeamsIdentifier( source.getTreeId() ) );
            q.setParameter( "descriptor", td );
            if ( applyFilterValue ) {
                q.setParameter( "value", filter.getFilterValue() );
            }
            result = q.list();
        }
        return result;
    }

    /**
     * Returns the candidates that already have a row directly under the given parent, checked in
     * chunks on node.childId; unlike the other parent lookups, a root is not handled separately
     * here.
     */
    public NestedTreeUtils.OriginalUoiList getExistingChildsForParent(TeamsIdentifier parentContainerId, NestedTreeUtils.OriginalUoiList childIds, StorageContext context) throws BaseTeamsException {
        log.trace( ">>getEligibleChildsForParent()" );
        List<LinkMatrixEntity> result = null;
        try {
            Session hibernateSession = context.getHibernateSession();
            CriteriaBean existingChildren = new CriteriaBean( hibernateSession, LinkMatrixEntity.class );
            existingChildren.setProjection( Projections.distinct( Projections.property( "node.childId" ) ) );
            existingChildren.add(Restrictions.eq("node.parentId", parentContainerId));
            return new NestedTreeUtils.OriginalUoiList((List<TeamsIdentifier>)HibernateUtil.executeBatchableCriteria(existingChildren, childIds, context, "node.childId"));
        } catch ( HibernateException e ) {
            e.printStackTrace();
            throw new BaseTeamsException( "message.error.container.default", "error occured while retrieveing child ids", e );
        }
    }

    /**
     * Returns every link row whose child matches the given id, compared by its teamsId string.
     */
    public List getLinks(TeamsIdentifier teamsIdentifier,StorageContext context) throws BaseTeamsException {
        String containerId = teamsIdentifier.getTeamsId();
        Session session = context.getHibernateSession();
        Criteria criteria = session.createCriteria(LinkMatrixEntity.class);
        criteria.add(Expression.eq("node.childId",  containerId));
        return criteria.list();
    }

    /**
     * Turns a list of container names, given top-down, into every matching chain of containers,
     * optionally below a starting container. One query fetches all containers whose name matches
     * the name expected at their level, ordered so that each container follows its ancestors. The
     * loop then stitches rows into chains, and only chains that cover every name are returned,
     * each listed deepest first.
     */
    public List<ContainerPath> convertPathToIds(List<String> path, TeamsIdentifier relativeContainerID, StorageContext context, SecuritySession secSession) throws BaseTeamsException {

        List<ContainerPath> retPath = new ArrayList<ContainerPath>();

        Session session = context.getHibernateSession();
        Criteria criteria = session.createCriteria(LinkMatrixEntity.class);
        long rootNodeDepth = 0;

        BigDecimal x = null;
        BigDecimal y = null;
        if(relativeContainerID != null) {
            List<LinkMatrixEntity> rootNodes = criteria.add(Expression.eq("node.childId", relativeContainerID.asString())).list();
            if(rootNodes != null && rootNodes.size() > 0){
                // When the starting container has several rows, only the first is used for its
                // depth and interval.
                rootNodeDepth = rootNodes.get(0).getNode().getData().getLevel();

                //pre-compute approximation for efficient strict/non-strict equality comparison in the query
                MathContext mc = new MathContext(38);
                x = new BigDecimal(rootNodes.get(0).getNode().getData().getA11().subtract(rootNodes.get(0).getNode().getData().getA12())).divide(new BigDecimal(rootNodes.get(0).getNode().getData().getA21().subtract(rootNodes.get(0).getNode().getData().getA22())), mc);
                y = new BigDecimal(rootNodes.get(0).getNode().getData().getA11()).divide(new BigDecimal(rootNodes.get(0).getNode().getData().getA21()), mc);
            }                    
        }
       
        StringBuilder querySb = new StringBuilder();
        Map<String, Object> bindParams = new HashMap<String, Object>();

        if(relativeContainerID == null) {
            querySb.append("select uoi.name, uoi.contentState, child from LinkMatrixEntity child, com.eldanex.server.uoi.entity.UoiEntity uoi ");
            if(!secSession.isSystemAdministrator()){
                // Non-admins see only containers that have an access control descriptor for the
                // session user.
                querySb.append(" , com.eldanex.server.asset.security.entity.AccessControlDescriptorEntity acde  where acde.userId = :userId and acde.idOfAssociatedEntity = child.node.childId and");
                bindParams.put("userId", secSession.getUserId().asString());
            }else {
                querySb.append(" where ");
            }
            querySb.append(" uoi.id = child.node.childId and child.node.asset = 'N' ");
        }
        // relative to a container: restrict to the interval of that container
        else
        {
        querySb.append(" select uoi.name, uoi.contentState, child from LinkMatrixEntity child, com.eldanex.server.uoi.entity.UoiEntity uoi \n");
            if(!secSession.isSystemAdministrator()){
                querySb.append(" , com.eldanex.server.asset.security.entity.AccessControlDescriptorEntity acde  where acde.userId = :userId and acde.idOfAssociatedEntity = child.node.childId and");
                bindParams.put("userId", secSession.getUserId().asString());
            }else {
                querySb.append(" where ");
            }
        querySb.append(" uoi.id = child.node.childId \n" +
                "and child.node.asset = 'N' \n" +
                "and (child.node.data.a11-child.node.data.a12)/(child.node.data.a21-child.node.data.a22) >= :x and  (child.node.data.a11/child.node.data.a21) <=  :y ");
        bindParams.put("x", x);
        bindParams.put("y", y);
        }

        int i=0;
        // An empty path is rejected before any query is built.
        if(path.size() == 0){
            throw new BaseTeamsException("","");
        }
        querySb.append(" and (");
        for (String containerName : path  ) {
            if(i==0){
                   querySb.append("(lower(uoi.name)  = lower(:containerName"+i+")and child.node.data.level = :containerDepth"+i+")");
             } else {
                querySb.append(" or (lower(uoi.name)  = lower(:containerName"+i+")and child.node.data.level= :containerDepth"+i+")");

            }
            bindParams.put("containerName"+i, containerName);
            // The expected depth counts down from the starting container. Example: a starting
            // depth of 2 and three names expect levels 3, 4 and 5. Names are compared in lower
            // case on both sides, so matching ignores case.
            bindParams.put("containerDepth"+i, new Long(rootNodeDepth+i+1));
            i++;
        }
        // Ordering by lower bound ascending and upper bound descending puts every container before
        // the ones nested inside it, which the chain-building loop below relies on.
        querySb.append(") order by (child.node.data.a11-child.node.data.a12)/(child.node.data.a21-child.node.data.a22) asc, (child.node.data.a11/child.node.data.a21) desc");
      
        Query findPathQuery = session.createQuery( querySb.toString() );
        for(Map.Entry<String, Object> bindParam : bindParams.entrySet()) {
            if(bindParam.getValue() instanceof BigDecimal) {
                findPathQuery.setBigDecimal(bindParam.getKey(), (BigDecimal)bindParam.getValue());
            } 
            else {
                findPathQuery.setParameter(bindParam.getKey(), bindParam.getValue());
            }
        }

        List<Object[]> resultList = (List<Object[]>)findPathQuery.list();
        List<LightContainer> ancestorList = new ArrayList<LightContainer>();
        // ancestorListSize holds the level the next chain element must have; it starts just below
        // the starting depth.
        int ancestorListSize = (int)rootNodeDepth + 1;
        ContainerPath cotPath = new ContainerPath();
        for(Object[] result : resultList)
        {

            String containerName = (String)result[0];
            String containerState = (String)result[1];
            LinkMatrixEntity lmEntity = (LinkMatrixEntity)result[2];

            LightContainer lightContainer = new LightContainer();
            lightContainer.setId(new AssetIdentifier(lmEntity.getNode().getChildId().toString()));
            lightContainer.setSequenceNumber(lmEntity.getNode().getSequenceNumber());
            lightContainer.setName(containerName);
            lightContainer.setContainerState(containerState);
            // Levels here are absolute, so the expected level and the chain index are offset by
            // the starting depth of a relative search.
            if(lmEntity.getNode().getData().getLevel() <= ancestorListSize)
            {
                if(lmEntity.getNode().getData().getLevel() == ancestorListSize)
                {
                    ancestorList.add(lightContainer);
                    ancestorListSize++;
                }
                else
                {
                   // A row at a shallower level closes the current chain and starts another that
                   // shares its ancestors. Example: with rows A(1), B(2), A2(1), B2(2) and two
                   // names, A2 closes the chain [B, A], and B2 later completes [B2, A2].
                   List<LightContainer> templist = new ArrayList<LightContainer>(ancestorList);
                   Collections.reverse(templist);
                    cotPath.setParents(templist);
                    // Only chains that cover every name in the path are kept, here and for the
                    // last chain after the loop.
                    if(path.size() == templist.size()){
                        retPath.add(cotPath);
                    }
                   cotPath = new ContainerPath();
                   // The kept prefix ends at index level - rootNodeDepth - 1, so it holds the
                   // ancestors above this row's level; the next expected level is then recomputed
                   // from the new length.
                   templist = new ArrayList<LightContainer>(ancestorList.subList(0, (int)(lmEntity.getNode().getData().getLevel() - rootNodeDepth)-1));
                   templist.add(lightContainer);
                   ancestorList = templist;
                   ancestorListSize = ancestorList.size() + (int)rootNodeDepth + 1;
                }
            }
        }
        // The last chain is never closed by a shallower row inside the loop, so it is reversed and
        // checked here.
        Collections.reverse(ancestorList);
        cotPath.setParents(ancestorList);
        if(path.size() == ancestorList.size()){
            retPath.add(cotPath);
        }
        return retPath;
    }

    /**
     * Returns the ids of the latest versions of children directly under the container whose names
     * are in assetNames, with one id per distinct name.
     */
    public List<AssetIdentifier> getChildremMatchingName(TeamsIdentifier containerId, List<String> assetNames, StorageContext context, SecuritySession secSession) throws BaseTeamsException {

       Session session = context.getHibernateSession();
        StringBuilder querySb = new StringBuilder();
        Map<String, Object> bindParams = new HashMap<String, Object>();

        if(containerId != null) {
            querySb.append("select uoi.id, uoi.name from LinkMatrixEntity child, com.eldanex.server.uoi.entity.UoiEntity uoi ");
            if(!secSession.isSystemAdministrator()){
                // For non-admins the access control descriptor is matched against the current
                // version id, not the original id held in the link row.
                querySb.append(" , com.eldanex.server.asset.security.entity.AccessControlDescriptorEntity acde  where acde.userId = :userId and acde.idOfAssociatedEntity = uoi.id and");
                bindParams.put("userId", secSession.getUserId().asString());
            }else {
                querySb.append(" where ");
            }
            querySb.append(" uoi.originalUoiId.teamsId = child.node.childId and child.node.parentId = :containerId");
            querySb.append(" and uoi.latestUoiVersion = :latestVersion");
            bindParams.put("containerId", containerId.asString());
            bindParams.put("latestVersion", Boolean.TRUE);
            querySb.append(" and uoi.name in (");
            // Each name gets its own numbered parameter, and a comma is written after every
            // parameter except the last.
            for(int i=0; i< assetNames.size(); i++){
                querySb.append(":assetName_"+i+ (i==assetNames.size() -1 ?  "" : ", "));
                bindParams.put("assetName_"+i, assetNames.get(i));
            }
            querySb.append(")");
        }
        
        Query assetNamesQuery = session.createQuery( querySb.toString() );

        for(Map.Entry<String, Object> bindParam : bindParams.entrySet()) {
            if(bindParam.getValue() instanceof BigDecimal) {
                assetNamesQuery.setBigDecimal(bindParam.getKey(), (BigDecimal)bindParam.getValue());
            }
            else {
                assetNamesQuery.setParameter(bindParam.getKey(), bindParam.getValue());
            }
        }

        List resultSet = assetNamesQuery.list();

        List<AssetIdentifier> retList = new ArrayList<AssetIdentifier>();
        Set<String> uniqAssetNames = new HashSet<String>();
        // When several children share a name, only the first row returned for it is kept; the
        // query sets no order, so which one is kept follows the database's row order.
        for(Object result : resultSet) {
            String assetId = (String)((Object[])result)[0];
            String assetName = (String)((Object[])result)[1];
            if(! uniqAssetNames.contains(assetName)) {
                uniqAssetNames.add(assetName);
                retList.add(new AssetIdentifier(assetId));
            }
        }
        return retList;
    }

    /**
     * Builds the HQL that pages through a parent's children joined to the latest UOI versions. The
     * selected columns are [originalUoiId, uoiId, sequenceNumber, lower(name), dateImported,
     * dataTypeSort, contentType], and the callers read rows by those positions. Every sort
     * expression also appears in the select list, because databases such as Oracle and PostgreSQL
     * accept ORDER BY on a DISTINCT query only for selected expressions.
     */
    private Query getChildIdQuery(TeamsIdentifier parentContainerId, int startIndex, int count, ChildType childType, List<ContainerChildSortCriteria> sortOrders, AssetFilterRequest filterRequest, SecuritySession session, StorageContext context) throws BaseTeamsException {
        Session hibernateSession = context.getHibernateSession();
        StringBuilder query = new StringBuilder();

        query.append( "select distinct uoi.originalUoiId, uoi.id,linkMatrix.node.sequenceNumber,lower(uoi.name),uoi.dateImported,(case when uoi.dataType  is null then 1 else 0 end ) as dataTypeSort,uoi.contentType " );

        query.append( "from LinkMatrixEntity linkMatrix, com.eldanex.server.uoi.entity.UoiEntity uoi" );

        query.append( " where" );

        String treeId = null;
        boolean detached = false;
        if(parentContainerId instanceof RootIdentifier) {
            RootIdentifier root = (RootIdentifier)parentContainerId;
            query.append( " linkMatrix.node.parentId is null" );
            query.append( " and linkMatrix.node.treeDescriptor.treeId.teamsId = :treeId" );
            query.append( " and linkMatrix.node.treeDescriptor.detached = :detached" );
            treeId = root.getTreeId();
            detached = root.isDetached();
        } else {
            query.append( " linkMatrix.node.parentId = :parentContainerId" );
        }

        switch ( childType ) {
            case ASSETS:
                query.append( " and linkMatrix.node.asset = true" );
                break;

            case CONTAINERS:
                query.append( " and linkMatrix.node.asset = false" );
                break;
        }
        query.append( " and uoi.latestUoiVersion = true" );
        query.append( " and linkMatrix.node.childId = uoi.originalUoiId" );
        // With the filter set, children whose content state is DELETED or SEL_DEL are left out.
        if (filterRequest != null && filterRequest.isExcludeDeletedAssets()) {
            query.append( " and ( uoi.contentState != 'DELETED' AND uoi.contentState != 'SEL_DEL' )" );
        }
        //if admin, show everything, else go through security governed by user session
        if(!session.isSystemAdministrator())
        {
            query.append(" and exists ");
            query.append(" (select 1 from com.eldanex.server.security.entity.UserGroupUserEntity uguEntity, com.eldanex.server.security.entity.SecurityPolicyUOISEntity spuEntity, com.eldanex.server.security.entity.SecurityPermissionsEntity spEntity");
            query.append(" where");
            query.append(" spEntity.securityPermissions.securityPolicyIdAsLong = spuEntity.securityPolicyUOI.secPolicyId");
            query.append(" and spEntity.securityPermissions.userGroupIdAsLong = uguEntity.userGroupUser.userGroupId");
            query.append(" and spuEntity.securityPolicyUOI.uoiId = uoi.id ");
            query.append(" and spEntity.assetViewPermission='Y'");
            query.append(" and uguEntity.userGroupUser.userId=:sessionUserId)");
        }

        query.append( " order by " );
        int sortOrderCount=0;

        // The LinkedHashSet removes repeated criteria while keeping the order of their first
        // appearance, so each criterion is rendered once.
        LinkedHashSet<ContainerChildSortCriteria> uniqSortOrders = new LinkedHashSet<ContainerChildSortCriteria>();

        for(ContainerChildSortCriteria sortOrder : sortOrders) {
            if( ! uniqSortOrders.contains(sortOrder)) {
                uniqSortOrders.add(sortOrder);
            }
        }
        for ( ContainerChildSortCriteria sortOrder : uniqSortOrders ) {
            sortOrderCount++;
            ChildSortField sortParam = sortOrder.getSortParameter();
            switch ( sortParam ) {
                case CREATION_DATE:
                    // Each field sort is preceded by the dataType key, which is 0 when a dataType
                    // is set and 1 when it is null. Because the direction word lands after the
                    // field only, that key always sorts ascending, so rows with a dataType come
                    // first in either direction.
                    query.append( " (case when uoi.dataType  is null then 1 else 0 end ) , uoi.dateImported" );
                    break;
                case NAME:
                	query.append( "  (case when uoi.dataType  is null then 1 else 0 end ), lower(uoi.name)" );
                    break;
                case CONTENT_TYPE:
                    query.append( " (case when uoi.dataType  is null then 1 else 0 end ), uoi.contentType" );
                    break;
                // Any other sort field falls back to the stored sequence number.
                default:
                    query.append( " linkMatrix.node.sequenceNumber " );
                    break;
            }



            boolean isAsc = true;
            switch ( sortOrder.getSortOrder() ) {
                case ASCENDING:
                    query.append( " asc " );
                    isAsc = true;
                    break;
                case DESCENDING:
                    isAsc = false;
                    query.append( " desc " );
                    break;
            }
            // When content type is the only criterion, the name is added as a tie-breaker in the
            // same direction. Example: a descending content type sort also sorts equal types by
            // name, descending.
            if ( sortParam.equals( ChildSortField.CONTENT_TYPE ) && uniqSortOrders.size() == 1 ) {
                query.append( ", lower(uoi.name)" ).append( isAsc ? " asc " : " desc " );
            }
            // A comma separates criteria, so none follows the last one.
            if(sortOrderCount != uniqSortOrders.size())
                query.append( "," );
        }

        Query q = hibernateSession.createQuery( query.toString() );
        // The parameters bound here are the ones the branches above put into the text: treeId and
        // detached for a root, parentContainerId otherwise, and sessionUserId only for non-admins.
        if(parentContainerId instanceof RootIdentifier) {
            q.setString("treeId", treeId);
            q.setBoolean("detached", detached);
        } else {
            q.setString( "parentContainerId", parentContainerId.asString() );
        }
        if(!session.isSystemAdministrator()){
            q.setString("sessionUserId", session.getUserId().getTeamsId());
        }
        return q;
    }

    /**
     * Builds native SQL that lists each container directly under a parent (or at the top of a tree
     * when isRoot is true) together with the number of assets nested below it in the same tree and
     * detached state. An asset is counted when the caller is an admin (adminUser bound to 1) or
     * the user may view its latest version, when its interval lies inside the container's
     * interval, and when its depth is above 2. The caller must bind adminUser, userId, isDetached,
     * treeId and, when isRoot is false, parentId.
     */
    static String getDescendantQuery( boolean isRoot ) {
        StringBuilder query = new StringBuilder();
        query.append( " SELECT L1.CHILD_ID  PARENT, " );
        // The index hint is added only when the configured database is Oracle; other databases get
        // a blank at that spot.
        query.append( " (SELECT " + ( DatabaseConfiguration.DB_TYPE.equals( DatabaseConfiguration.DatabaseType.Oracle ) ? "/*+ index(L2  LINK_MATRIXES_RANGE_IDX)*/" : " " ) );
        // The interval tests compare ratios by cross-multiplying instead of dividing. The
        // UPPER_BOUND range is also widened by 0.00000001 on each side around the container's
        // lower bound (a11-a12)/(a21-a22) and upper bound a11/a21.
        query.append( "COUNT(L2.CHILD_ID) FROM LINK_MATRIXES L2  WHERE ( (1=:adminUser) OR  EXISTS ( SELECT 1 from security_policy_permissions spp, security_policy_uois spu, user_group_users ugu, UOIS uoi WHERE uoi.LOGICAL_UOI_ID=L2.CHILD_ID AND uoi.IS_LATEST_VERSION='Y' AND spu.UOI_ID=uoi.UOI_ID " +
                "AND ugu.USER_ID=:userId AND spp.ASSET_VIEW_PERM='Y' AND spp.sec_policy_id = spu.sec_policy_id and spp.user_group_id = ugu.user_group_id ) ) AND L2.IS_DETACHED=:isDetached AND L2.IS_ASSET='Y' AND L2.TREE_ID=:treeId AND (L2.A11 * L1.A21 " +
                "< L2.A21 * L1.A11) AND (L2.A11*(L1.A21 - L1.A22) >= L2.A21*(L1.A11-L1.A12)) AND L2.UPPER_BOUND between (L1.A11-L1.A12)/(L1.A21-L1.A22)-0.00000001 and (L1.A11)/(L1.A21)+0.00000001 AND " +
                " L2.NODE_DEPTH > 2 ) /* AS */ DEEP_ASSET_COUNT FROM LINK_MATRIXES L1 WHERE" );
        query.append( " L1.PARENT_ID " + ( isRoot ? " IS NULL " : "=:parentId" ) + " AND L1.IS_ASSET='N' AND" + " L1.IS_DETACHED=:isDetached AND" + " L1.TREE_ID=:treeId" );
        return query.toString();
    }

    /**
     * Deletes the links between childId and each of the listed parents through the named query,
     * with the parent ids sent in chunks as idList.
     */
    public void removeParents(TeamsIdentifier childId, List<TeamsIdentifier> parentIds, StorageContext context) throws BaseTeamsException {
        Session hibernateSession = context.getHibernateSession();
        Query query = hibernateSession.getNamedQuery( DELETE_PARENTS );
        query.setParameter( "child_id", childId );
        HibernateUtil.executeUpdateWithParamList(query, parentIds, context, "idList" );
    }

    /**
     * Groups the rows returned for the given ids by child id into lists of parent identifiers, in
     * the order the rows arrive. A top-level row contributes its tree id followed by Y or N for
     * its detached flag instead of a parent id. Example: an asset under C1 and at the top of
     * attached tree T maps to [C1, TN].
     */
    public Map<TeamsIdentifier,List<String>> getAssetIdToListOfParentsMap(List<AssetIdentifier> idList, TaskRequest request, SecuritySession session) throws BaseTeamsException {
        log.trace( ">>getAllParents()" );
        String parentId = null;
        List<String> listOfParentIds   = null;

        Map<TeamsIdentifier,List<String>> assetIdToListOfParentsMap = new HashMap<TeamsIdentifier,List<String>>();
        Query query = request.getStorageContext().getHibernateSession().getNamedQuery( RETRIEVE_ALL_PARENTS_QUERY );
        // The ids are bound as listofchilds in chunks by the helper, and the returned rows are the
        // combined result of all chunks.
        List<LinkMatrixEntity> list = (List<LinkMatrixEntity>) HibernateUtil.executeBatchableQueryWithParamList(query, "listofchilds", idList);
         log.debug( "Executing the query" + query.toString() );
         Iterator<LinkMatrixEntity> iterator = list.iterator();
         LinkMatrixEntity linkMatrixEntity = null;
         while ( iterator.hasNext() ) {
             linkMatrixEntity = iterator.next();
             // The list already held in the map is extended in place, so a child that appears in
             // several rows collects all of its parents in one list.
             if ( assetIdToListOfParentsMap.get( linkMatrixEntity.getNode().getChildId() ) != null ) {
                if(linkMatrixEntity.getNode().getParentId() != null){
                    listOfParentIds = assetIdToListOfParentsMap.get( linkMatrixEntity.getNode().getChildId() );
                    listOfParentIds.add( linkMatrixEntity.getNode().getParentId().toString() );
                    assetIdToListOfParentsMap.put( linkMatrixEntity.getNode().getChildId(), listOfParentIds );
                } else {
                    listOfParentIds = assetIdToListOfParentsMap.get( linkMatrixEntity.getNode().getChildId() );
                    listOfParentIds.add( linkMatrixEntity.getId().getTreeId().toString() + (linkMatrixEntity.getId().getDetached().booleanValue() ? "Y" :"N") );
                    assetIdToListOfParentsMap.put(linkMatrixEntity.getNode().getChildId(), listOfParentIds);
                }
             } else {
                listOfParentIds = new ArrayList<String>();
                 if(linkMatrixEntity.getNode().getParentId() != null){
                      parentId = linkMatrixEntity.getNode().getParentId().toString();
                      listOfParentIds.add( parentId );
                 }  else  {
                    listOfParentIds.add( linkMatrixEntity.getId().getTreeId().toString() + (linkMatrixEntity.getId().getDetached().booleanValue() ? "Y" :"N") );
                 }
                 assetIdToListOfParentsMap.put( linkMatrixEntity.getNode().getChildId(), listOfParentIds );
             }
         }

        log.trace( "<<getAllParents()" );
        return assetIdToListOfParentsMap;

    }

}
