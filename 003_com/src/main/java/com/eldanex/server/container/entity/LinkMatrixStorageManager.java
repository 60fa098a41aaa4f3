/*
 * Reads and writes LinkMatrixEntity rows, each of which links one child id to one parent id inside
 * a tree, together with matrix data (level, a11, a12, a21, a22) and a sequence number. Most
 * methods build a Hibernate Criteria or HQL query and run it on the session taken from the
 * StorageContext. Large id lists go through HibernateUtil's batchable helpers. A RootIdentifier
 * parent is always matched as rows with a null parentId, the root's tree id and its detached flag,
 * while any other parent id is matched on parentId directly. Query failures are rethrown as
 * BaseTeamsException with a message key.
 */
package com.eldanex.server.container.entity;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.container.ContainerChildSortCriteria;
import com.eldanex.container.ContainerConstants.ChildFilter;
import com.eldanex.container.ContainerConstants.ChildType;
import com.eldanex.container.ContainerPath;
import com.eldanex.container.LightContainer;
import com.eldanex.container.LinkMatrix;
import com.eldanex.container.LinkMatrixSearch;
import com.eldanex.container.NestedTreeUtils;
import com.eldanex.container.NestedTreeUtils.OriginalUoiList;
import com.eldanex.container.NestedTreeUtils.UoiList;
import com.eldanex.container.RelatedContainersRequest;
import com.eldanex.container.RootIdentifier;
import com.eldanex.container.TreeDescriptor;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.entity.CriteriaBean;
import com.eldanex.server.common.entity.util.HibernateUtil;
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
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;

/**
 * This class provides database access for the nested tree link matrix data
 */
public class LinkMatrixStorageManager extends AbstractStorageManager<LinkMatrixEntity>
{

    private static final Log log = LogFactory.getLog(LinkMatrixStorageManager.class);

    /**
     * Single shared instance handed out by getInstance; the class holds no per-call state, so all
     * callers share it.
     */
    private static final LinkMatrixStorageManager __INSTANCE = new LinkMatrixStorageManager();
    /**
     * Each of these constants is the name under which a Hibernate named query is registered;
     * getNamedQuery looks it up by this exact string, so renaming one here requires renaming the
     * mapping as well.
     */
    private static final String RETRIEVE_NEW_PLACEMENT_QUERY = "com.eldanex.server.container.entity.LinkMatrixStorageManager.RETRIEVE_NEW_PLACEMENT_QUERY";

    private static final String RETRIEVE_CONTAINERS_BY_CHILD_QUERY = "com.eldanex.server.container.entity.LinkMatrixStorageManager.RETRIEVE_CONTAINERS_BY_CHILD_QUERY";
    private static final String DELETE_LINKS = "com.eldanex.server.container.entity.LinkMatrixStorageManager.DELETE_ASSET_LINKS";
    private static final String DELETE_ALL_ASSET_LINKS = "com.eldanex.server.container.entity.LinkMatrixStorageManager.DELETE_ALL_ASSET_LINKS";
    private static final String DETACH_ASSET = "com.eldanex.server.container.entity.LinkMatrixStorageManager.DETACH_ASSET";
    private static final String DETACH_ASSET_FROM_ROOT = "com.eldanex.server.container.entity.LinkMatrixStorageManager.DETACH_ASSET_FROM_ROOT";
    /**
     * The three template queries are not run as they are: their text is read, extended with filter
     * and order clauses, and compiled again by getRelatedIds and getRootChildIds.
     */
    private static final String GET_CHILD_CONTAINERS_TEMPLATE = "com.eldanex.server.container.entity.LinkMatrixStorageManager.GET_CHILD_CONTAINERS_TEMPLATE";
    private static final String GET_PARENT_CONTAINERS_TEMPLATE = "com.eldanex.server.container.entity.LinkMatrixStorageManager.GET_PARENT_CONTAINERS_TEMPLATE";
    private static final String GET_CHILD_ROOT_CONTAINERS_TEMPLATE = "com.eldanex.server.container.entity.LinkMatrixStorageManager.GET_CHILD_ROOT_CONTAINERS_TEMPLATE";
    private static final String GET_DESCENDANT_IDS_FOR_CONTAINER = "com.eldanex.server.container.entity.LinkMatrixStorageManager.GET_DESCENDANT_IDS_FOR_CONTAINER";
    private static final String GET_DESCENDANT_IDS_FOR_ROOT_CONTAINER = "com.eldanex.server.container.entity.LinkMatrixStorageManager.GET_DESCENDANT_IDS_FOR_ROOT_CONTAINER";
    private static final String GET_DESCENDANT_DELETED_IDS_FOR_CONTAINER = "com.eldanex.server.container.entity.LinkMatrixStorageManager.GET_DESCENDANT_DELETED_IDS_FOR_CONTAINER";

    public static final LinkMatrixStorageManager getInstance()
    {
        return __INSTANCE;
    }

    /**
     * Private, so getInstance is the only way to obtain a manager; the entity class passed up
     * tells the base class which table it manages.
     */
    private LinkMatrixStorageManager()
    {
        super(LinkMatrixEntity.class);
    }

    /**
     * Finds the child ids of all link rows matching the parent searches derived from the given
     * id's own link rows. The given id is first mapped to its original uoi id inside
     * getContainersByChildId, and an id with no link rows is rejected with an exception rather
     * than returning an empty set.
     */
    @SuppressWarnings("unchecked")
    public Set<TeamsIdentifier> retrieveParentIds(TeamsIdentifier parentId, StorageContext context) throws BaseTeamsException
    {
        log.trace(">>retrieveLinkMatrixes(List search)");
        Session session = context.getHibernateSession();
        List<LinkMatrixEntity> links = getContainersByChildId(parentId, context);
        if(links == null || links.isEmpty())
            throw new BaseTeamsException("message.error.container.default", "Id supplied is not a container or not exists");
        List<LinkMatrix> list = ContainerUtils.extractTransferObjects(links);
        // NestedTreeUtils turns the id's link rows into search objects, and each one is applied as
        // the "search" property by the batched criteria below.
        Set<LinkMatrixSearch> parents = NestedTreeUtils.getParentSearchesObjects(list);
        CriteriaBean cr = new CriteriaBean(session, LinkMatrixEntity.class);
        cr.setProjection(Projections.distinct(Projections.property("node.childId")));
        // The search list can be long, so HibernateUtil splits it into batches and joins the
        // results; duplicates across batches are removed by the HashSet.
        List result = HibernateUtil.executeComplexBatchableCriteria(cr, new ArrayList(parents), context, "search");

        return new HashSet<TeamsIdentifier>(result);
    }

    /**
     * Counts the distinct parents of one child, optionally narrowed by a session-level Hibernate
     * filter keyed to the current user. Because SQL COUNT(DISTINCT) skips nulls, links at the top
     * of a tree (null parentId) add nothing: a child linked only at a root gives 0.
     */
    @SuppressWarnings("unchecked")
    public long getImmediateParentCount(TeamsIdentifier childId, ChildFilter filter, SecuritySession security, StorageContext context) throws BaseTeamsException
    {
        Session session = context.getHibernateSession();
        Filter f = null;
        // ChildFilter.NONE means no filter; any other value enables the named session filter and
        // binds the user's teams id to its parameter, which then applies to every query on this
        // session until disabled.
        if (filter != ChildFilter.NONE)
        {
            f = session.enableFilter(filter.getFilterName());
            f.setParameter(filter.getParamName(), security.getUserId().getTeamsId());
        }

        Criteria cr = session.createCriteria(LinkMatrixEntity.class);
        cr.setProjection(Projections.countDistinct("node.parentId"));
        cr.add(Restrictions.eq("node.childId", childId));

        Number result = (Number)cr.uniqueResult();

        // The filter is turned off again so later queries on the same shared session are not
        // narrowed by it.
        if (f != null)
            session.disableFilter(filter.getFilterName());

        return result.longValue();
    }

