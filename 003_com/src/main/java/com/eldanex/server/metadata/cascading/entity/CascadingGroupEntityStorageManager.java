package com.eldanex.server.metadata.cascading.entity;

import com.eldanex.common.cache.CacheManager;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.security.util.SQLQueryCleanser;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.metadata.CascadingDomainValue;
import com.eldanex.metadata.CascadingElement;
import com.eldanex.metadata.CascadingGroup;
import com.eldanex.metadata.DomainValue;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.entity.util.HibernateUtil;
import com.eldanex.server.common.entity.util.JDBCUtil;
import com.eldanex.server.common.plugin.ServerPluginResources;
import com.eldanex.server.metadata.CascadingDomainManager;
import com.eldanex.server.metadata.entity.CascadingGroupEntity;
import com.eldanex.server.metadata.entity.CascadingTableElementEntity;
import com.eldanex.server.metadata.entity.MetadataFieldDomainEntity;
import com.eldanex.server.metadata.entity.MetadataFieldDomainEntityStorageManager;
import com.eldanex.server.storage.StorageContext;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.HibernateException;
import org.hibernate.Query;
import org.hibernate.Session;

public class CascadingGroupEntityStorageManager {

    private static final Log log = LogFactory.getLog(CascadingGroupEntityStorageManager.class);
    /**
     * Key used to cache all cascading group information.
     */
    public static final String CASCADING_GROUPS_CACHE_KEY =
            CascadingGroupEntityStorageManager.class.getName() + "-" + "CASCADING_GROUPS_CACHE_KEY";

    /**
     * Elements for a group.
     */
    public static final String CASCADING_GROUP_ELEMENTS_CACHE_KEY =
        CascadingGroupEntityStorageManager.class.getName() + "-" + "CASCADING_GROUP_ELEMENTS_CACHE_KEY";

    /**
     * Cache for the cascading domain values.
     */
    public static final String CASCADING_DOMAIN_VALUES_CACHE_KEY =
            CascadingGroupEntityStorageManager.class.getName() + "-" + "CASCADING_DOMAIN_VALUES_CACHE_KEY";

    public static final String ALL_CASCADING_GROUP_NAMED_QUERY =
            "com.eldanex.server.metadata.entity.CascadingGroupEntityStorageManager.ALL_CASCADING_GROUP_NAMED_QUERY";

    public static final String CASCADING_GROUP_BY_ID_QUERY =
            "com.eldanex.server.metadata.entity.CascadingGroupEntityStorageManager.CASCADING_GROUP_BY_ID_QUERY";

    public static final String CASCADING_GROUP_BY_NAME_QUERY =
            "com.eldanex.server.metadata.entity.CascadingGroupEntityStorageManager.CASCADING_GROUP_BY_NAME_QUERY";

    public static final String CASCADING_GROUP_DOMAIN_TABLE_NAME_QUERY =
            "com.eldanex.server.metadata.entity.CascadingGroupEntityStorageManager.CASCADING_GROUP_DOMAIN_TABLE_NAME_QUERY";

    public static final String CASCADING_TABLE_ELEMENTS_QUERY =
            "com.eldanex.server.metadata.entity.CascadingGroupEntityStorageManager.CASCADING_TABLE_ELEMENTS_QUERY";

    private CascadingGroupEntityStorageManager() {
        
    }
    /**
     * The only instance of this class.
     */
    private static final CascadingGroupEntityStorageManager
            _instance = new CascadingGroupEntityStorageManager();

    /**
     * This implements the Singleton pattern and returns the only instance of a
     * CascadingGroupEntityStorageManager.
     * @return  the only instance of this class.
     */
    public static final CascadingGroupEntityStorageManager getInstance() {
        return _instance;
    }

