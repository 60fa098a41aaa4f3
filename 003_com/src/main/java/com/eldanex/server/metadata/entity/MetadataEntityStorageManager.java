package com.eldanex.server.metadata.entity;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.common.cache.CacheManager;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.exception.ErrorCode;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.metadata.CategoryFieldMapId;
import com.eldanex.metadata.MetadataCategory;
import com.eldanex.metadata.MetadataField;
import com.eldanex.metadata.MetadataTable;
import com.eldanex.metadata.MetadataUtils;
import com.eldanex.metadata.ModelCategoryMapId;
import com.eldanex.server.common.entity.TeamsEntity;
import com.eldanex.server.common.entity.util.JDBCUtil;
import com.eldanex.server.storage.StorageContext;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.Hibernate;
import org.hibernate.HibernateException;
import org.hibernate.Query;
import org.hibernate.SQLQuery;
import org.hibernate.Session;

/**
 * Data access class for reading metadata.
 *
 */
public class MetadataEntityStorageManager {

    /**
     * Most message-building log calls below are wrapped in level checks, so string concatenation
     * is skipped when that level is off.
     */
    private static final Log log = LogFactory.getLog(MetadataEntityStorageManager.class);
    /**
     * Created eagerly during class initialization and, with the private constructor, the only
     * instance; the class has no instance fields, so all shared state lives in the CacheManager
     * entries rather than in this object.
     */
    private static final MetadataEntityStorageManager _instance = new MetadataEntityStorageManager();

    //names of the hibernate named queries
    private static final String MODEL_QUERY = "com.eldanex.server.metadata.entity.MetadataEntityStorageManager.MODEL_QUERY";
    /**
     * The query constants are names looked up with getNamedQuery in the caller's session. The
     * model, category, table and field queries feed initialize, and each must return entities
     * whose getEntityId values become the keys of the cached maps.
     */
    private static final String CATEGORY_QUERY = "com.eldanex.server.metadata.entity.MetadataEntityStorageManager.CATEGORY_QUERY";
    private static final String TABLE_QUERY = "com.eldanex.server.metadata.entity.MetadataEntityStorageManager.TABLE_QUERY";
    private static final String FIELD_QUERY = "com.eldanex.server.metadata.entity.MetadataEntityStorageManager.FIELD_QUERY";
    
    //used for caching the metadata object hierarchy
    private static final String MODEL_MAP_KEY = MetadataEntityStorageManager.class.getName() + "-MODEL_CACHE";
    /**
     * Each cache key is the class name plus a suffix, stored in region "METADATA_INFO". initialize
     * writes all six keys and clearLocalCache removes the same six, so adding a key means updating
     * both places.
     */
    private static final String FIELD_MAP_KEY = MetadataEntityStorageManager.class.getName() + "-FIELD_MAP";
    private static final String CATEGORY_MAP_KEY = MetadataEntityStorageManager.class.getName() + "-CATEGORY_MAP";
    private static final String TABLE_MAP_KEY = MetadataEntityStorageManager.class.getName() + "-TABLE_MAP";

    //used for caching restricted field ids and corresponding metadata field ids 
    private static final String RESTRICTED_FIELD_MAP_KEY = MetadataEntityStorageManager.class.getName() + "-RESTRICTED_FIELD_MAP";
    //used for caching restricted field ids and corresponding metadata field ids for keyword search 
    private static final String RESTRICTED_KEYWORD_FIELD_MAP_KEY = MetadataEntityStorageManager.class.getName() + "-RESTRICTED_KEYWORD_FIELD_MAP";
    
    private static final String ALL_SCALAR_FIELD_QUERY = "com.eldanex.server.metadata.entity.MetadataEntityStorageManager.ALL_SCALAR_FIELD_QUERY";
    private static final String CATEGORY_FIELD_MAP_QUERY = "com.eldanex.server.metadata.entity.MetadataEntityStorageManager.CATEGORY_FIELD_MAP_QUERY";
    /**
     * Takes a list parameter named "categoryIdList", bound by
     * retrieveCategoryFieldMapEntitiesByIds.
     */
    private static final String CATEGORY_FIELD_MAP_BY_ID_QUERY = "com.eldanex.server.metadata.entity.MetadataEntityStorageManager.CATEGORY_FIELD_MAP_BY_ID_QUERY";
    private static final String MODEL_CATEGORY_MAP_QUERY = "com.eldanex.server.metadata.entity.MetadataEntityStorageManager.MODEL_CATEGORY_MAP_QUERY";
    private static final String MODEL_NO_CATEGORIES_QUERY ="com.eldanex.server.metadata.entity.MetadataEntityStorageManager.MODEL_NO_CATEGORIES_QUERY" ;
    private static final String CATEGORY_NO_FIELDS_QUERY ="com.eldanex.server.metadata.entity.MetadataEntityStorageManager.CATEGORY_NO_FIELDS_QUERY" ;
    private static final String ALL_TABULAR_FIELD_QUERY ="com.eldanex.server.metadata.entity.MetadataEntityStorageManager.ALL_TABULAR_FIELD_QUERY" ;
    private static final String FIELD_EDIT_PERMISSIONS_QUERY = "com.eldanex.server.metadata.entity.MetadataEntityStorageManager.FIELD_EDIT_PERMISSIONS_QUERY";
    private static final String CATEGORY_EDIT_PERMISSIONS_QUERY = "com.eldanex.server.metadata.entity.MetadataEntityStorageManager.CATEGORY_EDIT_PERMISSIONS_QUERY";
    private static final String MODEL_EDIT_PERMISSIONS_QUERY = "com.eldanex.server.metadata.entity.MetadataEntityStorageManager.MODEL_EDIT_PERMISSIONS_QUERY";
    private static final String META_TABLE_EDIT_PERMISSIONS_QUERY = "com.eldanex.server.metadata.entity.MetadataEntityStorageManager.META_TABLE_EDIT_PERMISSIONS_QUERY";
    private static final String DOMAIN_EDIT_PERMISSIONS_QUERY = "com.eldanex.server.metadata.entity.MetadataEntityStorageManager.DOMAIN_EDIT_PERMISSIONS_QUERY";
	/**
	 * Takes a list parameter named "restrIdList", bound in retrieveAllowableFieldIds; its rows are
	 * handed back as a List of String.
	 */
	private static final String GET_ALLOWABLE_FIELD_IDS_QUERY = "com.eldanex.server.metadata.entity.MetadataEntityStorageManager.GET_ALLOWABLE_FIELD_IDS_QUERY";
	/**
	 * Both restricted queries must return MetadataFieldEntity rows, because
	 * loadRestrictedIdToFieldEntityMap iterates them as that type and groups their field ids by
	 * restriction id.
	 */
	private static final String RESTRICTED_FIELD_QUERY = "com.eldanex.server.metadata.entity.MetadataEntityStorageManager.RESTRICTED_FIELD_QUERY";
	private static final String RESTRICTED_KEYWORD_FIELD_QUERY = "com.eldanex.server.metadata.entity.MetadataEntityStorageManager.RESTRICTED_KEYWORD_FIELD_QUERY";
	private static final String CASCADING_FIELD_QUERY = "com.eldanex.server.metadata.entity.MetadataEntityStorageManager.CASCADING_FIELD_QUERY";
	/**
	 * Takes a "modelId" parameter, bound once per model to the model entity id in string form by
	 * loadModelIdToIndexedFieldIdMap.
	 */
	private static final String MODEL_ID_INDEXED_FIELD_IDS = "com.eldanex.server.metadata.entity.MetadataEntityStorageManager.MODEL_ID_INDEXED_FIELD_IDS";
	
    /**
     * Private, so the eagerly built _instance is the only object of this class.
     */
    private MetadataEntityStorageManager()
    {
    }

    /**
     * Return the singleton instance of this class.
     *
     * @return the single instance of this class
     */
    public static final MetadataEntityStorageManager getInstance()
    {
        // No locking is needed because the field is assigned during class initialization, which
        // the JVM completes before any thread can read it.
        return _instance;
    }

    /**
     * Load the fields, tables, categories, models and restricted field maps,
     * build the object hierarchy, make it immutable and cache the maps.
     *
     * @throws BaseTeamsException on failure.
     */
    @SuppressWarnings("unchecked")
	private void initialize(StorageContext context) throws BaseTeamsException
    {
        // Called by the cached table, category, model and field getters whenever their own entry
        // is missing. It always reloads everything from the database, even if only one key was
        // evicted, and replaces all six cache entries.
        if (log.isTraceEnabled())
        {
            log.trace(">>initialize()");
        }

        //load up id-to-entity maps
        Map idToFieldEntityMap = loadIdToEntityMap(context, FIELD_QUERY, true);
        // All four loads ask for ordered maps, so the arrays and name scans built from them later
        // follow each query's row order. Entities are detached from the session as they are read,
        // which keeps the wiring and freezing below out of Hibernate's dirty checking.
        Map idToTableEntityMap = loadIdToEntityMap(context, TABLE_QUERY, true);
        Map idToModelEntityMap = loadIdToEntityMap(context, MODEL_QUERY, true);
        Map idToCategoryEntityMap = loadIdToEntityMap(context, CATEGORY_QUERY, true);
        
        //load up restricted id to entity maps
        Map restrictedIdtoFieldEntityMap =  loadRestrictedIdToFieldEntityMap(context, RESTRICTED_FIELD_QUERY);
        // The two restriction maps are rebuilt here so they are replaced in the cache together
        // with the entity maps; their own getters can also reload them one at a time.
        Map restrictedIdtoKeywordFieldEntityMap =  loadRestrictedIdToFieldEntityMap(context, RESTRICTED_KEYWORD_FIELD_QUERY);
        
        if (log.isDebugEnabled())
        {
            log.debug("Maps loaded.");
        }
        //put together the object hierarchy
        initializeFieldAndTableEntities(idToFieldEntityMap.values(), idToTableEntityMap);
        // Field-to-table linking must run first, because initializeCategoryEntity adds a table
        // field's parent table through getParentTable, which is set only in
        // initializeFieldAndTableEntities. Categories must be filled before models, because
        // initializeModelEntities skips any category whose MetadataCategory is still empty.
        initializeCategories(idToCategoryEntityMap.values(), idToFieldEntityMap);
        initializeModelEntities(idToModelEntityMap.values(), idToCategoryEntityMap);
        if (log.isDebugEnabled())
        {
            log.debug("Entities initialized.");
        }

        // Freezing runs only after all linking, because the wiring steps call addMetadataElement
        // and setParentTable on these same element objects.
        makeAllFieldsImmutable(idToFieldEntityMap.values());
        makeAllTablesImmutable(idToTableEntityMap.values());
        makeAllCategoriesImmutable(idToCategoryEntityMap.values());
        makeAllModelsImmutable(idToModelEntityMap.values());
        if (log.isDebugEnabled())
        {
            log.debug("Entities made immutable.");
        }
        //cache the maps
        CacheManager.getInstance().setCachedObject("METADATA_INFO", FIELD_MAP_KEY, idToFieldEntityMap);
        // The maps are stored only after freezing, so a reader who finds an entry in the cache
        // gets fully linked and frozen elements.
        CacheManager.getInstance().setCachedObject("METADATA_INFO", TABLE_MAP_KEY, idToTableEntityMap);
        CacheManager.getInstance().setCachedObject("METADATA_INFO", MODEL_MAP_KEY, idToModelEntityMap);
        CacheManager.getInstance().setCachedObject("METADATA_INFO", CATEGORY_MAP_KEY, idToCategoryEntityMap);
        //cache restriction id to field map
        CacheManager.getInstance().setCachedObject("METADATA_INFO", RESTRICTED_FIELD_MAP_KEY, restrictedIdtoFieldEntityMap);
        //cache restriction id to field map for keywords
        CacheManager.getInstance().setCachedObject("METADATA_INFO", RESTRICTED_KEYWORD_FIELD_MAP_KEY, restrictedIdtoKeywordFieldEntityMap);
        if (log.isDebugEnabled())
        {
            log.debug("Map cached.");
        }
        if (log.isTraceEnabled())
        {
            log.trace("<<initialize()");
        } 
    }

