/*
 * Reads and writes content-info records, their per-content storage attributes (name/value pairs)
 * and the assignments that link content to entities. All of this goes through the Hibernate
 * session held by the caller's StorageContext, while full-text content is read and written with
 * plain JDBC on the same context's connection. Retrieval methods first load the content entities
 * with a named query, then attach storage attributes fetched in a second query and grouped by
 * object id. Write methods call flush on the shared session but never commit, so the changes join
 * whatever transaction the context holds. Hibernate and SQL errors are wrapped in
 * BaseTeamsException with a message key.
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
 * Has a private constructor and holds no mutable state, so every call works only on the session or
 * connection taken from the StorageContext argument.
 */
public final class ContentInfoEntityStorageManager {
    
    private static final Log log = LogFactory.getLog(ContentInfoEntityStorageManager.class);
    /**
     * Created eagerly when the class is initialised; getInstance always returns this one object.
     */
    private static final ContentInfoEntityStorageManager _instance = new ContentInfoEntityStorageManager();
    
    /**
     * The query constants are lookup keys passed to Session.getNamedQuery. Each value must match a
     * named query defined in the Hibernate mapping character for character, or the lookup fails
     * with a HibernateException.
     */
    private static final String RETRIEVE_CONTENT_INFO_QUERY 
            = "com.eldanex.server.content.entity.ContentInfoEntityStorageManager.RETRIEVE_CONTENT_INFO_QUERY";
    private static final String RETRIEVE_CONTENT_INFO_BY_ID_QUERY 
            = "com.eldanex.server.content.entity.ContentInfoEntityStorageManager.RETRIEVE_CONTENT_INFO_BY_ID_QUERY";
    private static final String RETRIEVE_ASSIGNMENTS_FOR_DELETE_QUERY 
            = "com.eldanex.server.content.entity.ContentInfoEntityStorageManager.RETRIEVE_ASSIGNMENTS_FOR_DELETE_QUERY";
    private static final String RETRIEVE_ASSIGNMENTS_FOR_DELETE_QUERY_FOR_PROXY 
    = "com.eldanex.server.content.entity.ContentInfoEntityStorageManager.RETRIEVE_ASSIGNMENTS_FOR_DELETE_QUERY_FOR_PROXY";
    private static final String RETRIEVE_ENTITY_REFERENCES_TO_THUMB_PREV_QUERY 
            = "com.eldanex.server.content.entity.ContentInfoEntityStorageManager.RETRIEVE_ENTITY_REFERENCES_TO_THUMB_PREV_QUERY";
    private static final String RETRIEVE_ENTITIES_ASSIGNED_TO_CONTENT_QUERY 
            = "com.eldanex.server.content.entity.ContentInfoEntityStorageManager.RETRIEVE_ENTITES_ASSIGNED_TO_CONTENT_QUERY";
    private static final String RETRIEVE_CONTENT_STORAGE_ATTRIBUTES_BY_ID_QUERY 
            = "com.eldanex.server.content.entity.ContentInfoEntityStorageManager.RETRIEVE_CONTENT_STORAGE_ATTRIBUTES_BY_ID_QUERY";
    

    /**
     * Private constructor.
     */
    private ContentInfoEntityStorageManager(){
        
    }
    
