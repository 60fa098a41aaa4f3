/*
 * Reads and writes content info entities, their named storage attributes, and the assignments that
 * link an entity to its master and supporting content. Most methods take the Hibernate session
 * from the supplied StorageContext, run named queries, and wrap any HibernateException in a
 * BaseTeamsException with the database error key. The write methods flush once at the end, so SQL
 * errors show up there. Full-text content bypasses Hibernate and uses the context's JDBC
 * connection with SQL built for each database type. setFullTextContent must run inside a
 * transaction because it locks the row before updating it. Storage attributes are always grouped
 * as an object id mapped to a name-to-value map.
 */
package com.eldanex.server.content.entity;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.content.ContentInfo;
import com.eldanex.entity.TeamsIdMap;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.server.common.entity.DBCharacterSetStorageManager;
import com.eldanex.server.common.entity.DatabaseConfiguration;
import com.eldanex.server.common.entity.TeamsEntity;
import com.eldanex.server.common.entity.util.HibernateUtil;
import com.eldanex.server.common.entity.util.JDBCUtil;
import com.eldanex.server.common.entity.util.TeamsIdUtil;
import com.eldanex.server.storage.StorageContext;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.HibernateException;
import org.hibernate.Query;
import org.hibernate.Session;

/**
 * The storage manager used for content info entities
 */
public final class ContentInfoEntityStorageManager
{

    /**
     * Shared by every call; trace level marks method entry and exit, and debug level logs
     * individual ids and rows.
     */
    private static final Log log = LogFactory.getLog(ContentInfoEntityStorageManager.class);

    /**
     * Eagerly created single instance; the class keeps no per-call state, so callers share it and
     * pass their own StorageContext each time.
     */
    private static final ContentInfoEntityStorageManager _instance = new ContentInfoEntityStorageManager();

    /**
     * Named query names are the fully qualified class name plus a suffix, and getNamedQuery looks
     * them up by that exact string, so the mapping must declare the same names.
     */
    private static final String RETRIEVE_CONTENT_INFO_QUERY = ContentInfoEntityStorageManager.class.getName() +
            ".RETRIEVE_CONTENT_INFO_QUERY";

    private static final String RETRIEVE_CONTENT_INFO_BY_ID_QUERY = ContentInfoEntityStorageManager.class.getName() +
            ".RETRIEVE_CONTENT_INFO_BY_ID_QUERY";

    private static final String RETRIEVE_ASSIGNMENTS_FOR_DELETE_QUERY =
            ContentInfoEntityStorageManager.class.getName() + ".RETRIEVE_ASSIGNMENTS_FOR_DELETE_QUERY";

    private static final String RETRIEVE_ASSIGNMENTS_FOR_DELETE_QUERY_FOR_PROXY =
            ContentInfoEntityStorageManager.class.getName() + ".RETRIEVE_ASSIGNMENTS_FOR_DELETE_QUERY_FOR_PROXY";

    private static final String RETRIEVE_ENTITY_REFERENCES_TO_THUMB_PREV_QUERY =
            ContentInfoEntityStorageManager.class.getName() + ".RETRIEVE_ENTITY_REFERENCES_TO_THUMB_PREV_QUERY";

    /**
     * The suffix string, not the constant's Java name, is what the lookup uses.
     */
    private static final String RETRIEVE_ENTITIES_ASSIGNED_TO_CONTENT_QUERY =
            ContentInfoEntityStorageManager.class.getName() + ".RETRIEVE_ENTITES_ASSIGNED_TO_CONTENT_QUERY";

    private static final String RETRIEVE_CONTENT_STORAGE_ATTRIBUTES_BY_ID_QUERY =
            ContentInfoEntityStorageManager.class.getName() + ".RETRIEVE_CONTENT_STORAGE_ATTRIBUTES_BY_ID_QUERY";

    /**
     * Private so that getInstance is the only way to obtain the manager.
     */
    private ContentInfoEntityStorageManager()
    {
    }

    public static final ContentInfoEntityStorageManager getInstance()
    {
        return _instance;
    }