    /**
     * Return a Map of models without its categories
     *
     * @return Map of model IDs as keys and MetadataModelEntities as values.
     *
     * @throws BaseTeamsException on failure.
     */
    @SuppressWarnings("unchecked")
	public Map retrieveAllModelsWithoutCategories(StorageContext context) throws BaseTeamsException
    {
           // Runs MODEL_NO_CATEGORIES_QUERY on every call and returns its map directly. Nothing is
           // read from or written to the cache, no categories are attached and the models are not
           // frozen; the map is ordered by row and keyed by entity id.
           if(log.isTraceEnabled())
    {
    	 log.trace(">>retrieveAllModelsWithoutCategories()");
    }

    
        //load up id-to-entity maps
    Map idToModelEntityMap = loadIdToEntityMap(context,MODEL_NO_CATEGORIES_QUERY, true);
        
        if (log.isTraceEnabled())
        {
            log.trace("<<retrieveAllModelsWithoutCategories()");
        }
    // The method keeps no reference to this map after returning it.
    return idToModelEntityMap;
    }

    /**
     * Makes all the Field objects fetched from storage immutable. This allows
     * the underlying Field objects and MetadataElements to be cached.
     *
     * @param fieldsCollection Collection of MetadataFieldEnity objects
     */
    private void makeAllFieldsImmutable(Collection fieldsCollection)
    {
        if (log.isTraceEnabled())
        {
            log.trace(">>makeAllFieldsImmutable()");
        }

        // Only the element returned by getMetadataField is frozen; the MetadataFieldEntity holder
        // is left as loaded. The cast throws ClassCastException if the collection holds anything
        // other than field entities.
        for (Iterator iter = fieldsCollection.iterator(); iter.hasNext();)
        {
            MetadataFieldEntity field = (MetadataFieldEntity) iter.next();
            MetadataUtils.makeElementObjectImmutable(field.getMetadataField());
        }
        if (log.isTraceEnabled())
        {
            log.trace("<<makeAllFieldsImmutable()");
        }
    }

    /**
     * Makes all the Table objects fetched from storage immutable. This allows
     * the underlying Table objects and MetadataElements to be cached.
     *
     * @param tablesCollection Collection of MetadataTableEnity objects
     */
    private void makeAllTablesImmutable(Collection tablesCollection)
    {
        if (log.isTraceEnabled())
        {
            log.trace(">>makeAllTablesImmutable()");
        }

        for (Iterator iter = tablesCollection.iterator(); iter.hasNext();)
        {
            MetadataTableEntity table = (MetadataTableEntity) iter.next();
            // By this point each MetadataTable already holds the table fields attached in
            // initializeFieldAndTableEntities.
            MetadataUtils.makeElementObjectImmutable(table.getTable());
        }
        if (log.isTraceEnabled())
        {
            log.trace("<<makeAllTablesImmutable()");
        }
    }

    /**
     * Makes all the Category objects fetched from storage immutable. This allows
     * the underlying Category objects and MetadataElements to be cached.
     *
     * @param catCollection Collection of MetadataCategoryEnity objects
     */
    private void makeAllCategoriesImmutable(Collection catCollection)
    {
        if (log.isTraceEnabled())
        {
            log.trace(">>makeAllCategoriesImmutable()");
        }

        for (Iterator iter = catCollection.iterator(); iter.hasNext();)
        {
            MetadataCategoryEntity cat = (MetadataCategoryEntity) iter.next();
            // Runs after initializeCategories, so each category being frozen already contains its
            // scalar fields and parent tables.
            MetadataUtils.makeElementObjectImmutable(cat.getCategory());
        }
        if (log.isTraceEnabled())
        {
            log.trace("<<makeAllCategoriesImmutable()");
        }
    }

    /**
     * Makes all the Model objects fetched from storage immutable. This allows
     * the underlying Model objects and MetadataElements to be cached.
     *
     * @param modelsCollection Collection of MetadataModelEnity objects
     */
    private void makeAllModelsImmutable(Collection modelsCollection)
    {
        if (log.isTraceEnabled())
        {
            log.trace(">>makeAllModelsImmutable()");
        }

        for (Iterator iter = modelsCollection.iterator(); iter.hasNext();)
        {
            MetadataModelEntity model = (MetadataModelEntity) iter.next();
            // Runs last in initialize, after every model has received its non-empty categories
            // from initializeModelEntities.
            MetadataUtils.makeElementObjectImmutable(model.getModel());
        }
        if (log.isTraceEnabled())
        {
            log.trace("<<makeAllModelsImmutable()");
        }
    }

    /**
     * Return the metadata table given the table ID.
     *
     * @param tableId id of the metadata table to load.                   
     *
     * @return holder object for the metadata Table object with the specified
     * 		   id.
     * @throws BaseTeamsException if the table id is not found.
     */
    public MetadataTableEntity retrieveMetadataTableEntityById(StorageContext context,TeamsIdentifier tableId) throws BaseTeamsException
    {
        if (log.isTraceEnabled())
        {
            log.trace(">>retrieveMetadataTableEntityById()");
        }

        // The map comes from the cache and is built by initialize on a miss. The key is the
        // getEntityId value stored by loadIdToEntityMap, so tableId must be equal to that
        // identifier for the lookup to succeed.
        MetadataTableEntity table = (MetadataTableEntity) retrieveTableIdToMetadataTableEntityMap(context).get(tableId);

        // An unknown id is logged at warn level and thrown with INVALID_METADATA_TABLE_ID, so this
        // method never returns null.
        if (table == null)
        {
            String msg = (new StringBuffer("No metadata table found with id ")).append(tableId).toString();
            log.warn(msg);
            BaseTeamsException bte = new BaseTeamsException("ComponentMsg655375", msg);
            bte.setErrorCode(ErrorCode.METADATA.INVALID_METADATA_TABLE_ID);
            throw bte;
        }

        if (log.isTraceEnabled())
        {
            log.trace("<<retrieveMetadataTableEntityById()");
        }

        return table;
    }

    /**
     * Return all the metadata tables that exist.
     *
     * @return array of holder objects for the metadata Table objects.
     * @throws BaseTeamsException on failure.
     */
    public MetadataTableEntity[] retrieveAllMetadataTableEntities(StorageContext context) 
        throws BaseTeamsException
    {
        if (log.isTraceEnabled())
        {
            log.trace(">>retrieveAllMetadataTableEntities()");
        }

        Map tableMap = retrieveTableIdToMetadataTableEntityMap(context);

        if (log.isTraceEnabled())
        {
            log.trace("<<retrieveAllMetadataTableEntities()");
        }

        Collection tableEntities = tableMap.values();
        // A new array is built on every call in the map's insertion order, which is TABLE_QUERY
        // row order. The array is new each time, but its elements are the cached, frozen table
        // entities.
        MetadataTableEntity[] tables = (MetadataTableEntity[]) tableEntities.toArray(
            new MetadataTableEntity[tableEntities.size()]);

        return tables;
    }

    /**
     * Retrieve all the metadata tables with their table fields attached.
     *
     * @return array of all the metadata table entities
     * 
     * @throws BaseTeamsException on failure.
     */
    public MetadataTableEntity[] retrieveAllMetadataTableAndFieldEntities(StorageContext context)
        throws BaseTeamsException
    {
        if (log.isTraceEnabled())
        {
            log.trace(">>retrieveAllMetadataTableAndFieldEntities()");
        }

        // Unlike retrieveAllMetadataTableEntities, this path does not read the cache.
        // retrieveAllMetadataTableAndFieldEntitiesMap loads and links tables and fields from the
        // database on every call.
        Map idToTableEntityMap = retrieveAllMetadataTableAndFieldEntitiesMap(context);
        Collection tableEntities = idToTableEntityMap.values();
        MetadataTableEntity[] tables = (MetadataTableEntity[]) tableEntities.toArray(
            new MetadataTableEntity[tableEntities.size()]);

        if (log.isTraceEnabled())
        {
            log.trace("<<retrieveAllMetadataTableAndFieldEntities()");
        }

        return tables;
    }

    /*
    * Loads all metadata tables and tabular fields from the database and
    * attaches the table fields to their parent tables.
    */
    @SuppressWarnings("unchecked")
	public Map retrieveAllMetadataTableAndFieldEntitiesMap(StorageContext context)
        throws BaseTeamsException
    {
        if (log.isTraceEnabled())
        {
            log.trace(">>retrieveAllMetadataTableAndFieldEntities()");
        }
        
        //load up id-to-entity maps
        Map idToTableEntityMap = loadIdToEntityMap(context, TABLE_QUERY, true);
        // Both maps are loaded from the database on every call. The linking step casts each
        // tabular row of ALL_TABULAR_FIELD_QUERY to MetadataTableFieldEntity.
        Map idToFieldEntityMap = loadIdToEntityMap(context, ALL_TABULAR_FIELD_QUERY, true);
        if (log.isDebugEnabled())
        {
            log.debug("Maps loaded.");
        }

        //put together the field-table hierarchy
        initializeFieldAndTableEntities(idToFieldEntityMap.values(), idToTableEntityMap);
       
        // The tables returned here have their fields attached but are neither frozen nor cached,
        // and nothing in this method touches the cached maps.
        return idToTableEntityMap;
    }
    /**
     * Return all the categories that exist.
     *
     * @return array of holder objects for the metadata category objects.
     * @throws BaseTeamsException on failure.
     */
    public MetadataCategoryEntity[] retrieveAllCategories(StorageContext context) 
        throws BaseTeamsException
    {
        if (log.isTraceEnabled())
        {
            log.trace(">>retrieveAllCategories()");
        }

        // Reads the cached category map and triggers a full initialize on a miss; each category in
        // the array already holds its fields and parent tables.
        Map categoryMap = retrieveCategoryIdToMetadataCategoryEntityMap(context);
        Collection categoryEntities = categoryMap.values();
        MetadataCategoryEntity[] ret = (MetadataCategoryEntity[]) categoryEntities.toArray(
            new MetadataCategoryEntity[categoryEntities.size()]);

        if (log.isTraceEnabled())
        {
            log.trace("<<retrieveAllCategories()");
        }

        return ret;
    }