    /**
     * Instantiates the group's configured CascadingDomainManager by class name, passes it the
     * group attributes and attaches it to the entity. The class needs a public no-argument
     * constructor. A missing class, a class that cannot be instantiated or an inaccessible
     * constructor is rethrown as an invalid-configuration BaseTeamsException.
     */
    private void initializeCascadingDomain(CascadingGroupEntity groupEntity, StorageContext context)
            throws BaseTeamsException {

        if (log.isDebugEnabled()) {
            log.debug(">>initializeDomain()");
            log.debug("Loading class " + groupEntity.getGroup().getImplementationClass());
        }

        try {
            // The cast fails with ClassCastException if the configured class does not implement
            // CascadingDomainManager. Only the three reflective exceptions below are mapped to
            // BaseTeamsException.
            CascadingDomainManager mgr = (CascadingDomainManager)
                    Class.forName(groupEntity.getGroup().getImplementationClass()).newInstance();

            log.debug("Class loaded.");

            // The manager must be initialized before it is attached, so no caller ever sees an
            // entity whose manager has not received the group attributes.
            mgr.initialize(groupEntity.getGroup().getAttributes());
            log.debug("Manager initialized.");

            groupEntity.setDomainManager(mgr);
        } catch (InstantiationException e) {
            String msg = "InstantiationException for class " + groupEntity.getGroup().getImplementationClass() + ':' + e;
            log.error(msg, e);
            throw new BaseTeamsException("message.error.common.invalid-configuration", msg, e);
        } catch (IllegalAccessException e) {
            String msg = "IllegalAccessException for class " + groupEntity.getGroup().getImplementationClass() + ':' + e;
            log.error(msg, e);
            throw new BaseTeamsException("message.error.common.invalid-configuration", msg, e);
        } catch (ClassNotFoundException e) {
            String msg = "ClassNotFoundException for class " + groupEntity.getGroup().getImplementationClass() + ':' + e;
            log.error(msg, e);
            throw new BaseTeamsException("message.error.common.invalid-configuration", msg, e);
        }

        log.debug("<<initializeDomain()");
    }

    /**
     * This method add or update the given FieldGroup Information.
     * @param entity the cascading field group to be insert or update.
     * @param storageContext the current storage context.
     * @throws BaseTeamsException when an unexpected error happens.
     */
    public void addOrUpdateCascadingGroup(CascadingGroupEntity entity ,
                            StorageContext storageContext ) throws BaseTeamsException {
        log.trace(">>addOrUpdateCascadingFieldGroup()");
        Session hiberSession = storageContext.getHibernateSession();
        try {
            // The element count is taken from the domain table's current elements before the save.
            // The stored group therefore records how many elements the table had at save time.
            int noOfElements =
                retriveCascadingElements(entity.getGroup().getDomainTableName(), storageContext).size();
            entity.getGroup().setNoOfElements(noOfElements);
            // saveOrUpdate decides between insert and update from the entity's state. The flush
            // sends the SQL now, so a constraint failure surfaces here as HibernateException
            // rather than later at commit.
            hiberSession.saveOrUpdate(entity);
            hiberSession.flush();

            // Runs only after a successful flush. All three caches are dropped because a group
            // change can alter groups, elements and domain values alike.
            clearCache();
        } catch (HibernateException bte) {
          throw new BaseTeamsException("message.error.metadata.admin.cascading.group.add",
                  "Unable adding or updating cascading field group" + bte, bte);
        }
        log.trace("<<addOrUpdateCascadingFieldGroup()");
    }