    /**
     * @return the singleton instance.
     */
    public static final ContentInfoEntityStorageManager getInstance(){
        return _instance;
    }
    
    
    /**
     * Gets the information for all content objects assigned to the entities with the specified ids.
     * @param entityIds
     * @param isLoadStorageAttributes
     * @param context
     * @return a map whose key is the entity id, and values are a collection of 
     * {@link com.eldanex.server.content.entity.ContentInfoEntity} objects.<br>
     * @throws BaseTeamsException
     */
    public TeamsIdMap retrieveContentInfoAssignedToEntities(TeamsIdentifier[] entityIds, 
                        boolean isLoadStorageAttributes, 
                        StorageContext context ) throws BaseTeamsException{
        
        // The entityIds array must be non-empty. A null or empty array leads to the unchecked
        // IllegalArgumentException below rather than a BaseTeamsException.
        log.trace(">>retrieveContentInfoAssignedToEntities()");
        TeamsIdMap<Collection<TeamsEntity>> ret;
        if(entityIds != null && entityIds.length != 0){
            // The check keeps the per-id logging loop from running at all when debug output is
            // off.
            if(log.isDebugEnabled()){
                log.debug("Processing entities:");
                for(int i = 0; i<entityIds.length; i++){
                    log.debug(entityIds[i]);
                }
            }
            
            try{
                Session s = context.getHibernateSession();
                
                //query for content info assigned to entities
                Query q = s.getNamedQuery(RETRIEVE_CONTENT_INFO_QUERY);
                // HibernateUtil returns a map keyed by entity id. Its values are read back below
                // as lists of ContentInfoEntity objects.
                ret = HibernateUtil.retrieveAssignedEntities(entityIds, q, s);    
                
                // Storage attributes are fetched only on request, and only when the assignment
                // query produced a map.
                if(ret != null && isLoadStorageAttributes){
                    List contentInfoEntityObjList = null;
                    //for each entity, retrieve the storage attributes for assigned content.
                    for(TeamsIdentifier currId : entityIds){
                        // An entity with no assigned content has no associated object, so it
                        // yields null and is skipped.
                        contentInfoEntityObjList =  (List)ret.getAssociatedObjectForTeamsId(currId);
                        if(contentInfoEntityObjList != null){        
                            List<TeamsIdentifier> contentIds = new ArrayList<TeamsIdentifier>();
                            ContentInfoEntity contentInfoEntity = null;
                            for(Object contentInfoEntityObj : contentInfoEntityObjList){
                                contentInfoEntity = (ContentInfoEntity)contentInfoEntityObj;
                                // Only entries with a non-null content info are collected here,
                                // and the second loop skips the same entries.
                                if(contentInfoEntity != null && contentInfoEntity.getContentInfo() != null){
                                   // The ids are gathered per entity, so the attribute lookup
                                   // below runs one query for each entity that has content; n
                                   // entity ids can cost up to n extra queries.
                                   contentIds.add(contentInfoEntity.getEntityId());
                                }
                            }
                            
                            // Skips the attribute query when every entry for this entity was null
                            // or had no content info.
                            if(contentIds.size() > 0){
                                 //load the storage attributes for all assigned content in one query.
                                Map<String, Map<String, String>> storageAttrByContentId = retrieveContentInfoStorageAttributes(
                                        contentIds.toArray(new TeamsIdentifier[contentIds.size()]),context);
                            
                                Map<String, String> storageAttrMapForId = null;
                            
                                for(Object contentInfoEntityObj : contentInfoEntityObjList){
                                    contentInfoEntity = (ContentInfoEntity)contentInfoEntityObj;
                                    if(contentInfoEntity == null || contentInfoEntity.getContentInfo() == null){
                                        continue;
                                    }
                                    // The attribute map is keyed by the content id string.
                                    // Entities with no matching rows, or with an empty map, keep
                                    // whatever attribute map they already had.
                                    storageAttrMapForId = storageAttrByContentId.get(contentInfoEntity.getContentInfo().getId().asString());
                                    if(storageAttrMapForId != null && !storageAttrMapForId.isEmpty()){
                                        contentInfoEntity.setStorageAttributesMap(storageAttrMapForId);
                                    }
                                }
                            }
                        }
                    }
                }
            }catch(HibernateException e){
                // Only HibernateException is translated here; any other runtime exception passes
                // through unchanged.
                throw new BaseTeamsException("message.error.common.database.error", 
                                             "Database error", e);
            }
        }else{
            throw new IllegalArgumentException("No entityIds specified.");
        }
        log.trace("<<retrieveContentInfoAssignedToEntities()");
        // May be null if HibernateUtil returned no map, since nothing here replaces a null result.
        return ret;
    }
    
    /**
     * Loads one content record by primary key and, when loadStorageAttributes is true, fills its
     * attribute map from a separate query. The method never returns null: a missing row and a
     * database error both end in a BaseTeamsException.
     */
    public ContentInfoEntity retrieveContentInfoEntity(TeamsIdentifier contentId, 
                                  boolean loadStorageAttributes, 
                                  StorageContext context) throws BaseTeamsException{
        log.trace(">>retrieveContentInfoEntity()");
        if(log.isDebugEnabled()){
            log.debug("Retrieving content with id " + contentId);
        }
        ContentInfoEntity ret = null;
        try{
            Session s = context.getHibernateSession();
            // Session.get returns null when no row has this key, and that case is turned into an
            // exception after the try block.
            ret = (ContentInfoEntity)s.get(ContentInfoEntity.class, contentId.asString());
            if(ret != null && loadStorageAttributes){
                Query storageQuery = s.getNamedQuery(ContentInfoEntityStorageManager.RETRIEVE_CONTENT_STORAGE_ATTRIBUTES_BY_ID_QUERY);
                Collection<ContentStorageAttributes> storageAttributes = null;
                // The attribute query uses the id from the loaded entity's ContentInfo rather than
                // the contentId argument.
                TeamsIdentifier[] teamsIds = new TeamsIdentifier[]{ret.getContentInfo().getId()};
                log.trace("Retrieving storage attributes for the content entity:" + contentId.toString());
                storageAttributes = HibernateUtil.retrieveEntitiesById(teamsIds, storageQuery); 
                
                if (storageAttributes != null && !storageAttributes.isEmpty()){
                    Map<String,String> storageAttrs = new HashMap<String,String>();
                    for(ContentStorageAttributes attr : storageAttributes){
                        // Rows with a null attribute name are dropped. If two rows share a name,
                        // the later row's value replaces the earlier one in the map.
                        if(attr.getAttrName() != null){
                            log.trace("The value of the content storage attribute '" + attr.getAttrName() + "' is:" + attr.getAttrValue());
                            storageAttrs.put(attr.getAttrName(), attr.getAttrValue());
                        }
                    }
                    // The map is set only when at least one row came back; with no rows the
                    // entity's existing attribute map is left untouched.
                    ret.setStorageAttributesMap(storageAttrs);
                }
            }
        }catch(HibernateException e){
            // The failed unit ids are set on the exception so callers can tell which content id
            // could not be loaded.
            BaseTeamsException bte = 
                new BaseTeamsException("message.error.content.invalid.content.info", 
                        "Unable to find content with id "  + contentId, e);
            bte.setIdsOfFailedUnits(contentId.asTeamsIdArray());
            throw bte;
        }
        
        // Handles the row that was simply not found, which Session.get signals with null rather
        // than an exception.
        if(ret == null ){
            throw new BaseTeamsException("message.error.content.invalid.content.info", 
                    "Unable to find content with id "  + contentId, contentId);
        }
        log.trace("<<retrieveContentInfoEntity()");
        return ret;
    }
    /**
     * 
     * @param contentId
     * @param context
     * @return  not <code>null</code>.
     * @throws BaseTeamsException
     */
    public ContentInfoEntity retrieveContentInfoEntity(TeamsIdentifier contentId, StorageContext context) throws BaseTeamsException{
        // The short form always loads storage attributes, so it costs one extra query for each
        // content found.
        return retrieveContentInfoEntity(contentId, true, context);
    }
    