    /**
     * Return all the categories that exist without fields
     *
     * @return Map of category IDs as keys and MetadataCategoryEntities as values.
     * @throws BaseTeamsException on failure.
     */
    public Map retrieveAllCategoriesWithoutFields(StorageContext context) throws BaseTeamsException
    {
        if (log.isTraceEnabled())
        {
            log.trace(">>retrieveAllCategoriesWithoutFields()");
        }
        // Not cached: CATEGORY_NO_FIELDS_QUERY runs on every call, and the categories never pass
        // through initializeCategories, so their elements stay as loaded.
        Map categoryMap = loadIdToEntityMap(context, CATEGORY_NO_FIELDS_QUERY, true);     
        if (log.isTraceEnabled())
        {
            log.trace("<<retrieveAllCategoriesWithoutFields()");
        }
        return categoryMap;
    }


    /**
     * Retrieve array of the metadata category associated with the category name. If
     * multiple categories have the same name, they are all returned.
     *
     * @param categoryName name of the category to return
     *
     * @return array of holder objects for the metadata category objects with the specified
     * 		   name or null if no categories are found.
     * @throws BaseTeamsException on failure.
     */
    public MetadataCategoryEntity[] retrieveCategoryEntitiesByName(String categoryName, StorageContext context) 
        throws BaseTeamsException
    {
        if (log.isTraceEnabled())
        {
            log.trace(">>retrieveCategoryEntitiesByName()");
        }

        final boolean debug = log.isDebugEnabled();

        if (debug)
        {
            log.debug("Looking for categories with the name " + categoryName);
        }

        // Stays null when nothing matches, so callers receive null rather than an empty array.
        MetadataCategoryEntity[] ret = null;
        Map categoryMap = retrieveCategoryIdToMetadataCategoryEntityMap(context);
        ArrayList matchingCategories = new ArrayList();
        for (Iterator categories = categoryMap.values().iterator(); categories.hasNext();)
        {
            MetadataCategoryEntity cat = (MetadataCategoryEntity) categories.next();
            // Matching is an exact, case-sensitive String.equals over every cached category.
            // Several categories may share a name; all of them are returned in map order.
            if (cat.getCategory().getName().equals(categoryName))
            {
                if (debug)
                {
                    log.debug("Found matching category with id " + cat.getEntityId());
                }

                matchingCategories.add(cat);
            }
        }

        if (!matchingCategories.isEmpty())
        {
            // toArray fills the pre-sized array it is given and returns it, keeping the scan
            // order.
            ret = (MetadataCategoryEntity[]) matchingCategories.toArray(new MetadataCategoryEntity[matchingCategories.size()]);
        }

        if (log.isTraceEnabled())
        {
            log.trace("<<retrieveCategoryEntitiesByName()");
        }

        return ret;
    }

    /**
     * Return the metadata table Map.
     *
     * @return Map of table IDs as keys and metadata tables as values.
     *
     * @throws BaseTeamsException on failure.
     */
    public Map retrieveTableIdToMetadataTableEntityMap(StorageContext context) throws BaseTeamsException
    {
        if (log.isTraceEnabled())
        {
            log.trace(">>retrieveTableIdToMetadataTableEntityMap()");
        }

        // Lazy load: a missing entry triggers initialize, which reloads and re-caches every map.
        // The entry is then read back from the cache.
        Map map = (Map) CacheManager.getInstance().getCachedObject("METADATA_INFO", TABLE_MAP_KEY);
        if (map == null)
        {
            initialize(context);
            // The result is re-read through CacheManager, so it is whatever the cache holds after
            // initialize stored its maps.
            map = (Map) CacheManager.getInstance().getCachedObject("METADATA_INFO", TABLE_MAP_KEY);
        }

        if (log.isTraceEnabled())
        {
            log.trace("<<retrieveTableIdToMetadataTableEntityMap()");
        }

        return map;
    }

    /**
     * Return the metadata category associated with the category id.
     *
     * @param context
     * @param id id of the category to return
     *
     * @return holder object for the metadata category object with the specified
     * 		   id.
     * @throws BaseTeamsException if the category id doesn't exist in the database.
     */
    public MetadataCategoryEntity retrieveCategoryEntityById(StorageContext context, TeamsIdentifier id) throws BaseTeamsException
    {
        if (log.isTraceEnabled())
        {
            log.trace(">>retrieveCategoryEntityById()");
        }

        // Uses the same cached lookup pattern as the table and model id lookups.
        MetadataCategoryEntity catEntity = (MetadataCategoryEntity) retrieveCategoryIdToMetadataCategoryEntityMap(context).get(id);
        if (catEntity == null)
        {
            String msg = (new StringBuffer("No metadata category found with id ")).append(id).toString();
            log.warn(msg);
            // Unlike the table and model id lookups, this exception is thrown without an error
            // code being set, so callers that branch on error codes cannot tell this case apart.
            throw new BaseTeamsException("ComponentMsg655377", msg);
        }

        if (log.isTraceEnabled())
        {
            log.trace("<<retrieveCategoryEntityById()");
        }

        return catEntity;
    }

    /**
     * Return the metadata category Map.
     *
     * @return Map of category IDs as keys and MetadataCategoryEntities as values.
     *
     * @throws BaseTeamsException on failure.
     */
    public Map retrieveCategoryIdToMetadataCategoryEntityMap(StorageContext context) throws BaseTeamsException
    {
        if (log.isTraceEnabled())
        {
            log.trace(">>retrieveCategoryIdToMetadataCategoryEntityMap()");
        }

        // Same lazy pattern as retrieveTableIdToMetadataTableEntityMap; a miss here rebuilds every
        // map, not only the category map.
        Map ret = (Map) CacheManager.getInstance().getCachedObject("METADATA_INFO", CATEGORY_MAP_KEY);
        if (ret == null)
        {
            initialize(context);

            ret = (Map) CacheManager.getInstance().getCachedObject("METADATA_INFO", CATEGORY_MAP_KEY);
        }

        if (log.isTraceEnabled())
        {
            log.trace("<<retrieveCategoryIdToMetadataCategoryEntityMap()");
        }

        return ret;
    }

    /**
     * Organize the categories so that each one has the MetadataField objects it needs.
     *
     * @param categoryEntities Collection of MetadataCategoryEntity objects. 
     * @param fieldEntityMap Map containing MetadataFieldEntities mapped by thier IDs.
     */
    private void initializeCategories(Collection categoryEntities, Map fieldEntityMap)
    {
        if (log.isTraceEnabled())
        {
            log.trace(">>initializeCategories()");
        }

        //process each category entity, adding all the fields and tables to the
        //category model element.
        for (Iterator categories = categoryEntities.iterator(); categories.hasNext();)
        {
            MetadataCategoryEntity catEntity = (MetadataCategoryEntity) categories.next();
            // Each category is filled in place. The entities are not copied, so the
            // MetadataCategory objects referenced by the caller's map are the ones changed.
            initializeCategoryEntity(catEntity, fieldEntityMap);
        }

        if (log.isTraceEnabled())
        {
            log.trace("<<initializeCategories()");
        }
    }

    /**
     * Walks the categories like initializeCategories but hands each one to
     * initializeCategoryEntityForMetadataEditor. Its trace lines reuse the initializeCategories
     * text, so log output alone does not show which of the two ran.
     */
    private void initializeCategoriesForMetadataEditor(Collection categoryEntities, Map fieldEntityMap)
    {
        if (log.isTraceEnabled())
        {
            log.trace(">>initializeCategories()");
        }

        //process each category entity, adding all the fields and tables to the
        //category model element.
        for (Iterator categories = categoryEntities.iterator(); categories.hasNext();)
        {
            MetadataCategoryEntity catEntity = (MetadataCategoryEntity) categories.next();
            initializeCategoryEntityForMetadataEditor(catEntity, fieldEntityMap);
        }

        if (log.isTraceEnabled())
        {
            log.trace("<<initializeCategories()");
        }
    }

    
    /**
     * Add the category's scalar fields and the parent tables of its table fields
     * to the category.
     *
     * @param catEntity MetadataCategoryEntity to be initialized.
     * @param fieldEntityMap The metadata fields in the system mapped by ID.
     */
    private void initializeCategoryEntity(MetadataCategoryEntity catEntity, Map fieldEntityMap)
    {
        if (log.isTraceEnabled())
        {
            log.trace(">>initializeCategoryEntity()");
        }

        if (log.isDebugEnabled())
        {
            log.debug("Initializing category " + catEntity.getEntityId());
        }

        // A null or empty id set leaves the category with no elements, and initializeModelEntities
        // later skips such a category.
        final Set fieldIdSet = catEntity.getFieldIdSet();
        final MetadataCategory category = catEntity.getCategory();
        final boolean debug = log.isDebugEnabled();
        if ((fieldIdSet != null) && (!fieldIdSet.isEmpty()))
        {
            //construct a list of fields for the category
            for (Iterator ids = fieldIdSet.iterator(); ids.hasNext();)
            {
                TeamsIdentifier fieldId = (TeamsIdentifier) ids.next();
                if (debug)
                {
                    log.debug("Processing field " + fieldId);
                }

                // The lookup uses the field map built from FIELD_QUERY. An id that the category
                // lists but that query did not return is skipped instead of being treated as an
                // error.
                MetadataFieldEntity mf = (MetadataFieldEntity) fieldEntityMap.get(fieldId);

                if (mf == null)
                {
                    if (debug)
                    {
                        log.debug("No field entity found. Assuming this field is not enabled.");
                    }

                    continue;
                }

                // Tabular fields are not added one by one; the cast below assumes every tabular
                // field entity is a MetadataTableFieldEntity.
                if (mf.getMetadataField().isTabular())
                {
                    MetadataTableFieldEntity tf = (MetadataTableFieldEntity) mf;

                    //if the table for the table field isn't in the category, then add it.
                    MetadataTable parentTable = (MetadataTable) category.findElementById(tf.getParentTableId());
                    // The parent table is added once per category, however many of its fields the
                    // category lists. It carries every table field attached in
                    // initializeFieldAndTableEntities, not only the listed ones. For example, if
                    // table T has fields A, B and C and the category lists only A and B, the
                    // category gains T, which still holds A, B and C.
                    if (parentTable == null)
                    {
                        category.addMetadataElement(tf.getMetadataTableField().getParentTable());
                    }
                }else
                {
                	// Scalar fields go straight into the category. Because fieldIdSet is a Set,
                	// each field id is processed at most once.
                	MetadataField field = mf.getMetadataField();
                	category.addMetadataElement(field);
                }
            }
        }

        if (log.isTraceEnabled())
        {
            log.trace("<<initializeCategoryEntity()");
        }
    }