    /**
     * This method delete the given FieldGroup Information.
     * @param entity the cascading field group to be deleted.
     * @param storageContext the current storage context.
     * @throws BaseTeamsException when an unexpected error happens.
     */
    public void deleteCascadingGroup(CascadingGroupEntity entity ,
                            StorageContext storageContext) throws BaseTeamsException {
        log.trace(">>deleteCascadingFieldGroup()");
        Session hiberSession = storageContext.getHibernateSession();
        entity.getGroup().getId();
        try {
            hiberSession.delete(entity);
            hiberSession.flush();

            // Runs only after a successful flush, so a failed delete leaves the caches as they
            // were.
            clearCache();
        } catch (HibernateException bte) {
          throw new BaseTeamsException("message.error.metadata.admin.cascading.group.delete",
                  "Unable deleting cascading field group" + bte, bte);
        }
        log.trace("<<deleteCascadingFieldGroup()");
    }
    /**
     * This method retrieve all the Cascading Groups based on whether the
     * element information is required.
     * @param loadElements  If true this method will load
     * all the elements for the retrieved groups.
     * @param context  The StorageContext to use.
     * @return A Map of all the retrieved cascading group
     *  keyed by the group id.
     * @throws BaseTeamsException  If the attempt to load the
     * Cascading Groups fails.
     */
    public Map<TeamsIdentifier, CascadingGroupEntity> retrieveAllCascadingGroups(
            boolean loadElements, StorageContext context) throws BaseTeamsException {
    log.trace(">>retrieveAllCasacdignFieldGroups()");

    // The cached map is the same LinkedHashMap instance that is put into the cache, so callers
    // share it and see entries in query order.
    Map<TeamsIdentifier, CascadingGroupEntity> entityMap =
        (Map<TeamsIdentifier, CascadingGroupEntity>) CacheManager.getInstance().getCachedObject(
            "METADATA_INFO", CASCADING_GROUPS_CACHE_KEY);


    // A null or empty cached map counts as a miss. A database with no groups is therefore queried
    // on every call.
    if ((entityMap == null) || (entityMap.values().size() == 0)) {
        entityMap = new LinkedHashMap<TeamsIdentifier, CascadingGroupEntity>();
            try {
                Session s = context.getHibernateSession();
                Query q = s.getNamedQuery(ALL_CASCADING_GROUP_NAMED_QUERY);

                boolean debug = log.isDebugEnabled();
                List<CascadingGroupEntity> l = q.list();
                for (CascadingGroupEntity entity : l) {
                    if (debug) {
                        log.debug("Loaded entity " + entity.getGroup().getId());
                    }



                    // Elements are attached only on request. Without them the result is returned
                    // but never cached, so the cache only ever holds groups with their element
                    // maps filled in.
                    if (loadElements) {
                        entity.getGroup().setElementMap(getElementsForGroup(context, entity));
                    }
                    entityMap.put(entity.getGroup().getId(), entity);

                    // A group without an implementation class falls back to
                    // DefaultCascadingDomainManager. After this step the class name is never null
                    // or empty, so the check below always passes and every loaded group gets an
                    // initialized manager.
                    if ((entity.getGroup().getImplementationClass() == null) ||
                            entity.getGroup().getImplementationClass().length() == 0) {

                        entity.getGroup().setImplementationClass("com.eldanex.server.metadata.admin.entity.DefaultCascadingDomainManager");
                    }
                    if ((entity.getGroup().getImplementationClass() != null) &&
                            (entity.getGroup().getImplementationClass().length() > 0)) {

                        // An invalid configured class makes the whole load fail with
                        // BaseTeamsException, not just this one group.
                        initializeCascadingDomain(entity, context);
                    }
                }
            } catch (HibernateException he) {
                throw new BaseTeamsException("message.error.metadata.cannot-load-cascading-field-group",
                        "Unable to load cascading groups : " + he, he);
            }
            // Caching only the fully loaded form means a later call asking for elements never gets
            // groups that lack them from the cache.
            if (loadElements) {

                CacheManager.getInstance().setCachedObject(
                    "METADATA_INFO", CASCADING_GROUPS_CACHE_KEY,
                    entityMap);
            }
        }
    log.trace(">>retrieveAllCasacdignFieldGroups()");
    return entityMap;
    }
    /**
     * This method retrieve the given cascading field names mapped with its key
     * field value.
     *
     * @param groupEntity the cascading field group for which the field values
     *        are to be retrieved.
     * @param context the current storage context.
     * @param session the current security session.
     * @return map of cascading field names to its display field values keyed
     *         by its key field value.
     * @throws BaseTeamsException when an unexpected error happens.
     */
    public Map<Object , CascadingDomainValue> retrieveFieldValueToCascadingDomainValueMap(
                CascadingGroupEntity groupEntity, StorageContext context,
                SecuritySession session) throws BaseTeamsException {

        log.debug(">>retrieveFieldValueToCascadingDomainValueMap()");

        // Domain values are cached per group id inside one map stored under
        // CASCADING_DOMAIN_VALUES_CACHE_KEY.
        Map<Object , CascadingDomainValue> valueMap = null;
        // Get the domain values from cache.
        Map<TeamsIdentifier, Map<Object , CascadingDomainValue>> cachedValueMaps =
                (Map<TeamsIdentifier, Map<Object , CascadingDomainValue>>)
                CacheManager.getInstance().getCachedObject("METADATA_INFO",
                        CASCADING_DOMAIN_VALUES_CACHE_KEY);

        // The outer map is stored before it is filled. Later puts into the same instance then show
        // up in the cache without another set.
        if (cachedValueMaps == null) {
            cachedValueMaps  = new HashMap<TeamsIdentifier, Map<Object , CascadingDomainValue>>();
            CacheManager.getInstance().setCachedObject("METADATA_INFO",
                    CASCADING_DOMAIN_VALUES_CACHE_KEY, cachedValueMaps);
        }

        valueMap  = cachedValueMaps.get(groupEntity.getGroup().getId());

        // A group whose isCacheable is false is never stored here, so its values are reloaded from
        // its domain manager on every call.
        if (valueMap == null) {
            valueMap = loadCascadingDomainValues(groupEntity, context, session);
            if (groupEntity.getGroup().isCacheable()) {
                cachedValueMaps.put(groupEntity.getGroup().getId(), valueMap);
            }
        }
        // Writes the outer map back so the cache entry holds the current instance. This matters if
        // the cache manager keeps a copy or the entry was evicted in between.
        if ((cachedValueMaps != null) && (!cachedValueMaps.isEmpty())) {
            CacheManager.getInstance().setCachedObject("METADATA_INFO",
                    CASCADING_DOMAIN_VALUES_CACHE_KEY,
                    cachedValueMaps);
        }
        log.debug("<<retrieveFieldValueToCascadingDomainValueMap()");
        return valueMap;
    }