    /**
     * Retrieves the content info objects that are assigned to the entities specified
     * by the id array.
     *
     * @param entityIds the id array
     * @param context   the storage context
     * @param isLoadStorageAttributes   if set TRUE content storage attributes are loaded
     * @return the set of assignments keyed by entity id
     */
    public TeamsIdMap retrieveContentInfoAssignedToEntities(
            TeamsIdentifier[] entityIds, boolean isLoadStorageAttributes, StorageContext context)
            throws BaseTeamsException
    {

        // Each entity with at least one assignment gets a list of its assigned entities; an entity
        // with no rows gets no key, so lookups for it return null.
        log.trace(">>retrieveContentInfoAssignedToEntities()");

        // An empty or null array is rejected before any session work, as an
        // IllegalArgumentException rather than a BaseTeamsException.
        if (entityIds == null || entityIds.length == 0)
            throw new IllegalArgumentException("No entityIds specified.");

        // The guard skips the loop entirely when debug logging is off.
        if (log.isDebugEnabled()) {
            log.debug("Processing entities:");
            for (int i = 0; i < entityIds.length; i++) {
                log.debug(entityIds[i]);
            }
        }

        // Capacity equals the number of requested ids, which is the most keys the grouping below
        // can create.
        TeamsIdMap<Collection<TeamsEntity>> map = new TeamsIdMap(entityIds.length);

        try {
            Session hibernateSession = context.getHibernateSession();
            Query q = hibernateSession.getNamedQuery(RETRIEVE_CONTENT_INFO_QUERY);
            // The ids are converted to their string forms and bound to the "teamsIdList" parameter
            // of the named query.
            log.debug("Executing query...");
            /* note: package the list and identifiers in an array list since the execute list call
             * may perform batching.
             */

            List assignmentList = HibernateUtil.executeBatchableQueryWithParamList(q,
                    "teamsIdList", TeamsIdUtil.buildStringListFromIds(entityIds));

            // The rows may come from several batches, so the sort on column 0 that follows is what
            // makes rows for the same entity adjacent again.
            log.debug("Query complete.");

            // sort assignments in case of merge
            HibernateUtil.sortMergedResults(assignmentList, 0);

            // lastId and contentList hold the current group. Rows (E1,C1),(E1,C2),(E2,C3) produce
            // E1 with [C1,C2] and E2 with [C3]. A row for E1 arriving after E2 would try to open a
            // second E1 group and fail the check below.
            TeamsIdentifier lastId = null;
            ArrayList contentList = null;

            Iterator rows = assignmentList.iterator();

            // Rows that are not Object arrays, or whose first element is not a ContentAssignment,
            // are skipped without error.
            while (rows.hasNext()) {
                boolean isObjectArr = false;
                Object obj = rows.next();
                if (obj instanceof Object[]) {
                    isObjectArr = true;
                }
                if (isObjectArr) {
                    Object[] objArr = (Object[]) obj;
                    Object objTemp = objArr[0];
                    if (objTemp instanceof com.eldanex.server.content.entity.ContentAssignment) {
                        ContentAssignment contentAssignment = (ContentAssignment) objTemp;

                        // get the entity teams id from the assignment
                        TeamsIdentifier srcId = contentAssignment.getAssignmentId().getEntityTeamsId();

                        // A new entity id starts a new group; consecutive rows with the same id
                        // keep appending to the current list.
                        if (lastId == null || !lastId.equals(srcId)) {
                            TeamsIdentifier entityId = srcId;

                            // A key that already exists means the sort did not group the rows.
                            // This IllegalArgumentException is not a HibernateException, so it
                            // escapes the catch below unwrapped.
                            if (map.containsTeamsId(entityId)) {
                                log.warn("The entity id " + entityId + "was already processed.");
                                throw new IllegalArgumentException("The query must return assigments in sorted order " +
                                        "according to entity id - invalid query results");
                            }

                            // create a new array list to hold the content info entities
                            contentList = new ArrayList();

                            // The list is stored before it is filled; later adds mutate the same
                            // instance held by the map.
                            map.putTeamsIdAndAssociatedObject(entityId, contentList);
                        }

                        // add the assignment to the list of assignments for the current src object
                        contentList.add(contentAssignment.getAssignedEntity());
                        // Remembering the id lets the next row tell whether it belongs to the same
                        // group.
                        lastId = srcId;
                        if (log.isDebugEnabled()) {
                            log.debug("Processed row with src:" + srcId + ",content:" + contentAssignment.getAssignedEntity());
                        }
                        // Detaches the assignment row from the session once its assigned entity
                        // has been added to the result list.
                        hibernateSession.evict(contentAssignment);
                    }
                }
            }

            // A second pass, one storage-attribute query per requested entity that has content. It
            // assumes every assigned entity is a ContentInfoEntity, because of the casts below.
            if(map != null && isLoadStorageAttributes) {
                for (TeamsIdentifier teamsId : entityIds) {
                    // Null for entities that had no assignment rows, which are then skipped.
                    List list = (List) map.getAssociatedObjectForTeamsId(teamsId);
                    if(list != null) {
                        List<TeamsIdentifier> contentIds = new ArrayList<TeamsIdentifier>();
                        for (Object contentInfoEntityObj : list ) {
                            // The same null filter is applied here and in the second loop, so only
                            // entities with content info take part in both.
                            ContentInfoEntity contentInfoEntity = (ContentInfoEntity)contentInfoEntityObj;
                            // Only entities with content info are looked up. The loop below
                            // skips the same elements.
                            if(contentInfoEntity != null && contentInfoEntity.getContentInfo() != null) {
                                contentIds.add(contentInfoEntity.getEntityId());                                   
                            }
                        }

                        // The attribute query is skipped when no entity in this group has content
                        // info.
                        if(contentIds.size() > 0) {
                            // Lookup the storage attributes
                             Map<String, Map<String, String>> storageAttrByContentId =
                              retrieveContentInfoStorageAttributes(contentIds.toArray(new TeamsIdentifier[contentIds.size()]), context);

                             // The result is keyed by object id string, and each entity looks it
                             // up with its content info id string.
                             for (Object contentInfoEntityObj : list ) {
                                ContentInfoEntity contentInfoEntity = (ContentInfoEntity)contentInfoEntityObj;
                                if(contentInfoEntity == null || contentInfoEntity.getContentInfo() == null) {
                                    continue;
                                }
                                 // Only a non-empty attribute map replaces the entity's existing
                                 // one; a missing key leaves the entity as it was.
                                 Map<String, String> storageAttrMapForId = storageAttrByContentId.get(contentInfoEntity.getContentInfo().getId().asString());
                                if(storageAttrMapForId != null && !storageAttrMapForId.isEmpty()) {
                                    contentInfoEntity.setStorageAttributesMap(storageAttrMapForId);
                                }
                            }
                        }
                    }

                }
            }

        }
        catch (HibernateException e) {
            // Only Hibernate failures get the database error key; the caller loses the partially
            // built map.
            throw new BaseTeamsException("message.error.common.database.error", "Database error", e);
        }

        log.trace("<<retrieveContentInfoAssignedToEntities()");
        return map;
    }