    /**
     * Repeats initializeCategoryEntity step for step, with different trace text. The two copies
     * share no code, so a change to how categories are assembled must be made in both to keep
     * their results alike.
     */
    private void initializeCategoryEntityForMetadataEditor(MetadataCategoryEntity catEntity, Map fieldEntityMap)
    {
        if (log.isTraceEnabled())
        {
            log.trace(">>initializeCategoryEntityForMetadataEditor()");
        }

        if (log.isDebugEnabled())
        {
            log.debug("Initializing category " + catEntity.getEntityId());
        }

        final Set fieldIdSet = catEntity.getFieldIdSet();
        final MetadataCategory category = catEntity.getCategory();
        final boolean debug = log.isDebugEnabled();
        if ((fieldIdSet != null) && (!fieldIdSet.isEmpty()))
        {
            //construct a list of fields for the category
            for (Iterator ids = fieldIdSet.iterator(); ids.hasNext();)
            {
                TeamsIdentifier fieldId = (TeamsIdentifier) ids.next();
                if (debug)
                {
                    log.debug("Processing field " + fieldId);
                }

                MetadataFieldEntity mf = (MetadataFieldEntity) fieldEntityMap.get(fieldId);

                if (mf == null)
                {
                    if (debug)
                    {
                        log.debug("No field entity found. Assuming this field is not enabled.");
                    }

                    continue;
                }

                if (mf.getMetadataField().isTabular())
                {
                    MetadataTableFieldEntity tf = (MetadataTableFieldEntity) mf;

                    //if the table for the table field isn't in the category, then add it.
                    MetadataTable parentTable = (MetadataTable) category.findElementById(tf.getParentTableId());
                    if (parentTable == null)
                    {
                        category.addMetadataElement(tf.getMetadataTableField().getParentTable());
                    }
                }else
                {
                	MetadataField field = mf.getMetadataField();
                	category.addMetadataElement(field);
                }
            }
        }

        if (log.isTraceEnabled())
        {
            log.trace("<<initializeCategoryEntityForMetadataEditor()");
        }
    }

    /**
     * Get the metadata model with the specified name.
     *
     * @param name name of the model to retrieve.
     *
     * @return the MetadataModel with the given name or throws an exception.
     * @throws BaseTeamsException on failure.
     */
    public MetadataModelEntity retrieveMetadataModelEntityByName(String name, StorageContext context) throws BaseTeamsException
    {
        if (log.isTraceEnabled())
        {
            log.trace(">>retrieveMetadataModelEntityByName()");
        }

        Map modelMap = retrieveModelIdToMetadataModelEntityMap(context);
        if (log.isDebugEnabled())
        {
            log.debug("Retrieved models. Looking for model with name " + name);
        }

        MetadataModelEntity ret = null;

        // Models are scanned in map insertion order, which is MODEL_QUERY row order. The first
        // exact, case-sensitive name match wins, even if later models share the name.
        for (Iterator models = modelMap.values().iterator(); models.hasNext();)
        {
            MetadataModelEntity modelEntity = (MetadataModelEntity) models.next();
            if (modelEntity.getModel().getName().equals(name))
            {
                log.debug("Model found.");
                ret = modelEntity;
                break;
            }
        }

        // Unlike the category and field name lookups, a miss here throws
        // INVALID_METADATA_MODEL_NAME instead of returning null.
        if (ret == null)
        {
            BaseTeamsException bte = new BaseTeamsException(
                                             "ComponentMsg655378",
                                             "No metadata model found with the name " + name);
            bte.setErrorCode(ErrorCode.METADATA.INVALID_METADATA_MODEL_NAME);
            throw bte;
        }

        if (log.isTraceEnabled())
        {
            log.trace("<<retrieveMetadataModelEntityByName()");
        }

        return ret;
    }

    /**
     * Get the metadata model with the specified id.
     *
     * @param modelId ID of the model to retrieve.
     *
     * @return the MetadataModel with the given id or throws an exception.
     * @throws BaseTeamsException on failure.
     */
    public MetadataModelEntity retrieveMetadataModelEntityById(StorageContext context, TeamsIdentifier modelId) throws BaseTeamsException
    {
        if (log.isTraceEnabled())
        {
            log.trace(">>retrieveMetadataModelEntityById()");
        }

        Map modelMap = retrieveModelIdToMetadataModelEntityMap(context);
        // Direct key lookup on the cached map; a miss is logged at warn level and thrown with
        // INVALID_METADATA_MODEL_ID.
        MetadataModelEntity model = (MetadataModelEntity) modelMap.get(modelId);
        if (model == null)
        {
            String msg = (new StringBuffer("No metadata model found with id ")).append(modelId).toString();
            log.warn(msg);
            BaseTeamsException bte = new BaseTeamsException(
                         				"ComponentMsg655376",
                         				msg);
            bte.setErrorCode(ErrorCode.METADATA.INVALID_METADATA_MODEL_ID);
            throw bte;
        }

        if (log.isTraceEnabled())
        {
            log.trace("<<retrieveMetadataModelEntityById()");
        }

        return model;
    }

    /**
     * Retrieve all metadata model entities in an array.
     *
     * @return MetadataModelEntity[] array of all metadata models in the system.
     * @throws BaseTeamsException onf failure
     */
    public MetadataModelEntity[] retrieveAllMetadataModelEntities(StorageContext context) throws BaseTeamsException
    {
        if (log.isTraceEnabled())
        {
            log.trace(">>retrieveAllMetadataModelEntities()");
        }

        Map modelMap = retrieveModelIdToMetadataModelEntityMap(context);

        // Copies the cached map's values into a new array in insertion order; the elements are the
        // cached, frozen model entities.
        MetadataModelEntity[] models = (MetadataModelEntity[]) modelMap.values().toArray(
                                           new MetadataModelEntity[modelMap.values().size()]);
        if (log.isTraceEnabled())
        {
            log.trace("<<retrieveAllMetadataModelEntities()");
        }

        return models;
    }

    /**
     * Return the metadata model Map.
     *
     * @return Map of model IDs as keys and MetadataModelEntities as values.
     *
     * @throws BaseTeamsException on failure.
     */
    public Map retrieveModelIdToMetadataModelEntityMap(StorageContext context) throws BaseTeamsException
    {
        if (log.isTraceEnabled())
        {
            log.trace(">>retrieveModelIdToMetadataModelEntityMap()");
        }

        // Same lazy pattern as the other cached getters. loadModelIdToIndexedFieldIdMap and
        // retrieveMetadataModelsEntitiesForObjectType both reach the models through this method.
        Map ret = (Map) CacheManager.getInstance().getCachedObject("METADATA_INFO", MODEL_MAP_KEY);
        if (ret == null)
        {
            initialize(context);

            ret = (Map) CacheManager.getInstance().getCachedObject("METADATA_INFO", MODEL_MAP_KEY);
        }

        if (log.isTraceEnabled())
        {
            log.trace("<<retrieveModelIdToMetadataModelEntityMap()");
        }

        return ret;
    }

    /**
     * Organize the models so that each one has the MetadataCategory objects it
     * needs.
     *
     * @param modelEntities Collection of MetadataModelEntity objects. 
     * @param categoryEntityMap Map keyed by category ID, mapping MetadataCategoryEntity
     *      objects which contain MetadataCategory objects that include the actual
     *      MetadataField and Table objects that the model needs.
     */
    private void initializeModelEntities(Collection modelEntities, Map categoryEntityMap)
    {
        if (log.isTraceEnabled())
        {
            log.trace(">>initializeModelEntities()");
        }

        //iterate through all models and set the actual category
        for (Iterator models = modelEntities.iterator(); models.hasNext();)
        {
            MetadataModelEntity modelEntity = (MetadataModelEntity) models.next();

            final boolean debug = log.isDebugEnabled();

            if (debug)
            {
                log.debug("Processing model " + modelEntity.getEntityId());
            }

            Set categoryIdSet = modelEntity.getCategoryIdSet();
            // A null category id set leaves the model with no categories; no exception is raised.
            if (categoryIdSet != null)
            {
                //process any categories in the model
                for (Iterator categoryIds = categoryIdSet.iterator(); categoryIds.hasNext();)
                {
                    TeamsIdentifier id = (TeamsIdentifier) categoryIds.next();

                    if (debug)
                    {
                        log.debug("Adding category " + id);
                    }

                    MetadataCategoryEntity catEntity = (MetadataCategoryEntity) categoryEntityMap.get(id);

                    // A category is skipped when it is absent from the category map, and also when
                    // it has no elements after initializeCategories, for example because every
                    // field it lists was missing from the field map. This check is why categories
                    // must be filled before models.
                    if ((catEntity == null) || catEntity.getCategory().isEmpty())
                    {
                        //ignore categories that have been disabled or don't
                        //have any fields.
                        if (log.isInfoEnabled())
                        {
                            log.info("Category " + id
                                     + " was not found or has no fields. Not adding to model "
                                     + modelEntity.getEntityId());
                        }

                        continue;
                    }
                    MetadataCategory category = catEntity.getCategory();
                    // The same MetadataCategory object is added to every model that lists it, so
                    // models share category instances rather than holding copies.
                    modelEntity.getModel().addMetadataElement(category);
                }
            }
        }

        if (log.isTraceEnabled())
        {
            log.trace("<<initializeModelEntities()");
        }
    }

    /**
     * Retrieve an array of MetadataFieldEntity objects, given an array of field
     * IDs.
     *
     * @param fieldIds array of field IDs to retrieve.
     *
     * @return array of MetadataFieldEntity objects.
     *
     * @throws BaseTeamsException on failure, such as a non-existent id.
     */
    public MetadataFieldEntity[] retrieveFieldEntities(StorageContext context,TeamsIdentifier[] fieldIds)
        throws BaseTeamsException
    {
        if (log.isTraceEnabled())
        {
            log.trace(">>retrieveFieldEntities()");
        }

        // The result has the same length and order as fieldIds, and a repeated id yields the same
        // entity at both positions.
        MetadataFieldEntity[] ret = new MetadataFieldEntity[fieldIds.length];
        Map idToFieldMap = retrieveFieldIdToMetadataFieldEntityMap(context);
        for (int i = 0; i < fieldIds.length; i++)
        {
            // The first unknown id aborts with INVALID_METADATA_FIELD_ID, and any entities found
            // before it are discarded. An empty fieldIds array returns an empty array but still
            // reads the cached map, building it if it is absent.
            MetadataFieldEntity f = (MetadataFieldEntity) idToFieldMap.get(fieldIds[i]);
            if (f == null)
            {
                String msg = (new StringBuffer("Metadata field for id ")).append(fieldIds[i].toString())
                             .append(" not found").toString();
                BaseTeamsException bte = new BaseTeamsException(
                                             "ComponentMsg655374",
                                             msg);
                bte.setErrorCode(ErrorCode.METADATA.INVALID_METADATA_FIELD_ID);
                throw bte;
            }

            ret[i] = f;
        }

        if (log.isTraceEnabled())
        {
            log.trace("<<retrieveFieldEntities()");
        }

        return ret;
    }