    /**
     * This method load the cascading domain values from the given cascading
     * field group definition. It uses the domain manager of the group, or a
     * new default domain manager if the group has none, and returns the values
     * of its retrieveFieldValueToCascadingDomainValueMap method.
     *
     * @param groupEntity the cascading field group for which the domain values
     *        are to be retrieved.
     * @param context the current storage context.
     * @param session the current security session.
     * @return map of cascading field display values keyed by its key field
     *         value.
     * @throws BaseTeamsException when an unexpected error happens.
     */
    private Map<Object , CascadingDomainValue> loadCascadingDomainValues(
                                CascadingGroupEntity groupEntity, StorageContext context,
                         SecuritySession session)throws BaseTeamsException {

        log.debug(">>loadCascadingDomainValues()");
        CascadingDomainManager mgr = null;
        CascadingGroup group = groupEntity.getGroup();
        if (log.isDebugEnabled()) {
            log.debug("Loading values for cascading group " + group.getId());
        }
        // A manager attached by initializeCascadingDomain takes precedence. Otherwise a fresh
        // default manager is created without calling initialize, so it receives no group
        // attributes.
        if (groupEntity.getDomainManager() != null) {
            mgr = groupEntity.getDomainManager();
        } else {
            try {
                log.debug("Using domain manager for values...");
                mgr = (CascadingDomainManager)
                Class.forName("com.eldanex.server.metadata.admin.entity.DefaultCascadingDomainManager").newInstance();
            } catch (InstantiationException e) {
                // The message names the group's configured class even though the class being
                // loaded is the default manager.
                String msg = "InstantiationException for class " + groupEntity.getGroup().getImplementationClass() + ':' + e;
                log.error(msg, e);
                throw new BaseTeamsException("message.error.common.invalid-configuration", msg, e);
            } catch (IllegalAccessException e) {
                String msg = "IllegalAccessException for class " + groupEntity.getGroup().getImplementationClass() + ':' + e;
                log.error(msg, e);
                throw new BaseTeamsException("message.error.common.invalid-configuration", msg, e);
            } catch (ClassNotFoundException e) {
                String msg = "ClassNotFoundException for class " + groupEntity.getGroup().getImplementationClass() + ':' + e;
                log.error(msg, e);
                throw new BaseTeamsException("message.error.common.invalid-configuration", msg, e);
            }
        }

        // The manager receives the group and the current storage context and security session, so
        // the values may depend on the caller's session.
        Map<Object , CascadingDomainValue> valueMap = mgr.retrieveFieldValueToCascadingDomainValueMap(group, new ServerPluginResources(context, session));

        if (log.isDebugEnabled()) {
            log.debug("Retrieved map " + valueMap);
        }

        log.debug("<<loadCascadingDomainValues()");
        return valueMap;
    }
    /**
     * This method retrieve the cascading group with the given id and returns
     * the CascadingGroupEntity.
     *
     * @param cascadingGroupId the id of the cascading group to retrieve.
     * @param context the current storage context.
     * @return the CascadingGroupEntity, or null if none was found
     * @throws BaseTeamsException when an unexpected error happens.
     */
    public CascadingGroupEntity retrieveCascadingGroupById(TeamsIdentifier cascadingGroupId,
                                            StorageContext context) throws BaseTeamsException {

        log.trace(">>retrieveCascadingGroupById()");

        Map<TeamsIdentifier, CascadingGroupEntity> entityMap =
                new HashMap<TeamsIdentifier, CascadingGroupEntity>();

        entityMap = (Map<TeamsIdentifier, CascadingGroupEntity>) CacheManager.getInstance().getCachedObject(
                "METADATA_INFO", CASCADING_GROUPS_CACHE_KEY);
        CascadingGroupEntity groupEntity = null;
        // A miss also occurs when the cached map lacks this id. In that case only this one group
        // is queried.
        if ((entityMap == null) || (entityMap.values().size() == 0) || (
                (entityMap != null) && !entityMap.containsKey(cascadingGroupId))) {

            // This local map is filled but never written to the cache, so a group fetched here
            // stays uncached and is queried again next time.
            entityMap = new LinkedHashMap<TeamsIdentifier, CascadingGroupEntity>();
            try {
                Session s = context.getHibernateSession();
                Query q = s.getNamedQuery(CASCADING_GROUP_BY_ID_QUERY);
                // The query takes the raw id value from getTeamsId, not the TeamsIdentifier
                // itself.
                q.setParameter("cascadingGroupId", cascadingGroupId.getTeamsId());
                boolean debug = log.isDebugEnabled();
                List<CascadingGroupEntity> l = q.list();
                for (CascadingGroupEntity entity : l) {
                    if (debug) {
                        log.debug("Loaded entity " + entity.getGroup().getId());
                    }

                    // Unlike retrieveAllCascadingGroups, elements are always loaded here.
                    entity.getGroup().setElementMap(getElementsForGroup(context, entity));

                    if ((entity.getGroup().getImplementationClass() == null) ||
                            entity.getGroup().getImplementationClass().length() == 0) {

                        entity.getGroup().setImplementationClass("com.eldanex.server.metadata.admin.entity.DefaultCascadingDomainManager");
                    }
                    if ((entity.getGroup().getImplementationClass() != null) &&
                            (entity.getGroup().getImplementationClass().length() > 0)) {

                        initializeCascadingDomain(entity, context);
                    }
                    // If the query returned more than one row, the last one wins. With no rows the
                    // method returns null.
                    groupEntity = entity;
                    entityMap.put(entity.getGroup().getId(), entity);

                }
            } catch (HibernateException he) {
                throw new BaseTeamsException("message.error.metadata.cannot-load-cascading-field-group",
                  "Unable to load cascading groups : " + he, he);
            }
        } else {

            if ((entityMap != null) && (entityMap.containsKey(cascadingGroupId))) {
                groupEntity = entityMap.get(cascadingGroupId);
            }
        }
        log.trace("<<retrieveCascadingGroupById()");
        return groupEntity;
    }
    /**
     * This method retrieve the given cascading field names and returns
     * the CascadingGroupEntity.
     *
     * @param cascadingGroupNames the names of cascading group to retrieve.
     * @param context the current storage context.
     * @return List of CascadingGroupEntity
     * @throws BaseTeamsException when an unexpected error happens.
     */
    public List<CascadingGroupEntity> retrieveCascadingGroupByNames(List<String> cascadingGroupNames,
                                            StorageContext context) throws BaseTeamsException {
        log.trace(">>retrieveCascadingGroupByNames()");
        List<CascadingGroupEntity> groupEntity = new ArrayList<CascadingGroupEntity>();
        try {
            Session s = context.getHibernateSession();
            Query q = s.getNamedQuery(CASCADING_GROUP_BY_NAME_QUERY);
            // The name list is bound as a collection parameter, which is normally expanded into an
            // IN list. An empty list may produce invalid SQL on some databases.
            q.setParameterList("cascadingGroupNames", cascadingGroupNames);

            boolean debug = log.isDebugEnabled();
            List<CascadingGroupEntity> l = q.list();
            for (CascadingGroupEntity entity : l) {
                if (debug) {
                    log.debug("Loaded entity " + entity.getGroup().getId());
                }

                // Every returned group gets its elements and an initialized domain manager. The
                // result is never cached.
                entity.getGroup().setElementMap(getElementsForGroup(context, entity));

                if ((entity.getGroup().getImplementationClass() == null) ||
                        entity.getGroup().getImplementationClass().length() == 0) {

                    entity.getGroup().setImplementationClass("com.eldanex.server.metadata.admin.entity.DefaultCascadingDomainManager");
                }
                if ((entity.getGroup().getImplementationClass() != null) &&
                        (entity.getGroup().getImplementationClass().length() > 0)) {

                    initializeCascadingDomain(entity, context);
                }
                groupEntity.add(entity);
            }
        } catch (HibernateException he) {
            throw new BaseTeamsException("message.error.metadata.cannot-load-cascading-field-group",
              "Unable to load cascading groups : " + he, he);
        }
        log.trace("<<retrieveCascadingGroupByNames()");
        return groupEntity;
    }