    /**
     * Retrieves the content info entity for a specified id
     *
     * @param contentId the content id
     * @param context   the storage context
     * @param loadStorageAttributes flag to indicate if storage attributes should be loaded
     * @return the content info entity
     * @throws BaseTeamsException if content could not be found
     */
    public ContentInfoEntity retrieveContentInfoEntity(TeamsIdentifier contentId,boolean loadStorageAttributes, StorageContext context)
            throws BaseTeamsException
    {
        log.trace(">>retrieveContentInfoEntity()");
        ContentInfoEntity entity;

        if (log.isDebugEnabled()) {
            log.debug("Retrieving content with id " + contentId);
        }

        try {
            Session hibernateSession = context.getHibernateSession();
            // get loads by the id's string form and returns null when no row exists; that case is
            // handled after the try block.
            entity = hibernateSession.get(ContentInfoEntity.class, contentId.asString());

            // Attributes are loaded only for a found entity and when the caller asks for them.
            if (entity != null && loadStorageAttributes) {
                Query storageQuery = hibernateSession.getNamedQuery(RETRIEVE_CONTENT_STORAGE_ATTRIBUTES_BY_ID_QUERY);

                // The attribute query is keyed by the content info's own id, wrapped as a
                // single-element array for the shared helper.
                TeamsIdentifier[] teamsIds = {entity.getContentInfo().getId()};

                log.trace("Retrieving storage attributes for the content entity:" + contentId.toString());

                Collection<ContentStorageAttributes> storageAttributes = HibernateUtil.retrieveEntitiesById(
                        teamsIds, storageQuery);

                // With no attribute rows, the entity keeps whatever storage map it already had.
                if (storageAttributes != null && ! storageAttributes.isEmpty()) {
                    Map<String, String> storageAttrs = new HashMap<String, String>();
                    for (ContentStorageAttributes attr : storageAttributes) {
                        // Attributes with a null name are dropped; if two rows share a name, the
                        // later one overwrites the earlier in the HashMap.
                        if (attr.getAttrName() != null) {
                            log.trace("The value of the content storage attribute '" + attr.getAttrName() + "' is:" + attr.getAttrValue());
                            storageAttrs.put(attr.getAttrName(), attr.getAttrValue());
                        }
                    }
                    entity.setStorageAttributesMap(storageAttrs);
                }
            }
        }
        catch (HibernateException e) {
            // A Hibernate failure is reported with the same "invalid content info" key as a
            // missing row, and the failed id is attached for the caller.
            BaseTeamsException bte = new BaseTeamsException("message.error.content.invalid.content.info",
                    "Unable to find content with id " + contentId, e);
            bte.setIdsOfFailedUnits(contentId.asTeamsIdArray());
            throw bte;
        }

        // Checked outside the try so this exception is not mistaken for a Hibernate failure.
        if (entity == null) {
            throw new BaseTeamsException("message.error.content.invalid.content.info",
                    "Unable to find content with id " + contentId, contentId);
        }

        log.trace("<<retrieveContentInfoEntity()");
        return entity;
    }
    
    
     /**
      * Convenience overload that always loads storage attributes.
      */
     public ContentInfoEntity retrieveContentInfoEntity(TeamsIdentifier contentId,  StorageContext context)
            throws BaseTeamsException
     {
          return retrieveContentInfoEntity(contentId, true, context);
     }

    /**
     * Retrieves the content info entity for a set of specified ids
     *
     * @param contentIds the content ids
     * @param context    the storage context
     * @return the map of content info entities by id
     * @throws BaseTeamsException if any content could not be found
     */
    public Map<TeamsIdentifier, ContentInfoEntity>
    retrieveContentInfoEntitiesById(TeamsIdentifier[] contentIds, StorageContext context)
            throws BaseTeamsException
    {
        // Returns entities keyed by entity id, with storage attributes attached from a single bulk
        // attribute query.
        log.debug(">>retrieveContentInfoEntitiesById()");
        Map<TeamsIdentifier, ContentInfoEntity> ret;

        try {
            Session hibernateSession = context.getHibernateSession();
            Query q = hibernateSession.getNamedQuery(RETRIEVE_CONTENT_INFO_BY_ID_QUERY);

            if (log.isDebugEnabled()) {
                log.debug("Querying for content with ids in " + contentIds);
            }

            // Ids with no matching row are absent from the returned map rather than causing an
            // exception.
            Collection<ContentInfoEntity> infoList = HibernateUtil.retrieveEntitiesById(contentIds, q);

            log.debug("Query complete.");

            // With load factor 1.0 the table threshold is at least infoList.size(), so inserting
            // every entity never triggers a resize.
            ret = new HashMap<TeamsIdentifier, ContentInfoEntity>(infoList.size(), 1.0f);
            // One attribute query for the whole id array, instead of one per entity as in
            // retrieveContentInfoEntity.
            Map<String, Map<String, String>> storageAttrByContentId = retrieveContentInfoStorageAttributes(contentIds,
                    context);
            for (ContentInfoEntity entity : infoList) {
                // The lookup key is the content info id string, matching the object id that
                // retrieveContentInfoStorageAttributes groups by.
                Map<String, String> storageAttrMapForId = storageAttrByContentId.get(entity.getContentInfo().
                        getId().asString());
                if (storageAttrMapForId != null && ! storageAttrMapForId.isEmpty()) {
                    entity.setStorageAttributesMap(storageAttrMapForId);
                }
                // The result is keyed by entity id; if two entities shared an id, the later one
                // would win.
                ret.put(entity.getEntityId(), entity);
            }
        }
        catch (HibernateException e) {
            throw new BaseTeamsException("message.error.common.database.error", "Database error", e);
        }

        log.debug("<<retrieveContentInfoEntitiesById()");
        return ret;
    }