    /**
     * Return all the fields that exist.
     *
     * @return list of metadata fields
     * @throws BaseTeamsException on failure.
     */
    public MetadataFieldEntity[] retrieveAllFieldEntities(StorageContext context) 
        throws BaseTeamsException
    {
        if (log.isTraceEnabled())
        {
            log.trace(">>retrieveAllFieldEntities()");
        }

        // Reads the cached field map, so the array holds every row FIELD_QUERY returned, scalar
        // and tabular alike, in row order.
        Map map = retrieveFieldIdToMetadataFieldEntityMap(context);
        Collection allFields = map.values();

        if (log.isTraceEnabled())
        {
            log.trace("<<retrieveAllFieldEntities()");
        }

        // A new array is built on every call, so callers can reorder or overwrite its slots
        // without touching the cached map, although the entities in it are the cached ones.
        return (MetadataFieldEntity[]) allFields.toArray(new MetadataFieldEntity[allFields.size()]);
    }

    /**
     * Retrieve array of fields which match the provided name.
     *
     * @param fieldName name of fields to retrieve.
     *
     * @return array of MetadataFieldEntity objects.
     * @throws BaseTeamsException on failure
     */
    public MetadataFieldEntity[] retrieveFieldEntitiesByName(String fieldName,  StorageContext context) 
        throws BaseTeamsException
    {
        if (log.isTraceEnabled())
        {
            log.trace(">>retrieveFieldEntitiesByName()");
        }

        final boolean debug = log.isDebugEnabled();

        if (debug)
        {
            log.debug("Looking for fields with the name " + fieldName);
        }

        // Returns null rather than an empty array when no field has the name. Matching is exact
        // and case-sensitive, and several fields may share a name.
        MetadataFieldEntity[] ret = null;
        Map fieldMap = retrieveFieldIdToMetadataFieldEntityMap(context);
        ArrayList matchingFields = new ArrayList();
        for (Iterator fields = fieldMap.values().iterator(); fields.hasNext();)
        {
            MetadataFieldEntity field = (MetadataFieldEntity) fields.next();
            if (field.getMetadataField().getName().equals(fieldName))
            {
                if (debug)
                {
                    log.debug("Found matching field with id " + field.getEntityId());
                }

                matchingFields.add(field);
            }
        }

        if (!matchingFields.isEmpty())
        {
            ret = (MetadataFieldEntity[]) matchingFields.toArray(new MetadataFieldEntity[matchingFields.size()]);
        }

        if (log.isTraceEnabled())
        {
            log.trace("<<retrieveFieldEntitiesByName()");
        }

        return ret;
    }

    /**
     * Runs CATEGORY_FIELD_MAP_QUERY on every call with no caching. Unlike loadIdToEntityMap, it
     * does not evict the rows, so they stay attached to the caller's Hibernate session. A
     * HibernateException is wrapped in BaseTeamsException with the default message key.
     */
    @SuppressWarnings("unchecked")
	public List<MetadataCategoryFieldMapEntity> retrieveCategoryFieldMapEntities(StorageContext context) throws BaseTeamsException
    {
        if (log.isTraceEnabled())
        {
            log.trace(">>retrieveCategoryFieldMapEntities()");
        }

        List<MetadataCategoryFieldMapEntity> categoryFieldMapList;
        Session s = context.getHibernateSession();
        try
        {
            if (log.isDebugEnabled())
            {
                log.debug("Executing hibernate named query " + CATEGORY_FIELD_MAP_QUERY);
            }
            categoryFieldMapList = s.getNamedQuery(CATEGORY_FIELD_MAP_QUERY).list();
        }
        catch (HibernateException e)
        {
            throw new BaseTeamsException("message.error.default", "database error", e);
        }

        if (log.isTraceEnabled())
        {
            log.trace("<<loadIdToEntityMap()");
        }

        return categoryFieldMapList;
    }

    /**
     * An empty id list returns an empty list without running the query, so no empty list is ever
     * bound to the categoryIdList parameter. HibernateException is not caught here and reaches the
     * caller unwrapped, unlike in the neighbouring methods.
     */
    @SuppressWarnings("unchecked")
	public List<MetadataCategoryFieldMapEntity> retrieveCategoryFieldMapEntitiesByIds(StorageContext context, List<String> fieldGroupIds) throws BaseTeamsException
    {
        if (log.isTraceEnabled())
        {
            log.trace(">>retrieveCategoryFieldMapEntitiesByIds()");
        }
        List<MetadataCategoryFieldMapEntity> categoryFieldMapList = new ArrayList<MetadataCategoryFieldMapEntity>();
        Session hibernateSession = context.getHibernateSession();
        if (!fieldGroupIds.isEmpty())
        {
            Query query = hibernateSession.getNamedQuery(CATEGORY_FIELD_MAP_BY_ID_QUERY);
            query.setParameterList("categoryIdList", fieldGroupIds);
            // The query result replaces the initial empty list only when ids were given.
            categoryFieldMapList = query.list();
        }

        log.trace("<<retrieveCategoryFieldMapEntitiesByIds()");
        return categoryFieldMapList;
    }

    /**
     * Retrieve a map (key is the field id and value is the metadata field entity) of all the scalar fields in the
     * database.
     *
     * @return a map of fields entities with the field id as the keys
     * @throws BaseTeamsException on failure.
     */
    @SuppressWarnings("unchecked")
	public Map retrieveAllFieldIdToEntityMap(StorageContext context)
        throws BaseTeamsException
    {
        if (log.isTraceEnabled())
        {
            log.trace(">>retrieveAllFieldIdToEntityMap()");
        }

        // Builds a new ordered map of ALL_SCALAR_FIELD_QUERY results on every call, with the
        // entities evicted from the session. The map is neither cached nor linked into categories.
        Map idToFieldEntityMap = loadIdToEntityMap(context, ALL_SCALAR_FIELD_QUERY, true);
        return idToFieldEntityMap;
    }

    /**
     * Returns MODEL_CATEGORY_MAP_QUERY rows as a list on every call, without caching or eviction.
     * retrieveIdToModelCategoryMap runs the same query but keys the rows.
     */
    @SuppressWarnings("unchecked")
	public List<MetadataModelCategoryMapEntity> retrieveModelCategoryMapEntities(StorageContext context) throws BaseTeamsException
    {
        if (log.isTraceEnabled())
        {
            log.trace(">>retrieveModelCategoryMapEntities()");
        }

        List<MetadataModelCategoryMapEntity> modelCategoryMapEntities;
        Session s = context.getHibernateSession();
        try
        {
            if (log.isDebugEnabled())
            {
                log.debug("Executing hibernate named query " + MODEL_CATEGORY_MAP_QUERY);
            }
            modelCategoryMapEntities = s.getNamedQuery(MODEL_CATEGORY_MAP_QUERY).list();
        }
        catch (HibernateException e)
        {
            throw new BaseTeamsException("message.error.default", "database error", e);
        }

        if (log.isTraceEnabled())
        {
            log.trace("<<loadIdToEntityMap()");
        }

        return modelCategoryMapEntities;
    }

    /**
     * Keys each row by its ModelCategoryMapId in a HashMap, so iteration order is unspecified. If
     * several rows share an id, the one read last is kept.
     */
    public Map<ModelCategoryMapId, MetadataModelCategoryMapEntity> retrieveIdToModelCategoryMap(StorageContext context) throws BaseTeamsException
    {
        if (log.isTraceEnabled())
        {
            log.trace(">>retrieveModelCategoryMapEntityMap()");
        }

        Map<ModelCategoryMapId, MetadataModelCategoryMapEntity> mcMap = new HashMap<ModelCategoryMapId, MetadataModelCategoryMapEntity>();
        Session s = context.getHibernateSession();
        try
        {
            if (log.isDebugEnabled())
            {
                log.debug("Executing hibernate named query " + MODEL_CATEGORY_MAP_QUERY);
            }
            List<MetadataModelCategoryMapEntity> modelCategoryMapEntityList = s.getNamedQuery(MODEL_CATEGORY_MAP_QUERY).list();
            for (MetadataModelCategoryMapEntity entity : modelCategoryMapEntityList)
            {
                mcMap.put(entity.getModelCategoryMapId(), entity);
            }
        }
        catch (HibernateException e)
        {
            throw new BaseTeamsException("message.error.default", "database error", e);
        }

        if (log.isTraceEnabled())
        {
            log.trace("<<retrieveModelCategoryMapEntityMap()");
        }

        return mcMap;
    }

    /**
     * Same pattern as retrieveIdToModelCategoryMap, applied to CATEGORY_FIELD_MAP_QUERY rows keyed
     * by CategoryFieldMapId.
     */
    public Map<CategoryFieldMapId, MetadataCategoryFieldMapEntity> retrieveIdToCategoryFieldMap(StorageContext context) throws BaseTeamsException
    {
        if (log.isTraceEnabled())
        {
            log.trace(">>retrieveModelCategoryMapEntityMap()");
        }

        Map<CategoryFieldMapId, MetadataCategoryFieldMapEntity> cfmMap = new HashMap<CategoryFieldMapId, MetadataCategoryFieldMapEntity>();
        Session s = context.getHibernateSession();
        try
        {
            if (log.isDebugEnabled())
            {
                log.debug("Executing hibernate named query " + CATEGORY_FIELD_MAP_QUERY);
            }
            List<MetadataCategoryFieldMapEntity> categoryFieldMapEntities = s.getNamedQuery(CATEGORY_FIELD_MAP_QUERY).list();
            for (MetadataCategoryFieldMapEntity entity : categoryFieldMapEntities)
            {
                cfmMap.put(entity.getCategoryFieldMapId(), entity);
            }
        }
        catch (HibernateException e)
        {
            throw new BaseTeamsException("message.error.default", "database error", e);
        }

        if (log.isTraceEnabled())
        {
            log.trace("<<retrieveModelCategoryMapEntityMap()");
        }

        return cfmMap;
    }

    /**
     * Each of the five edit-permission methods runs its own named query on every call and returns
     * the rows as loaded, without caching or eviction. A HibernateException becomes a
     * BaseTeamsException with the default message key.
     */
    @SuppressWarnings("unchecked")
	public List<MetadataFieldEditPermissionEntity> retrieveMetadataFieldEditPermissions(StorageContext storageContext) throws BaseTeamsException
    {
        if (log.isTraceEnabled())
        {
            log.trace(">>retrieveMetadataFieldEditPermissions()");
        }

        List<MetadataFieldEditPermissionEntity> fieldEditPermissionEntities;
        Session s = storageContext.getHibernateSession();
        try
        {
            if (log.isDebugEnabled())
            {
                log.debug("Executing hibernate named query " + FIELD_EDIT_PERMISSIONS_QUERY);
            }
            fieldEditPermissionEntities = s.getNamedQuery(FIELD_EDIT_PERMISSIONS_QUERY).list();
        }
        catch (HibernateException e)
        {
            throw new BaseTeamsException("message.error.default", "database error", e);
        }

        if (log.isTraceEnabled())
        {
            log.trace("<<retrieveMetadataFieldEditPermissions()");
        }

        return fieldEditPermissionEntities;
    }