    /**
     * This method retrieve elements for the given group.
     * @param context
     * @param entity
     * @return <key - sequence of element,
     *                  value - CascadingElement>
     * @throws BaseTeamsException
     */
    private Map<Integer, CascadingElement> getElementsForGroup(
                        StorageContext context,
                        CascadingGroupEntity entity) throws BaseTeamsException {
        Map<Integer, CascadingElement> elementMap = new LinkedHashMap<Integer, CascadingElement>();
        Map<TeamsIdentifier, Map<Integer, CascadingElement>> groupElementMap =
            (Map<TeamsIdentifier, Map<Integer, CascadingElement>>) CacheManager.getInstance().getCachedObject(
                    "METADATA_INFO",
                    CASCADING_GROUP_ELEMENTS_CACHE_KEY);
        boolean getElementsFromDB = false;
        // A miss is either an absent or empty cache entry, or an entry with no element map for
        // this group. A group already cached with an empty element map counts as a hit.
        if ((groupElementMap != null) && !groupElementMap.isEmpty()) {
            if (groupElementMap.get(entity.getGroup().getId()) == null) {

                getElementsFromDB = true;
            }
        } else {
            getElementsFromDB = true;
        }
        if (getElementsFromDB) {
            // A new outer map replaces the cached one. After a miss the cache therefore holds only
            // this group's elements, and other groups are reloaded on their next miss.
            groupElementMap = new LinkedHashMap<TeamsIdentifier, Map<Integer, CascadingElement>>();
            // A group without a domain table name gets an empty element map. That empty map is
            // cached and returned.
            if (entity.getGroup() != null && entity.getGroup().getDomainTableName() != null) {
                List<CascadingTableElementEntity> elementEntities = retriveCascadingElements(entity.getGroup().getDomainTableName(), context);
                if (elementEntities != null && !elementEntities.isEmpty()) {
                    for (CascadingTableElementEntity elem : elementEntities) {
                        // Elements are keyed by sequence number. If two elements share a sequence,
                        // the later one in query order replaces the earlier.
                        elementMap.put(elem.getElement().getSeq(), elem.getElement());
                    }
                }
            }
            groupElementMap.put(entity.getGroup().getId(), elementMap);
            CacheManager.getInstance().setCachedObject(
                      "METADATA_INFO",
                      CASCADING_GROUP_ELEMENTS_CACHE_KEY,
                      groupElementMap);

        } else {
            elementMap = groupElementMap.get(entity.getGroup().getId());
        }
        return elementMap;
    }