    /**
     * Gets the info objects for the content items with the specified content IDs.
     * @param contentIds
     * @param context
     * @return a map of content id : content info entity
     * @throws BaseTeamsException
     */
    public Map<TeamsIdentifier, ContentInfoEntity> retrieveContentInfoEntitiesById(TeamsIdentifier[] contentIds, 
                                                      StorageContext context) throws BaseTeamsException{
        // Loads several content records in one query and their attributes in a second query,
        // returning them keyed by entity id. Ids with no matching row are simply absent from the
        // result.
        log.debug(">>retrieveContentInfoEntitiesById()");
        Map<TeamsIdentifier, ContentInfoEntity> ret = null;
        try{
            Session s = context.getHibernateSession();
            Query q = s.getNamedQuery(RETRIEVE_CONTENT_INFO_BY_ID_QUERY);
            if(log.isDebugEnabled()){
                log.debug("Querying for content with ids in " + contentIds);
            }
            // One query covers every requested id. The attribute query below reuses the same input
            // array, so the work is two queries however many ids are given.
            Collection<ContentInfoEntity> infoList = 
                    HibernateUtil.retrieveEntitiesById(contentIds, q);
            
            log.debug("Query complete.");
           
            // Load factor 1 with capacity equal to the result size means the map never needs to
            // resize. For example, 10 entities give an initial table of 16 slots, which holds all
            // 10 without rehashing.
            ret = new HashMap<TeamsIdentifier, ContentInfoEntity>(infoList.size(), 1);
            
            Map<String, Map<String, String>> storageAttrByContentId = retrieveContentInfoStorageAttributes(
                                                                                       contentIds, context);
            
            Map<String, String> storageAttrMapForId = null;
            for(ContentInfoEntity entity : infoList){
                // The attribute lookup uses the content id string, matching the object id keys
                // built by retrieveContentInfoStorageAttributes.
                storageAttrMapForId = storageAttrByContentId.get(entity.getContentInfo().getId().asString());
                if(storageAttrMapForId != null && !storageAttrMapForId.isEmpty()){
                    entity.setStorageAttributesMap(storageAttrMapForId);
                }
                // The result is keyed by getEntityId; if two entities returned the same id, the
                // later one would replace the earlier.
                ret.put(entity.getEntityId(), entity);
            }
        }catch(HibernateException e){
            throw new BaseTeamsException("message.error.common.database.error", 
                    "Database error", e);
        }
        log.debug("<<retrieveContentInfoEntitiesById()");
        return ret;
    }
    
    
    /**
     * Returns a map from object id string to a map of attribute name to value. The outer map is
     * never null and is empty when no attribute rows match. Retrieval methods call this to attach
     * attributes after loading entities.
     */
    public Map<String, Map<String, String>> retrieveContentInfoStorageAttributes(TeamsIdentifier[] contentIds, 
            StorageContext context) throws BaseTeamsException{
        log.debug(">>retrieveContentInfoEntitiesById()");
        Map<String, Map<String, String>> storageAttrByContentId = new HashMap<String, Map<String,String>>();
        try{
            Session s = context.getHibernateSession();
            Query storageQuery = s.getNamedQuery(ContentInfoEntityStorageManager.RETRIEVE_CONTENT_STORAGE_ATTRIBUTES_BY_ID_QUERY);
            
            Collection<ContentStorageAttributes> storageAttributes = null;
            // A single query fetches the attribute rows for every id in the array.
            storageAttributes = HibernateUtil.retrieveEntitiesById(contentIds, storageQuery);
            
            if(storageAttributes != null && !storageAttributes.isEmpty()){
                for(ContentStorageAttributes attr : storageAttributes){
                    String objectId = attr.getObjectId();
                    Map<String, String> storageAttrMapForId = null;
                    // Rows with a null name are ignored, so a content whose rows all lack names
                    // gets no entry in the outer map at all.
                    if(attr.getAttrName() != null){
                        // Gets or creates the inner map for this object id. For example, rows
                        // (A,size,10), (A,type,x) and (B,size,5) produce {A={size=10,type=x},
                        // B={size=5}}.
                        if(storageAttrByContentId.containsKey(objectId)){
                            storageAttrMapForId = storageAttrByContentId.get(objectId);
                        }else{
                            storageAttrMapForId = new HashMap<String, String>();
                        }
                        log.trace("The value of the content storage attribute '" + attr.getAttrName() + "' is:" + attr.getAttrValue());
                        storageAttrMapForId.put(attr.getAttrName(), attr.getAttrValue());
                        // Putting the inner map back on every row is harmless when it is already
                        // present, and registers it the first time the object id is seen.
                        storageAttrByContentId.put(objectId, storageAttrMapForId);
                    }
                }
            }
        }catch(HibernateException e){
            throw new BaseTeamsException("message.error.common.database.error", 
                    "Database error", e);
        }
        log.debug("<<retrieveContentInfoEntitiesById()");
        return storageAttrByContentId;
    }
    