    /**
     * Same filtering and matching as getImmediateParentCount, but returns the distinct parent ids;
     * a root-level link contributes a null entry because DISTINCT keeps one null.
     */
    @SuppressWarnings("unchecked")
    public List<TeamsIdentifier> getImmediateParentIds(TeamsIdentifier childId, ChildFilter filter, SecuritySession security, StorageContext context) throws BaseTeamsException
    {
        Session session = context.getHibernateSession();
        Filter f = null;
        if (filter != ChildFilter.NONE)
        {
            f = session.enableFilter(filter.getFilterName());
            f.setParameter(filter.getParamName(), security.getUserId().getTeamsId());
        }

        Criteria cr = session.createCriteria(LinkMatrixEntity.class);
        cr.setProjection(Projections.distinct(Projections.property("node.parentId")));
        cr.add(Restrictions.eq("node.childId", childId));

        List result = cr.list();

        if (f != null)
            session.disableFilter(filter.getFilterName());

        return (List<TeamsIdentifier>)result;
    }

    /**
     * Loads every link row matching any of the given search objects, batched through
     * HibernateUtil, and returns them ordered from the deepest level to the shallowest.
     */
    @SuppressWarnings("unchecked")
    public List<LinkMatrixEntity> retrieveLinkMatrixes(Set<LinkMatrixSearch> search, StorageContext context) throws BaseTeamsException
    {
        log.trace(">>retrieveLinkMatrixes()");

        List<LinkMatrixEntity> entities;

        try
        {
            Session session = context.getHibernateSession();
            CriteriaBean cr = new CriteriaBean(session, LinkMatrixEntity.class);
            ArrayList list = new ArrayList(search);
            entities = HibernateUtil.executeComplexBatchableCriteria(cr, list, context, "search");

            if(entities != null)
            {
                // Sorting by level2 minus level1 puts higher levels first: rows at levels 1, 3, 2
                // come out as 3, 2, 1. Rows with equal levels keep their relative order because
                // Collections.sort is stable.
                Collections.sort(entities, new Comparator<LinkMatrixEntity>()
                {
                    @Override
                    public int compare(LinkMatrixEntity lm1, LinkMatrixEntity lm2)
                    {
                        int level1 = (int)lm1.getNode().getData().getLevel();
                        int level2 = (int)lm2.getNode().getData().getLevel();
                        return level2 - level1;
                    }
                });
            }
        }

        catch (HibernateException e)
        {
            throw new BaseTeamsException("message.error.container.unable-to-get-child-assets", "error occured while gretrieveing link matrixes", e);
        }

        log.trace("<<retrieveLinkMatrixes()");
        return entities;
    }

    /**
     * Returns the subset of the given ids that have at least one link row in a tree not marked
     * detached and whose a22 is not zero; ids with no such row are simply absent from the set.
     */
    @SuppressWarnings("unchecked")
    public Set<TeamsIdentifier> getContainersWithParents(StorageContext context, OriginalUoiList containersToCheckParents) throws BaseTeamsException
    {
        Session session = context.getHibernateSession();

        CriteriaBean existingParents = new CriteriaBean(session, LinkMatrixEntity.class);
        existingParents.setProjection(Projections.distinct(Projections.property("node.childId")));
        // Both restrictions use ne, so a row is kept only when detached is false and a22 differs
        // from zero.
        existingParents.add(Restrictions.ne("node.treeDescriptor.detached", true));
        existingParents.add(Restrictions.ne("node.data.a22", BigInteger.ZERO));

        List<TeamsIdentifier> haveParents = HibernateUtil.executeBatchableCriteria(existingParents, containersToCheckParents, context, "node.childId");
        return new HashSet<TeamsIdentifier>(haveParents);
    }

    /**
     * Loads the ContainerTableEntity rows for the given ids; the entity's id is a string, so the
     * ids are converted to strings before the batched lookup by "id".
     */
    @SuppressWarnings("unchecked")
	public List<ContainerTableEntity> getContainerTableObjects(StorageContext context, OriginalUoiList newChildrenList) throws BaseTeamsException 
    {
    	Session session = context.getHibernateSession();

    	  CriteriaBean cr = new CriteriaBean(session, ContainerTableEntity.class);
        List<String> idList = ContainerUtils.toStringList(newChildrenList);
        List<ContainerTableEntity> containers = HibernateUtil.executeBatchableCriteria(cr, idList, context, "id");
    	return containers;
	}


	/**
	 * Tells which of the candidate ids are already linked directly under the parent; the result
	 * holds only ids from newChildrenList, so callers can skip children that are already attached.
	 */
	@SuppressWarnings("unchecked")
    public Set<TeamsIdentifier> getCurrentChildren(TeamsIdentifier parentId, StorageContext context, OriginalUoiList newChildrenList) throws BaseTeamsException
    {
        Session session = context.getHibernateSession();
        CriteriaBean crExisitingChildren = new CriteriaBean(session, LinkMatrixEntity.class);
        crExisitingChildren.setProjection(Projections.distinct(Projections.property("node.childId")));
        // A RootIdentifier has no row of its own, so its children are the rows with null parentId
        // in the same tree and with the same detached flag.
        if (parentId instanceof RootIdentifier)
        {
            RootIdentifier root = (RootIdentifier) parentId;
            crExisitingChildren.add(Restrictions.isNull("node.parentId"));
            crExisitingChildren.add(Restrictions.eq("node.treeDescriptor.treeId.teamsId", root.getTreeId()));
            crExisitingChildren.add(Restrictions.eq("node.treeDescriptor.detached", root.isDetached()));
        }
        else
        {
            crExisitingChildren.add(Restrictions.eq("node.parentId", parentId));
        }

        List<TeamsIdentifier> exisitingChildrenList = HibernateUtil.executeBatchableCriteria(crExisitingChildren, newChildrenList, context, "node.childId");
        return new HashSet<TeamsIdentifier>(exisitingChildrenList);
    }

    /**
     * Maps uoi id strings to their original uoi ids; ids without a UoiEntity row are missing from
     * the map, so get on them returns null.
     */
    @SuppressWarnings("unchecked")
    public Map<String, TeamsIdentifier> getOriginalUoiIdMap(UoiList children, StorageContext context) throws BaseTeamsException
    {
        CriteriaBean cr = new CriteriaBean(context.getHibernateSession(), UoiEntity.class);
        cr.setProjection(Projections.projectionList().
                add(Projections.property("id")).
                add(Projections.property("originalUoiId")));

        List<String> idList = ContainerUtils.toStringList(children);
        List<Object []> existing = HibernateUtil.executeBatchableCriteria(cr, idList, context, "id");
        Map<String, TeamsIdentifier> originalUoiIds =  new HashMap<String, TeamsIdentifier>(existing.size());
        for(Object [] r : existing)
            originalUoiIds.put((String)r[0], (TeamsIdentifier)r[1]);

        return originalUoiIds;
    }