    /**
     * This method is to give ordered list of elements of the cascading table
     * @param domainTableName  The name of the cascading table
     * @param context The storage context
     * @return ordered list of elements of the given cascading table
     * @throws BaseTeamsException exception on failure
     */
    public List<CascadingTableElementEntity> retriveCascadingElements(String domainTableName, StorageContext context)
                        throws BaseTeamsException {
        log.trace(">>retriveCascadingElements()");
        List<CascadingTableElementEntity> elementEntities;
        try {
            Session s = context.getHibernateSession();
            Query q = s.getNamedQuery(CASCADING_TABLE_ELEMENTS_QUERY);
            // The table name is upper-cased before it is bound, so lookups ignore the case the
            // caller used. A null name throws NullPointerException here.
            q.setParameter("domainTableName", domainTableName.toUpperCase());
            boolean debug = log.isDebugEnabled();
            if (debug) {
                log.debug("Executing Query " + q.getQueryString());
            }

            elementEntities = q.list();

        } catch (HibernateException bte) {
          throw new BaseTeamsException("message.error.metadata.cannot-load-cascading-elements",
                    "Unable to retrieve cascading elements " + bte, bte);
        }
        log.trace("<<retriveCascadingElements()");
        return elementEntities;
    }

    /**
     * This method is to give a map of elements of the cascading table
     * @param domainTableName  The name of the cascading table
     * @param context The storage context
     * @return map of elements of the given cascading table keyed by sequence
     * @throws BaseTeamsException
     */
    public Map<Integer, CascadingElement> retrieveCascadingElementsMap(
            String domainTableName, StorageContext context) throws BaseTeamsException {
        log.trace(">>retriveCascadingElementsMap()");
        Map<Integer, CascadingElement> elementMap = new HashMap<Integer, CascadingElement>();
        List<CascadingTableElementEntity> elementEntities =
            retriveCascadingElements(domainTableName, context);
        if (elementEntities != null && !elementEntities.isEmpty()) {
            for (CascadingTableElementEntity elem : elementEntities) {
                // Keyed by sequence like getElementsForGroup. This map is a HashMap, so its
                // iteration order does not follow the sequence.
                elementMap.put(new Integer(elem.getElement().getSeq()), elem.getElement());
            }
        }
        log.trace("<<retriveCascadingElementsMap()");
        return elementMap;
    }

    /**
     * This method add given cascading elements to db
     * @param elementEntities The cascading elements
     * @param context  The current storage context.
     * @throws BaseTeamsException when an unexpected error happens.
     */
    public void addCascadingElements(List<CascadingTableElementEntity> elementEntities,
        StorageContext context) throws BaseTeamsException {
        log.trace(">>addCascadingElements()");
        Session hibernateSession = context.getHibernateSession();
        try {
            // No flush follows here. Whether the batch reaches the database before clearCache
            // depends on HibernateUtil.batchSaveEntities.
            HibernateUtil.batchSaveEntities(elementEntities, hibernateSession);
            // The caches are cleared even if the inserts are only flushed later. A read in between
            // could reload the element cache from the database before the new rows are visible.
            clearCache();
        } catch (HibernateException bte) {
            throw new BaseTeamsException("message.error.metadata.admin.cascading.element.add",
                        "Unable to add cascading elements " + bte, bte);
        }
        log.trace("<<addCascadingElements()");
    }