    /**
     * Category edit permissions from CATEGORY_EDIT_PERMISSIONS_QUERY, following the same pattern
     * as retrieveMetadataFieldEditPermissions.
     */
    @SuppressWarnings("unchecked")
	public List<CategoryEditPermissionEntity> retrieveCategorydEditPermissions(StorageContext storageContext) throws BaseTeamsException
    {
        if (log.isTraceEnabled())
        {
            log.trace(">>retrieveCategorydEditPermissions()");
        }

        List<CategoryEditPermissionEntity> editPermissionEntities;
        Session s = storageContext.getHibernateSession();
        try
        {
            if (log.isDebugEnabled())
            {
                log.debug("Executing hibernate named query " + CATEGORY_EDIT_PERMISSIONS_QUERY);
            }
            editPermissionEntities = s.getNamedQuery(CATEGORY_EDIT_PERMISSIONS_QUERY).list();
        }
        catch (HibernateException e)
        {
            throw new BaseTeamsException("message.error.default", "database error", e);
        }

        if (log.isTraceEnabled())
        {
            log.trace("<<retrieveCategorydEditPermissions()");
        }

        return editPermissionEntities;
    }

    /**
     * Model edit permissions from MODEL_EDIT_PERMISSIONS_QUERY, following the same uncached
     * pattern.
     */
    @SuppressWarnings("unchecked")
	public List<ModelEditPermissionEntity> retrieveModelEditPermissions(StorageContext storageContext) throws BaseTeamsException
    {
        if (log.isTraceEnabled())
        {
            log.trace(">>retrieveModelEditPermissions()");
        }

        List<ModelEditPermissionEntity> editPermissionEntities;
        Session s = storageContext.getHibernateSession();
        try
        {
            if (log.isDebugEnabled())
            {
                log.debug("Executing hibernate named query " + MODEL_EDIT_PERMISSIONS_QUERY);
            }
            editPermissionEntities = s.getNamedQuery(MODEL_EDIT_PERMISSIONS_QUERY).list();
        }
        catch (HibernateException e)
        {
            throw new BaseTeamsException("message.error.default", "database error", e);
        }

        if (log.isTraceEnabled())
        {
            log.trace("<<retrieveModelEditPermissions()");
        }

        return editPermissionEntities;
    }
    
    /**
     * Metadata table edit permissions from META_TABLE_EDIT_PERMISSIONS_QUERY, following the same
     * uncached pattern.
     */
    @SuppressWarnings("unchecked")
	public List<MetaTableEditPermissionEntity> retrieveMetaTableEditPermissions(StorageContext storageContext) throws BaseTeamsException
    {
        if (log.isTraceEnabled())
        {
            log.trace(">>retrieveMetaTableEditPermissions()");
        }

        List<MetaTableEditPermissionEntity> editPermissionEntities;
        Session s = storageContext.getHibernateSession();
        try
        {
            if (log.isDebugEnabled())
            {
                log.debug("Executing hibernate named query " + META_TABLE_EDIT_PERMISSIONS_QUERY);
            }
            editPermissionEntities = s.getNamedQuery(META_TABLE_EDIT_PERMISSIONS_QUERY).list();
        }
        catch (HibernateException e)
        {
            throw new BaseTeamsException("message.error.default", "database error", e);
        }

        if (log.isTraceEnabled())
        {
            log.trace("<<retrieveMetaTableEditPermissions()");
        }

        return editPermissionEntities;
    }
    
    /**
     * Domain edit permissions from DOMAIN_EDIT_PERMISSIONS_QUERY, following the same uncached
     * pattern.
     */
    @SuppressWarnings("unchecked")
	public List<DomainEditPermissionEntity> retrieveDomainEditPermissions(StorageContext storageContext) throws BaseTeamsException
    {
        if (log.isTraceEnabled())
        {
            log.trace(">>retrieveCategorydEditPermissions()");
        }

        List<DomainEditPermissionEntity> editPermissionEntities;
        Session s = storageContext.getHibernateSession();
        try
        {
            if (log.isDebugEnabled())
            {
                log.debug("Executing hibernate named query " + DOMAIN_EDIT_PERMISSIONS_QUERY);
            }
            editPermissionEntities = s.getNamedQuery(DOMAIN_EDIT_PERMISSIONS_QUERY).list();
        }
        catch (HibernateException e)
        {
            throw new BaseTeamsException("message.error.default", "database error", e);
        }

        if (log.isTraceEnabled())
        {
            log.trace("<<retrieveCategorydEditPermissions()");
        }

        return editPermissionEntities;
    }

    /* Retrieves the metadata field ids that are allowed for the given
     * restriction ids.
     */
    @SuppressWarnings("unchecked")
	public List<String> retrieveAllowableFieldIds(StorageContext storageContext, List<TeamsNumberIdentifier> restrIds)
            throws BaseTeamsException
    {
        if(log.isTraceEnabled())
        {
            log.trace(">>retrieveAllowableFieldIdsForCurrentUser()");
        }
        
        List<String> fieldIds=new ArrayList<String>();
        Session hibernateSession=storageContext.getHibernateSession();
        
        //for empty restrIds, add -1 to query so that this will be good enough to return no objects
        if ((restrIds == null) || restrIds.isEmpty())
        {
            // The parameter is replaced by a new list, so the caller's list is never modified. For
            // example, null or an empty list becomes a one-element list holding -1, and the query
            // runs with that single value.
            restrIds = new ArrayList<TeamsNumberIdentifier>();
            restrIds.add(new TeamsNumberIdentifier(new Long(-1)));
        }
            
        try
        {
        	Query q = hibernateSession.getNamedQuery(GET_ALLOWABLE_FIELD_IDS_QUERY);
            // setParameterList expands the list into the query's restrIdList placeholder. The
            // result is cast to a List of String without any check on the element types.
            q.setParameterList("restrIdList", restrIds);
            fieldIds = q.list();
        }
        catch (HibernateException e)
        {
            throw new BaseTeamsException(
                "message.error.default",
                "Error retrieveing metadata field id for a user",
                e);
        }

        if(log.isTraceEnabled())
        {
            log.trace("<<retrieveAllowableFieldIdsForCurrentUser()");
        }
        
        return fieldIds;
    }

    /**
     * Unlike the entity-map getters, a cache miss here reloads only this map from
     * RESTRICTED_FIELD_QUERY and stores it, leaving the other five entries alone. On a hit it
     * returns the map that initialize or an earlier call cached.
     */
    public Map<TeamsNumberIdentifier, List<TeamsIdentifier>> retrieveRestrictedFieldIdMap(
        StorageContext context)
        throws BaseTeamsException
    {
        if ( log.isTraceEnabled() ) { log.trace(">>retrieveRestrictedFieldIds()"); }

        Map<TeamsNumberIdentifier, List<TeamsIdentifier>> ret =
            (Map<TeamsNumberIdentifier, List<TeamsIdentifier>>)CacheManager.getInstance().getCachedObject(
                "METADATA_INFO", 
                RESTRICTED_FIELD_MAP_KEY
            );

        if ( ret == null )
        {
        	ret = loadRestrictedIdToFieldEntityMap(context, RESTRICTED_FIELD_QUERY);

            CacheManager.getInstance().setCachedObject( "METADATA_INFO", RESTRICTED_FIELD_MAP_KEY, ret);
        }

        return ret;
    }

    /**
     * Keyword variant of retrieveRestrictedFieldIdMap, backed by RESTRICTED_KEYWORD_FIELD_QUERY
     * and its own cache key.
     */
    public Map<TeamsNumberIdentifier, List<TeamsIdentifier>> retrieveRestrictedKeywordFieldIdMap(
        StorageContext context)
        throws BaseTeamsException
    {
        if ( log.isTraceEnabled() ) { log.trace(">>retrieveRestrictedKeywordFieldIds()"); }


        Map<TeamsNumberIdentifier, List<TeamsIdentifier>> ret =
            (Map<TeamsNumberIdentifier, List<TeamsIdentifier>>)CacheManager.getInstance().getCachedObject(
                "METADATA_INFO", 
                RESTRICTED_KEYWORD_FIELD_MAP_KEY
            );

        if ( ret == null )
        {
        	ret = loadRestrictedIdToFieldEntityMap(context, RESTRICTED_KEYWORD_FIELD_QUERY);

            CacheManager.getInstance().setCachedObject( "METADATA_INFO", RESTRICTED_KEYWORD_FIELD_MAP_KEY, ret);
        }

        return ret;
    }

    
    /**
     * Retrieves the cascading field entities.
     *
     */
    @SuppressWarnings("unchecked")
	public List<MetadataFieldEntity> retrievCascadingFieldEntities(StorageContext context)
        throws BaseTeamsException
        {
        if (log.isTraceEnabled())
        {
            log.trace(">>retrieveRestrictedFieldIds()");
        }

            List<MetadataFieldEntity> entityList=new ArrayList();
            Session s = context.getHibernateSession();
        try
        {
            if(log.isDebugEnabled())
            {
                log.debug("Executing hibernate named query " + CASCADING_FIELD_QUERY);
            }

            // Runs CASCADING_FIELD_QUERY on every call. The entities are neither cached nor
            // evicted, and they are not linked to tables or categories.
            entityList =
                s.getNamedQuery(CASCADING_FIELD_QUERY)
                .list();

            log.debug("Entity list retrieved.");
        }
        catch (HibernateException e)
        {
            throw new BaseTeamsException("message.error.default", "database error", e);
        }

        if (log.isTraceEnabled())
        {
            log.trace("<<loadIdToEntityMap()");
        }

            return entityList;

        }
    
    
     /**
     * Return the metadata field Map.
     *
     * @return Map of field IDs as keys and MetadataFieldEntities as values.
     * @throws BaseTeamsException on failure.
     */
    private Map retrieveFieldIdToMetadataFieldEntityMap(StorageContext context) throws BaseTeamsException
    {
        if (log.isTraceEnabled())
        {
            log.trace(">>retrieveFieldIdToMetadataFieldEntityMap()");
        }

        // Private source for the field lookups above. It uses the same lazy pattern, so the first
        // field read on a cold cache builds every map.
        Map ret = (Map) CacheManager.getInstance().getCachedObject("METADATA_INFO", FIELD_MAP_KEY);
        if (ret == null)
        {
            initialize(context);
            ret = (Map) CacheManager.getInstance().getCachedObject("METADATA_INFO", FIELD_MAP_KEY);
        }

        if (log.isTraceEnabled())
        {
            log.trace("<<retrieveFieldIdToMetadataFieldEntityMap()");
        }

        return ret;
    }