    /**
     * Reverse lookup from original uoi id to the id of its latest version; the latestUoiVersion
     * restriction keeps one entry per original even when several versions exist.
     */
    @SuppressWarnings("unchecked")
    public Map<TeamsIdentifier, String> getUoiIdMap(List<? extends TeamsIdentifier> children, StorageContext context) throws BaseTeamsException
    {
        CriteriaBean cr = new CriteriaBean(context.getHibernateSession(), UoiEntity.class);
        cr.setProjection(Projections.projectionList().
                add(Projections.property("originalUoiId")).
                add(Projections.property("id")));
        
        cr.add(Restrictions.eq("latestUoiVersion", true));

        List<Object []> existing = HibernateUtil.executeBatchableCriteria(cr, children, context, "originalUoiId");
        Map<TeamsIdentifier, String> uoiIds =  new HashMap<TeamsIdentifier, String>(existing.size());
        for(Object [] r : existing)
            uoiIds.put((TeamsIdentifier)r[0], (String)r[1]);

        return uoiIds;
    }

    /**
     * Returns the link rows for the given child ids, optionally limited to containers or assets.
     * For a user who is not a system administrator only rows in the public tree or in the tree
     * whose id is the user's own id are returned; ASSETS_AND_CONTAINERS or any other type adds no
     * asset restriction.
     */
    @SuppressWarnings("unchecked")
    public List<LinkMatrixEntity> getLinksForChildIds(OriginalUoiList children, ChildType childType, SecuritySession secSession, StorageContext context) throws BaseTeamsException
    {
    	Session session = context.getHibernateSession();

    	CriteriaBean cr = new CriteriaBean(session, LinkMatrixEntity.class, "lm");
        if(childType == ChildType.CONTAINERS)
            cr.add(Restrictions.eq("lm.node.asset", false));
        else if(childType == ChildType.ASSETS)
            cr.add(Restrictions.eq("lm.node.asset", true));


        if (!secSession.isSystemAdministrator())
        {
            List<String> treeIds = new ArrayList<String>();
            treeIds.add(NestedTreeUtils.PUBLIC_TREE_ID.toString());
            treeIds.add(secSession.getUserId().toString());
            cr.add(Expression.in("lm.node.treeDescriptor.treeId.teamsId", treeIds));
        }

        return HibernateUtil.executeBatchableCriteria(cr, children, context, "lm.node.childId");
    }

    /**
     * Computes the sequence placement for a new child under the given parent from the named
     * query's first result, bound with the parent's a11, a21, tree id and detached flag. A null or
     * zero result becomes 2, and one is added before returning: an empty parent gives 3, and a
     * result of 7 gives 8.
     */
    public Long getNewChildPlacement(LinkMatrix parent, StorageContext context)  throws BaseTeamsException
    {
        log.trace(">>getNewChildPlacement()");
        Session hibernateSession = context.getHibernateSession();
        Long maxChildNumber = null;
        try
        {
            Query query = hibernateSession.getNamedQuery(LinkMatrixStorageManager.RETRIEVE_NEW_PLACEMENT_QUERY);
            query.setParameter("parent_a11", parent.getData().getA11());
            query.setParameter("parent_a21", parent.getData().getA21());
            query.setParameter("treeId", parent.getTreeDescriptor().getTreeId().getTeamsId());
            query.setParameter("isDetached", parent.getTreeDescriptor().isDetached());
            // The first element is read as a BigInteger; a null first element, as an aggregate
            // over no rows gives, leaves maxChildNumber null and falls into the default below.
            List list = query.list();
            if(list.size() > 0 && query.list().get(0) != null)
                maxChildNumber = ((BigInteger)query.list().get(0)).longValue();
        }       
        catch(HibernateException e)
        {
            throw new BaseTeamsException("message.error.container.unable-to-get-containers", "error occured while getting the placement number for a new child",e);
        }
        if(maxChildNumber == null || maxChildNumber.longValue() == 0)
                maxChildNumber = 2l;
        log.trace("<<getNewChildPlacement()");
        return maxChildNumber + 1;
    }

    /**
     * Returns the link rows for an id after translating it to its original uoi id, since link rows
     * store original ids while callers may hold the id of a later version.
     */
    public List<LinkMatrixEntity> getContainersByChildId(TeamsIdentifier parentContainerId, StorageContext context)  throws BaseTeamsException
    {
        log.trace(">>getParentContainerIDRows()");
        Session hibernateSession = context.getHibernateSession();
        TeamsIdentifier originalId = getOriginalUoiIdMap(new UoiList(parentContainerId.asTeamsIdList()), context).get(parentContainerId.getTeamsId());
        List<LinkMatrixEntity> nestedTreeNodeEntities;
        try
        {
            Query query = hibernateSession.getNamedQuery(LinkMatrixStorageManager.RETRIEVE_CONTAINERS_BY_CHILD_QUERY);
            query.setParameter("parentContainerId", originalId);
            nestedTreeNodeEntities = query.list();
            log.debug("Retrieved rows with parent container");
        }
        catch(HibernateException e)
        {
            throw new BaseTeamsException("message.error.container.unable-to-get-child-assets","error occured while getting parent container rows",e);
        }
        log.trace("<<getParentContainerIDRows()");
        return nestedTreeNodeEntities;
    }

    /**
     * Persists one new link row per LinkMatrix and, for each container child whose stored tree id
     * differs from the link's tree, moves the container record to that tree. Link rows are batch
     * saved before container records are batch updated, and database errors about a value being
     * too long or too large for its column are turned into a distinct field-exceeded error.
     */
    public void saveChildAttachment(List<LinkMatrix> childNodes, StorageContext context)  throws BaseTeamsException
    {
        log.trace(">>saveChildAttachment()");
        Session hibernateSesison = context.getHibernateSession();
        try
        {
            List<LinkMatrixEntity> childAssetNodeEntities = new ArrayList<LinkMatrixEntity>(childNodes.size());
            List<ContainerTableEntity> containerTableEntityList = new ArrayList<ContainerTableEntity>();
            for(LinkMatrix childNode : childNodes)
            {
                LinkMatrixEntity linkMatrixEntity = new LinkMatrixEntity();
                linkMatrixEntity.setNode(childNode);
                childAssetNodeEntities.add(linkMatrixEntity);
                
                // Asset children have no ContainerTableEntity, so only non-asset children are
                // checked for a tree change.
                if(!childNode.isAsset())
                {
                	ContainerTableEntity containerTableEntity =  (ContainerTableEntity)hibernateSesison.get(ContainerTableEntity.class, childNode.getChildId().asString());
                	// Only records whose tree id actually changes are collected, so an attachment
                	// within the same tree issues no container updates.
                	if(!containerTableEntity.getTreeId().equals(childNode.getTreeDescriptor().getTreeId()))
                	{
                		containerTableEntity.setTreeId(childNode.getTreeDescriptor().getTreeId());
                		containerTableEntityList.add(containerTableEntity);
                	}
                }
            }

            HibernateUtil.batchSaveEntities(childAssetNodeEntities, hibernateSesison);
            if(!containerTableEntityList.isEmpty())
            {
            	HibernateUtil.batchUpdateEntities(containerTableEntityList, hibernateSesison);
            }
        }
        catch (HibernateException e)
        {
            throw new BaseTeamsException("message.error.container.unable-to-get-containers", "error occured while saving the child", e);
        }
        catch (BaseTeamsException bte)
        {
            // The batch helpers report database failures as BaseTeamsException with the driver
            // exception as cause; its message is inspected for the column-size errors, and any
            // other failure is rethrown unchanged.
            if (bte.getCause() != null && bte.getCause().getMessage() != null &&
                    (bte.getCause().getMessage().contains("String or binary data would be truncated") || bte.getCause().getMessage().contains("ORA-12899") || bte.getCause().getMessage().contains("ORA-01438")))
            {
                throw new BaseTeamsException("message.error.container.child.database-field-exceeded", "Unable to set child for a given container: " + bte, bte);
            }
            else
            {
                throw bte;
            }
        }
        log.trace("<<saveChildAttachment()");
    }

