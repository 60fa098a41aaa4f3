/*
 * Loads and removes containment link type entities through the Hibernate session of a
 * StorageContext, and checks whether any link matrix node still uses a link type. Lookups by child
 * or parent take a list of type ids and hand the criteria to
 * HibernateUtil.executeBatchableCriteria with the matching property name. One instance is shared
 * through getInstance.
 */
package com.eldanex.server.container.entity;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.server.common.entity.CriteriaBean;
import com.eldanex.server.common.entity.util.HibernateUtil;
import com.eldanex.server.storage.StorageContext;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.Criteria;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;

/**
 * Storage manager for containment link type entities
 *
 */
public class ContainmentLinkTypeStorageManager extends AbstractStorageManager<ContainmentLinkTypeEntity>
{
  private static final Log                        log = LogFactory.getLog( ContainmentLinkTypeStorageManager.class);
  /**
   * Built when the class loads; the private constructor prevents other instances.
   */
  private static final ContainmentLinkTypeStorageManager __INSTANCE = new ContainmentLinkTypeStorageManager();

    //named queries
  private static final String DELETE_LINKS = "com.eldanex.server.container.entity.ContainmentLinkTypeStorageManager.DELETE_LINKS";

  public final static ContainmentLinkTypeStorageManager getInstance() {
      return __INSTANCE;
  }
   /*****************************************************
   * Constructor
   ******************************************************/
  private ContainmentLinkTypeStorageManager() {
     super(ContainmentLinkTypeEntity.class);
  }
  
   @SuppressWarnings("unchecked")
    public List<ContainmentLinkTypeEntity> getEntitiesByChildId(List<TeamsIdentifier> ids, StorageContext context) throws BaseTeamsException
    {
       Session session = context.getHibernateSession();
       CriteriaBean cr = new CriteriaBean(session, ContainmentLinkTypeEntity.class);
       // The property name child tells the helper which property the ids are matched against.
       return HibernateUtil.executeBatchableCriteria(cr, ids, context, "child");
   }

    @SuppressWarnings("unchecked")
   public List<ContainmentLinkTypeEntity> getEntitiesByParentId(List<TeamsIdentifier> ids, StorageContext context) throws BaseTeamsException
    {
       Session session = context.getHibernateSession();
       CriteriaBean cr = new CriteriaBean(session, ContainmentLinkTypeEntity.class);
       // Same as the child lookup, but matching the ids against the parent property.
       return HibernateUtil.executeBatchableCriteria(cr, ids, context, "parent");
   }

    public void deleteLinks(TeamsIdentifier id, StorageContext context) throws BaseTeamsException
    {
           Session session = context.getHibernateSession();
           // The named query is bound to the given link type id and run as a bulk update, so
           // entities already loaded in the session are not refreshed.
           Query q = session.getNamedQuery(DELETE_LINKS);
           q.setParameter("id", id);
           q.executeUpdate();
    }

  // true when no link matrix node refers to the given containment link type
  public boolean isContainmentUnused(TeamsIdentifier id, StorageContext context) throws BaseTeamsException {  
      Session session = context.getHibernateSession();
      Criteria cr = session.createCriteria(LinkMatrixEntity.class);
      // One row is enough to prove use, so the query fetches at most one and projects a single
      // property instead of the whole entity.
      cr.setMaxResults(1);
      cr.setProjection(Projections.property("node.childId"));
      cr.add(Restrictions.eq("node.containmentLinkTypeId", id));
      return cr.list().isEmpty();  
    }
 }