    /**
     * This method delete given cascading elements from db
     * @param elementEntities The cascading elements
     * @param context  The current storage context.
     * @throws BaseTeamsException when an unexpected error happens.
     */
    public void deleteCascadingElements(List<CascadingTableElementEntity> elementEntities,
        StorageContext context) throws BaseTeamsException {
        log.trace(">>deleteCascadingElements()");
        Session hibernateSession = context.getHibernateSession();
        try {
            // Deletion goes through the Hibernate session, so only entities that Hibernate can map
            // to rows are removed.
            HibernateUtil.batchDeleteEntities(elementEntities, hibernateSession);
            clearCache();
        } catch (HibernateException bte) {
            throw new BaseTeamsException("message.error.metadata.admin.cascading.element.delete",
                        "Unable to delete cascading elements " + bte, bte);
        }
        log.trace("<<deleteCascadingElements()");
    }

    /**
     * This method is to retrieve the domain table names of all cascading
     * groups.
     * @param context  The StorageContext to use.
     * @return  List of domain table names.
     * @throws BaseTeamsException
     */
    public List<String> retriveCascadingGroupDomainTableNames(StorageContext context)
                        throws BaseTeamsException {
        log.trace(">>retriveCascadingGroupDomainTableNames()");
        List<String> tableNames = new ArrayList<String>();
        Session s = context.getHibernateSession();
        try {
            Query q = s.getNamedQuery(CASCADING_GROUP_DOMAIN_TABLE_NAME_QUERY);

            boolean debug = log.isDebugEnabled();
            if (debug) {
                log.debug(" Executing query " + CASCADING_GROUP_DOMAIN_TABLE_NAME_QUERY);
            }
            // This replaces the empty list created above with the query result. The empty list is
            // only kept if the query is never reached.
            tableNames = q.list();
        } catch (HibernateException bte) {
          throw new BaseTeamsException("message.error.metadata.invalid-data",
                  "Error getting domain table names of cascadign groups" + bte, bte);
        }
        log.trace("<<retriveCascadingGroupDomainTableNames()");
        return tableNames;
    }