    /**
     * Groups attribute rows by object id. Rows (X,a,1),(X,b,2),(Y,a,3) produce X with {a=1,b=2}
     * and Y with {a=3}. No rows give an empty map, never null.
     */
    public Map<String, Map<String, String>> retrieveContentInfoStorageAttributes(TeamsIdentifier[] contentIds,
                                                                                 StorageContext context)
            throws BaseTeamsException
    {
        log.debug(">>retrieveContentInfoEntitiesById()");
        Map<String, Map<String, String>> storageAttrByContentId = new HashMap<String, Map<String, String>>();
        try {
            Session hibernateSession = context.getHibernateSession();
            Query storageQuery = hibernateSession.getNamedQuery(RETRIEVE_CONTENT_STORAGE_ATTRIBUTES_BY_ID_QUERY);

            Collection<ContentStorageAttributes> storageAttributes = HibernateUtil.retrieveEntitiesById(
                    contentIds, storageQuery);

            if (storageAttributes != null && ! storageAttributes.isEmpty()) {

                for (ContentStorageAttributes attr : storageAttributes) {
                    String objectId = attr.getObjectId();
                    // Rows with a null attribute name are ignored, so an object whose rows all
                    // have null names gets no key at all.
                    if (attr.getAttrName() != null) {
                        final Map<String, String> storageAttrMapForId;
                        // Reuses the inner map already started for this object id, so all
                        // attributes of one object end up together.
                        if (storageAttrByContentId.containsKey(objectId)) {
                            storageAttrMapForId = storageAttrByContentId.get(objectId);
                        }
                        else {
                            storageAttrMapForId = new HashMap<String, String>();
                        }

                        log.trace("The value of the content storage attribute '" + attr.getAttrName() + "' is:" +
                                attr.getAttrValue());
                        storageAttrMapForId.put(attr.getAttrName(), attr.getAttrValue());
                        // Putting the same inner map back for an existing key changes nothing; for
                        // a new key it registers the map.
                        storageAttrByContentId.put(objectId, storageAttrMapForId);
                    }
                }
            }
        }
        catch (HibernateException e) {
            throw new BaseTeamsException("message.error.common.database.error", "Database error", e);
        }

        log.debug("<<retrieveContentInfoEntitiesById()");
        return storageAttrByContentId;
    }

    /**
     * Saves an entity to the DB.
     *
     * @param contentEntityList the entity list
     * @param context           the storage context
     */
    public void updateContentInfoEntities(List<ContentInfoEntity> contentEntityList, StorageContext context)
            throws BaseTeamsException
    {
        log.trace(">>updateContentInfoEntities()");

        boolean debug = log.isDebugEnabled();

        // Taken outside the try, so only failures from the update, merge and flush calls below are
        // wrapped.
        Session hibernateSession = context.getHibernateSession();

        try {
            for (ContentInfoEntity entity : contentEntityList) {

                if (debug) {
                    log.debug("Updating content info: " + entity);
                }

                // update attaches each entity to the session as persistent state to be written at
                // flush.
                hibernateSession.update(entity);

                log.trace("Updating Content Storage Attributes");
                // Each attribute in the map is merged, which updates or inserts the row for that
                // content id and name. Stored attributes whose names are absent from the map are
                // left untouched.
                Map storageAttrMap = entity.getStorageAttributesMap();
                if (storageAttrMap != null && ! storageAttrMap.isEmpty()) {
                    Set attrKeys = storageAttrMap.keySet();
                    for (Object attrKey : attrKeys) {
                        String value = (String) storageAttrMap.get(attrKey);
                        ContentStorageAttributes storageAttr = new ContentStorageAttributes(
                                entity.getContentInfo().getId().asString(),
                                (String) attrKey, value);
                        // Attributes are keyed by the content info id string, not the entity id.
                        hibernateSession.merge(storageAttr);
                    }
                }
            }

            log.debug("Performing flush...");
            // The single flush sends all pending updates and merges; database errors surface here
            // and are wrapped like the others.
            hibernateSession.flush();
        }
        catch (HibernateException e) {
            throw new BaseTeamsException("message.error.common.database.error", "Database error", e);
        }

        log.trace("<<updateContentInfoEntities()");
    }

    /**
     * Creates a set of new content info objects in the DB
     *
     * @param contentInfo the content info entries
     * @param context     the storage context
     * @return the list of entities that was persisted
     */
    public List<ContentInfoEntity> createContentInfoEntities(List<ContentInfo> contentInfo, StorageContext context)
            throws BaseTeamsException
    {
        log.trace(">>createContentInfoEntities()");

        boolean debug = log.isDebugEnabled();

        // Presized to the input count; the returned list keeps the input order.
        ArrayList<ContentInfoEntity> entityList = new ArrayList<ContentInfoEntity>(contentInfo.size());

        Session hibernateSession = context.getHibernateSession();

        try {
            Iterator<ContentInfo> infos = contentInfo.iterator();

            while (infos.hasNext()) {
                ContentInfo info = infos.next();
                // The entity is built from the ContentInfo and given that info's storage map.
                ContentInfoEntity infoEntity = new ContentInfoEntity(info);
                infoEntity.setStorageAttributesMap(info.getStorageAttributesMap());

                if (debug) {
                    log.debug("Saving content info: " + infoEntity);
                }

                // save makes the new entity persistent in the session; the insert runs at the
                // flush below.
                hibernateSession.save(infoEntity);

                log.trace("Creating Content Storage Attributes");
                Map storageAttrMap = info.getStorageAttributesMap();
                if (storageAttrMap != null && ! storageAttrMap.isEmpty()) {
                    Set attrKeys = storageAttrMap.keySet();
                    for (Object attrKey : attrKeys) {
                        String value = (String) storageAttrMap.get(attrKey);
                        // Each attribute becomes a new row keyed by the info id string; save is
                        // used instead of merge because the rows are new.
                        ContentStorageAttributes storageAttr = new ContentStorageAttributes(
                                info.getId().asString(),
                                (String) attrKey, value);
                        hibernateSession.save(storageAttr);
                    }
                }

                entityList.add(infoEntity);
            }

            log.debug("Performing flush...");
            // A failure during flush aborts the whole batch, and the caller receives no list.
            hibernateSession.flush();
        }
        catch (HibernateException e) {
            throw new BaseTeamsException("message.error.common.database.error", "Database error", e);
        }

        log.trace("<<createContentInfoEntities()");
        return entityList;
    }

