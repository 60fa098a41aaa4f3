/*
 * Reads and writes container type data through the Hibernate session and JDBC connection carried
 * by a StorageContext, exposed as one shared instance from getInstance. Criteria queries load
 * container type entities by name, list them, or project their ids by flag, while named queries
 * cover contained assets, root containers, parent-child type links and the user groups allowed to
 * use a type. Ids for new container types come from the asset id generator, and user group
 * permissions are written in batches and removed by a bulk delete. Every method works only within
 * the caller's context and keeps no state between calls.
 */
package com.eldanex.server.container.entity;

import com.eldanex.asset.Asset;
import com.eldanex.asset.AssetIdentifier;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.container.Container;
import com.eldanex.container.ContainerConstants;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.server.asset.util.AssetEntityUtil;
import com.eldanex.server.common.entity.util.HibernateUtil;
import com.eldanex.server.storage.StorageContext;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.Criteria;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;

/**
 * Storage manager for container type entities
 *
 */
public class ContainerTypeStorageManager extends AbstractStorageManager<ContainerTypeEntity> {

  private static final Log log = LogFactory.getLog( ContainerTypeStorageManager.class);
  /**
   * Created eagerly when the class loads; the private constructor keeps this the only instance.
   */
  private static final ContainerTypeStorageManager __INSTANCE = new ContainerTypeStorageManager();

    /**
     * Keys passed to getNamedQuery; Hibernate throws if no named query is registered under the
     * key.
     */
    private final static String GET_ASSOCIATED_CONTAINERS = "com.eldanex.server.container.entity.ContainerTypeStorageManager.GET_ASSOCIATED_CONTAINERS";
    private final static String GET_CONTAINED_ASSETS = "com.eldanex.server.container.entity.ContainerTypeStorageManager.GET_CONTAINED_ASSETS";
    private final static String GET_ROOT_CONTAINERS_FOR_TYPE = "com.eldanex.server.container.entity.ContainerTypeStorageManager.GET_ROOT_CONTAINERS_FOR_TYPE";
    private final static String IS_CONTAINER_LINK_EXISTED_FOR_TYPES = "com.eldanex.server.container.entity.ContainerTypeStorageManager.IS_CONTAINER_LINK_EXISTED_FOR_TYPES";
    private final static String VALIDATE_CONTAINER_TYPE_FOR_USER = "com.eldanex.server.container.entity.ContainerTypeStorageManager.VALIDATE_CONTAINER_TYPE_FOR_USER";
    private final static String GET_CONTAINER_TYPES_FOR_USER = "com.eldanex.server.container.entity.ContainerTypeStorageManager.GET_CONTAINER_TYPES_FOR_USER";
    private final static String GET_USER_GROUPS_FOR_CONTAINER_TYPE = "com.eldanex.server.container.entity.ContainerTypeStorageManager.GET_USER_GROUPS_FOR_CONTAINER_TYPE";
    private final static String DELETE_USER_GROUPS_FOR_CONTAINER_TYPE = "com.eldanex.server.container.entity.ContainerTypeStorageManager.DELETE_USER_GROUPS_FOR_CONTAINER_TYPE";
   
    /*****************************************************
    * Constructor
    ******************************************************/
    private ContainerTypeStorageManager() {
       super(ContainerTypeEntity.class);
    }

    public final static ContainerTypeStorageManager getInstance() {
      return ContainerTypeStorageManager.__INSTANCE;
    }

    /*****************************************************
    * generateContainerTypeId
    ******************************************************/
    public TeamsIdentifier generateContainerTypeId(StorageContext context) throws BaseTeamsException
    {
      // Container type ids are drawn from the same generator as asset ids, using the context's
      // JDBC connection; the AssetIdentifier is returned as its TeamsIdentifier supertype.
      Connection connection = context.getJDBCConnection();
      //create an asset identifier
      AssetIdentifier assetId = AssetEntityUtil.generateAssetId(connection);
      return assetId;
    }

   @SuppressWarnings("unchecked")
   public List<ContainerTypeEntity> getAllContainerTypes(StorageContext context) throws BaseTeamsException 
   {
      Session session = context.getHibernateSession();    
      
      //get all the container types
      Criteria cr = session.createCriteria(ContainerTypeEntity.class);
      // Marks the result as cacheable, so repeated calls can be served from Hibernate's query
      // cache when that cache is enabled.
      cr.setCacheable(true);
      // Sorts by the name inside the embedded containerType, so the list comes back alphabetical
      // by type name.
      cr.addOrder(Order.asc("containerType.name"));      
      
      // Returns an empty list when no container types exist.
      return (List<ContainerTypeEntity>)cr.list();
   }