    /**
     * Returns those children that are linked somewhere other than under exceptParent, so callers
     * can tell which children would still have a home after being removed from that parent.
     */
    @SuppressWarnings("unchecked")
    public OriginalUoiList hasOtherParents(TeamsIdentifier exceptParent, OriginalUoiList children, StorageContext context) throws BaseTeamsException
    {
        Session session = context.getHibernateSession();

        CriteriaBean cr = new CriteriaBean(session, LinkMatrixEntity.class);
        cr.setProjection(Projections.distinct(Projections.property("node.childId")));

        // For a root, "somewhere else" means any row that is not a null-parent row of this tree
        // and detached flag, so a link under a real container or in another tree counts.
        if (exceptParent instanceof RootIdentifier)
        {
            RootIdentifier root = (RootIdentifier)exceptParent;
            Conjunction c  = Restrictions.conjunction();
            c.add(Restrictions.isNull("node.parentId"));
            c.add(Restrictions.eq("node.treeDescriptor.treeId.teamsId", root.getTreeId()));
            c.add(Restrictions.eq("node.treeDescriptor.detached", root.isDetached()));
            cr.add(Restrictions.not(c));
        }
        else
        {
            // The explicit isNull term is needed because SQL "parentId <> x" is not true for a
            // null parentId; without it, root-level links would not count as other parents.
            Disjunction d = Restrictions.disjunction();
            d.add(Restrictions.isNull("node.parentId"));
            d.add(Restrictions.ne("node.parentId", exceptParent));
            cr.add(d);
        }

        return new OriginalUoiList(HibernateUtil.executeBatchableCriteria(cr, children, context, "node.childId"));
    }

    /**
     * Returns one page of link rows directly under the parent, ordered by sequence number and
     * optionally limited to assets or containers.
     */
    public List<LinkMatrixEntity> getChildLinksForParentIds(TeamsIdentifier parentContainerId, int startIndex, int count, ChildType childType, StorageContext context) throws BaseTeamsException
    {
        log.trace(">>getChildIds()");
        List<LinkMatrixEntity> result = null;

        try
        {
            Session hibernateSession = context.getHibernateSession();
            Criteria cr = hibernateSession.createCriteria(LinkMatrixEntity.class);

            if (parentContainerId instanceof RootIdentifier)
            {
                RootIdentifier root = (RootIdentifier)parentContainerId;
                cr.add(Restrictions.isNull("node.parentId"));
                cr.add(Restrictions.eq("node.treeDescriptor.treeId.teamsId", root.getTreeId()));
                cr.add(Restrictions.eq("node.treeDescriptor.detached", root.isDetached()));
            }
            else
                cr.add(Restrictions.eq("node.parentId", parentContainerId));

            switch (childType)
            {
                case ASSETS:
                    cr.add(Restrictions.eq("node.asset", true));
                    break;

                case CONTAINERS:
                    cr.add(Restrictions.eq("node.asset", false));
                    break;
            }

            // A startIndex or count of zero or less leaves that bound off, so (0, 0) returns every
            // child; (20, 10) returns rows 21 to 30 by sequence order.
            if (startIndex > 0)
                cr.setFirstResult(startIndex);
            if (count > 0)
                cr.setMaxResults(count);
            cr.addOrder(Order.asc("node.sequenceNumber"));
            result = cr.list();

            log.debug("Retrieved child ids");
        }
        catch(HibernateException e)
        {
            e.printStackTrace();
            throw new BaseTeamsException("message.error.container.default", "error occured while retrieveing child ids",e);
        }
        log.trace("<<getChildIds()");
        return result;
    }
    