    /**
     * Assigns the specified content IDs to the specified id in the entity
     * table
     *
     * @param entityId             the entity id
     * @param masterContentId      the master content id
     * @param supportingContentIds the collection of supporting ids
     * @param context              the storage context
     */
    public void assignContentToEntity(TeamsIdentifier entityId, TeamsIdentifier masterContentId,
                                      Collection<TeamsIdentifier> supportingContentIds, StorageContext context)
            throws BaseTeamsException
    {

        log.trace(">>assignContentToEntity()");

        String stringId = entityId.asString();

        boolean debug = log.isDebugEnabled();

        if (debug) {
            log.debug("Assigning content for entity " + stringId);
        }

        // Counts the assignments for presizing: a master plus three supporting ids gives 4.
        int numContent = 0;
        if (masterContentId != null) {
            numContent++;
        }
        if (supportingContentIds != null) {
            numContent += supportingContentIds.size();
        }

        ArrayList<ContentAssignment> assignments = new ArrayList(numContent);

        // The master assignment always has sequence 0 and the master flag set.
        if (masterContentId != null) { // add an assignment for the master
            ContentAssignment master = new ContentAssignment(
                    stringId, masterContentId.asString());
            master.setMaster(true);
            master.setSequence(0);
            assignments.add(master);

            if (debug) {
                log.debug("Added master assignment " + masterContentId);
            }

        }

        // Supporting content is numbered from 1 in iteration order: [A,B] gives A=1 and B=2.
        // Numbering starts at 1 even when there is no master.
        if (supportingContentIds != null) { // add an assignment
            // for each non-master content,
            // creating a sequence number
            // based on the position in the collection
            int seq = 1;

            Iterator<TeamsIdentifier> contentIds = supportingContentIds.iterator();

            while (contentIds.hasNext()) {
                String supportId = contentIds.next().asString();
                ContentAssignment ca = new ContentAssignment(stringId, supportId);
                ca.setMaster(false);
                ca.setSequence(seq++);
                assignments.add(ca);

                if (debug) {
                    log.debug("Added supporting assignment " + supportId);
                }

            }
        }

        // Persistence is left to HibernateUtil.saveAssignments; an empty list is still passed when
        // both arguments are null. This method does not catch HibernateException itself.
        HibernateUtil.saveAssignments(assignments, context);

        log.trace("<<assignContentToEntity()");
    }

    /**
     * Unassigns all content from the specified entities.
     *
     * @param entityIds the array of entity ids
     * @param context   the current context
     */
    public void unassignAllContentFromEntities(TeamsIdentifier[] entityIds, StorageContext context)
            throws BaseTeamsException
    {
        log.trace(">>unassignAllContentFromEntities()");

        try {
            Session hibernateSession = context.getHibernateSession();

            // Only the named query is looked up here;
            // HibernateUtil.removeAllAssignmentsFromEntities runs it and removes the matching
            // assignments in this session.
            Query q = hibernateSession.getNamedQuery(RETRIEVE_ASSIGNMENTS_FOR_DELETE_QUERY);

            HibernateUtil.removeAllAssignmentsFromEntities(entityIds, q, hibernateSession);

        }
        catch (HibernateException e) {
            throw new BaseTeamsException("message.error.common.database.error", "Database error", e);
        }

        log.trace("<<unassignAllContentFromEntities()");
    }

    /**
     * Removes all content assignments from the given entity ids
     *
     * @param entityIds  the entity ids
     * @param context    the current storage context
     * @throws BaseTeamsException if the operation fails
     */
    public void deleteAllContentAssignementEntities(List<TeamsIdentifier> entityIds, StorageContext context)
            throws BaseTeamsException
    {

        log.trace(">>deleteAllContentAssignementEntities()");

        try {
            Session hibernateSession = context.getHibernateSession();
            Query q = hibernateSession.getNamedQuery(RETRIEVE_ASSIGNMENTS_FOR_DELETE_QUERY_FOR_PROXY);
            // Binds all ids to "teamsIdList" as one parameter list in a single query, without the
            // batching helper used by the retrieval methods.
            List<ContentAssignment> uoisObjects = q.setParameterList("teamsIdList",
                    TeamsIdUtil.buildStringListFromIds(entityIds.toArray(new TeamsIdentifier[entityIds.size()]))).list();

            boolean debug = log.isDebugEnabled();

            // Rows are deleted one at a time through the session, so the deletes reach the
            // database only at the flush below.
            for (ContentAssignment uoiObj : uoisObjects) {
                hibernateSession.delete(uoiObj);

                if (debug) {
                    log.debug("Deleted the ContentAssignment with id " +
                            uoiObj.getAssignmentId().getEntityTeamsId().asString());
                }
            }

            log.debug("Performing flush...");
            hibernateSession.flush();
        }
        catch (HibernateException e) {
            throw new BaseTeamsException("message.error.common.database.error",
                    "Database error while deleting content assignment", e);
        }

        log.trace("<<deleteAllContentAssignementEntities()");
    }