  @SuppressWarnings("unchecked")
  public ContainerTypeEntity getContainerType(String name, StorageContext context)
          throws BaseTeamsException {
    ContainerTypeEntity result = null;
    Session session = context.getHibernateSession();
    Criteria cr = session.createCriteria(ContainerTypeEntity.class);
    // Exact match on the type name; no ordering is applied, so if several rows share a name the
    // one returned is whichever the database lists first, and null comes back when none match.
    cr.add(Restrictions.eq("containerType.name", name));
    List<ContainerTypeEntity> list = (List<ContainerTypeEntity>) cr.list();
    if (!list.isEmpty()) {
      result = list.get(0);
    }
    return result;
  }


    @SuppressWarnings("unchecked")
    public List<Container> getAssociatedContainersForContainerType(TeamsIdentifier containerTypeId, StorageContext context) throws BaseTeamsException
    {
        Session session = context.getHibernateSession();

        //get all containers and keep those of the given container type
        Criteria cr = session.createCriteria(ContainerEntity.class);
        // Every container row is loaded and the type filter is applied in the loop below, not in
        // SQL.
        cr.setCacheable(true);
        List<ContainerEntity> containerEntities = cr.list();
        List<Container> containers = new ArrayList<Container>();
        for(ContainerEntity containerEntity: containerEntities)
        {
          // Skips null entries and containers without a container id, and compares type ids by
          // their string forms, so two distinct identifier objects whose strings are both T1 still
          // match.
          if(containerEntity != null
                  && containerEntity.getContainer().getContainerId() != null
                  && containerEntity.getContainer().getContainerTypeId().asString().equals(containerTypeId.asString()))
            containers.add(containerEntity.getContainer());
        }

        return containers;
    }

    @SuppressWarnings("unchecked")
    public List<Asset>getContainedAssetsTask(TeamsIdentifier containerTypeId, StorageContext context) throws BaseTeamsException
    {
        Session session = context.getHibernateSession();
        // The id is bound as its string form under the containerTypeId parameter.
        Query q = session.getNamedQuery(GET_CONTAINED_ASSETS).setString("containerTypeId", containerTypeId.asString());
        return (List<Asset>)q.list();
    }

    @SuppressWarnings("unchecked")
    public List<Container> getRootContainerForContainerType(TeamsIdentifier containerTypeId, StorageContext context) throws BaseTeamsException
    {
        Session session = context.getHibernateSession();
        // Same string binding as the contained assets query; the named query decides which
        // containers count as roots.
        Query q = session.getNamedQuery(GET_ROOT_CONTAINERS_FOR_TYPE).setString("containerTypeId", containerTypeId.asString());
        return (List<Container>)q.list();
    }

    @SuppressWarnings("unchecked")
    public boolean isRelationExistingForContainer(TeamsIdentifier parentTypeId,TeamsIdentifier childTypeId, StorageContext context) throws BaseTeamsException
    {
        boolean isRelationExisted = false;
        Session session = context.getHibernateSession();
        Query q = session.getNamedQuery(IS_CONTAINER_LINK_EXISTED_FOR_TYPES)
                .setString("parentTypeId", parentTypeId.asString())
                .setString("childTypeId", childTypeId.asString());
        // Only the presence of rows matters; a null or empty result means no link from the parent
        // type to the child type.
        List<String> containerEntities = (List<String>)q.list();
        if(containerEntities != null && containerEntities.size() > 0)
        {
            isRelationExisted = true;
        }

        return isRelationExisted;
    }