    /**
     * Save the updated entities to the database.
     * @param contentEntityList
     * @param context
     * @throws BaseTeamsException
     */
    public void updateContentInfoEntities(List<ContentInfoEntity> contentEntityList, StorageContext context) 
                                                                            throws BaseTeamsException{
        // Reattaches each entity to the session and merges one attribute row for each key in its
        // attribute map. All changes are sent to the database together at the single flush at the
        // end.
        log.trace(">>updateContentInfoEntities()");
        boolean debug = log.isDebugEnabled();
        Session s = context.getHibernateSession();
        ContentStorageAttributes storageAttr = null;
        try{
            for(ContentInfoEntity entity : contentEntityList){
                if(debug){
                    log.debug("Updating content info: " + entity);
                }
                // Session.update attaches the detached entity so that its changes are written at
                // flush time.
                s.update(entity);   
                log.trace("Updating Content Storage Attributes");
                // Only keys present in the map are written. Attribute rows whose names are absent
                // from the map are left as they are in the database.
                Map storageAttrMap = entity.getStorageAttributesMap();
                if (storageAttrMap != null && !storageAttrMap.isEmpty()){
                    Set attrKeys = storageAttrMap.keySet();
                    for(Object attrKey : attrKeys){
                        String value = (String)storageAttrMap.get(attrKey);
                        // Each attribute row is identified by the content id together with the
                        // attribute name.
                        storageAttr = new ContentStorageAttributes(entity.getContentInfo().getId().asString(), (String)attrKey, value);
                        // merge copies the state onto an existing persistent row or schedules an
                        // insert when no row exists, so an attribute can be added or changed
                        // through this method.
                        s.merge(storageAttr);
                    }
                }
            }
            
            log.debug("Performing flush...");
            // Flushing inside the try block makes constraint or SQL failures surface here as
            // HibernateException, where they are wrapped as a database error.
            s.flush();
        }catch(HibernateException e){
            throw new BaseTeamsException("message.error.common.database.error", "Database error", e);
        }
        log.trace("<<updateContentInfoEntities()");
    }
    
    /**
     * Save the new entities to the database.
     * @param contentInfo
     * @param context
     * @return the created entities.
     * @throws BaseTeamsException
     */
    public List<ContentInfoEntity> createContentInfoEntities(List<ContentInfo> contentInfo, 
                                                StorageContext context)         
        throws BaseTeamsException{
        
        // Builds one ContentInfoEntity for each ContentInfo, saves it, and saves one attribute row
        // for each entry in that info's attribute map. The returned list follows the input order.
        log.trace(">>createContentInfoEntities()");
        boolean debug = log.isDebugEnabled();
        // The list is sized to the input, since exactly one entity is added for each element.
        ArrayList<ContentInfoEntity> entityList = new ArrayList<ContentInfoEntity>(contentInfo.size());
        Session s = context.getHibernateSession();
        ContentStorageAttributes storageAttr = null;
        try{
            ContentInfo info;
            for(Iterator<ContentInfo> infos = contentInfo.iterator(); infos.hasNext();){
                info = infos.next();
                ContentInfoEntity infoEntity = new ContentInfoEntity(info);
                // The entity is handed the same attribute map the ContentInfo holds, so callers
                // see the attributes on the returned entities without reloading them.
                infoEntity.setStorageAttributesMap(info.getStorageAttributesMap());    
                if(debug){
                    log.debug("Saving content info: " + infoEntity);
                }
                s.save(infoEntity);
                
                log.trace("Creating Content Storage Attributes");
                Map storageAttrMap = info.getStorageAttributesMap();
                if (storageAttrMap != null && !storageAttrMap.isEmpty()){
                    Set attrKeys = storageAttrMap.keySet();
                    for(Object attrKey : attrKeys){
                        String value = (String)storageAttrMap.get(attrKey);
                        // The attribute rows are keyed by the ContentInfo's own id string.
                        storageAttr = new ContentStorageAttributes(info.getId().asString(), (String)attrKey, value);
                        // Uses save rather than merge, so an attribute row that already exists
                        // with the same key would fail when the session is flushed.
                        s.save(storageAttr);
                    }
                }
                entityList.add(infoEntity);
            }
            
            log.debug("Performing flush...");
            // Sends every insert from the loop in one flush; any failure is reported for the whole
            // list.
            s.flush();
        }catch(HibernateException e){
            throw new BaseTeamsException("message.error.common.database.error", "Database error", e);
        } 
        log.trace("<<createContentInfoEntities()");
        return entityList;
    }
    
    
    /**
     * Assigns content objects to an asset.
     * @param entityId
     * @param masterContentId
     * @param supportingContentIds
     * @param context
     * @throws BaseTeamsException
     */
    public void assignContentToEntity(TeamsIdentifier entityId, 
                                      TeamsIdentifier masterContentId,
                                      Collection<TeamsIdentifier> supportingContentIds,
                                      StorageContext context) 
                                                        throws BaseTeamsException{
        // Builds ContentAssignment rows for one entity: the master at sequence 0 and the
        // supporting content numbered from 1 in iteration order. HibernateUtil then persists them.
        log.trace(">>assignContentToEntity()");
        
        String stringId = entityId.asString();
        boolean debug = log.isDebugEnabled();
        
        if(debug){
            log.debug("Assigning content for entity " + stringId);
        }
        
        //determine the number of pieces of content to assign (useful to init collection size)
        int numContent = 0;
        // Either argument may be null. For example, a master plus 3 supporting ids gives 4
        // assignments with sequences 0, 1, 2 and 3.
        if(masterContentId != null){
           ++numContent;
        }
        if(supportingContentIds != null){
           numContent += supportingContentIds.size();
        }
        
        ArrayList<ContentAssignment> assignments = new ArrayList<ContentAssignment>(numContent);
        if(masterContentId != null){
            ContentAssignment master = new ContentAssignment(stringId, masterContentId.asString());
            // The master flag and sequence 0 single out the master piece among the entity's
            // assignments.
            master.setMaster(true);
            master.setSequence(0);
            assignments.add(master);
            if(debug){
                log.debug("Added master assignment " + masterContentId);
            }
        }
        if(supportingContentIds != null){
            String supportId;
            // Supporting sequences start at 1 even when no master is given, in which case sequence
            // 0 is simply not used.
            int seq = 1;
            ContentAssignment ca;
            for(Iterator<TeamsIdentifier> contentIds = supportingContentIds.iterator(); contentIds.hasNext();){
                supportId = contentIds.next().asString();
                ca = new ContentAssignment(stringId, supportId);
                ca.setMaster(false);
                ca.setSequence(seq++);
                assignments.add(ca);
                if(debug){
                    log.debug("Added supporting assignment " + supportId);
                }
            }
        }
        // No flush is issued here, so when the rows reach the database depends on HibernateUtil
        // and the session.
        HibernateUtil.saveAssignments(assignments, context);
        log.trace("<<assignContentToEntity()");
    }
    