    /**
     * Deletes the given content info entities and their content storage attributes from the DB.
     * <p/>
     * Note: Deletion from the ftx_table is NOT handled by this call.
     *
     * @param contentInfoEntities content objects
     * @param context           the storage context
     * @throws BaseTeamsException if the entries cannot be deleted from the database correctly
     */
    public void deleteContentInfoEntities(ContentInfoEntity[] contentInfoEntities, StorageContext context)
            throws BaseTeamsException
    {
        log.trace(">>deleteContentInfoEntities()");

        Session hibernateSession = context.getHibernateSession();

        boolean debug = log.isDebugEnabled();

        try {
            // delete all requested entries
            for (int i = 0; i < contentInfoEntities.length; i++) {

                // Traverse & delete content storage attributes
                Query storageQuery = hibernateSession.getNamedQuery(RETRIEVE_CONTENT_STORAGE_ATTRIBUTES_BY_ID_QUERY);

                // Attributes are found by the content info id, and the named query is fetched
                // again for each entity in the array.
                TeamsIdentifier[] teamsIds = {contentInfoEntities[i].getContentInfo().getId()};

                log.trace("Deleting Content Storage Attributes");

                Collection<ContentStorageAttributes> storageAttributes = HibernateUtil.retrieveEntitiesById(
                        teamsIds, storageQuery);

                // An entity's attributes are deleted before the entity itself in the same session,
                // and both deletions are written at the single flush.
                if (storageAttributes != null && ! storageAttributes.isEmpty()) {
                    for (ContentStorageAttributes attr : storageAttributes) {
                        hibernateSession.delete(attr);
                    }
                }
                // Delete content info now
                hibernateSession.delete(contentInfoEntities[i]);

                if (debug) {
                    log.debug("Deleted content object with id " + contentInfoEntities[i].getEntityId());
                }
            }

            log.debug("Performing flush...");
            // Any constraint failure from the deletions appears here and is wrapped with the
            // database error key.
            hibernateSession.flush();
            log.debug("Flush complete.");

        }

        catch (HibernateException e) {
            throw new BaseTeamsException("message.error.common.database.error", "Database error", e);
        }

        log.trace("<<deleteContentInfoEntities()");
    }

    /**
     * Maps each content id to the list of entity ids that reference it as thumbnail or preview
     * content, using the same sorted-grouping scheme as retrieveContentInfoAssignedToEntities.
     */
    public TeamsIdMap findEntityReferencesToThumbnailAndPreviewContent(
            TeamsIdentifier[] contentIds, StorageContext context)
            throws BaseTeamsException
    {

        log.trace(">>findEntityReferencesToThumbnailAndPreviewContent()");

        Session hibernateSession = context.getHibernateSession();

        TeamsIdMap map;

        try {
            Query q = hibernateSession.getNamedQuery(RETRIEVE_ENTITY_REFERENCES_TO_THUMB_PREV_QUERY);


            /* note: package the list and identifiers in an array list since the execute list call
             * may perform batching.
             */
            List assignmentList = HibernateUtil.executeBatchableQueryWithParamList(q,
                    "contentIdList", TeamsIdUtil.buildStringListFromIds(contentIds));

            log.debug("Query complete.");

            // Sorting on column 0, the content id, makes rows for the same content adjacent so the
            // grouping loop can work.
            HibernateUtil.sortMergedResults(assignmentList, 0);

            // The row count is an upper bound on the number of distinct content ids.
            map = new TeamsIdMap(assignmentList.size());

            String lastId = null;
            ArrayList assignedIdList = null;

            boolean debug = log.isDebugEnabled();

            final Iterator rows = assignmentList.iterator();
            while (rows.hasNext()) {
                // Each row is expected to be an Object array with the content id string at index 0
                // and the referencing entity id string at index 1.
                Object[] rowData = (Object[]) rows.next();

                String contentId = (String) rowData[0];

                // Rows (C1,E1),(C1,E2),(C2,E3) produce C1 with [E1,E2] and C2 with [E3].
                if (lastId == null || !lastId.equals(contentId)) {
                    TeamsIdentifier contentInfoEntityId = new TeamsIdentifier(contentId);

                    // Seeing a content id again after its group has closed means the rows were not
                    // sorted, and this is rejected as an IllegalArgumentException.
                    if (map.containsTeamsId(contentInfoEntityId)) {
                        log.warn("The entity id " + contentInfoEntityId + "was already processed.");
                        throw new IllegalArgumentException("The query must return assigments in sorted order " +
                                "according to entity id - invalid query results");
                    }

                    // create a new array list to hold the assigned entity ids
                    assignedIdList = new ArrayList<TeamsIdentifier>();

                    map.putTeamsIdAndAssociatedObject(contentInfoEntityId, assignedIdList);
                }

                // Index 1 holds the id of the entity that references the content.
                TeamsIdentifier assignedId = new TeamsIdentifier((String) rowData[1]);

                assignedIdList.add(assignedId);

                lastId = contentId;
                if (debug) {
                    log.debug("Processed row with contentId:" + contentId + ",assignedId:" + assignedId);
                }
            }
        }
        catch (HibernateException e) {
            throw new BaseTeamsException("message.error.common.database.error", "Database error", e);
        }

        log.trace("<<findEntityReferencesToThumbnailAndPreviewContent()");
        return map;
    }

    /**
     * Returns the single entity referencing the content, checking thumbnail and preview references
     * first and content assignments second; returns null if neither finds one.
     */
    public TeamsIdentifier findEntityReferenceToContent(TeamsIdentifier contentId,
                                                        StorageContext context)
            throws BaseTeamsException
    {

        log.trace(">>findEntityReferenceToContent()");

        TeamsIdentifier referenceId = null;

        Session hibernateSession = context.getHibernateSession();

        try {
            Query q = hibernateSession.getNamedQuery(RETRIEVE_ENTITY_REFERENCES_TO_THUMB_PREV_QUERY);

            /* note: package the list and identifiers in an array list since the execute list call
             * may perform batching.
             */
            ArrayList<String> idList = new ArrayList(1);
            // The single id still goes through the batching helper as a one-element list.
            idList.add(contentId.asString());

            List assignmentList = HibernateUtil.executeBatchableQueryWithParamList(q, "contentIdList", idList);

            log.debug("Query complete.");

            Iterator rows = assignmentList.iterator();

            // Only the first reference row is used; any further rows are only logged as a warning.
            if (rows.hasNext()) {
                Object[] rowData = (Object[]) rows.next();
                referenceId = new TeamsIdentifier((String) rowData[1]);
                if (rows.hasNext()) {
                    log.warn("Found multiple asset references to content object " + contentId);
                }
            }

            // The assignment table is consulted only when no thumbnail or preview reference
            // exists.
            if (referenceId == null) {

                /* no thumbnail or preview reference was found; search the content
                 * assignments for an entity referencing this content.
                 */
                Query entityQuery = hibernateSession.getNamedQuery(RETRIEVE_ENTITIES_ASSIGNED_TO_CONTENT_QUERY);

                entityQuery.setParameter("contentId", contentId.asString());

                List<ContentAssignment> retList = entityQuery.list();

                // Here multiple references are an error, unlike the first query, where extra rows
                // only produce a warning.
                if (retList.size() > 1) {
                    throw new BaseTeamsException("message.error.content.multiple-content-references",
                            "Found multiple assets referencing content with id " + contentId, contentId);
                }
                else if (!retList.isEmpty()) {
                    referenceId = retList.get(0).getAssignmentId().getEntityTeamsId();
                }
            }
        }
        catch (HibernateException e) {
            throw new BaseTeamsException("message.error.common.database.error", "Database error", e);
        }

        log.trace("<<findEntityReferenceToContent()");
        return referenceId;
    }