    /**
     * Organize the metadata fields so that table fields are associated with the
     * MetadataTable objects.
     *
     * @param fieldEntities Collection of MetadataFieldEnity objects
     * @param tableMap Map of tables mapping table id to MetadataTable objects.
     */
    private void initializeFieldAndTableEntities(Collection fieldEntities, Map tableMap)
    {
        if (log.isTraceEnabled())
        {
            log.trace(">>initializeFieldAndTableEntities()");
        }

        for (Iterator fields = fieldEntities.iterator(); fields.hasNext();)
        {
            MetadataFieldEntity mf = (MetadataFieldEntity) fields.next();
            final boolean debug = log.isDebugEnabled();
            // Only tabular fields are linked here; scalar fields are left untouched and are
            // attached to categories later.
            if (mf.getMetadataField().isTabular())
            {
                MetadataTableFieldEntity tf = (MetadataTableFieldEntity) mf;
                // A table field with no parent table id is left unattached by this step.
                if(tf.getParentTableId() != null)
                {
	                // The table map must contain the parent id. The lookup unwraps the
	                // MetadataTableEntity holder to its MetadataTable element.
	                MetadataTable parentTable = ((MetadataTableEntity) tableMap.get(tf.getParentTableId()))
	                                            .getTable();
	                // Links both ways: the table gains the field as an element, and the field
	                // points back at the table. initializeCategoryEntity relies on the back link
	                // to find the table it adds. For example, field F with parent id T ends up in
	                // T's elements, and its getParentTable returns T's table.
	                parentTable.addMetadataElement(tf.getMetadataTableField());
	                tf.getMetadataTableField().setParentTable(parentTable);
	
	                if (debug)
	                {
	                    log.debug("Table field " + tf.getEntityId() + " added to table " + parentTable.getId());
	                }
                }
            }
        }

        if (log.isTraceEnabled())
        {
            log.trace("<<initializeFieldAndTableEntities()");
        }
    }

    /**
     * Load the entities returned by a named query into a Map keyed by entity id.
     *
     * @param queryName name of the query to execute
     * @param useOrderedMap If set to true then the map returned is ordered.
     * @return Map of entity IDs to entities from the database.
     * @throws BaseTeamsException on failure.
     */
    @SuppressWarnings("unchecked")
	private Map loadIdToEntityMap(StorageContext context, String queryName, boolean useOrderedMap)
        throws BaseTeamsException
    {
        if (log.isTraceEnabled())
        {
            log.trace(">>loadIdToEntityMap()");
        }

        List entityList = null;
        Session s = context.getHibernateSession();
        try
        {
            if(log.isDebugEnabled())
            {
                log.debug("Executing hibernate named query " + queryName);
            }

            // list runs the named query in the session owned by the StorageContext; this method
            // does not close that session.
            entityList =
                s.getNamedQuery(queryName)
                .list();

            log.debug("Entity list retrieved.");

            Map map;
            // Every call in this class passes true, so these maps keep the query's row order.
            if (!useOrderedMap)
            {
                map = new HashMap(entityList.size(), 1F);
            }
            else
            {
                // Sizing the capacity to the row count with load factor 1 avoids rehashing while
                // the map fills. For 300 rows the table rounds up to 512 buckets with a resize
                // threshold of 512, so all 300 entries fit without a resize.
                map = new LinkedHashMap(entityList.size(), 1F);
            }

            for (Iterator entities = entityList.iterator(); entities.hasNext();)
            {
                TeamsEntity entity = (TeamsEntity) entities.next();
                // Keys are getEntityId values. If two rows share an id, the later row replaces the
                // earlier value, while LinkedHashMap keeps the key at its first position.
                map.put(entity.getEntityId(), entity);
                // Eviction detaches each entity, so the session stops tracking it. Later wiring
                // and freezing of these objects are then not flushed to the database, and the
                // session does not keep references to the cached graph.
                s.evict(entity);
            }

            if (log.isTraceEnabled())
            {
                log.trace("<<loadIdToEntityMap()");
            }

            return map;
        }
        catch (HibernateException e)
        {
            // Only HibernateException is translated; it is wrapped with the default message key
            // and kept as the cause.
            throw new BaseTeamsException("message.error.default", "database error", e);
        }
    }

    /**
     * Load the MetadataFieldEntity objects returned by a named query into a Map
     * of restriction id to the list of metadata field ids with that restriction.
     *
     * @param queryName name of the query to execute
     * @return Map of restriction IDs to lists of metadata field IDs.
     * @throws BaseTeamsException on failure.
     */
    public Map loadRestrictedIdToFieldEntityMap(StorageContext context, String queryName)
    throws BaseTeamsException
    {
        if (log.isTraceEnabled())
        {
            log.trace(">>loadIdToEntityMap()");
        }

        List<MetadataFieldEntity> entityList = null;
        // The values are lists of field ids, not field entities.
        Map<TeamsNumberIdentifier, List<TeamsIdentifier>> map = new HashMap<TeamsNumberIdentifier, List<TeamsIdentifier>>();

        Session s = context.getHibernateSession();
        try
        {
            if(log.isDebugEnabled())
            {
                log.debug("Executing hibernate named query " + queryName);
            }

            entityList =
                s.getNamedQuery(queryName)
                .list();

            log.debug("Entity list retrieved.");

            
            // Groups rows by restriction id in row order. For example, fields A and B with
            // restriction 5 and field C with restriction 7 give {5: [A, B], 7: [C]}. A null
            // restriction id becomes a HashMap null key like any other value.
            for (MetadataFieldEntity entity:entityList)
            {
            	if(map.containsKey(entity.getMetadataField().getRestrictionId()))
            	{
            		List<TeamsIdentifier> fieldIds=map.get(entity.getMetadataField().getRestrictionId());
            		fieldIds.add(entity.getMetadataField().getId());
            		map.put(entity.getMetadataField().getRestrictionId(), fieldIds);
            	}
            	else
            	{
            		List<TeamsIdentifier> metadataFieldIds=new ArrayList<TeamsIdentifier>();
            		metadataFieldIds.add(entity.getMetadataField().getId());
            		map.put(entity.getMetadataField().getRestrictionId(), metadataFieldIds);
            	}
                // Evicted as in loadIdToEntityMap; only the ids are kept, and the session stops
                // tracking the field entities.
                s.evict(entity);
            	
            }

            if (log.isTraceEnabled())
            {
                log.trace("<<loadIdToEntityMap()");
            }

            return map;
        }
        catch (HibernateException e)
        {
            throw new BaseTeamsException("message.error.default", "database error", e);
        }
    }

    /**
     * Creates a map containing metadata model ids as the keys and list of field ids that are indexed as the values.
     *
     * @param storageContext
     * @return the map created
     * @throws BaseTeamsException
     */
    @SuppressWarnings("unchecked")
	public Map<Long, List<String>> loadModelIdToIndexedFieldIdMap(StorageContext storageContext)
        throws BaseTeamsException
    {
        if (log.isTraceEnabled())
        {
            log.trace(">>loadModelIdToIndexedFieldIdMap()");
        }

        // Keys are boxed Long legacy ids of the models; values are the indexed field id strings
        // for each model.
        Map<Long, List<String>> map = new HashMap<Long, List<String>>();
        try
        {
            // The models come from the cached model map, so a cold cache triggers initialize
            // first.
            MetadataModelEntity[] models = retrieveAllMetadataModelEntities(storageContext);
            Session s = storageContext.getHibernateSession();

            for (MetadataModelEntity modelEntity : models)
            {
                // Runs one query per model, binding the entity id as a string, so N models mean N
                // round trips to the database.
                List<String> fieldIds = s.getNamedQuery(MODEL_ID_INDEXED_FIELD_IDS)
                    .setParameter("modelId", modelEntity.getEntityId().asString())
                    .list();
                // Guards against a null result, so every model gets a list, possibly an empty one.
                if (fieldIds == null)
                {
                    fieldIds = new ArrayList<String>();
                }
                // The key is the model's legacy id rather than its entity id; if two models share
                // a legacy id, only the later model's list is kept.
                map.put(new Long(modelEntity.getModel().getLegacyId()), fieldIds);
            }
        }
        catch (HibernateException e)
        {
            throw new BaseTeamsException("message.error.default", "database error", e);
        }

        if (log.isTraceEnabled())
        {
            log.trace("<<loadModelIdToIndexedFieldIdMap()");
        }

        return map;
    }
    /**
     * Returns the models that are valid for the provided object type: models
     * without an object type and models defined with the given object type.
     * @throws BaseTeamsException 
     */
    public MetadataModelEntity[] retrieveMetadataModelsEntitiesForObjectType(String objectType,
        StorageContext context) throws BaseTeamsException
    {
        if (log.isDebugEnabled())
        {
            log.debug(">>retrieveMetadataModelsEntitiesForObjectType() " + objectType);
        }

        // Filters the cached models; the filtered result itself is not cached.
        Map modelMap = retrieveModelIdToMetadataModelEntityMap(context);
        ArrayList<MetadataModelEntity> validList = new ArrayList<MetadataModelEntity>();
        for (MetadataModelEntity entity : (Collection<MetadataModelEntity>) modelMap.values())
        {
            //models without an object type are valid for any object type
            String objectTypeExisted = entity.getModel().getObjectType();

            // For example, with objectType "X", models typed null, "" or "X" are kept and a model
            // typed "Y" is dropped. The comparison is case-sensitive, and a null objectType keeps
            // only untyped models because equals(null) is false.
            if (objectTypeExisted == null || objectTypeExisted.isEmpty() 
                || objectTypeExisted.equals(objectType))
            {
                validList.add(entity);
            }
        }
        MetadataModelEntity[] models = validList.toArray(new MetadataModelEntity[validList.size()]);

        if (log.isDebugEnabled())
        {
            log.debug("<<retrieveMetadataModelsEntitiesForObjectType() "
                + "valid models List for object type provided " + validList.size());
        }
        return models;
    }
    /**
     * This method is used to check if any models actually restricted by the object_type
     * 
     * @throws BaseTeamsException 
     */
	public boolean checkValidObjectTypeForModel(String objectType, Connection connection) throws BaseTeamsException {
		// Uses the caller's JDBC Connection rather than the Hibernate session. The connection is
		// not closed here, so the caller keeps ownership of it.
		boolean isValid = false;
		// The object type is passed as a bind parameter, not concatenated into the SQL text.
		String query = "select object_type from model_object_types where object_type =?";
		PreparedStatement queryStmt = null;
		ResultSet resultSet = null;
		try{
			queryStmt = connection.prepareStatement(query);
			queryStmt.setString(1, objectType);
			resultSet = queryStmt.executeQuery();
			// Any returned row sets the result to true, and no rows leave it false. The loop reads
			// every row rather than stopping at the first.
			while(resultSet.next()){
				isValid = true;
				if (log.isDebugEnabled())
				{
					log.debug("checkValidObjectTypeForModel exist object_type [" + objectType + "].");
				}
			}
		}catch (SQLException e) {
            // A SQLException is rethrown as a BaseTeamsException carrying
            // INVALID_METADATA_MODEL_OBJECT_TYPE, with the original exception as the cause.
            BaseTeamsException bte = new BaseTeamsException(
                    "ComponentMsg655479",
                    "Sql Error while pre-validating object type: " + objectType + " existance "
                    , e);
            bte.setErrorCode(ErrorCode.METADATA.INVALID_METADATA_MODEL_OBJECT_TYPE);
            throw bte;
		}finally{
			// The statement and result set are closed in finally on both success and failure; the
			// connection is left open.
			JDBCUtil.closeStatementAndResultSetWithoutSQLException(queryStmt, resultSet);
		}
        log.trace("<<<checkValidObjectTypeForModel isValid : "+ isValid);
        return isValid;
	}