    /**
     * Unassigns all content from the specified entity ids.
     * @param entityIds
     * @param context
     * @throws BaseTeamsException
     */
    public void unassignAllContentFromEntities(TeamsIdentifier[] entityIds, 
                                              StorageContext context)
                                               throws BaseTeamsException{
        
        // Removes every content assignment of the given entities using the assignment named query;
        // HibernateUtil performs the lookup and the deletion.
        log.trace(">>unassignAllContentFromEntities()");
        try{
            Session s = context.getHibernateSession();
            Query q = s.getNamedQuery(RETRIEVE_ASSIGNMENTS_FOR_DELETE_QUERY);
            HibernateUtil.removeAllAssignmentsFromEntities(entityIds, q, s);
        }catch(HibernateException e){
            throw new BaseTeamsException("message.error.common.database.error", 
                    "Database error", e);            
        }    
        log.trace("<<unassignAllContentFromEntities()");
    }
    /**
     * This method is called from proxy Entity delete operation
     * @param entityIds
     * @param context
     * @throws BaseTeamsException
     */
    public void deleteAllContentAssignementEntities(List<TeamsIdentifier> entityIds, 
                                              StorageContext context)
                                               throws BaseTeamsException{
        
        // Deletes every ContentAssignment that belongs to the listed entities, then flushes.
        log.trace(">>deleteAllContentAssignementEntities()");
        try{
            Session session = context.getHibernateSession(); 
            Query q = session.getNamedQuery(RETRIEVE_ASSIGNMENTS_FOR_DELETE_QUERY_FOR_PROXY);
            // The whole id list is bound to the teamsIdList parameter of a single query, without
            // the batching helper used by the reference lookups.
            List<ContentAssignment> uoisObjects = q.setParameterList("teamsIdList", TeamsIdUtil.buildStringListFromIds
                    (entityIds.toArray(new TeamsIdentifier[entityIds.size()]))).list();
            
            boolean debug = log.isDebugEnabled();
            
            for (ContentAssignment uoiObj : uoisObjects) {
                // Each assignment is deleted through the session one at a time, and the deletes
                // reach the database at the flush below.
                session.delete(uoiObj);    //delete the assignment
                if (debug)
                    log.debug("Deleted the ContentAssignment with id "+
                            uoiObj.getAssignmentId().getEntityTeamsId().asString());
            }
            log.debug("Performing flush...");
            session.flush();
        }catch(HibernateException e){
            throw new BaseTeamsException("message.error.common.database.error", 
                    "Database error while deleting content assignment", e);            
        }    
        log.trace("<<deleteAllContentAssignementEntities()");
    }
    
    /**
     * Deletes the content objects corresponding to the Content Info Entities. <br/>
     * This method currently DOES NOT delete the content in the media server.
     * @param contentInfoEntities
     * @param context
     * @throws BaseTeamsException
     */
    public void deleteContentInfoEntities(ContentInfoEntity[] contentInfoEntities, 
                                          StorageContext context) 
                                throws BaseTeamsException{
        
        // For each entity, its attribute rows are deleted first and then the content record
        // itself. Only database rows are removed here.
        log.trace(">>deleteContentInfoEntities()");
        Session s = context.getHibernateSession();
        ContentInfoEntity contentInfo;
        boolean debug = log.isDebugEnabled();
        try{
            for(int i = 0; i<contentInfoEntities.length; i++){
                
                //first, delete the storage attributes
                Query storageQuery = s.getNamedQuery(ContentInfoEntityStorageManager.RETRIEVE_CONTENT_STORAGE_ATTRIBUTES_BY_ID_QUERY);
                Collection<ContentStorageAttributes> storageAttributes = null;
                // Attribute rows are found through the content's own id, the same key used when
                // they were created.
                TeamsIdentifier[] teamsIds = new TeamsIdentifier[]{contentInfoEntities[i].getContentInfo().getId()};
                log.trace("Deleting Content Storage Attributes");
                storageAttributes = HibernateUtil.retrieveEntitiesById(teamsIds, storageQuery); 
                if(storageAttributes != null && !storageAttributes.isEmpty()){
                    for(ContentStorageAttributes attr : storageAttributes){
                        s.delete(attr);
                    }
                }
                
                //then delete the content itself
                contentInfo = contentInfoEntities[i];
                // The content row is scheduled for deletion after its attribute rows, so no
                // attribute row still points at it by the time of the flush.
                s.delete(contentInfo);
                if(debug){
                    log.debug("Deleted content object with id " + contentInfo.getEntityId());
                }
            }
            
            log.debug("Performing flush...");
            // All scheduled deletes for the whole array are sent in one flush; a failure there is
            // reported as a single database error.
            s.flush();
            log.debug("Flush complete.");
            
        }catch(HibernateException e){
            throw new BaseTeamsException("message.error.common.database.error", 
                    "Database error", e);
        }
        log.trace("<<deleteContentInfoEntities()");
    }
    