    /**
     * This method will fetch a list of cascading look up values from a
     * given cascading table, and return a map of the cascading lookup
     * values and their corresponding code.
     *
     * @param tableName the table name.
     * @return Map of cascading lookup values and their corresponding code.
     * @throws BaseTeamsException
     */
    public Map<Object ,CascadingDomainValue> retrieveCascadingLookupValues(
                                    String tableName,
                                    StorageContext context,
                                    SecuritySession session) throws BaseTeamsException {
        // The map keeps result-set row order. A code that repeats in the table overwrites the
        // earlier entry.
        Map<Object , CascadingDomainValue> valueMap = new LinkedHashMap<Object , CascadingDomainValue>();
        Statement s = null;
        ResultSet rs = null;
        StringBuffer queryFromElements = null;
        // The elements define both the selected columns and how each column is resolved to a
        // domain value.
        List<CascadingTableElementEntity> elemEntities =
            CascadingGroupEntityStorageManager.getInstance().retriveCascadingElements(tableName, context);

        if (elemEntities != null && !elemEntities.isEmpty()) {
            Map<Integer, CascadingElement> elementMap =
                new HashMap<Integer, CascadingElement>();

            for (CascadingTableElementEntity entity : elemEntities) {
                elementMap.put(new Integer((entity).getElement().getSeq()), (entity).getElement());
            }

            queryFromElements = new StringBuffer("Select code, ");
            StringBuffer columnNames = new StringBuffer(" ");
            List keys = new ArrayList(elementMap.keySet());

            // Sorting by sequence fixes the column order. For example, sequences 3, 1, 2 yield the
            // columns for 1, 2, 3, and the same sorted keys drive the per-row loop below.
            Collections.sort(keys);
            for (Iterator i = keys.iterator(); i.hasNext(); ) {
                Object k = i.next();


                columnNames.append(elementMap.get(k).getId().getColumnName());


                if (i.hasNext()) {
                    columnNames.append(" , ");
                }
            }

            // The table name is concatenated straight into the SQL text and cannot be bound as a
            // parameter. It must therefore pass the identifier check before the query is built,
            // and an invalid name is rejected with invalid-configuration.
            if (!SQLQueryCleanser.isValidDatabaseObjectIdentifier(tableName)) {
                log.error("Database identifier for the table" +
                          tableName + " is not valid.");
                String msg = "Database identifier for the table" +
                          tableName + " is not valid.";
                throw new BaseTeamsException("message.error.common.invalid-configuration", msg);
            }
            // For two elements the SQL is "Select code,  colA , colB  from TABLE". The first
            // column is always code, so the value is read by index 1 below.
            queryFromElements
                    .append(columnNames)
                    .append("  from ")
                    .append(tableName);

            try {
                Connection c = context.getJDBCConnection();
                s = c.createStatement();
                if (log.isDebugEnabled()) {
                    log.debug(new StringBuilder("Executing SQL [").append(queryFromElements).append(']').toString());
                }
                rs = s.executeQuery(queryFromElements.toString());
                log.debug("Query complete.");
                while (rs.next()) {
                    Object fieldValue = null;
                    CascadingDomainValue cascadingDomainValue = new CascadingDomainValue();
                    // The code is always read as a string, so valueMap keys are strings whatever
                    // the column's SQL type.
                    fieldValue = rs.getString(1);
                    cascadingDomainValue.setFieldValue(fieldValue);

                    Map<Integer, DomainValue> elementValues = new HashMap<Integer, DomainValue>(elementMap.size());
                    for (Iterator i1 = keys.iterator();
                                    i1.hasNext(); ) {
                                Integer k = (Integer) i1.next();
                                CascadingElement element = elementMap.get(k);


                                // Columns are read by name, so the name must match the column
                                // label the driver returns.
                                Object displayCode = rs.getObject(element.getId().getColumnName());

                                // A null cell adds no entry for that sequence, so elementValues
                                // may hold fewer entries than there are elements.
                                if (displayCode != null) {
                                    TeamsIdentifier elementDoaminId = element.getDomainId();
                                    // Each non-null cell looks up the element's domain and its
                                    // value map. Any caching of these lookups is up to
                                    // MetadataFieldDomainEntityStorageManager.
                                    MetadataFieldDomainEntity domainEntity =
                                        MetadataFieldDomainEntityStorageManager.getInstance().retrieveDomainById(elementDoaminId,
                                                                                       context,
                                                                                       session);

                                    Map<Object , DomainValue> domainValues =
                                        MetadataFieldDomainEntityStorageManager.getInstance().
                                    retrieveFieldValueToDomainValueMap(domainEntity,
                                                                       context,
                                                                       session);
                                    // The raw JDBC value is converted to the key type the domain
                                    // map is expected to use, so the lookup below matches. For
                                    // example, a NUMBER cell read as Long 5 becomes BigDecimal 5,
                                    // and an INTEGER cell read as "7" becomes Integer 7. A value
                                    // that does not parse throws NumberFormatException. Other
                                    // datatypes keep the JDBC object as it is.
                                    if ("CHAR".equals(domainEntity.getDomain().getDatatype())) {
                                        displayCode = new String(displayCode.toString());
                                    } else if ("INTEGER".equals(domainEntity.getDomain().getDatatype())) {

                                        displayCode = new Integer(displayCode.toString());
                                    } else if ("NUMBER".equals(domainEntity.getDomain().getDatatype())) {
                                        displayCode = new BigDecimal(displayCode.toString());
                                    }
                                    // A code with no matching domain value is stored as a null
                                    // entry for that sequence. Unlike a null cell, the key is
                                    // still present.
                                    DomainValue displayValue = domainValues.get(displayCode);
                                    elementValues.put(k, displayValue);

                                }
                            }
                    cascadingDomainValue.setElementValues(elementValues);
                    valueMap.put(cascadingDomainValue.getFieldValue(), cascadingDomainValue);
                }
            } catch (SQLException e) {
                String msg = "An error occurred while executing the SQL query for the cascading table " +
                             tableName + ". The SQL is [" + queryFromElements + "]. Please validate the SQL. Error:" + e;
                log.error(msg,e);
                throw new BaseTeamsException("message.error.common.invalid-configuration",msg,e);
            }  finally {
                // The statement and result set are closed on every path. The connection belongs to
                // the storage context and is left open.
                JDBCUtil.closeStatementAndResultSetWithoutSQLException(s,rs);
            }
            return valueMap;
        } else {
            // A table with no elements cannot form a query, so it is treated as invalid
            // configuration rather than returning an empty map.
            throw new BaseTeamsException("message.error.common.invalid-configuration",
                    "Domain table does not have any elements ");
        }
    }

    /**
     * This method clear the cache.
     */
    private void clearCache() {
        // Setting null makes every reader treat the entry as a miss and reload it. All three
        // entries go together because group, element and domain-value caches are built from one
        // another.
        CacheManager.getInstance().setCachedObject(
                    "METADATA_INFO", CASCADING_GROUPS_CACHE_KEY, null);
        CacheManager.getInstance().setCachedObject(
                            "METADATA_INFO",
                            CASCADING_GROUP_ELEMENTS_CACHE_KEY,  null);
        CacheManager.getInstance().setCachedObject(
                "METADATA_INFO",
                CASCADING_DOMAIN_VALUES_CACHE_KEY, null);
    }
}