	/**
     * Method accepts a list of asset ids and list of metadata field identifiers and returns
     * a map with model id -> map ( asset-id -> set of metadata fields)
     *
     * @param assetIds
     * @param metadataFields
     * @param context
     * @return
     * @throws BaseTeamsException
     */
	@SuppressWarnings("unchecked")
    public Map<String, Map<String, Set<String>>> assetToMetadataFieldMap(List<AssetIdentifier> assetIds, TeamsIdentifier[] metadataFields, StorageContext context) throws BaseTeamsException
    {
        // IN lists are kept to at most this many entries. Asset ids and field ids are each split
        // into chunks of this size, and every pairing of an asset chunk with a field chunk becomes
        // one SELECT.
        int batchSize = 1000;

        Session session = context.getHibernateSession();
        // Each SELECT fragment opens a parenthesis that is closed after its two IN clauses are
        // appended, so the final text is a UNION of parenthesized SELECTs of model_id, uoi_id and
        // field_id. The joins tie each asset to its model and, through model_category_map, to the
        // fields of the model's categories.
        String constSqlQuery =
            "( select m.model_id, uoi.uoi_id, cfm.field_id "
                + "from uois uoi,models m, model_category_map mcm, category_field_map cfm  "
                + "where uoi.meta_model_id = m.model_id "
                + "and mcm.model_id = m.model_id "
                + "and mcm.category_id = cfm.category_id";

        // Both builders are reset to these exact prefixes after use. The later length checks
        // compare against the prefix length to detect a chunk that still has pending ids.
        StringBuilder assetIdsInClause = new StringBuilder(" and uoi.uoi_id in (");
        StringBuilder fieldIdsInClause = new StringBuilder(" and cfm.field_id in (");
        StringBuilder finalQuery = new StringBuilder("");

        // These map parameter names to values. Asset names are unique per index, while field names
        // restart at fieldId0 for every asset chunk, so the repeated puts store the same values
        // again.
        Map<String, String> assetIdsBindParameters = new HashMap<String, String>();
        Map<String, String> metadataFieldsBindParameter = new HashMap<String, String>();

        // Each asset id adds a named placeholder with a trailing comma, and the comma is removed
        // when the chunk closes.
        for (int assetIdsIndex = 0; assetIdsIndex < assetIds.size(); assetIdsIndex++)
        {
            assetIdsInClause.append(":assetId" + assetIdsIndex + ",");
            assetIdsBindParameters.put("assetId" + assetIdsIndex, assetIds.get(assetIdsIndex).asString());
            //have we reached the limit
            if ((assetIdsIndex + 1) % batchSize == 0)
            {
                // A full chunk of 1000 asset ids is closed here and then crossed with every field
                // chunk.
                assetIdsInClause.deleteCharAt(assetIdsInClause.length() - 1);
                assetIdsInClause.append(")");

                // Field placeholders are rebuilt for each asset chunk, so names such as :fieldId0
                // occur in several SELECTs. A single setString per name binds every occurrence.
                for (int metadataFieldsIndex = 0; metadataFieldsIndex < metadataFields.length; metadataFieldsIndex++)
                {
                    fieldIdsInClause.append(":fieldId" + metadataFieldsIndex + ",");
                    metadataFieldsBindParameter.put("fieldId" + metadataFieldsIndex, metadataFields[metadataFieldsIndex].asString());
                    //have we reached the limit
                    if ((metadataFieldsIndex + 1) % batchSize == 0)
                    {
                        fieldIdsInClause.deleteCharAt(fieldIdsInClause.length() - 1);
                        fieldIdsInClause.append(")");
                        finalQuery.append(constSqlQuery + assetIdsInClause.toString() + fieldIdsInClause.toString() + ")");
                        fieldIdsInClause.delete(0, fieldIdsInClause.length());
                        fieldIdsInClause.append(" and cfm.field_id in (");
                        //if this is the last item then don't "union"
                        if((metadataFieldsIndex + 1) < metadataFields.length || (assetIdsIndex + 1) < assetIds.size())
                        {
                            // UNION is appended only when another SELECT will follow, either from
                            // a later field chunk or from a later asset chunk.
                            finalQuery.append(" union ");
                        }
                    }
                }
                // Handles a final field chunk shorter than 1000. For example, with 10 field ids
                // nothing closes inside the loop, and this branch emits the single SELECT for the
                // asset chunk.
                if (fieldIdsInClause.length() > " and cfm.field_id in (".length())
                {
                    fieldIdsInClause.deleteCharAt(fieldIdsInClause.length() - 1);
                    fieldIdsInClause.append(")");
                    finalQuery.append(constSqlQuery + assetIdsInClause.toString() + fieldIdsInClause.toString() + ")");
                    fieldIdsInClause.delete(0, fieldIdsInClause.length());
                    fieldIdsInClause.append(" and cfm.field_id in (");
                    //if this is the last item then don't "union"
                    if((assetIdsIndex + 1) < assetIds.size())
                    {
                        // At this point only a later asset chunk can follow, so that is the only
                        // condition checked.
                        finalQuery.append(" union ");
                    }
                }
                // Resets the asset clause to its prefix, so the check after the loop finds no
                // pending ids when the asset count is an exact multiple of 1000.
                assetIdsInClause.delete(0, assetIdsInClause.length());
                assetIdsInClause.append(" and uoi.uoi_id in (");
            }
        }

        // Emits the SELECTs for the final asset chunk of fewer than 1000 ids. For example, 2500
        // assets and 10 fields give chunks that close at indexes 999 and 1999 inside the loop,
        // each with one SELECT followed by UNION, and this block adds the third SELECT for the
        // remaining 500.
        if (assetIdsInClause.length() > " and uoi.uoi_id in (".length())
        {
            assetIdsInClause.deleteCharAt(assetIdsInClause.length() - 1);
            assetIdsInClause.append(")");

            // Same field chunking as above. Because this is the last asset chunk, UNION depends
            // only on whether further field chunks remain.
            for (int metadataFieldsIndex = 0; metadataFieldsIndex < metadataFields.length; metadataFieldsIndex++)
            {
                fieldIdsInClause.append(":fieldId" + metadataFieldsIndex + ",");
                metadataFieldsBindParameter.put("fieldId" + metadataFieldsIndex, metadataFields[metadataFieldsIndex].asString());
                //have we reached the limit
                if ((metadataFieldsIndex + 1) % batchSize == 0)
                {
                    fieldIdsInClause.deleteCharAt(fieldIdsInClause.length() - 1);
                    fieldIdsInClause.append(")");
                    finalQuery.append(constSqlQuery + assetIdsInClause.toString() + fieldIdsInClause.toString() + ")");
                    fieldIdsInClause.delete(0, fieldIdsInClause.length());
                    fieldIdsInClause.append(" and cfm.field_id in (");
                    //if this is the last item then don't "union"
                    if((metadataFieldsIndex + 1) < metadataFields.length)
                    {
                        finalQuery.append(" union ");
                    }
                }
            }
            // A partial final field chunk gives the last SELECT of the statement, so no UNION
            // follows it.
            if (fieldIdsInClause.length() > " and cfm.field_id in (".length())
            {
                fieldIdsInClause.deleteCharAt(fieldIdsInClause.length() - 1);
                fieldIdsInClause.append(")");
                finalQuery.append(constSqlQuery + assetIdsInClause.toString() + fieldIdsInClause.toString() + ")");
                fieldIdsInClause.delete(0, fieldIdsInClause.length());
                fieldIdsInClause.append(" and cfm.field_id in (");
            }
        }

        // This is native SQL, not HQL, so the table and column names are the ones written in the
        // string above.
        SQLQuery query = session.createSQLQuery(finalQuery.toString());
        // Declaring all three columns as strings lets the row arrays below be cast to String
        // directly.
        query.addScalar("model_id", Hibernate.STRING);
        query.addScalar("uoi_id", Hibernate.STRING);
        query.addScalar("field_id", Hibernate.STRING);
        // Every placeholder collected above is bound by name; together, the two maps cover every
        // :assetIdN and :fieldIdN in the text.
        for (Map.Entry<String, String> entry : assetIdsBindParameters.entrySet())
        {
            query.setString(entry.getKey(), entry.getValue());
        }
        for (Map.Entry<String, String> entry : metadataFieldsBindParameter.entrySet())
        {
            query.setString(entry.getKey(), entry.getValue());
        }
        // Each row is an Object array holding model_id, uoi_id and field_id in the declared scalar
        // order. UNION already removes duplicate rows across the SELECTs.
        List<Object[]> queryResult = query.list();
        Map<String, Map<String, Set<String>>> modelToAssetToFieldMap = new HashMap<String, Map<String, Set<String>>>();
        for (Object obj : queryResult)
        {
            Object[] strArray = (Object[])obj;
            String modelId = (String)strArray[0];
            String assetId = (String)strArray[1];
            // Builds the nested maps on demand. For example, rows (m1, a1, f1), (m1, a1, f2) and
            // (m2, a2, f1) give {m1: {a1: {f1, f2}}, m2: {a2: {f1}}}, and the inner HashSet
            // absorbs any repeated field id.
            if (modelToAssetToFieldMap.get(modelId) == null)
            {
                modelToAssetToFieldMap.put(modelId, new HashMap<String, Set<String>>());
            }
            if (modelToAssetToFieldMap.get(modelId).get(assetId) == null)
            {
                modelToAssetToFieldMap.get(modelId).put(assetId, new HashSet<String>());
            }
            modelToAssetToFieldMap.get(modelId).get(assetId).add((String)strArray[2]);
        }
        return modelToAssetToFieldMap;

    }

	/**
	 * Clear all the cached map entries which hold the metadata model, category, table,
	 * field and restricted field info.
	 */
	 public void clearLocalCache()
	    {
	        if (log.isTraceEnabled())
	        {
	            log.trace(">>clearLocalCache()");
	        }
	        
	        // Removes all six entries. The next cached read rebuilds them, either through
	        // initialize or, for the restriction maps, through their own loaders. Arrays and
	        // entities already handed out still refer to the old objects.
	        CacheManager.getInstance().removeCachedObject("METADATA_INFO", MODEL_MAP_KEY);
	        CacheManager.getInstance().removeCachedObject("METADATA_INFO", FIELD_MAP_KEY);
	        CacheManager.getInstance().removeCachedObject("METADATA_INFO", CATEGORY_MAP_KEY);
	        CacheManager.getInstance().removeCachedObject("METADATA_INFO", TABLE_MAP_KEY);
	        CacheManager.getInstance().removeCachedObject("METADATA_INFO", RESTRICTED_FIELD_MAP_KEY);
	        CacheManager.getInstance().removeCachedObject("METADATA_INFO", RESTRICTED_KEYWORD_FIELD_MAP_KEY);

	        
	        if (log.isTraceEnabled())
	        {
	            log.trace("<<clearLocalCache()");
	        }
	    }
}