    /**
     * Sets the full text content for the given entity. No property will be set on the persistence
     * object.<p/>
     * <p/>
     * <b>note:</b> This method MUST be called in the context of a transaction since it is necessary to lock
     * the row for update.
     *
     * @param contentId   the object id
     * @param inputStream the stream
     * @param inputLength the length
     * @param context     the storage context
     * @throws com.eldanex.common.exception.BaseTeamsException if the text content cannot be updated
     */
    public void setFullTextContent(TeamsIdentifier contentId, InputStream inputStream, int inputLength,
                                   StorageContext context) throws BaseTeamsException
    {
        log.trace(">>setFullTextContent()");

        // The lock clause depends on the database. SQL Server takes an UPDLOCK hint after the
        // table name, while Oracle, PostgreSQL and HANA append FOR UPDATE. For Oracle the result
        // is "select text_content from object_stacks\nwhere object_id = ?\nFOR UPDATE". Other
        // database types get the select without a lock clause.
        String lockRowSql = "select text_content from object_stacks ";
        if (DatabaseConfiguration.DB_TYPE.equals(DatabaseConfiguration.DatabaseType.SQLServer)) {
            lockRowSql += "\nWITH (UPDLOCK)";
        }
        lockRowSql += "\nwhere object_id = ?";
        if (DatabaseConfiguration.DB_TYPE.equals(DatabaseConfiguration.DatabaseType.Oracle)) {
            lockRowSql += "\nFOR UPDATE";
        }
        else if (DatabaseConfiguration.DB_TYPE.equals(DatabaseConfiguration.DatabaseType.Postgresql)
                || DatabaseConfiguration.DB_TYPE.equals(DatabaseConfiguration.DatabaseType.HANA)) {
            lockRowSql += "\nFOR UPDATE";
        }

        if (log.isDebugEnabled()) {
            log.debug("Executing SQL " + lockRowSql + " with param " + contentId);
        }

        PreparedStatement lockStatement = null;
        PreparedStatement updateStatement = null;
        ResultSet rs = null;

        try {
            // The connection comes from the context and is not closed here; only the statements
            // and the result set are released in finally.
            Connection c = context.getJDBCConnection();

            lockStatement = c.prepareStatement(lockRowSql);

            lockStatement.setString(1, contentId.asString());

            rs = lockStatement.executeQuery();

            // A missing row is reported as invalid content. This BaseTeamsException is not caught
            // by the handlers below, but finally still closes the statement.
            if (!rs.next()) {
                throw new BaseTeamsException("message.error.content.invalid.content.info",
                        "No row found with content id: " + contentId, contentId);
            }

            // proceed with update
            updateStatement = c.prepareStatement("update object_stacks set text_content = ? where object_id = ?");

            /* Read the stream as characters in the matching character set so that
            * multi-byte characters are preserved.
            */
            if (inputLength == -1) {
                // The decoding charset follows this rule: a length of -1 selects "UTF16", a
                // database character set type of "UTF8" selects "UTF8", and anything else uses the
                // platform default charset of InputStreamReader.
                updateStatement.setCharacterStream(1, new InputStreamReader(inputStream, "UTF16"),
                        inputLength);
            }
            else if ("UTF8".equals(DBCharacterSetStorageManager.identifyDBCharacterSetType(context))) {
                updateStatement.setCharacterStream(1, new InputStreamReader(inputStream, "UTF8"),
                        inputLength);
            }
            else {
                updateStatement.setCharacterStream(1, new InputStreamReader(inputStream),
                        inputLength);
            }

            updateStatement.setString(2, contentId.asString());

            // A row count other than 1 is only logged, and the method still returns normally.
            int rc = updateStatement.executeUpdate();

            if (rc != 1) {
                log.warn("Update statement returned " + rc + " rows. Expecting 1 row.");
            }

        }
        catch (SQLException e) {
            throw new BaseTeamsException("message.error.content.unable-to-update-text-content", "Unable to update the text content for object " + contentId,
                    e);
        }
        catch (UnsupportedEncodingException e) {
            // Raised when the JVM does not recognise the charset name passed to InputStreamReader.
            throw new BaseTeamsException("message.error.content.unable-to-update-text-content", "Unsupported character set" + contentId,
                    e);
        }
        finally {
            // Both statements are closed on every path, including the no-row and exception paths.
            JDBCUtil.closeStatementAndResultSetWithoutSQLException(lockStatement, rs);
            JDBCUtil.closeStatementWithoutSQLException(updateStatement);
        }

        log.trace("<<setFullTextContent()");
    }