    /**
     * Returns the direct children of a parent as original uoi id mapped to latest uoi id, paged
     * and sorted by the given criteria. Each link row is joined to the latest UoiEntity version of
     * its child, and users who are not system administrators see only children granted asset view
     * permission through one of their user groups. The LinkedHashMap keeps the query's sort order.
     */
    @SuppressWarnings("unchecked")
    public Map<TeamsIdentifier,String> getChildIdsForParentIds(TeamsIdentifier parentContainerId, int startIndex, int count, ChildType childType,
                                   List<ContainerChildSortCriteria> sortOrders, StorageContext context, SecuritySession session) throws BaseTeamsException
    {
        log.trace(">>getChildIds()");
        Map<TeamsIdentifier,String> uoiIds = null;
        try
        {
            Session hibernateSession = context.getHibernateSession();
           
            StringBuilder query = new StringBuilder();
            // Every expression used in the order by clause is also selected because SQL requires
            // order-by expressions to appear in the select list when DISTINCT is used; only the
            // first two columns are read afterwards.
            query.append("select distinct uoi.originalUoiId, uoi.id,linkMatrix.node.sequenceNumber,lower(uoi.name),uoi.dateImported,(case when uoi.dataType  is null then 1 else 0 end ) as dataTypeSort,uoi.contentType ");
            query.append("from LinkMatrixEntity linkMatrix, com.eldanex.server.uoi.entity.UoiEntity uoi");
            query.append(" where");

            String treeId = null;
            boolean detached = false;

            // The root and non-root branches bind different named parameters, and the binding code
            // further down repeats the same instanceof test so each parameter is set only when it
            // appears in the text.
            if (parentContainerId instanceof RootIdentifier)
            {
                RootIdentifier root = (RootIdentifier)parentContainerId;
                query.append(" linkMatrix.node.parentId is null");
                query.append(" and linkMatrix.node.treeDescriptor.treeId.teamsId = :treeId");
                query.append(" and linkMatrix.node.treeDescriptor.detached = :detached");
                treeId = root.getTreeId();
                detached = root.isDetached();
            }
            else
                query.append(" linkMatrix.node.parentId = :parentContainerId");

            switch( childType )
            {
                case ASSETS :
                    query.append(" and linkMatrix.node.asset = true");
                    break;

                case CONTAINERS :
                    query.append(" and linkMatrix.node.asset = false");
                    break;
            }

            // Check that we get the latest version of uoi
            query.append(" and uoi.latestUoiVersion = true");
            
            //Check that we get the uoi corresponding to linkMatrix
            query.append(" and linkMatrix.node.childId = uoi.originalUoiId");

            // The exists subquery passes when some security policy attached to the uoi grants
            // assetViewPermission 'Y' to a user group containing the session user.
            if ( !session.isSystemAdministrator() )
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
            query.append(" order by ");
            int sortOrderCount = 0;
            // Need to take only unique sortOrders.
            LinkedHashSet<ContainerChildSortCriteria> uniqSortOrders = new LinkedHashSet<ContainerChildSortCriteria>();
            for(ContainerChildSortCriteria sortOrder: sortOrders)
            {
                if(!uniqSortOrders.contains(sortOrder))
                    uniqSortOrders.add(sortOrder);
            }
            for (ContainerChildSortCriteria sortOrder : uniqSortOrders) 
            {
            	sortOrderCount++;
				// For NAME followed by an ascending sequence criterion, the clause becomes the
				// null-dataType case expression, lower(uoi.name), then the sequence number
				// ascending. The case expression carries no direction of its own, so it always
				// sorts ascending: rows with a dataType (0) come before rows without one (1)
				// whatever direction the name gets.
				switch (sortOrder.getSortParameter()) 
				{
					case CREATION_DATE:
						query.append(" (case when uoi.dataType  is null then 1 else 0 end ) , " + "uoi.dateImported");
						break;
	
					case NAME:
						query.append("  (case when uoi.dataType  is null then 1 else 0 end ), "+ "lower(uoi.name)");
						break;
					case CONTENT_TYPE:
						query.append(" (case when uoi.dataType  is null then 1 else 0 end ), " + "uoi.contentType");
						break;
	
					default:
						query.append(" linkMatrix.node.sequenceNumber ");
						break;
				}
				// Only the last expression written for this criterion receives the direction; a
				// sort order other than these two adds no keyword, leaving the database default.
				switch (sortOrder.getSortOrder()) 
				{
					case ASCENDING:
						query.append(" asc ");
						break;
	
					case DESCENDING:
						query.append(" desc ");
						break;
				}
                // A comma is written after every criterion except the last, counted against the
                // deduplicated set rather than the original list.
                if(sortOrderCount != uniqSortOrders.size())
                    query.append(",");
			}
            
            Query q = hibernateSession.createQuery(query.toString());
            if (parentContainerId instanceof RootIdentifier)
            {
                q.setString("treeId", treeId);
                q.setBoolean("detached", detached);
            }
            else
                q.setString("parentContainerId", parentContainerId.asString());
            
            if ( !session.isSystemAdministrator() )
            {
            	q.setString("sessionUserId", session.getUserId().getTeamsId());
            }

            if (startIndex > 0)
                q.setFirstResult(startIndex);
            if (count > 0)
                q.setMaxResults(count);
            List<Object []> result = q.list();
            // Pre-sized to the row count; each row adds one entry, and a repeated original id
            // would overwrite the earlier value while keeping its first position.
            uoiIds =  new LinkedHashMap<TeamsIdentifier,String>(result.size());
            for(Object [] r : result)
            	uoiIds.put((TeamsIdentifier)r[0], (String)r[1]);
            log.debug("Retrieved filtered child ids");
        }
        catch(HibernateException e)
        {
            e.printStackTrace();
            throw new BaseTeamsException("message.error.container.default", "error occured while retrieveing child ids",e);
        }
        log.trace("<<getChildIds()");
        return uoiIds;
    }