   /**
    * Returns the distinct ids of the container types matching the given filter.
    * INACTIVE, ROOT, RESTRICTED and ACTIVE restrict the result; any other filter returns all ids.
    *
    * @param containerTypeFilter the filter to apply
    * @param context
    * @return the matching container type ids
    * @throws BaseTeamsException
    */
   @SuppressWarnings("unchecked")
   public List<TeamsIdentifier> getContainerTypeIds(ContainerConstants.ContainerTypeFilter containerTypeFilter,
                                                    StorageContext context)
                                                     throws BaseTeamsException
   {
         Session session = context.getHibernateSession();
         Criteria cr = session.createCriteria(ContainerTypeEntity.class);
         // Projects only the distinct id values, so the list holds identifiers rather than whole
         // entities.
         cr.setProjection(Projections.distinct(Projections.property("id")));
         // Calling equals on the filter means a null filter throws NullPointerException; INACTIVE
         // and ACTIVE test the same inactive flag with opposite values.
         if(containerTypeFilter.equals(ContainerConstants.ContainerTypeFilter.INACTIVE))
         {
           cr.add(Restrictions.eq("containerType.inactive", true));
         }
         else if(containerTypeFilter.equals(ContainerConstants.ContainerTypeFilter.ROOT))
         {
            cr.add(Restrictions.eq("containerType.root", true));           
         }
         else if(containerTypeFilter.equals(ContainerConstants.ContainerTypeFilter.RESTRICTED))
         {
            cr.add(Restrictions.eq("containerType.containerChildrenRestricted", true));
         }
         else if(containerTypeFilter.equals(ContainerConstants.ContainerTypeFilter.ACTIVE))
         {
            cr.add(Restrictions.eq("containerType.inactive", false));
         }

         return (List<TeamsIdentifier>)cr.list();
     }

    /**
     * Checks whether the containerTypeId is allowed for the given user.
     *
     * @param containerTypeId The containerTypeId to validate
     * @param userId          The userId for which validation should be performed
     * @return the first matching container type id, or null if none matches
     */

    @SuppressWarnings("unchecked")
    public TeamsIdentifier validateContainerTypeForUser(TeamsIdentifier containerTypeId, String userId,
                                                        StorageContext context) throws BaseTeamsException {
        Session hibernateSession = context.getHibernateSession();

        // Unlike the string bindings elsewhere, the type id is bound as an object here, and the
        // user id as a string.
        Query q = hibernateSession.getNamedQuery(VALIDATE_CONTAINER_TYPE_FOR_USER).setParameter("containerTypeId", containerTypeId)
                .setString("userId", userId);
        List<TeamsIdentifier> containerTypeIds = (List<TeamsIdentifier>)q.list();

        // Returns only the first row even if the query yields several.
        return (containerTypeIds != null && containerTypeIds.size() > 0) ?
                containerTypeIds.get(0)  : null;
    }


    /**
     * Returns all allowable container type ids for the given user.
     *
     * @param userId          The userId for which allowable container type ids should be returned
     * @return the allowable container type ids
     */

    @SuppressWarnings("unchecked")
    public List<TeamsIdentifier> getAllowableContainerTypeIdForUser(String userId, StorageContext context) throws BaseTeamsException {
        Session hibernateSession = context.getHibernateSession();

        //get container types for user
        Query q = hibernateSession.getNamedQuery(GET_CONTAINER_TYPES_FOR_USER).setString("userId", userId);

        // Returned through an unchecked conversion; the element type depends on what the named
        // query selects.
        return q.list();
    }

    @SuppressWarnings("unchecked")
    public List<Long> getAllowableUserGroupForContainerType(TeamsIdentifier containerTypeId, StorageContext context) throws BaseTeamsException {
        Session hibernateSession = context.getHibernateSession();

        //get user groups for container type
        Query q = hibernateSession.getNamedQuery(GET_USER_GROUPS_FOR_CONTAINER_TYPE)
                     .setParameter("containerTypeId", containerTypeId);
        // User groups are identified by Long ids in this result, the same ids the delete below
        // takes.
        return (List<Long>)q.list();
    }


    public void saveContainerTypeUserGroupEntities(List<ContainerTypeUserGroupEntity> entityList, StorageContext context) throws BaseTeamsException {
        Session hibernateSession = context.getHibernateSession();
        // Saving is delegated to HibernateUtil.batchSaveEntities on the context's session.
        HibernateUtil.batchSaveEntities(entityList, hibernateSession);
    }

    public void deleteUserGroupsForContainerType(TeamsIdentifier containerTypeId, List<Long> userGroupIds,
                                                 StorageContext context) throws BaseTeamsException {
        Session hibernateSession = context.getHibernateSession();

        //delete the given user groups for the container type
        Query q = hibernateSession.getNamedQuery(DELETE_USER_GROUPS_FOR_CONTAINER_TYPE).setParameterList("userGroupIds", userGroupIds)
        .setParameter("containerTypeId", containerTypeId);
        // executeUpdate runs a bulk delete directly in the database, bypassing the session, so
        // entities already loaded in this session are not updated.
        q.executeUpdate();
    }
}