    /**
     * Returns the text content of each asset's master object, keyed by asset id, querying in
     * batches of HIBERNATE_BATCH_LIST_FETCH_SIZE ids. An empty array returns an empty map without
     * touching the database.
     */
    public Map<AssetIdentifier, String> getFullTextContent(AssetIdentifier[] assetIds, int maxContentLimit, StorageContext context)
            throws BaseTeamsException
    {
        log.trace(">>getFullTextContent() maxContentLimit " + maxContentLimit + " assetIds " + assetIds.length);
        // [startIdx, endIdx) is the current batch. With 250 ids and a batch size of 100, the
        // batches are [0,100), [100,200) and [200,250).
        int startIdx = 0;
        int endIdx = 0;
        Map<AssetIdentifier, String> AssetIdMap = new HashMap<AssetIdentifier, String>();

        while (startIdx < assetIds.length) {
            if (endIdx + DatabaseConfiguration.HIBERNATE_BATCH_LIST_FETCH_SIZE < assetIds.length) {
                endIdx = endIdx + DatabaseConfiguration.HIBERNATE_BATCH_LIST_FETCH_SIZE;
            }
            else {
                endIdx = assetIds.length;
            }


            // When a limit is present it takes bind index 1, and the asset ids follow from the
            // next index on.
            int bindParamIndex = 1;
            Map<Integer, Object> bindParameters = new HashMap<Integer, Object>();


            StringBuffer sql = new StringBuffer();
            // UOIS is joined to OBJECT_STACKS through the master object id, so the text returned
            // for each asset is that of its master content.
            sql.append("SELECT UOIS.UOI_ID, TEXT_CONTENT FROM OBJECT_STACKS,UOIS WHERE UOIS.MASTER_OBJ_ID=OBJECT_STACKS.OBJECT_ID ");


            // The length filter applies only for a positive limit, and each database has its own
            // length function; the final branch uses Oracle's DBMS_LOB.getlength. Assets whose
            // text exceeds the limit are missing from the result rather than mapped to null.
            if (maxContentLimit > 0) {
                if (DatabaseConfiguration.DB_TYPE.equals(DatabaseConfiguration.DatabaseType.SQLServer)) {
                    sql.append(" AND DATALENGTH(TEXT_CONTENT) <= ? ");
                }
                else if (DatabaseConfiguration.DB_TYPE.equals(DatabaseConfiguration.DatabaseType.Postgresql)) {
                    sql.append(" AND CHAR_LENGTH(TEXT_CONTENT) <= ?");
                }
                else if (DatabaseConfiguration.DB_TYPE.equals(DatabaseConfiguration.DatabaseType.HANA)) {
                    sql.append(" AND LENGTH(TEXT_CONTENT) <= ?");
                }
                else {
                    sql.append(" AND DBMS_LOB.getlength(TEXT_CONTENT) <= ? ");
                }

                bindParameters.put(new Integer(bindParamIndex++), new Integer(maxContentLimit));
            }

            // build the IN list with one bind parameter per asset id of the current batch
            sql.append(" and  UOIS.UOI_ID in (");

            // The first placeholder is written outside the loop, so the IN list always has at
            // least one entry; the outer loop guarantees that startIdx is below endIdx.
            sql.append("?");
            bindParameters.put(new Integer(bindParamIndex++), assetIds[startIdx].asString());

            for (int i = startIdx + 1; i < endIdx; i++) {
                sql.append(",?");
                bindParameters.put(new Integer(bindParamIndex++), assetIds[i].asString());
            }
            sql.append(") ");
            PreparedStatement retreiveStatement = null;
            ResultSet rs = null;

            try {
                Connection c = context.getJDBCConnection();

                if (log.isDebugEnabled()) {
                    log.debug("getFullTextContent>> startIdx " + startIdx + " endIdx " + endIdx + " bindParameters " + bindParameters.size() + " maxContentLimit " + maxContentLimit + "  assetIds size " + assetIds.length);
                    log.debug(sql.toString());
                }


                retreiveStatement = c.prepareStatement(sql.toString());              

                // Each parameter is bound by its runtime type: asset ids as strings and the limit
                // as an int.
                for (Map.Entry<Integer, Object> bindParam : bindParameters.entrySet()) {
                    if (bindParam.getValue() instanceof String) {
                        retreiveStatement.setString(bindParam.getKey(), (String) bindParam.getValue());
                    }
                    else if (bindParam.getValue() instanceof Integer) {
                        retreiveStatement.setInt(bindParam.getKey(), (Integer) bindParam.getValue());
                    }
                }

                rs = retreiveStatement.executeQuery();

                while (rs.next()) {
                    AssetIdentifier assetId = new AssetIdentifier(rs.getString(1));

                    Clob textContent = null;
                    String textContentStr = null;
                    // PostgreSQL and HANA read the column as a string; other databases read a Clob
                    // and copy all of it from position 1, because JDBC positions start at 1.
                    if (DatabaseConfiguration.DB_TYPE.equals(DatabaseConfiguration.DatabaseType.Postgresql) || DatabaseConfiguration.DB_TYPE.equals(DatabaseConfiguration.DatabaseType.HANA)) {
                        textContentStr = rs.getString(2);
                    }
                    else {
                        textContent = rs.getClob(2);
                        // A null CLOB still puts the asset id into the map, with a null value.
                        if (textContent != null) {
                            textContentStr = textContent.getSubString(1, (int) textContent.length());
                        }
                    }
                    AssetIdMap.put(assetId, textContentStr);
                }
            }
            catch (SQLException e) {
                // A failure in any batch aborts the whole call, and results from earlier batches
                // are discarded.
                throw new BaseTeamsException("message.error.content.unable-to-update-text-content", "Unable to read the text content for object "
                        + assetIds, e);
            }
            finally {
                JDBCUtil.closeStatementAndResultSetWithoutSQLException(retreiveStatement, rs);
            }
            // The next batch starts where this one ended, so every id is queried exactly once.
            startIdx = endIdx;

        }

        log.trace("<<getFullTextContent()");
        return AssetIdMap;
    }
}