    /**
     * Lists all descendant ids of a container, or of a tree's top level, through one of two named
     * queries. The child type is passed to the query as the isAsset and isContainer pair: ASSETS
     * gives true/true, CONTAINERS false/false, and ASSETS_AND_CONTAINERS true/false.
     */
    public List<TeamsIdentifier> getAllDescendantIdsForParent(TeamsIdentifier parentContainerId, ChildType childType, StorageContext context, SecuritySession session) throws BaseTeamsException
    {
        log.trace(">>getAllDescendantIds()");
        List<TeamsIdentifier> uoiIds = null;
        try
        {
            log.debug("Retrieving descendants for the container:" + parentContainerId);
            Session hibernateSession = context.getHibernateSession();
            Query query;

            // The root query takes the tree id and detached flag, while the container query takes
            // the container id in its string form.
            if (parentContainerId instanceof RootIdentifier)
            {
                RootIdentifier rootContainerId = (RootIdentifier)parentContainerId;
                query = hibernateSession.getNamedQuery(GET_DESCENDANT_IDS_FOR_ROOT_CONTAINER);
                query.setParameter("tree_id", rootContainerId.getTreeId());
                query.setParameter("is_detached", rootContainerId.isDetached());
            }
            else
            {
                query = hibernateSession.getNamedQuery(GET_DESCENDANT_IDS_FOR_CONTAINER);
                query.setParameter("containerId", parentContainerId.toString());
            }

            switch (childType)
            {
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
        }
        catch(HibernateException e)
        {
            throw new BaseTeamsException("message.error.container.default", "error occured while retrieveing descendant ids for the container:" + parentContainerId,e);
        }
        log.trace("<<getAllDescendantIds()");
        return uoiIds;
    }
    
    /**
     * Same descendant lookup as getAllDescendantIdsForParent for a non-root container, but through
     * the named query for descendants marked as deleted, always bound with isAsset true and
     * isContainer false, and on a session passed in directly rather than taken from a
     * StorageContext.
     */
    public List<TeamsIdentifier> getAllDescendantIdsForParentMarkedAsDeleted(TeamsIdentifier parentContainerId, Session session) throws BaseTeamsException 
    {
        log.trace(">>getAllDescendantIdsForParentMarkedAsDeleted()");
        List<TeamsIdentifier> uoiIds = null;
        try
        {
            log.debug("Retrieving deleted descendants for the container:" + parentContainerId);
            Query query = session.getNamedQuery(GET_DESCENDANT_DELETED_IDS_FOR_CONTAINER);
            query.setParameter("containerId", parentContainerId.toString());
            query.setParameter("isAsset", true);
            query.setParameter("isContainer", false);
            uoiIds = query.list();
        }
        catch(HibernateException e)
        {
            throw new BaseTeamsException("message.error.container.default", "error occured while retrieveing descendant ids for the container:" + parentContainerId,e);
        }
        log.trace("<<getAllDescendantIdsForParentMarkedAsDeleted()");
        return uoiIds;		
	}

	/**
	 * Counts link rows directly under the parent, with a root matched on null parentId, tree id
	 * and detached flag.
	 */
	public long getMatrixCountByParentId(TeamsIdentifier parent, final StorageContext context) throws BaseTeamsException
    {
        Session session = context.getHibernateSession();
        Criteria cr = session.createCriteria(LinkMatrixEntity.class);
        cr.setProjection(Projections.rowCount());

        if (parent instanceof RootIdentifier)
        {
            RootIdentifier root = (RootIdentifier) parent;
            cr.add(Restrictions.isNull("node.parentId"));
            cr.add(Restrictions.eq("node.treeDescriptor.treeId.teamsId", root.getTreeId()));
            cr.add(Restrictions.eq("node.treeDescriptor.detached", root.isDetached()));
        }
        else
            cr.add(Restrictions.eq("node.parentId", parent));

        Number result = (Number) cr.uniqueResult();
        return result.longValue();
    }

    /**
     * Counts every link row for the child, which is the number of places it is attached across all
     * parents and trees.
     */
    public long getMatrixCountByChildId(TeamsIdentifier childId, final StorageContext context) throws BaseTeamsException
    {
        Session session = context.getHibernateSession();
        Criteria cr = session.createCriteria(LinkMatrixEntity.class);
        cr.setProjection(Projections.rowCount());
        cr.add(Restrictions.eq("node.childId", childId));

        Number result = (Number)cr.uniqueResult();
        return result.longValue();
    }

    /**
     * Despite its name this only opens a locked cursor; the caller walks it and changes the
     * sequence numbers. It covers the parent's children in sequence order, skipping the first pos
     * rows, so pos 3 starts at the fourth child.
     */
    public ScrollableResults updateSeqNumberOfChildren(TeamsIdentifier parentContainerId, long pos, StorageContext context) throws BaseTeamsException
    {
        Session hibernateSession = context.getHibernateSession();
        Criteria cr = hibernateSession.createCriteria(LinkMatrixEntity.class);
        cr.setComment("Update sequence number");

        if (parentContainerId instanceof RootIdentifier)
        {
            RootIdentifier root = (RootIdentifier)parentContainerId;
            cr.add(Restrictions.isNull("node.parentId"));
            cr.add(Restrictions.eq("node.treeDescriptor.treeId.teamsId", root.getTreeId()));
            cr.add(Restrictions.eq("node.treeDescriptor.detached", root.isDetached()));
        }
        else
            cr.add(Restrictions.eq("node.parentId", parentContainerId));

        cr.addOrder(Order.asc("node.sequenceNumber"));
        // pos is cast to int, so values above Integer.MAX_VALUE wrap.
        cr.setFirstResult((int)pos);
        // UPGRADE asks the database to lock the selected rows for update, so no other transaction
        // can renumber them until this one ends; the caller owns the returned ScrollableResults
        // and must close it.
        cr.setLockMode(LockMode.UPGRADE);
        return cr.scroll();
    }

    /**
     * Runs the named delete statement with the given id as its single parameter.
     */
    public void removeAllLinks(TeamsIdentifier id, StorageContext context) throws BaseTeamsException
    {
        Session hibernateSession = context.getHibernateSession();
        Query query = hibernateSession.getNamedQuery(LinkMatrixStorageManager.DELETE_LINKS);
        query.setParameter("id", id);
        query.executeUpdate();
    }

    /**
     * Removes the link between one parent and one child through the matching named statement; a
     * root parent is identified by its tree id and detached flag instead of a parent id.
     */
    public void dissolveLinks(TeamsIdentifier parentId, TeamsIdentifier childId, StorageContext context) throws BaseTeamsException
    {
        Session hibernateSession = context.getHibernateSession();
        Query query;
        if (parentId instanceof RootIdentifier)
        {
            RootIdentifier id = (RootIdentifier)parentId;
            query = hibernateSession.getNamedQuery(LinkMatrixStorageManager.DETACH_ASSET_FROM_ROOT);
            query.setParameter("child_id", childId);
            query.setParameter("tree_id", id.getTreeId());
            query.setParameter("is_detached", id.isDetached());
        }
        else
        {
            query = hibernateSession.getNamedQuery(LinkMatrixStorageManager.DETACH_ASSET);
            query.setParameter("parent_id", parentId);
            query.setParameter("child_id", childId);
        }
        query.executeUpdate();
    }

    /**
     * The id set is copied into a list and passed as the "ids" parameter list of the named delete;
     * HibernateUtil handles splitting that list.
     */
    public void removeAllLinks(Set<AssetIdentifier> ids, StorageContext context) throws BaseTeamsException
    {
        Session hibernateSession = context.getHibernateSession();
        Query query = hibernateSession.getNamedQuery(LinkMatrixStorageManager.DELETE_ALL_ASSET_LINKS);
        HibernateUtil.executeUpdateWithParamList(query, new ArrayList<AssetIdentifier>(ids), context, "ids");
        query.executeUpdate();
    }

    /**
     * Returns the highest sequence number among the parent's direct children, or -1 when there are
     * none, because SQL MAX over no rows yields null.
     */
    public long getMaxSequence(TeamsIdentifier parent, StorageContext context) throws BaseTeamsException
    {
        Session session = context.getHibernateSession();
        Criteria cr = session.createCriteria(LinkMatrixEntity.class);
        cr.setProjection(Projections.max("node.sequenceNumber"));

        if (parent instanceof RootIdentifier)
        {
            RootIdentifier root = (RootIdentifier) parent;
            cr.add(Restrictions.isNull("node.parentId"));
            cr.add(Restrictions.eq("node.treeDescriptor.treeId.teamsId", root.getTreeId()));
            cr.add(Restrictions.eq("node.treeDescriptor.detached", root.isDetached()));
        }
        else
            cr.add(Restrictions.eq("node.parentId", parent));

        Number result = (Number) cr.uniqueResult();
        return result == null ? -1 : result.longValue();
    }

    /**
     * Finds containers related to the source ids as children or parents, optionally narrowed by
     * container type or metadata model, ordered by link sequence. A null relation returns null
     * instead of an empty list.
     */
    @SuppressWarnings("unchecked")
    public List<ContainerRelation> getRelatedIds(OriginalUoiList source, RelatedContainersRequest filter, StorageContext context) throws BaseTeamsException
    {
        List<ContainerRelation> result = null;
        Session session = context.getHibernateSession();
        StringBuffer queryTemplate = null;

        // The appended clauses use the aliases containers and link and begin with "and", so each
        // template must declare those aliases and end at a point where another condition can
        // follow.
        if (filter.getRelation() != null)
        {
            switch (filter.getRelation())
            {
                case CHILDREN:
                    queryTemplate = new StringBuffer(session.getNamedQuery(GET_CHILD_CONTAINERS_TEMPLATE).getQueryString());
                    break;

                case PARENTS:
                    queryTemplate = new StringBuffer(session.getNamedQuery(GET_PARENT_CONTAINERS_TEMPLATE).getQueryString());
                    break;
            }

            boolean applyFilterValue = false;
            // A non-null filter value with a filter kind other than TYPE or MODEL adds no clause,
            // and the value is then not bound.
            if (filter.getFilterValue() != null)
            {
                switch (filter.getFilter())
                {
                    case TYPE:
                        queryTemplate.append(" and containers.containerTableEntity.containerTypeId=:value");
                        applyFilterValue = true;
                        break;

                    case MODEL:
                        queryTemplate.append(" and containers.hbmContainer.metadataModelId=:value");
                        applyFilterValue = true;
                        break;

                }
            }

            queryTemplate.append(" order by link.node.sequenceNumber");

            Query q = session.createQuery(queryTemplate.toString());
            // The whole source list is bound to srcIds in one call here, with no batching.
            q.setParameterList("srcIds", source);
            if (applyFilterValue)
                q.setParameter("value", filter.getFilterValue());
            result = q.list();
        }

        return result;
    }

    /**
     * Same filtering and ordering as getRelatedIds, but for the children at the top of a tree; the
     * root is matched by binding a TreeDescriptor built from its tree id and detached flag as the
     * descriptor parameter.
     */
    @SuppressWarnings("unchecked")
    public List<ContainerRelation> getRootChildIds(RootIdentifier source, RelatedContainersRequest filter, StorageContext context) throws BaseTeamsException
    {
        List<ContainerRelation> result = null;
        Session session = context.getHibernateSession();

        if (filter.getRelation() != null)
        {
            StringBuffer queryTemplate = new StringBuffer(session.getNamedQuery(GET_CHILD_ROOT_CONTAINERS_TEMPLATE).getQueryString());

            boolean applyFilterValue = false;
            if (filter.getFilterValue() != null)
            {
                switch (filter.getFilter())
                {
                    case TYPE:
                        queryTemplate.append(" and containers.containerTableEntity.containerTypeId=:value");
                        applyFilterValue = true;
                        break;

                    case MODEL:
                        queryTemplate.append(" and containers.hbmContainer.metadataModelId=:value");
                        applyFilterValue = true;
                        break;
                }
            }

            queryTemplate.append(" order by link.node.sequenceNumber");

            Query q = session.createQuery(queryTemplate.toString());
            TreeDescriptor td = new TreeDescriptor();
            td.setDetached(source.isDetached());
            td.setTreeId(new TeamsIdentifier(source.getTreeId()));
            q.setParameter("descriptor", td);
            if (applyFilterValue)
                q.setParameter("value", filter.getFilterValue());
            result = q.list();
        }

        return result;
    }

        /**
         * Returns those of the given child ids that already have a link row directly under the
         * given parent, matched by plain parentId equality.
         */
        @SuppressWarnings("unchecked")
        public OriginalUoiList getExistingChildsForParent(TeamsIdentifier parentContainerId, OriginalUoiList childIds, StorageContext context) throws BaseTeamsException
        {
            log.trace(">>getEligibleChildsForParent()");
            List<LinkMatrixEntity> result = null;
            try
            {
                Session hibernateSession = context.getHibernateSession();
                CriteriaBean existingChildren = new CriteriaBean(hibernateSession, LinkMatrixEntity.class);
                existingChildren.setProjection(Projections.distinct(Projections.property("node.childId")));
                existingChildren.add(Restrictions.eq("node.parentId", parentContainerId));

                return new OriginalUoiList(HibernateUtil.executeBatchableCriteria(existingChildren, childIds, context, "node.childId"));
            }
            catch(HibernateException e)
            {
                e.printStackTrace();
                throw new BaseTeamsException("message.error.container.default", "error occured while retrieveing child ids",e);
            }
        }
        
        /**
         * Returns all link rows whose childId equals the id's teams id string, one per place the
         * item is attached.
         */
        public List getLinks(TeamsIdentifier teamsIdentifier, StorageContext context)throws BaseTeamsException
        {
        	String containerId = teamsIdentifier.getTeamsId();
        	Session session = context.getHibernateSession();
            Criteria criteria = session.createCriteria(LinkMatrixEntity.class);
            criteria.add(Expression.eq("node.childId", containerId));
            List result = criteria.list();
            return result;
          
        }
        
        /**
         * Resolves a list of container names, read as a path, into the chains of containers that
         * match it, optionally below a relative container. One query fetches every container whose
         * name matches a path element at that element's depth, ordered so that each node precedes
         * its descendants; the loop below then stitches consecutive rows into chains. Names
         * compare case-insensitively, and only chains whose length equals the number of path
         * elements are returned, with the deepest container first.
         */
        public List<ContainerPath> convertPathToIds(List<String> path, TeamsIdentifier relativeContainerID, StorageContext context, SecuritySession secSession ) 
        throws BaseTeamsException
        {
        	Session session = context.getHibernateSession();
        	Criteria criteria = session.createCriteria(LinkMatrixEntity.class);
        	long rootNodeDepth = 0;
        	BigDecimal x = null, y = null;
        	// Only the first link row of the relative container sets the base depth and the bounds
        	// x and y, so for a container attached in several places the other placements are not
        	// searched.
        	if(relativeContainerID != null)
        	{
        		List<LinkMatrixEntity> rootNodes = criteria.add(Expression.eq("node.childId", relativeContainerID.asString())).list();
        		
        		if(rootNodes != null && rootNodes.size() > 0)
        		{
        			rootNodeDepth = rootNodes.get(0).getNode().getData().getLevel();
        			MathContext mc = new MathContext (38);
        			// x is (a11 - a12) / (a21 - a22) and y is a11 / a21 of the relative container,
        			// divided with 38 digits of precision; candidate rows must have their own
        			// first ratio at least x and their second ratio at most y.
        			x = new BigDecimal(rootNodes.get(0).getNode().getData().getA11().subtract(rootNodes.get(0).getNode().getData().getA12())).divide(new BigDecimal(rootNodes.get(0).getNode().getData().getA21().subtract(rootNodes.get(0).getNode().getData().getA22())), mc);
        			y = new BigDecimal(rootNodes.get(0).getNode().getData().getA11()).divide(new BigDecimal(rootNodes.get(0).getNode().getData().getA21()), mc);
        		}
        	}
        	
        	StringBuilder querySb  = new StringBuilder();
        	Map<String, Object> bindParams = new HashMap<String, Object>();
        	
        	// Without a relative container no range is applied, so matching chains anywhere in any
        	// tree are found, starting at depth 1.
        	if(relativeContainerID == null)
        	{
        		querySb.append("select uoi.name, child from LinkMatrixEntity child, com.eldanex.server.uoi.entity.UoiEntity uoi ");
        		
        		// For users who are not system administrators, a row is kept only when an access
        		// control descriptor exists for this user and the child id.
        		if(!secSession.isSystemAdministrator())//not a system admin
        		{
        			querySb.append(" , com.eldanex.server.asset.security.entity.AccessControlDescriptorEntity acde " +
        					" where acde.userId = :userId and acde.idOfAssociatedEntity = child.node.childId and");
        			bindParams.put("userId", secSession.getUserId().asString());
        		}
        		else
        			querySb.append(" where ");
        		
        		querySb.append( " uoi.id = child.node.childId and child.node.asset = 'N' ");
        	}
        	else
        	{
        		querySb.append(" select uoi.name, child from LinkMatrixEntity child, com.eldanex.server.uoi.entity.UoiEntity uoi \n");
        		
        		if(!secSession.isSystemAdministrator())//not a system admin
        		{
        			querySb.append(" , com.eldanex.server.asset.security.entity.AccessControlDescriptorEntity acde " + 
        					" where acde.userId = :userId and acde.idOfAssociatedEntity = child.node.childId and");
        			bindParams.put("userId", secSession.getUserId().asString());
        		}
        		else
        			querySb.append(" where ");
        		
        		// restrict to nodes lying inside the interval of the relative container
        		querySb.append( " uoi.id = child.node.childId \nand child.node.asset = 'N' \n"+
	        			"and (child.node.data.a11-child.node.data.a12)/(child.node.data.a21-child.node.data.a22) >= :x " +
	        			"and  (child.node.data.a11/child.node.data.a21) <=  :y ");
	        	
	        	bindParams.put("x", x);
	        	bindParams.put("y", y);
        	}
        	
        	int i = 0;
        	// An empty path is rejected before any query is built.
        	if(path.size() == 0)
        		throw new BaseTeamsException("","");

        	querySb.append( " and (");
        	
        	// Each name i is paired with depth rootNodeDepth + i + 1: with a relative container at
        	// level 2 and path [a, b, c], names are sought at levels 3, 4 and 5; without one, at
        	// levels 1, 2 and 3.
        	for(String containerName : path)
        	{
        		if(i == 0)
        		{
	        		querySb.append( "(lower(uoi.name)  = lower(:containerName" + i + 
							")and child.node.data.level = :containerDepth" + i + ")");
        		}
        		else 	
        			querySb.append( " or (lower(uoi.name)  = lower(:containerName" + i + ")" +
        						"and child.node.data.level= :containerDepth" + i + ")");
        		
        		bindParams.put("containerName" + i, containerName);
        		
        		bindParams.put("containerDepth" + i, new Long(rootNodeDepth + i + 1));
        		i++;
        	}
        	// Ordering by the first ratio ascending and the second descending is what the loop
        	// below relies on to see each ancestor before the rows beneath it.
        	querySb.append(") order by (child.node.data.a11-child.node.data.a12)/(child.node.data.a21-child.node.data.a22) asc, (child.node.data.a11/child.node.data.a21) desc"); 

        	Query findPathQuery = session.createQuery(querySb.toString()); 	
        	
        	// BigDecimal values are bound with setBigDecimal so the bounds keep their numeric
        	// type; names, depths and the user id go through setParameter.
        	for(Map.Entry<String, Object> bindParam : bindParams.entrySet())
        	{
        		if(bindParam.getValue() instanceof BigDecimal)
        		findPathQuery.setBigDecimal(bindParam.getKey(), (BigDecimal)bindParam.getValue());
        		else
        			findPathQuery.setParameter(bindParam.getKey(), bindParam.getValue());
        	}
        	
        	List<ContainerPath> retPath = new ArrayList<ContainerPath>();
        	List<Object[]> resultList = findPathQuery.list(); 
			List<LightContainer> ancestorList = new ArrayList<LightContainer>();
			// ancestorListSize holds the absolute level the next row must have to extend the
			// current chain; it starts one below the base depth.
			int ancestorListSize = (int) rootNodeDepth + 1;
			ContainerPath cotPath = new ContainerPath();
			// Example with no relative container and path [A, B]: rows A1 (level 1) and B1 (level
			// 2) extend the chain to [A1, B1]. A2 (level 1) then closes it, storing [B1, A1]
			// because its length is 2, and starts [A2]. At the end [A2] has length 1 and is
			// dropped, so one path is returned.
			for(Object[] result : resultList)
			{
				String containerName = (String)result[0];
				LinkMatrixEntity lmEntity = (LinkMatrixEntity)result[1];
				
				LightContainer lightContainer = new LightContainer();
				lightContainer.setId(new AssetIdentifier(lmEntity.getNode().getChildId().toString()));
				lightContainer.setSequenceNumber(lmEntity.getNode().getSequenceNumber());
				lightContainer.setName(containerName);
				
				// A row deeper than the next expected level cannot continue the current chain and
				// is skipped.
				if(lmEntity.getNode().getData().getLevel() <= ancestorListSize)
				{	
					if(lmEntity.getNode().getData().getLevel() == ancestorListSize) //the node continues the current path, add the lightcontainer to the ancestor list
					{
						ancestorList.add(lightContainer);
						ancestorListSize++;
					}
					else //the current path is finished, start a new one from the current node's ancestors
					{
						// The closed chain is reversed so its deepest container comes first before
						// being stored in the current ContainerPath.
						List<LightContainer> templist = new ArrayList<LightContainer>(ancestorList); //add the existing to list
						Collections.reverse(templist); // reverse it 
						cotPath.setParents(templist); //set it to ContainerPath
						
						if(path.size() == templist.size()) //add only the pathSize equals to entered path
							retPath.add(cotPath);
						//--- Create new cotPath
						cotPath = new ContainerPath();
						//--- Populate the ancestorList with the ancestors from the current LinkMatrix & add the lighcontainer to ancestor list
						templist = new ArrayList<LightContainer>(ancestorList.subList(0, (int) (lmEntity.getNode().getData().getLevel() - rootNodeDepth - 1)));
						// The new chain keeps the ancestors above the current row's level and then
						// adds the current row, so a row at the second path level keeps the
						// first-level ancestor and replaces everything after it.
						templist.add(lightContainer);
						ancestorList = templist;
						// The expected level is recomputed from the new chain length, so the next
						// row must sit exactly one level below the current one to extend it.
						ancestorListSize = (int) rootNodeDepth + ancestorList.size() + 1;
					}	
				}
			}
			
			// The final chain is added only if its length equals the number of path names, as
			// inside the loop.
			Collections.reverse(ancestorList);
			cotPath.setParents(ancestorList); //set it to ContainerPath
			if(path.size() == ancestorList.size())
				retPath.add(cotPath);
        	return retPath;
        }

        /**
         * Returns the ids of the latest versions of children directly under the container whose
         * names exactly match one of the given names, with at most one id per name. Users who are
         * not system administrators see only children that have an access control descriptor for
         * them.
         */
        public List<AssetIdentifier> getChildremMatchingName(TeamsIdentifier containerId,List<String> assetNames, StorageContext context,SecuritySession secSession )throws BaseTeamsException 
        {
        	Session session = context.getHibernateSession();
        	StringBuilder querySb = new StringBuilder();
        	Map<String, Object> bindParams = new HashMap<String, Object>();
        	
        	if(containerId != null)
        	{
        		// A link row stores the original uoi id, so the join goes through
        		// uoi.originalUoiId, and latestUoiVersion picks the current version of each child.
        		querySb.append("select uoi.id, uoi.name from LinkMatrixEntity child, com.eldanex.server.uoi.entity.UoiEntity uoi ");
        		
        		if(!secSession.isSystemAdministrator())//not a system admin
        		{
        			querySb.append(" , com.eldanex.server.asset.security.entity.AccessControlDescriptorEntity acde " +
        					" where acde.userId = :userId and acde.idOfAssociatedEntity = uoi.id and");
        			bindParams.put("userId", secSession.getUserId().asString());
        		}
        		else
        			querySb.append(" where ");
        		
        		querySb.append( " uoi.originalUoiId.teamsId = child.node.childId and child.node.parentId = :containerId");
        		querySb.append( " and uoi.latestUoiVersion = :latestVersion");
        		bindParams.put("containerId", containerId.asString());
        		bindParams.put("latestVersion", Boolean.TRUE);
        		querySb.append(" and uoi.name in (");
        		// One named placeholder is written per name, separated by commas: two names give
        		// ":assetName_0, :assetName_1".
        		for(int i = 0;i<assetNames.size() ;i++)
        		{
        			querySb.append(":assetName_" + i +  ( i == assetNames.size()-1 ? "" :  ", " ));
        			bindParams.put("assetName_"+ i, assetNames.get(i));
        		}
        		querySb.append(")");
        	}
        	
        	Query assetNamesQuery = session.createQuery(querySb.toString());
        	for(Map.Entry<String, Object> bindParam : bindParams.entrySet())
        	{
        		if(bindParam.getValue() instanceof BigDecimal)
        			assetNamesQuery.setBigDecimal(bindParam.getKey(), (BigDecimal)bindParam.getValue());
        		else
        			assetNamesQuery.setParameter(bindParam.getKey(), bindParam.getValue());
        	}
        	
        	List resultSet = assetNamesQuery.list();
        	List<AssetIdentifier> retList = new ArrayList<AssetIdentifier>();
        	// When several children share a name, only the first one returned by the query is
        	// kept; the query has no order by, so which one is kept depends on the database.
        	Set<String> uniqAssetNames = new HashSet<String>();
        	for(Object result : resultSet)
        	{
				String assetId = (String)((Object[])result)[0];
				String assetName = (String)((Object[])result)[1];
				if(!uniqAssetNames.contains(assetName))
				{
					uniqAssetNames.add(assetName);
					retList.add(new AssetIdentifier(assetId));
				}
			}
        	return retList;
        }
}