    /**
     * Gets the asset ids of assets which reference the thumbnail or preview of the specified content.
     * @param contentIds
     * @param context
     * @return a map whose key is the content id, and values are
     * lists of entity ids.
     * @throws BaseTeamsException
     */
    public TeamsIdMap findEntityReferencesToThumbnailAndPreviewContent(TeamsIdentifier[] contentIds, 
            StorageContext context) throws BaseTeamsException{
        
        // Returns a map from content id to the list of entity ids that reference that content as
        // thumbnail or preview. Content ids with no references are absent from the map.
        log.trace(">>findEntityReferencesToThumbnailAndPreviewContent()");
        
            
        TeamsIdMap map;
        Session s = context.getHibernateSession();
        try{
            Query q  = s.getNamedQuery(RETRIEVE_ENTITY_REFERENCES_TO_THUMB_PREV_QUERY);
            // The batching helper runs the named query over the content id list bound to
            // contentIdList. Each row is an Object array of content id, then referencing entity
            // id.
            List assignmentList = HibernateUtil.executeBatchableQueryWithParamList(q, "contentIdList", 
                    TeamsIdUtil.buildStringListFromIds(contentIds));
            
            log.debug("Query complete.");
           
            // The row count is an upper bound on the number of distinct content ids, so it is used
            // as the initial size.
            map = new TeamsIdMap(assignmentList.size());
            
            
            String lastId = null;
            String contentId;
            ArrayList assignedIdList = null;
            TeamsIdentifier assignedId;
            TeamsIdentifier contentInfoEntityId;
            Object[] rowData;
            boolean debug = log.isDebugEnabled();
            
            //process the list populating a map for each content info
            for(Iterator rows = assignmentList.iterator(); rows.hasNext();){
                rowData = (Object[])rows.next();
                contentId = (String)rowData[0];
                // Grouping relies on the rows arriving sorted by content id: consecutive rows with
                // the same id share one list. For example, rows (C1,E1), (C1,E2), (C2,E3) give C1
                // -> [E1,E2] and C2 -> [E3].
                if(lastId == null || !lastId.equals(contentId)){
                    //create a new group of asset ids for the content id
                    contentInfoEntityId = new TeamsIdentifier(contentId);
                    
                    // A content id that reappears after a different id means the rows were not
                    // sorted. Instead of splitting a group, an unchecked IllegalArgumentException
                    // is thrown.
                    if(map.containsTeamsId(contentInfoEntityId)){
                        log.warn("The entity id " + contentInfoEntityId + "was already processed.");
                        throw new IllegalArgumentException("The query must returned assigments in sorted order according to entity id - invalid query argument");
                    }
                    assignedIdList = new ArrayList();
                    map.putTeamsIdAndAssociatedObject(contentInfoEntityId, assignedIdList);
                }
                // The second column holds the referencing entity id, which is added to the current
                // content's list.
                assignedId = new TeamsIdentifier((String)rowData[1]);
                assignedIdList.add(assignedId);
                lastId = contentId;
                if(debug){
                    log.debug("Processed row with contentId:" + contentId + ",assignedId:" + assignedId);
                }
            }
        }catch(HibernateException e){
            throw new BaseTeamsException("message.error.common.database.error", 
                    "Database error", e);
        }
        log.trace("<<findEntityReferencesToThumbnailAndPreviewContent()");
        return map;
    }
    
    
    /**
     * Gets the asset id of the entity which references the thumbnail or preview of the specified content.
     * @param contentId
     * @param context
     * @return the referencing entity id, or <code>null</code> if none was found.
     * @throws BaseTeamsException
     */
    public TeamsIdentifier findEntityReferenceToContent(TeamsIdentifier contentId, 
                                                       StorageContext context)
    throws BaseTeamsException{
        // Looks for a single entity that references the content, first as thumbnail or preview and
        // then through ordinary assignments. It returns null when neither lookup finds one.
        log.trace(">>findEntityReferenceToContent()");
        TeamsIdentifier referenceId = null;
        Session s = context.getHibernateSession();
        try{
            Query q  = s.getNamedQuery(RETRIEVE_ENTITY_REFERENCES_TO_THUMB_PREV_QUERY);
            // The same batch query used for many ids runs here with a one-element list.
            ArrayList<String> idList = new ArrayList<String>(1);
            idList.add(contentId.asString());
            List assignmentList = HibernateUtil.executeBatchableQueryWithParamList(q, "contentIdList", 
                    idList);
            
            log.debug("Query complete.");
            
            Object[] rowData;
            Iterator rows = assignmentList.iterator();
            // Only the first row is used. Further rows only produce a warning, unlike the
            // assignment lookup below, which fails on duplicates.
            if(rows.hasNext()){
                rowData = (Object[])rows.next();
                referenceId = new TeamsIdentifier((String)rowData[1]);
                if(rows.hasNext()){
                    log.warn("Found multiple asset references to content object " + contentId);
                }
            }
        
            //if something wasn't found on a master/preview object, let's look elsewhere
            if (referenceId == null) {
                Query entityQuery = s.getNamedQuery(RETRIEVE_ENTITIES_ASSIGNED_TO_CONTENT_QUERY);
                entityQuery.setParameter("contentId", contentId.asString());
                List<ContentAssignment> retList = 
                    (List<ContentAssignment>)entityQuery.list();
                // More than one assigned entity is treated as an error because a single reference
                // id is expected.
                if (retList.size() > 1) {
                    throw new BaseTeamsException(
                            "message.error.content.multiple-content-references",
                            "Found multiple assets referencing content with id " +
                            contentId ,contentId);
                }
                if (!retList.isEmpty()) {
                    // The entity id comes from the assignment's composite id.
                    referenceId = retList.get(0).getAssignmentId().getEntityTeamsId();
                }
            }

        }catch(HibernateException e){
            throw new BaseTeamsException("message.error.common.database.error", 
                    "Database error", e);
        }
        log.trace("<<findEntityReferenceToContent()");
        return referenceId;
    }

    
    /**
     * Updates the full text content for the object.
     * @param contentId
     * @param inputStream
     * @param inputLength the length of the input, or -1 if the stream is read as UTF16.
     * @param context
     * @throws BaseTeamsException
     */
    public void setFullTextContent(TeamsIdentifier contentId, 
                                   InputStream inputStream, 
                                   int inputLength,
                                   StorageContext context) throws BaseTeamsException{
        // Replaces the text_content column of one object_stacks row with the stream's characters
        // over plain JDBC. The row is first read with a locking select.
        log.trace(">>setFullTextContent()");
        
        // The row-lock syntax depends on the database. SQL Server takes the WITH (UPDLOCK) hint
        // after the table name, Oracle takes a trailing FOR UPDATE, and other database types get a
        // plain select. For Oracle the result is "select text_content from object_stacks", newline
        // "where object_id = ?", newline "FOR UPDATE".
        String lockRowSql = "select text_content from object_stacks ";
        if (DatabaseConfiguration.DB_TYPE.equals(DatabaseConfiguration.DatabaseType.SQLServer)) {
            lockRowSql += "\nWITH (UPDLOCK)";
        }
        lockRowSql += "\nwhere object_id = ?";
        if (DatabaseConfiguration.DB_TYPE.equals(DatabaseConfiguration.DatabaseType.Oracle)) {
            lockRowSql += ("\nFOR UPDATE");
        }
            
        if(log.isDebugEnabled()){
           log.debug("Executing SQL " + lockRowSql + " with param " + contentId);
        }
        PreparedStatement lockStatement = null;
        PreparedStatement updateStatement = null;
        ResultSet rs = null;
        try{
            // The connection belongs to the context and is not closed here; only the statements
            // and the result set are released in the finally block.
            Connection c = context.getJDBCConnection();
        
            //first, lock the row
            lockStatement = c.prepareStatement(lockRowSql);
            lockStatement.setString(1, contentId.asString());
            rs = lockStatement.executeQuery();
            // A missing row is reported with the content id. Being a BaseTeamsException rather
            // than a SQLException, it passes through the catch blocks, and the finally block still
            // closes the statements.
            if(!rs.next()){
                throw new BaseTeamsException("message.error.content.invalid.content.info", 
                        "No row found with content id: " + contentId, contentId);
            }
            updateStatement = c.prepareStatement("update object_stacks set text_content = ? where object_id = ?");
            // An inputLength of -1 means the stream is decoded as UTF16.
            if (inputLength == -1){
                updateStatement.setCharacterStream(1, new InputStreamReader(inputStream, "UTF16"), inputLength); 
            }
            else if ("UTF8".equals(DBCharacterSetStorageManager.identifyDBCharacterSetType(context))){
               updateStatement.setCharacterStream(1, new InputStreamReader(inputStream, "UTF8"), inputLength);
            }
            else{
                updateStatement.setCharacterStream(1, new InputStreamReader(inputStream), inputLength);
            }
            updateStatement.setString(2, contentId.asString());
            // Exactly one updated row is expected; any other count is only logged, so the call
            // still succeeds.
            int rc = updateStatement.executeUpdate();
            if(rc != 1){
                log.warn("Update statement returned " 
                            + rc + " rows. Expecting 1 row.");
            }
           
        }catch(SQLException e){
            throw new BaseTeamsException("message.error.content.unable-to-update-text-content", 
                    "Unable to update the text content for object " + contentId, e);
        }
        catch (UnsupportedEncodingException e){
            throw new BaseTeamsException("message.error.content.unable-to-update-text-content", 
                    "Unsupported character set" + contentId, e);
        }
        finally{
            JDBCUtil.closeStatementAndResultSetWithoutSQLException(lockStatement, rs);
            JDBCUtil.closeStatementWithoutSQLException(updateStatement);
        }
        log.trace("<<setFullTextContent()");
    }
    
    
    /**
     * Gets the primary content's text content from uois for given asset ids.
     * @param assetIds the <code>AssetIdentifier</code> array.
     * @param maxContentLimit 
     * @param context a modifiable context reference which is
     *          used in computing the return results and may be modified as a result of
     *          this call. Many storage methods depend on this context for implementation details.
     *          See the context interface for details.
     * @return a map which maps the asset id to the full text content
     * <br> 
     * 
     * @throws BaseTeamsException if a database error occurs.
     */
    @SuppressWarnings("unchecked")
    public Map<AssetIdentifier, String> getFullTextContent(AssetIdentifier[] assetIds, 
            int maxContentLimit,StorageContext context) throws BaseTeamsException{
        // Returns a map from asset id to the text content of its master object, running one JDBC
        // query per batch of ids. With an empty array the loop never runs and an empty map is
        // returned.
        log.trace(">>getFullTextContent()");
        int startIdx = 0;
        int endIdx = 0;
        Map<AssetIdentifier, String> AssetIdMap = new HashMap<AssetIdentifier, String>(); 
        // Each pass covers the ids from startIdx up to, but not including, endIdx. For example,
        // with a batch size of 100 and 250 ids, endIdx moves to 100, then 200, then 250, because
        // 300 is not less than 250.
        while(startIdx < assetIds.length){
            // limit the number of ids per query to the batch fetch size
            if(((endIdx + DatabaseConfiguration.HIBERNATE_BATCH_LIST_FETCH_SIZE) < assetIds.length)){
                endIdx += DatabaseConfiguration.HIBERNATE_BATCH_LIST_FETCH_SIZE;
            }else{
                endIdx = assetIds.length;
            }
            // JDBC parameters are 1-based. When the size limit applies it takes index 1, and the
            // ids follow it in order.
            int bindParamIndex = 1;
            Map<Integer, Object> bindParameters = new HashMap<Integer, Object>();
            
            StringBuffer sql = new StringBuffer();
            sql.append("SELECT UOIS.UOI_ID, TEXT_CONTENT FROM OBJECT_STACKS,UOIS WHERE UOIS.MASTER_OBJ_ID=OBJECT_STACKS.OBJECT_ID ");
            // The length filter is added only for a positive limit. SQL Server measures the column
            // with DATALENGTH, and every other database type uses DBMS_LOB.getlength.
            if (maxContentLimit > 0) {
                if (DatabaseConfiguration.DB_TYPE.equals(DatabaseConfiguration.DatabaseType.SQLServer)) {
                    sql.append(" AND DATALENGTH(TEXT_CONTENT) <= ? ");
                } else {
                    sql.append(" AND DBMS_LOB.getlength(TEXT_CONTENT) <= ? ");
                }
                bindParameters.put(new Integer(bindParamIndex++),new Integer(maxContentLimit));
            }
            
            sql.append(" and  UOIS.UOI_ID in (");
            // The first placeholder is written before the loop so the list needs no leading comma;
            // three ids give "(?,?,?)".
            sql.append("?");
            bindParameters.put(new Integer(bindParamIndex++),assetIds[startIdx].asString());
            
            for (int i = startIdx + 1; i < endIdx; i++) {
                sql.append(",?");
                bindParameters.put(new Integer(bindParamIndex++), assetIds[i].asString());
            }
            sql.append(") ");
            
            PreparedStatement retreiveStatement = null;
            ResultSet rs = null;
            try{
                Connection c = context.getJDBCConnection();
                retreiveStatement = c.prepareStatement(sql.toString());
                // Every parameter carries its own index, so the iteration order of the HashMap
                // does not matter. Strings are bound with setString and the limit with setInt.
                for (Map.Entry<Integer, Object> bindParam : bindParameters.entrySet()) {
                    if (bindParam.getValue() instanceof String) {
                        retreiveStatement.setString(bindParam.getKey(), (String) bindParam.getValue());
                    }
                    else if (bindParam.getValue() instanceof Integer) {
                        retreiveStatement.setInt(bindParam.getKey(), (Integer) bindParam.getValue());
                    }
                }
                rs = retreiveStatement.executeQuery();
               
                while(rs.next()){
                    // The map key is built from the asset id column of the result, not from the
                    // input array.
                    AssetIdentifier assetId = new AssetIdentifier(rs.getString(1));
                    Clob textContent = null;                 
                    String textContentStr = null;
                    textContent = rs.getClob(2);

                    // A null CLOB is stored as a null value. Assets filtered out by the length
                    // limit, or with no joined object row, are absent from the map entirely.
                    if(textContent!=null){
                        // Clob positions are 1-based, so this reads the whole value as a string;
                        // the length is cast to int.
                        textContentStr = textContent.getSubString(1, (int)textContent.length());
                    }
                    
                    AssetIdMap.put(assetId, textContentStr);
                }
            
            }catch(SQLException e){
                throw new BaseTeamsException("message.error.content.unable-to-update-text-content", 
                        "Unable to read the text content for object " + assetIds, e);
            }
            finally{
                JDBCUtil.closeStatementAndResultSetWithoutSQLException(retreiveStatement, rs);
            }
            // Moves to the next batch; the loop ends once endIdx has reached the array length.
            startIdx = endIdx;
        }
        log.trace("<<getFullTextContent()");
        return AssetIdMap;
    }
    
    
}
