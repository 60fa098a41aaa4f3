/*
 * Loads the metadata definitions (fields, tables, categories and models) through Hibernate named
 * queries, links them together and keeps the results in the CacheManager region METADATA_INFO for
 * the whole server. The first read of the field, table, category or model map finds its cache
 * entry empty and runs initialize. That call loads all four maps in one pass, adds table fields to
 * their tables, fields and tables to categories and categories to models, makes the element
 * objects immutable and caches them, together with the restriction maps and the model to field id
 * map. The other methods run uncached queries for edit permissions, mapping rows and per-asset
 * lookups, or read and write the database directly over JDBC. clearLocalCache drops every cached
 * entry, so the next read rebuilds it from the database.
 */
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
import com.eldanex.metadata.MetadataModel;
import com.eldanex.metadata.MetadataTable;
import com.eldanex.metadata.MetadataUtils;
import com.eldanex.metadata.ModelCategoryMapId;
import com.eldanex.server.common.entity.DatabaseConfiguration;
import com.eldanex.server.common.entity.TeamsEntity;
import com.eldanex.server.common.entity.util.HibernateUtil;
import com.eldanex.server.common.entity.util.JDBCUtil;
import com.eldanex.server.common.entity.util.TeamsIdUtil;
import com.eldanex.server.storage.DatabaseLoginData;
import com.eldanex.server.storage.StorageContext;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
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
import org.hibernate.HibernateException;
import org.hibernate.Query;
import org.hibernate.SQLQuery;
import org.hibernate.Session;
import org.hibernate.type.StringType;

/**
 * MetadataEntityStorageManager is responsible for initializing 
 * the metadata structures.
 *
 */
public class MetadataEntityStorageManager
{
	private static final Log log =
		LogFactory.getLog(MetadataEntityStorageManager.class);
	
	/**
	 * Created eagerly when the class loads, and reached only through getInstance because the
	 * constructor is private. The class has no instance fields: all shared state lives in
	 * CacheManager under the keys below.
	 */
	private static final MetadataEntityStorageManager _instance =
		new MetadataEntityStorageManager();
	
	/**
	 * Names of Hibernate named queries, resolved through Session.getNamedQuery. Each value must
	 * match a query declared in the Hibernate mapping, or the lookup fails with a
	 * HibernateException when the method runs.
	 */
	private static final String MODEL_QUERY =
		"com.eldanex.server.metadata.entity.MetadataEntityStorageManager.MODEL_QUERY";
	private static final String CATEGORY_QUERY =
		"com.eldanex.server.metadata.entity.MetadataEntityStorageManager.CATEGORY_QUERY";
	private static final String TABLE_QUERY =
		"com.eldanex.server.metadata.entity.MetadataEntityStorageManager.TABLE_QUERY";
	private static final String FIELD_QUERY =
		"com.eldanex.server.metadata.entity.MetadataEntityStorageManager.FIELD_QUERY";

	/**
	 * Keys of entries in the METADATA_INFO cache region. clearLocalCache removes all eight of
	 * them, the keys declared here and MODEL_TO_FIELD_MAP_KEY further down.
	 */
	private static final String MODEL_MAP_KEY =
		"com.eldanex.server.metadata.entity.MetadataEntityStorageManager-MODEL_CACHE";
	private static final String FIELD_MAP_KEY =
		"com.eldanex.server.metadata.entity.MetadataEntityStorageManager-FIELD_MAP";
	private static final String CATEGORY_MAP_KEY =
		"com.eldanex.server.metadata.entity.MetadataEntityStorageManager-CATEGORY_MAP";
	private static final String TABLE_MAP_KEY =
		"com.eldanex.server.metadata.entity.MetadataEntityStorageManager-TABLE_MAP";
	/**
	 * Holds a List rather than a map. initialize never fills it; retrieveCategoryFieldMapEntities
	 * fills it on its first call.
	 */
	private static final String CATEGORY_FIELD_LIST_KEY =
		"com.eldanex.server.metadata.entity.MetadataEntityStorageManager-CATEGORY_FIELD_MAP";
	private static final String RESTRICTED_FIELD_MAP_KEY =
		"com.eldanex.server.metadata.entity.MetadataEntityStorageManager-RESTRICTED_FIELD_MAP";
	private static final String RESTRICTED_KEYWORD_FIELD_MAP_KEY =
		"com.eldanex.server.metadata.entity.MetadataEntityStorageManager-RESTRICTED_KEYWORD_FIELD_MAP";
	
	private static final String ALL_SCALAR_FIELD_QUERY =
		"com.eldanex.server.metadata.entity.MetadataEntityStorageManager.ALL_SCALAR_FIELD_QUERY";
	
	private static final String CATEGORY_FIELD_MAP_QUERY =
		"com.eldanex.server.metadata.entity.MetadataEntityStorageManager.CATEGORY_FIELD_MAP_QUERY";
	private static final String CATEGORY_FIELD_MAP_BY_ID_QUERY = 
		"com.eldanex.server.metadata.entity.MetadataEntityStorageManager.CATEGORY_FIELD_MAP_BY_ID_QUERY";
	
	private static final String MODEL_CATEGORY_MAP_QUERY =
		"com.eldanex.server.metadata.entity.MetadataEntityStorageManager.MODEL_CATEGORY_MAP_QUERY";
	
	private static final String MODEL_NO_CATEGORIES_QUERY =
		"com.eldanex.server.metadata.entity.MetadataEntityStorageManager.MODEL_NO_CATEGORIES_QUERY";
	private static final String CATEGORY_NO_FIELDS_QUERY =
		"com.eldanex.server.metadata.entity.MetadataEntityStorageManager.CATEGORY_NO_FIELDS_QUERY";
	
	private static final String ALL_TABULAR_FIELD_QUERY =
		"com.eldanex.server.metadata.entity.MetadataEntityStorageManager.ALL_TABULAR_FIELD_QUERY";
	
	private final static String FIELD_EDIT_PERMISSIONS_QUERY =
		"com.eldanex.server.metadata.entity.MetadataEntityStorageManager.FIELD_EDIT_PERMISSIONS_QUERY";
	private final static String CATEGORY_EDIT_PERMISSIONS_QUERY =
		"com.eldanex.server.metadata.entity.MetadataEntityStorageManager.CATEGORY_EDIT_PERMISSIONS_QUERY";
	private final static String MODEL_EDIT_PERMISSIONS_QUERY =
		"com.eldanex.server.metadata.entity.MetadataEntityStorageManager.MODEL_EDIT_PERMISSIONS_QUERY";
	private final static String META_TABLE_EDIT_PERMISSIONS_QUERY =
		"com.eldanex.server.metadata.entity.MetadataEntityStorageManager.META_TABLE_EDIT_PERMISSIONS_QUERY";
	private final static String DOMAIN_EDIT_PERMISSIONS_QUERY =
		"com.eldanex.server.metadata.entity.MetadataEntityStorageManager.DOMAIN_EDIT_PERMISSIONS_QUERY";
	
	private final static String GET_ALLOWABLE_FIELD_IDS_QUERY =
		"com.eldanex.server.metadata.entity.MetadataEntityStorageManager.GET_ALLOWABLE_FIELD_IDS_QUERY";

	private static final String RESTRICTED_FIELD_QUERY =
		"com.eldanex.server.metadata.entity.MetadataEntityStorageManager.RESTRICTED_FIELD_QUERY";

	private static final String RESTRICTED_KEYWORD_FIELD_QUERY =
		"com.eldanex.server.metadata.entity.MetadataEntityStorageManager.RESTRICTED_KEYWORD_FIELD_QUERY";
	
	private static final String CASCADING_FIELD_QUERY =
		"com.eldanex.server.metadata.entity.MetadataEntityStorageManager.CASCADING_FIELD_QUERY";
	
	/**
	 * Takes a modelId parameter and is run once per model by loadModelIdToIndexedFieldIdMap.
	 */
	private static final String MODEL_ID_INDEXED_FIELD_IDS =
		"com.eldanex.server.metadata.entity.MetadataEntityStorageManager.MODEL_ID_INDEXED_FIELD_IDS";

	/**
	 * Only the query string of this named query is used. getModelToFieldsMap re-runs it as native
	 * SQL with FIELD_ID declared as a string scalar.
	 */
	private static final String MODEL_TO_FIELD_IDS =
		"com.eldanex.server.metadata.entity.MetadataEntityStorageManager.MODEL_TO_FIELD_IDS";
	
	/**
	 * Filled by getModelToFieldsMap, either from initialize or on first direct use, and keyed by
	 * model id strings.
	 */
	private static final String MODEL_TO_FIELD_MAP_KEY =
		"com.eldanex.server.metadata.entity.MetadataEntityStorageManager-MODEL_TO_FIELD_MAP";
	
	private static final String METADATA_FIELDS_FOR_LOOKUP_TABLE =
		"com.eldanex.server.metadata.entity.MetadataEntityStorageManager.METADATA_FIELDS_FOR_LOOKUP_TABLE";

	/**
	 * Returns the singleton.
	 */
	public static final MetadataEntityStorageManager getInstance()
	{
		return _instance;
	}
	
	/**
	 * Private constructor
	 */
	private MetadataEntityStorageManager()
	{
	}
	
	/**
	 * Loads all metadata structures.
	 * 
	 */
	@SuppressWarnings("unchecked")
	private void initialize(StorageContext context) throws BaseTeamsException
	{
		// Called only from the four lazy map accessors, when their cache entry is null. It
		// rebuilds every entity map from the database, so calling it again replaces all cached
		// entities with new objects.
		log.trace(">>initialize()");
		
		// All four loads ask for ordered maps, so each map iterates in the row order of its query.
		// Every load also runs populateNumericFieldPrecision, which changes only entries whose key
		// matches a numeric field id.
		Map idToFieldEntityMap = loadIdToEntityMap(context, FIELD_QUERY, true);
		Map idToTableEntityMap = loadIdToEntityMap(context, TABLE_QUERY, true);
		Map idToModelEntityMap = loadIdToEntityMap(context, MODEL_QUERY, true);
		Map idToCategoryEntityMap = loadIdToEntityMap(context, CATEGORY_QUERY, true);
		// The restriction maps are loaded here as well as by their own lazy accessors, so a full
		// initialize also refreshes them.
		Map restrictedIdtoFieldEntityMap = loadRestrictedIdToFieldEntityMap(context, RESTRICTED_FIELD_QUERY);
		Map restrictedIdtoKeywordFieldEntityMap = loadRestrictedIdToFieldEntityMap(context, RESTRICTED_KEYWORD_FIELD_QUERY);
		
		log.debug("Maps loaded.");
		
		//initialize the entities
		initializeFieldAndTableEntities(idToFieldEntityMap.values(),
			idToTableEntityMap);
		// The order of these steps matters. Table fields were added to their tables in the call
		// above, so when a category takes a tabular field it adds a table that already holds its
		// fields. Categories are filled before models because initializeModelEntities skips any
		// category whose isEmpty is still true.
		initializeCategories(idToCategoryEntityMap.values(), idToFieldEntityMap);
		initializeModelEntities(idToModelEntityMap.values(), idToCategoryEntityMap);
		
		log.debug("Entities initialized.");
		
		//make the metadata poco objects immutable
		makeAllFieldsImmutable(idToFieldEntityMap.values());
		// These calls run only after every addMetadataElement of the linking steps, and before the
		// maps are published to the cache. For models with required fields, getModel already
		// returns the clone set by initializeModelEntities, so the clone is the object made
		// immutable.
		makeAllTablesImmutable(idToTableEntityMap.values());
		makeAllCategoriesImmutable(idToCategoryEntityMap.values());
		makeAllModelsImmutable(idToModelEntityMap.values());
		
		log.debug("Entities made immutable.");
		
		//cache the maps
		CacheManager.getInstance().setCachedObject("METADATA_INFO", FIELD_MAP_KEY,
			idToFieldEntityMap);
		// Once these entries are set, the lazy accessors find them and stop calling initialize.
		// Until then, every accessor that reads null starts a full reload.
		CacheManager.getInstance().setCachedObject("METADATA_INFO", TABLE_MAP_KEY,
			idToTableEntityMap);
		CacheManager.getInstance().setCachedObject("METADATA_INFO", MODEL_MAP_KEY,
			idToModelEntityMap);
		CacheManager.getInstance().setCachedObject("METADATA_INFO", CATEGORY_MAP_KEY,
			idToCategoryEntityMap);
		CacheManager.getInstance().setCachedObject("METADATA_INFO", RESTRICTED_FIELD_MAP_KEY,
				restrictedIdtoFieldEntityMap);
		CacheManager.getInstance().setCachedObject("METADATA_INFO", RESTRICTED_KEYWORD_FIELD_MAP_KEY,
				restrictedIdtoKeywordFieldEntityMap);		
		
		log.debug("Map cached.");
		
		// This must run after MODEL_MAP_KEY is cached. getModelToFieldsMap reads the model map
		// through retrieveModelIdToMetadataModelEntityMap, which would otherwise find null and
		// call initialize again. The return value is discarded: the call only fills
		// MODEL_TO_FIELD_MAP_KEY, and does nothing if that entry already exists.
		getModelToFieldsMap(context, false);
		
		log.trace("<<initialize()");
	}
	
	/**
	 * Routine to retrieve all metadata models with no categories loaded.
	 * @param context
	 * @return
	 * @throws BaseTeamsException
	 */
	public Map retrieveAllModelsWithoutCategories(StorageContext context) throws BaseTeamsException
	{
		log.trace(">>retrieveAllModelsWithoutCategories()");
		
		// Runs a fresh query on every call and neither links nor caches the result. The returned
		// entities are therefore separate from the cached ones, get no categories from
		// initializeModelEntities and are not made immutable.
		Map idToModelEntityMap = loadIdToEntityMap(context, MODEL_NO_CATEGORIES_QUERY, true);
		
		log.trace("<<retrieveAllModelsWithoutCategories()");
		return idToModelEntityMap;
	}
	
	/**
	 * Sets all metadata field poco objects inside the
	 * MetadataFieldEntity collection to be immutable.
	 * 
	 * @param fieldsCollection
	 */
	private void makeAllFieldsImmutable(Collection fieldsCollection)
	{
		// Each of these four loops passes only the element object held by the entity to
		// makeElementObjectImmutable. Every element of the collection is cast to the matching
		// entity type.
		log.trace(">>makeAllFieldsImmutable()");
		Iterator iter = fieldsCollection.iterator();
		while (iter.hasNext())
		{
			MetadataFieldEntity field = (MetadataFieldEntity)iter.next();
			MetadataUtils.makeElementObjectImmutable(field.getMetadataField());
		}
		log.trace("<<makeAllFieldsImmutable()");
	}
	
	/**
	 * Sets all metadata table poco objects inside the
	 * MetadataTableEntity collection to be immutable.
	 * 
	 * @param tablesCollection
	 */
	private void makeAllTablesImmutable(Collection tablesCollection)
	{
		log.trace(">>makeAllTablesImmutable()");
		
		Iterator iter = tablesCollection.iterator();
		while (iter.hasNext())
		{
			MetadataTableEntity table = (MetadataTableEntity)iter.next();
			MetadataUtils.makeElementObjectImmutable(table.getTable());
		}
		
		log.trace("<<makeAllTablesImmutable()");
	}
	
	/**
	 * Sets all metadata category poco objects inside the 
	 * MetadataCategoryEntity collection to be immutable.
	 * 
	 * @param catCollection
	 */
	private void makeAllCategoriesImmutable(Collection catCollection)
	{
		log.trace(">>makeAllCategoriesImmutable()");
		
		Iterator iter = catCollection.iterator();
		while (iter.hasNext())
		{
			MetadataCategoryEntity cat = (MetadataCategoryEntity)iter.next();
			MetadataUtils.makeElementObjectImmutable(cat.getCategory());
		}
		
		log.trace("<<makeAllCategoriesImmutable()");
	}
	
	/**
	 * Sets all metadata model poco objects inside the
	 * MetadataModelEntity collection to be immutable.
	 * 
	 * @param modelsCollection
	 */
	private void makeAllModelsImmutable(Collection modelsCollection)
	{
		log.trace(">>makeAllModelsImmutable()");
		
		Iterator iter = modelsCollection.iterator();
		while (iter.hasNext())
		{
			MetadataModelEntity model = (MetadataModelEntity)iter.next();
			MetadataUtils.makeElementObjectImmutable(model.getModel());
		}
		
		log.trace("<<makeAllModelsImmutable()");
	}
	
	/**
	 * Retrieves an entity object for the metadata table identified 
	 * by the supplied id
	 * 
	 * @param context
	 * @param tableId
	 * @return
	 * @throws BaseTeamsException
	 */
	public MetadataTableEntity retrieveMetadataTableEntityById(
		StorageContext context, TeamsIdentifier tableId) throws BaseTeamsException
	{
		log.trace(">>retrieveMetadataTableEntityById()");
		
		// Reads the cached table map and triggers initialize on first use. The lookup depends on
		// TeamsIdentifier equality with the keys that loadIdToEntityMap took from getEntityId.
		MetadataTableEntity table = 
			(MetadataTableEntity)retrieveTableIdToMetadataTableEntityMap(context).get(tableId);
		
		// An unknown id is reported by throwing with INVALID_METADATA_TABLE_ID, never by returning
		// null.
		if (table == null)
		{
			String msg = new StringBuffer("No metadata table found with id ")
				.append(tableId).toString();
			log.warn(msg);
			BaseTeamsException bte = new BaseTeamsException("ComponentMsg655375", msg);
			bte.setErrorCode(ErrorCode.METADATA.INVALID_METADATA_TABLE_ID);
			throw bte;
		}
		
		log.trace("<<retrieveMetadataTableEntityById()");
		
		return table;
	}
	
	/**
	 * Retrieves all metadata table entity objects in the system.
	 * 
	 * @param context
	 * @return
	 * @throws BaseTeamsException
	 */
	public MetadataTableEntity[] retrieveAllMetadataTableEntities(StorageContext context)
		throws BaseTeamsException
	{
		log.trace(">>retrieveAllMetadataTableEntities()");
		
		Map tableMap = retrieveTableIdToMetadataTableEntityMap(context);
		
		log.trace("<<retrieveAllMetadataTableEntities()");
		
		// A new array is built on each call, but its elements are the cached table entities shared
		// with every other caller.
		Collection tableEntities = tableMap.values();
		return (MetadataTableEntity[])tableEntities.toArray(
				new MetadataTableEntity[tableEntities.size()]);
	}
	
	/**
	 * Retrieves all metadata table entity objects with their tabular fields loaded.
	 * 
	 * @param context
	 * @return
	 * @throws BaseTeamsException
	 */
	@SuppressWarnings("unchecked")
	public MetadataTableEntity[] retrieveAllMetadataTableAndFieldEntities(StorageContext context)
		throws BaseTeamsException
	{
		log.trace(">>retrieveAllMetadataTableAndFieldEntities()");
		
		Map idToTableEntityMap = retrieveAllMetadataTableAndFieldEntitiesMap(context);
		Collection tableEntities = idToTableEntityMap.values();
		MetadataTableEntity[] tables = 
			(MetadataTableEntity[])tableEntities.toArray(
				new MetadataTableEntity[tableEntities.size()]);
		
		log.trace("<<retrieveAllMetadataTableAndFieldEntities()");
		
		return tables;
	}
	
	/**
	 * Retrieves all metadata table entity objects with their tabular fields loaded,
	 * as a map of the form <TABLE_ID, TableEntity>.
	 * 
	 * @param context
	 * @return
	 * @throws BaseTeamsException
	 */
	@SuppressWarnings("unchecked")
	public Map retrieveAllMetadataTableAndFieldEntitiesMap(StorageContext context)
		throws BaseTeamsException
	{
		log.trace(">>retrieveAllMetadataTableAndFieldEntities()");
		
		// Builds a fresh pair of maps on every call instead of using the cache: tables from
		// TABLE_QUERY and tabular fields from ALL_TABULAR_FIELD_QUERY. After the linking step each
		// returned table holds its tabular fields. Nothing is made immutable or cached, and the
		// field map is discarded.
		Map idToTableEntityMap = loadIdToEntityMap(context, TABLE_QUERY, true);
		Map idToFieldEntityMap = loadIdToEntityMap(context, ALL_TABULAR_FIELD_QUERY, true);

		log.debug("Maps loaded.");
		
		initializeFieldAndTableEntities(idToFieldEntityMap.values(), idToTableEntityMap);
		return idToTableEntityMap;
	}
	
	/**
	 * Retrieves all metadata category entities in the system.
	 * 
	 * @param context
	 * @return
	 * @throws BaseTeamsException
	 */
	public MetadataCategoryEntity[] retrieveAllCategories(StorageContext context)
		throws BaseTeamsException
	{
		log.trace(">>retrieveAllCategories()");
		
		Map categoryMap = retrieveCategoryIdToMetadataCategoryEntityMap(context);
		Collection categoryEntities = categoryMap.values();
		MetadataCategoryEntity[] ret = 
			(MetadataCategoryEntity[])categoryEntities.toArray(
				new MetadataCategoryEntity[categoryEntities.size()]);
		
		log.trace("<<retrieveAllCategories()");
		
		return ret;
	}
	
	/**
	 * Retrieves all metadata categories with the fields not loaded.
	 * 
	 * @param context
	 * @return	Map of the form <CategoryId, catEntity>
	 * @throws BaseTeamsException
	 */
	public Map retrieveAllCategoriesWithoutFields(StorageContext context)
		throws BaseTeamsException
	{
		log.trace(">>retrieveAllCategoriesWithoutFields()");
		
		// Fresh, uncached load. The categories returned get none of the fields or tables that
		// initializeCategoryEntity adds.
		Map categoryMap = loadIdToEntityMap(context, CATEGORY_NO_FIELDS_QUERY, true);
		
		log.trace("<<retrieveAllCategoriesWithoutFields()");
		
		return categoryMap;
	}
	
	/**
	 * Retrieves all category entities with the specified name.
	 * 
	 * @throws BaseTeamsException
	 */
	public MetadataCategoryEntity[] retrieveCategoryEntitiesByName(
		String categoryName, StorageContext context)
		throws BaseTeamsException
	{
		log.trace(">>retrieveCategoryEntitiesByName()");
		
		boolean debug = log.isDebugEnabled();
		if (debug)
		{
			log.debug("Looking for categories with the name " + categoryName);
		}
		MetadataCategoryEntity[] ret = null;
		// Linear scan of the cached category map using case-sensitive String.equals. The matches
		// keep map order, which is the row order of CATEGORY_QUERY.
		Map categoryMap = retrieveCategoryIdToMetadataCategoryEntityMap(context);
		
		ArrayList matchingCategories = new ArrayList();
		
		for (Iterator categories = categoryMap.values().iterator();
			categories.hasNext();)
		{
			MetadataCategoryEntity cat = (MetadataCategoryEntity)categories.next();
			if (cat.getCategory().getName().equals(categoryName))
			{
				if (debug)
				{
					log.debug("Found matching category with id " + cat.getEntityId());
				}
				matchingCategories.add(cat);
			}
		}
		
		// No match yields null rather than an empty array, so callers must check for null.
		if (!matchingCategories.isEmpty())
		{
			ret = (MetadataCategoryEntity[])matchingCategories.toArray(
				new MetadataCategoryEntity[matchingCategories.size()]); 
		}
		
		log.trace("<<retrieveCategoryEntitiesByName()");
		return ret;
	}
	
	/**
	 * Returns the cached TABLE_ID->Metadata table map for the entire system.
	 * 
	 * @return	Map of the form <TABLE_ID, TableEntity>
	 * @throws BaseTeamsException
	 */
	public Map retrieveTableIdToMetadataTableEntityMap(StorageContext context)
		throws BaseTeamsException
	{
		log.trace(">>retrieveTableIdToMetadataTableEntityMap()");
		
		Map map = (Map)CacheManager.getInstance().getCachedObject(
			"METADATA_INFO", TABLE_MAP_KEY);
		
		// A null entry means initialize has not run yet, or clearLocalCache removed the entry.
		// initialize fills all four entity maps at once, so the second read below finds the table
		// map.
		if (map == null)
		{
			//not yet initialized - initialize
			initialize(context);
			map = (Map)CacheManager.getInstance().getCachedObject(
				"METADATA_INFO", TABLE_MAP_KEY);
		}
		
		log.trace("<<retrieveTableIdToMetadataTableEntityMap()");
		
		return map;
	}
	
	/**
	 * Retrieves the metadata category entity identified by the supplied id
	 * 
	 * @param context
	 * @param id
	 * @return
	 * @throws BaseTeamsException
	 */
	public MetadataCategoryEntity retrieveCategoryEntityById(
		StorageContext context, TeamsIdentifier id) throws BaseTeamsException
	{
		log.trace(">>retrieveCategoryEntityById()");
		
		MetadataCategoryEntity catEntity = 
			(MetadataCategoryEntity)retrieveCategoryIdToMetadataCategoryEntityMap(context)
			.get(id);
		
		// An unknown id throws. The exception carries only the message key and text, with no
		// setErrorCode call.
		if (catEntity == null)
		{
			String msg = new StringBuffer("No metadata category found with id ")
				.append(id).toString();
			log.warn(msg);
			throw new BaseTeamsException("ComponentMsg655377", msg);
		}
		
		log.trace("<<retrieveCategoryEntityById()");
		
		return catEntity;
	}
	
	/**
	 * Retrieves the cached CATEGORY_ID->Metadata Category map for the entire system.
	 * 
	 * @return	Map of the form <CATEGORY_ID, CatEntity>
	 * @throws BaseTeamsException
	 */
	public Map retrieveCategoryIdToMetadataCategoryEntityMap(StorageContext context)
		throws BaseTeamsException
	{
		
		log.trace(">>retrieveCategoryIdToMetadataCategoryEntityMap()");
		
		Map ret = (Map)CacheManager.getInstance().getCachedObject(
			"METADATA_INFO", CATEGORY_MAP_KEY);
		
		// Same lazy pattern as the table map: the first reader of any of the four maps pays for
		// loading all of them.
		if (ret == null)
		{
			//not initialized - initialize routine
			initialize(context);
			ret = (Map)CacheManager.getInstance().getCachedObject(
				"METADATA_INFO", CATEGORY_MAP_KEY);
		}
		
		log.trace("<<retrieveCategoryIdToMetadataCategoryEntityMap()");
		return ret;
	}
	
	/**
	 * Initializes the MetadataCategoryEntity collection, adding the scalar
	 * fields and the parent tables of tabular fields to each category.
	 * Assumes that the tables have been pre-loaded with their respective
	 * table fields.
	 * 
	 * @param categoryEntities
	 * @param fieldEntityMap
	 */
	private void initializeCategories(Collection categoryEntities, Map fieldEntityMap)
	{
		log.trace(">>initializeCategories()");
		
		// Each category is filled from the same field map. A field id listed in several categories
		// makes each of them receive the element from the same field entity.
		for (Iterator categories = categoryEntities.iterator(); categories.hasNext();)
		{
			MetadataCategoryEntity catEntity = (MetadataCategoryEntity)categories.next();
			initializeCategoryEntity(catEntity, fieldEntityMap);
		}
		
		log.trace("<<initializeCategories()");
	}
	
	/**
	 * Initializes the MetadataCategoryEntity collection, adding the scalar
	 * fields and the parent tables of tabular fields to each category.
	 * Assumes that the tables have been pre-loaded with their respective
	 * table fields.
	 * 
	 * @param categoryEntities
	 * @param fieldEntityMap
	 */
	private void initializeCategoriesForMetadataEditor(Collection categoryEntities, Map fieldEntityMap)
	{
		log.trace(">>initializeCategories()");
		
		for (Iterator categories = categoryEntities.iterator(); categories.hasNext();)
		{
			MetadataCategoryEntity catEntity = (MetadataCategoryEntity)categories.next();
			initializeCategoryEntityForMetadataEditor(catEntity, fieldEntityMap);
		}
		
		log.trace("<<initializeCategories()");
	}
	
	/**
	 * Initializes the MetadataCategoryEntity object, adding the scalar
	 * fields and the parent tables of tabular fields to the category.
	 * Assumes that the tables have been pre-loaded with their respective
	 * table fields.
	 * 
	 * @param catEntity
	 * @param fieldEntityMap
	 */
	private void initializeCategoryEntity(MetadataCategoryEntity catEntity, Map fieldEntityMap)
	{
		log.trace(">>initializeCategoryEntity()");
		if (log.isDebugEnabled())
		{
			log.debug("Initializing category " + catEntity.getEntityId());
		}
		// getFieldIdSet gives the field ids recorded for this category. A null or empty set adds
		// nothing, and the category may then be skipped later by initializeModelEntities because
		// it stays empty.
		Set fieldIdSet = catEntity.getFieldIdSet();
		MetadataCategory category = catEntity.getCategory();
		
		boolean debug = log.isDebugEnabled();
		if (fieldIdSet == null || fieldIdSet.isEmpty())
		{
			//no fields for this category
			//do nothing
		}
		else
		{
			for (Iterator iter = fieldIdSet.iterator(); iter.hasNext();)
			{
				TeamsIdentifier fieldId = (TeamsIdentifier)iter.next();
				if (debug)
				{
					log.debug("Processing field " + fieldId);
				}
				
				MetadataFieldEntity mf = (MetadataFieldEntity) fieldEntityMap.get(fieldId);
				if (mf == null)
				{
					// field might not have a field entity loaded before.
					// this will happen when this field did not have a field
					// map entry (eg: it is not yet enabled).
					if (debug)
					{
						log.debug("No field entity found. Assuming this field is not enabled.");
					}
					continue;
				}
				
				// A tabular field is never added directly; the category gets the field's parent
				// table instead, and findElementById keeps that table from being added twice.
				// Example: a category with scalar field A and table fields T1 and T2 of table X
				// ends up holding A and X.
				if (mf.getMetadataField().isTabular())
				{
					// The cast depends on every tabular field entity being a
					// MetadataTableFieldEntity.
					MetadataTableFieldEntity tf = (MetadataTableFieldEntity)mf;
					MetadataTable parentTable = (MetadataTable)
						category.findElementById(tf.getParentTableId());
					
					if (parentTable == null)
					{
						// The parent table was attached to the table field by
						// initializeFieldAndTableEntities, which must run before this method.
						category.addMetadataElement(
							tf.getMetadataTableField().getParentTable());
					}
				}
				else
				{
					MetadataField field = mf.getMetadataField();
					category.addMetadataElement(field);
				}
			}
		}
		
		log.trace("<<initializeCategoryEntity()");
	}
	
	/**
	 * Initializes the MetadataCategoryEntity object, adding the scalar
	 * fields and the parent tables of tabular fields to the category.
	 * Assumes that the tables have been pre-loaded with their respective
	 * table fields.
	 * 
	 * @param catEntity
	 * @param fieldEntityMap
	 */
	private void initializeCategoryEntityForMetadataEditor(MetadataCategoryEntity catEntity, Map fieldEntityMap)
	{
		log.trace(">>initializeCategoryEntityForMetadataEditor()");
		if (log.isDebugEnabled())
		{
			log.debug("Initializing category " + catEntity.getEntityId());
		}
		Set fieldIdSet = catEntity.getFieldIdSet();
		MetadataCategory category = catEntity.getCategory();
		
		boolean debug = log.isDebugEnabled();
		if (fieldIdSet == null || fieldIdSet.isEmpty())
		{
			//no fields for this category
			//do nothing
		}
		else
		{
			for (Iterator iter = fieldIdSet.iterator(); iter.hasNext();)
			{
				TeamsIdentifier fieldId = (TeamsIdentifier)iter.next();
				if (debug)
				{
					log.debug("Processing field " + fieldId);
				}
				
				MetadataFieldEntity mf = (MetadataFieldEntity) fieldEntityMap.get(fieldId);
				if (mf == null)
				{
					// field might not have a field entity loaded before.
					// this will happen when this field did not have a field
					// map entry (eg: it is not yet enabled).
					if (debug)
					{
						log.debug("No field entity found. Assuming this field is not enabled.");
					}
					continue;
				}
				
				if (mf.getMetadataField().isTabular())
				{
					MetadataTableFieldEntity tf = (MetadataTableFieldEntity)mf;
					MetadataTable parentTable = (MetadataTable)
						category.findElementById(tf.getParentTableId());
					
					if (parentTable == null)
					{
						category.addMetadataElement(
							tf.getMetadataTableField().getParentTable());
					}
				}
				else
				{
					MetadataField field = mf.getMetadataField();
					category.addMetadataElement(field);
				}
			}
		}
		
		log.trace("<<initializeCategoryEntityForMetadataEditor()");
	}
	
	/**
	 * Retrieves a metadata model by name. If more than one model is found with the same name
	 * only the first one found is returned.
	 * 
	 * @param name
	 * @param context
	 * @return
	 * @throws BaseTeamsException
	 */
	public MetadataModelEntity retrieveMetadataModelEntityByName(String name,
		StorageContext context) throws BaseTeamsException
	{
		log.trace(">>retrieveMetadataModelEntityByName()");
		
		// The cached model map is a LinkedHashMap filled in MODEL_QUERY row order, so "first
		// found" means the first matching row of that query. The name comparison is
		// case-sensitive.
		Map modelMap = retrieveModelIdToMetadataModelEntityMap(context);
		
		if (log.isDebugEnabled())
		{
			log.debug("Retrieved models. Looking for model with name " + name);
		}
		
		MetadataModelEntity ret = null;
		for (Iterator models = modelMap.values().iterator();
			models.hasNext();)
		{
			MetadataModelEntity modelEntity = (MetadataModelEntity)models.next();
			if (modelEntity.getModel().getName().equals(name))
			{
				log.debug("Model found.");
				ret = modelEntity;
				break; // found the model - loop break.
			}
		}
		
		// No matching name throws with INVALID_METADATA_MODEL_NAME rather than returning null.
		if (ret == null)
		{
			BaseTeamsException bte = new BaseTeamsException(
				"ComponentMsg655378",
				"No metadata model found with the name " + name);
			bte.setErrorCode(ErrorCode.METADATA.INVALID_METADATA_MODEL_NAME);
			throw bte;
		}
		
		log.trace("<<retrieveMetadataModelEntityByName()");
		return ret;
	}
	
	/**
	 * Retrieves the metadata model entity object for the model identified
	 * by the supplied id.
	 * 
	 * @param context
	 * @param modelId
	 * @return
	 * @throws BaseTeamsException
	 */
	public MetadataModelEntity retrieveMetadataModelEntityById(StorageContext context,
		TeamsIdentifier modelId) throws BaseTeamsException
	{
		log.trace(">>retrieveMetadataModelEntityById()");
		
		Map modelMap = retrieveModelIdToMetadataModelEntityMap(context);
		// Plain key lookup in the cached map. An absent id throws below with
		// INVALID_METADATA_MODEL_ID.
		MetadataModelEntity model = (MetadataModelEntity)modelMap.get(modelId);
		
		if (model == null)
		{
			String msg = new StringBuffer("No metadata model found with id ")
				.append(modelId).toString();
			log.warn(msg);
			BaseTeamsException bte = new BaseTeamsException(
				"ComponentMsg655376", msg);
			bte.setErrorCode(ErrorCode.METADATA.INVALID_METADATA_MODEL_ID);
			throw bte;			
		}
		
		log.trace("<<retrieveMetadataModelEntityById()");
		return model;
	}
	
	/**
	 * Retrieves all metadata model entity objects in the system.
	 * 
	 * @param context
	 * @return MetadataModelEntity array
	 * @throws BaseTeamsException
	 */
	public MetadataModelEntity[] retrieveAllMetadataModelEntities( StorageContext context)
			throws BaseTeamsException
	{
		log.trace(">>retrieveAllMetadataModelEntities()");

		MetadataModelEntity[] models;

		Map modelMap = retrieveModelIdToMetadataModelEntityMap(context);
		// Returns a new array on each call, holding the shared cached model entities in map order.
		models = (MetadataModelEntity[]) modelMap.values().toArray(new MetadataModelEntity[modelMap.values().size()]);

		log.trace("<<retrieveAllMetadataModelEntities()");
		return models;
	}
	
	
	/**
	 * Retrieves the cached MODEL_ID->Metadata Model map for the entire system.
	 * 
	 * @return	Map of the form <MODEL_ID, MetadataModelEntity>
	 * @throws BaseTeamsException
	 */
	public Map retrieveModelIdToMetadataModelEntityMap(StorageContext context)
		throws BaseTeamsException
	{
		log.trace(">>retrieveModelIdToMetadataModelEntityMap()");
		
		Map ret = (Map)CacheManager.getInstance().getCachedObject(
			"METADATA_INFO", MODEL_MAP_KEY);
		
		// Same lazy pattern as the other entity maps: a null entry triggers a full initialize,
		// then a second read.
		if (ret == null)
		{
			//not initialized - initialize
			initialize(context);
			ret = (Map)CacheManager.getInstance().getCachedObject(
				"METADATA_INFO", MODEL_MAP_KEY);
		}
		
		log.trace("<<retrieveModelIdToMetadataModelEntityMap()");
		
		return ret;
	}
	
	/**
	 * Initializes the entity objects for the MetadataModelEntity collection
	 * 
	 * @param modelEntities
	 * @param categoryEntityMap
	 */
	private void initializeModelEntities(Collection modelEntities, Map categoryEntityMap)
	{
		log.trace(">>initializeModelEntities()");

		boolean debug = log.isDebugEnabled();
		// Fills each model with its categories, sets the multilingual flag and marks required
		// fields. It expects the categories to be complete, because emptiness and multilingual
		// content are read from them.
		for (Iterator models = modelEntities.iterator(); models.hasNext();)
		{
			MetadataModelEntity modelEntity = (MetadataModelEntity)models.next();
			if (debug)
			{
				log.debug("Processing model " + modelEntity.getEntityId());
			}
			// Tracks whether any added category has multilingual fields. Once the flag is true,
			// the remaining categories are no longer checked.
			boolean modelhasMultilingual = false;
			//categories
			Set categoryIdSet = modelEntity.getCategoryIdSet();
			// A null category id set leaves the model without categories, but the model still gets
			// the multilingual flag (false) and the required field pass below.
			if (categoryIdSet != null)
			{
				for (Iterator categoryIds = categoryIdSet.iterator();
					categoryIds.hasNext();)
				{
					TeamsIdentifier id = (TeamsIdentifier)categoryIds.next();
					if (debug)
					{
						log.debug("Adding category " + id);
					}
					MetadataCategoryEntity catEntity = 
						(MetadataCategoryEntity)categoryEntityMap.get(id);
					// Skipped categories are only logged at info level. The model's category id
					// set still contains them, so retrieveModelFieldGroupMapEntities still reports
					// this model for such a category.
					if (catEntity == null || catEntity.getCategory().isEmpty())
					{
						//category missing OR disabled (since with no enabled fields)
						if (log.isInfoEnabled())
						{
							log.info("Category " + id + " was not found or has no fields. Not adding to model " + modelEntity.getEntityId());
						}
					}
					else
					{
						//get the category element out
						if(!modelhasMultilingual)
						{
							modelhasMultilingual =  MetadataUtils.metadataCollectionHasMultilingualFields(catEntity.getCategory());
						}
						MetadataCategory category = catEntity.getCategory();
						// The category object taken from the shared category map is added as is,
						// so every model that lists the category holds the same object.
						modelEntity.getModel().addMetadataElement(category);
					}
				}
			}
			modelEntity.getModel().setHasMultilingualFields(modelhasMultilingual);
			// Fetches the ids of this model's required fields through MetadataUtils. A null or
			// empty list leaves the model exactly as built above.
			List<TeamsIdentifier> requiredMetadataFieldIds = MetadataUtils.retrieveRequiredMetadataFieldIdsByModel(modelEntity.getModel().getId());
			if(requiredMetadataFieldIds != null && requiredMetadataFieldIds.size() > 0)
			{
				// The required flags are set on the copy from createDeepClone, not on the model
				// built above, and setModel then switches the entity to that copy. For each
				// required id, the inner loop scans getAllMetadataFields and stops at the first
				// field that matches through equalsId; ids that match no field are ignored.
				MetadataModel clone = MetadataUtils.createDeepClone(modelEntity.getModel());
				for (TeamsIdentifier fieldId : requiredMetadataFieldIds)
				{
					for (MetadataField metadataField : clone.getAllMetadataFields())
					{
						if(fieldId.equalsId(metadataField.getId()))
						{
							metadataField.setRequired(true);
							break;
						}
					}
				}
				modelEntity.setModel(clone);
			}
			
		}
		
		log.trace("<<initializeModelEntities()");
	}
	
	/**
	 * Retrieves the metadata field entity objects for the field ids specified
	 * @param context	
	 * @param fieldIds
	 * @return
	 * @throws BaseTeamsException
	 */
	public MetadataFieldEntity[] retrieveFieldEntities(StorageContext context,
		TeamsIdentifier[] fieldIds) throws BaseTeamsException
	{
		log.trace(">>retrieveFieldEntities()");
		
		// Result positions follow the input, so ret[i] is the entity for fieldIds[i], and a
		// repeated id yields the same entity twice. An empty input returns an empty array but
		// still loads the cache first.
		MetadataFieldEntity[] ret = new MetadataFieldEntity[fieldIds.length];
		
		Map idToFieldMap = retrieveFieldIdToMetadataFieldEntityMap(context);
		for (int i = 0; i < fieldIds.length; i++)
		{
			MetadataFieldEntity f = (MetadataFieldEntity)idToFieldMap.get(fieldIds[i]);
			// The first unknown id aborts the whole call with INVALID_METADATA_FIELD_ID, and no
			// partial array is returned.
			if (f == null)
			{
				String msg = new StringBuffer("Metadata field for id ")
					.append(fieldIds[i].toString())
					.append(" not found").toString();
				BaseTeamsException bte = new BaseTeamsException(
					"ComponentMsg655374", msg);
				bte.setErrorCode(ErrorCode.METADATA.INVALID_METADATA_FIELD_ID);
				throw bte;
			}
			ret[i] = f;	
		}
		
		log.trace("<<retrieveFieldEntities()");
		return ret;
	}
	
	/**
	 * Retrieves all field entities in the system.
	 * 
	 * @param context
	 * @return
	 * @throws BaseTeamsException
	 */
	public MetadataFieldEntity[] retrieveAllFieldEntities(StorageContext context)
		throws BaseTeamsException
	{
		
		log.trace(">>retrieveAllFieldEntities()");
		// The field map holds every entity from FIELD_QUERY, tabular ones included, so the array
		// mixes scalar and table field entities.
		Map map = retrieveFieldIdToMetadataFieldEntityMap(context);
		Collection allFields = map.values();
		
		log.trace("<<retrieveAllFieldEntities()");
		return (MetadataFieldEntity[]) allFields.toArray(new MetadataFieldEntity[allFields.size()]);
	}
	
	/**
	 * Retrieves all metadata field eneities with the specified name. Returns null
	 * if no fields with the specified name are found.
	 * 
	 * @throws BaseTeamsException
	 */
	public MetadataFieldEntity[] retrieveFieldEntitiesByName(String fieldName,
		StorageContext context) throws BaseTeamsException
	{
		log.trace(">>retrieveFieldEntitiesByName()");
		
		boolean debug = log.isDebugEnabled();
		if (debug)
		{
			log.debug("Looking for fields with the name " + fieldName);
		}
		MetadataFieldEntity[] ret = null;
		Map fieldMap = retrieveFieldIdToMetadataFieldEntityMap(context);
		
		ArrayList matchingFields = new ArrayList();
		
		// Linear, case-sensitive scan in the order of FIELD_QUERY rows. Several fields may share a
		// name, and every match is returned.
		for (Iterator fields = fieldMap.values().iterator();
			fields.hasNext();)
		{
			MetadataFieldEntity field = (MetadataFieldEntity)fields.next();
			if (field.getMetadataField().getName().equals(fieldName))
			{
				if (debug)
				{
					log.debug("Found matching field with id " + field.getEntityId());
				}
				matchingFields.add(field);
			}
		}
		
		// As with category names, no match gives null rather than an empty array.
		if (!matchingFields.isEmpty())
		{
			ret = (MetadataFieldEntity[])matchingFields.toArray(
				new MetadataFieldEntity[matchingFields.size()]); 
		}
		
		log.trace("<<retrieveFieldEntitiesByName()");
		return ret;
	}
	
	/**
	 * Retrieves all MetadataCategoryFieldMapEntity objects
	 * @param context
	 * @return
	 * @throws BaseTeamsException
	 */
	@SuppressWarnings("unchecked")
	public List<MetadataCategoryFieldMapEntity> retrieveCategoryFieldMapEntities(StorageContext context)
		throws BaseTeamsException
	{
		log.trace(">>retrieveCategoryFieldMapEntities()");

		List<MetadataCategoryFieldMapEntity> categoryFieldMapList = 
			(List<MetadataCategoryFieldMapEntity>)
			CacheManager.getInstance().getCachedObject(
				"METADATA_INFO", CATEGORY_FIELD_LIST_KEY);
		
		Session s = context.getHibernateSession();
		
		// An empty cached list counts as missing, so when the query returns no rows it runs again
		// on every call. The list is cached as the query returned it and handed to every caller.
		if (categoryFieldMapList == null || categoryFieldMapList.isEmpty())
		{
			try
			{
				if (log.isDebugEnabled())
				{
					log.debug("Executing hibernate named query " + CATEGORY_FIELD_MAP_QUERY);
				}
				categoryFieldMapList = (List<MetadataCategoryFieldMapEntity>)
					s.getNamedQuery(CATEGORY_FIELD_MAP_QUERY).list();
			}
			catch (HibernateException e)
			{
				throw new BaseTeamsException("message.error.default",
					"database error", e);
			}
			
			log.trace("<<loadIdToEntityMap()");
			CacheManager.getInstance().setCachedObject("METADATA_INFO", 
				CATEGORY_FIELD_LIST_KEY, categoryFieldMapList);
		}
		
		return categoryFieldMapList;
	}
	
	/**
	 * Retrieves CategoryFieldMapEntities by categoryFieldGroupIds
	 * @param context
	 * @return
	 * @throws BaseTeamsException
	 */
	public List<MetadataCategoryFieldMapEntity> retrieveCategoryFieldMapEntitiesByIds(
			StorageContext context, List<String> fieldGroupIds) throws BaseTeamsException
	{
		log.trace(">>retrieveCategoryFieldMapEntitiesByIds()");

		List<MetadataCategoryFieldMapEntity> categoryFieldMapList = new ArrayList<MetadataCategoryFieldMapEntity>();
		Session hibernateSession = context.getHibernateSession();
		
		// An empty id list skips the query and returns an empty list. The result is never cached,
		// and a HibernateException from this query propagates unwrapped.
		if (!fieldGroupIds.isEmpty())
		{
			Query query = hibernateSession.getNamedQuery(CATEGORY_FIELD_MAP_BY_ID_QUERY);
			query.setParameterList("categoryIdList", fieldGroupIds);
			categoryFieldMapList = query.list();
		}
		
		log.trace("<<retrieveCategoryFieldMapEntitiesByIds()");
		return categoryFieldMapList;
	}
	
	/**
	 * Retrieves all scalar metadata field entities as a map with their ids as keys.
	 * @param context
	 * @return
	 * @throws BaseTeamsException
	 */
	public Map retrieveAllFieldIdToEntityMap(StorageContext context)
		throws BaseTeamsException
	{
		log.trace(">>retrieveAllFieldIdToEntityMap()");

		// Fresh, uncached load from ALL_SCALAR_FIELD_QUERY that is separate from the cached field
		// map. Entities are evicted from the session and kept in query order.
		Map idToFieldEntityMap = loadIdToEntityMap(context, ALL_SCALAR_FIELD_QUERY, true);
		return idToFieldEntityMap;
	}
	
	/**
	 * Retrieves all MetadataModelCategoryMapEntity objects
	 * @param context
	 * @return
	 * @throws BaseTeamsException
	 */
	public List<MetadataModelCategoryMapEntity> retrieveModelCategoryMapEntities(
		StorageContext context)
		throws BaseTeamsException
	{
		log.trace(">>retrieveModelCategoryMapEntities()");
		
		Session s = context.getHibernateSession();
		
		List<MetadataModelCategoryMapEntity> modelCategoryMapEntities;
		
		try
		{
			if (log.isDebugEnabled())
			{
				log.debug("Executing hibernate named query " + MODEL_CATEGORY_MAP_QUERY);
			}
			// Runs on every call without caching. The entities are not evicted, so they remain
			// attached to the session.
			modelCategoryMapEntities = (List<MetadataModelCategoryMapEntity>)s.getNamedQuery(MODEL_CATEGORY_MAP_QUERY).list();
		}
		catch (HibernateException e)
		{
			throw new BaseTeamsException("message.error.default",
				"database error", e);
		}
		
		log.trace("<<loadIdToEntityMap()");
		
		return modelCategoryMapEntities;
	}
	
	/**
	 * Returns all MetadataModelCategoryEntities as a map with
	 * their Ids as the keys.
	 * 
	 * @param context
	 * @return
	 * @throws BaseTeamsException
	 */
	public Map<ModelCategoryMapId, MetadataModelCategoryMapEntity> retrieveIdToModelCategoryMap(StorageContext context)
		throws BaseTeamsException
	{
		log.trace(">>retrieveModelCategoryMapEntityMap()");
		
		Map<ModelCategoryMapId, MetadataModelCategoryMapEntity> mcMap =
			new HashMap<ModelCategoryMapId, MetadataModelCategoryMapEntity>();
		
		Session s = context.getHibernateSession();
		try
		{
			if (log.isDebugEnabled())
			{
				log.debug("Executing hibernate named query " + MODEL_CATEGORY_MAP_QUERY);
			}
			// Keyed by getModelCategoryMapId. If two rows have equal ids, only the last one put
			// stays in the map.
			List<MetadataModelCategoryMapEntity> modelCategoryMapEntityList = s.getNamedQuery(MODEL_CATEGORY_MAP_QUERY).list();
			
			for (MetadataModelCategoryMapEntity entity : modelCategoryMapEntityList)
			{
				mcMap.put(entity.getModelCategoryMapId(), entity);
			}
		}
		catch (HibernateException e)
		{
			throw new BaseTeamsException("message.error.default",
				"database error", e);
		}
		
		log.trace("<<retrieveModelCategoryMapEntityMap()");
		
		return mcMap;
	}
	
	/**
	 * Returns all MetadataCategoryFieldMapEntity objects as a map with
	 * their IDs as keys.
	 * 
	 * @param context
	 * @return
	 * @throws BaseTeamsException
	 */
	public Map<CategoryFieldMapId, MetadataCategoryFieldMapEntity> retrieveIdToCategoryFieldMap(StorageContext context)
		throws BaseTeamsException
	{
		log.trace(">>retrieveModelCategoryMapEntityMap()");
		
		Map<CategoryFieldMapId, MetadataCategoryFieldMapEntity> cfmMap =
			new HashMap<CategoryFieldMapId, MetadataCategoryFieldMapEntity>();
		
		Session s = context.getHibernateSession();
		try
		{
			if (log.isDebugEnabled())
			{
				log.debug("Executing hibernate named query " + CATEGORY_FIELD_MAP_QUERY);
			}
			// Same construction as the model-category map, keyed by getCategoryFieldMapId, with
			// later rows replacing earlier ones that have an equal id.
			List<MetadataCategoryFieldMapEntity> categoryFieldMapEntities = s.getNamedQuery(CATEGORY_FIELD_MAP_QUERY).list();
			
			for (MetadataCategoryFieldMapEntity entity : categoryFieldMapEntities)
			{
				cfmMap.put(entity.getCategoryFieldMapId(), entity);
			}
		}
		catch (HibernateException e)
		{
			throw new BaseTeamsException("message.error.default",
				"database error", e);
		}
		
		log.trace("<<retrieveModelCategoryMapEntityMap()");
		
		return cfmMap;
	}
	
	/**
	 * Retrieves all metadata field edit permission entities
	 * 
	 * @param storageContext
	 * @return
	 * @throws BaseTeamsException
	 */
	@SuppressWarnings("unchecked")
	public List<MetadataFieldEditPermissionEntity> retrieveMetadataFieldEditPermissions(
		StorageContext storageContext)
		throws BaseTeamsException
	{
		log.trace(">>retrieveMetadataFieldEditPermissions()");
		
		Session s = storageContext.getHibernateSession();
		List<MetadataFieldEditPermissionEntity> fieldEditPermissionEntities;
		
		try
		{
			if (log.isDebugEnabled())
			{
				log.debug("Executing hibernate named query " + FIELD_EDIT_PERMISSIONS_QUERY);
			}
			// This retrieval and the four below it share one pattern: the named query runs on each
			// call without caching, a HibernateException becomes a BaseTeamsException, and the
			// returned entities stay attached to the session.
			fieldEditPermissionEntities = (List<MetadataFieldEditPermissionEntity>)
				s.getNamedQuery(FIELD_EDIT_PERMISSIONS_QUERY).list();
		}
		catch (HibernateException e)
		{
			throw new BaseTeamsException("message.error.default",
				"database error", e);
		}
		
		log.trace("<<retrieveMetadataFieldEditPermissions()");
		
		return fieldEditPermissionEntities;
	}
	
	/**
	 * Retrieves all metadata category edit permission entities
	 * 
	 * @param storageContext
	 * @return
	 * @throws BaseTeamsException
	 */
	@SuppressWarnings("unchecked")
	public List<CategoryEditPermissionEntity> retrieveCategorydEditPermissions(
		StorageContext storageContext)
		throws BaseTeamsException
	{
		log.trace(">>retrieveCategorydEditPermissions()");
		
		Session s = storageContext.getHibernateSession();
		List<CategoryEditPermissionEntity> editPermissionEntities;
		
		try
		{
			if (log.isDebugEnabled())
			{
				log.debug("Executing hibernate named query " + CATEGORY_EDIT_PERMISSIONS_QUERY);
			}
			// The list is returned unchanged from the query, and its element type is taken from
			// the unchecked cast.
			editPermissionEntities = (List<CategoryEditPermissionEntity>)
				s.getNamedQuery(CATEGORY_EDIT_PERMISSIONS_QUERY).list();
		}
		catch (HibernateException e)
		{
			throw new BaseTeamsException("message.error.default",
				"database error", e);
		}
		
		log.trace("<<retrieveCategorydEditPermissions()");
		
		return editPermissionEntities;
	}
	
	/**
	 * Retrieves all metadata model edit permission entities
	 * 
	 * @param storageContext
	 * @return
	 * @throws BaseTeamsException
	 */
	@SuppressWarnings("unchecked")
	public List<ModelEditPermissionEntity> retrieveModelEditPermissions(StorageContext storageContext)
		throws BaseTeamsException
	{
		log.trace(">>retrieveModelEditPermissions()");
		
		Session s = storageContext.getHibernateSession();
		List<ModelEditPermissionEntity> editPermissionEntities;
		
		try
		{
			if (log.isDebugEnabled())
			{
				log.debug("Executing hibernate named query " + MODEL_EDIT_PERMISSIONS_QUERY);
			}
			// Returns every model edit permission row, unfiltered.
			editPermissionEntities = (List<ModelEditPermissionEntity>)
				s.getNamedQuery(MODEL_EDIT_PERMISSIONS_QUERY).list();
		}
		catch (HibernateException e)
		{
			throw new BaseTeamsException("message.error.default",
				"database error", e);
		}
		
		log.trace("<<retrieveModelEditPermissions()");
		
		return editPermissionEntities;
	}
	
	/**
	 * Retrieves all metadata table edit permission entities
	 * 
	 * @param storageContext
	 * @return
	 * @throws BaseTeamsException
	 */
	@SuppressWarnings("unchecked")
	public List<MetaTableEditPermissionEntity> retrieveMetaTableEditPermissions(StorageContext storageContext)
		throws BaseTeamsException
	{
		log.trace(">>retrieveMetaTableEditPermissions()");
		
		Session s = storageContext.getHibernateSession();
		List<MetaTableEditPermissionEntity> editPermissionEntities;
		
		try
		{
			if (log.isDebugEnabled())
			{
				log.debug("Executing hibernate named query " + META_TABLE_EDIT_PERMISSIONS_QUERY);
			}
			// Returns every meta table edit permission row, unfiltered.
			editPermissionEntities = (List<MetaTableEditPermissionEntity>)
				s.getNamedQuery(META_TABLE_EDIT_PERMISSIONS_QUERY).list();
		}
		catch (HibernateException e)
		{
			throw new BaseTeamsException("message.error.default",
				"database error", e);
		}
		
		log.trace("<<retrieveMetaTableEditPermissions()");
		
		return editPermissionEntities;
	}
	
	/**
	 * Retrieves all metadata domain edit permission entities
	 * 
	 * @param storageContext
	 * @return
	 * @throws BaseTeamsException
	 */
	@SuppressWarnings("unchecked")
	public List<DomainEditPermissionEntity> retrieveDomainEditPermissions(
		StorageContext storageContext)
		throws BaseTeamsException
	{
		log.trace(">>retrieveCategorydEditPermissions()");
		
		Session s = storageContext.getHibernateSession();
		List<DomainEditPermissionEntity> editPermissionEntities;
		
		try
		{
			if (log.isDebugEnabled())
			{
				log.debug("Executing hibernate named query " + DOMAIN_EDIT_PERMISSIONS_QUERY);
			}
			// Returns every domain edit permission row, unfiltered.
			editPermissionEntities = (List<DomainEditPermissionEntity>)
				s.getNamedQuery(DOMAIN_EDIT_PERMISSIONS_QUERY).list();
		}
		catch (HibernateException e)
		{
			throw new BaseTeamsException("message.error.default",
				"database error", e);
		}
		
		log.trace("<<retrieveCategorydEditPermissions()");
		
		return editPermissionEntities;
	}
	
	@SuppressWarnings("unchecked")
	public List<String> retrieveAllowableFieldIds(StorageContext storageContext, List<TeamsNumberIdentifier> restrIds)
		throws BaseTeamsException
	{
		log.trace(">>retrieveAllowableFieldIdsForCurrentUser()");

		List<String> fieldIds = new ArrayList<String>();
		Session hibernateSession = storageContext.getHibernateSession();
		
		// When no restriction ids are given, a new list holding only -1 is used, so
		// setParameterList always receives a non-empty list. The caller's list is never modified,
		// because the replacement is a separate object.
		if (restrIds == null || restrIds.isEmpty())
		{
			restrIds = new ArrayList<TeamsNumberIdentifier>();
			// add in a dummy value
			restrIds.add(new TeamsNumberIdentifier(new Long(-1)));
		}
		
		try
		{
			Query q = hibernateSession.getNamedQuery(GET_ALLOWABLE_FIELD_IDS_QUERY);
			
			// restrict the query to the given restriction ids
			q.setParameterList("restrIdList", restrIds);
			// The query's selected values are returned as strings. A query failure is wrapped in a
			// BaseTeamsException with its own message.
			fieldIds = (List<String>)q.list();
		}
		catch (HibernateException e)
		{
			throw new BaseTeamsException("message.error.default",
				"Error retrieveing metadata field id for a user", e);
		}
		
		log.trace("<<retrieveAllowableFieldIdsForCurrentUser()");
		
		return fieldIds;
	}
	
	public Map<TeamsNumberIdentifier, List<TeamsIdentifier>> retrieveRestrictedFieldIdMap(StorageContext context)
		throws BaseTeamsException
	{

		log.trace(">>retrieveRestrictedFieldIds()");
		Map<TeamsNumberIdentifier, List<TeamsIdentifier>> ret = 
			(Map<TeamsNumberIdentifier, List<TeamsIdentifier>>)CacheManager.getInstance().getCachedObject(
				"METADATA_INFO", RESTRICTED_FIELD_MAP_KEY);
		
		// Unlike the entity maps, a missing entry is rebuilt here on its own, without calling
		// initialize, and then cached.
		if (ret == null)
		{
			ret = loadRestrictedIdToFieldEntityMap(context, RESTRICTED_FIELD_QUERY);
			CacheManager.getInstance().setCachedObject("METADATA_INFO", RESTRICTED_FIELD_MAP_KEY,
					ret);
		}
		
		return ret;
	}
	
	public Map<TeamsNumberIdentifier, List<TeamsIdentifier>> retrieveRestrictedKeywordFieldIdMap(StorageContext context)
		throws BaseTeamsException
	{

		log.trace(">>retrieveRestrictedKeywordFieldIds()");
		Map<TeamsNumberIdentifier, List<TeamsIdentifier>> ret = 
			(Map<TeamsNumberIdentifier, List<TeamsIdentifier>>)CacheManager.getInstance().getCachedObject(
				"METADATA_INFO", RESTRICTED_KEYWORD_FIELD_MAP_KEY);
		
		// Same lazy rebuild as the restricted field map, using the keyword query and cache key.
		if (ret == null)
		{
			ret = loadRestrictedIdToFieldEntityMap(context, RESTRICTED_KEYWORD_FIELD_QUERY);
			CacheManager.getInstance().setCachedObject("METADATA_INFO", RESTRICTED_KEYWORD_FIELD_MAP_KEY,
					ret);
		}
		
		return ret;
	}
	
	public List<MetadataFieldEntity> retrievCascadingFieldEntities(StorageContext context)
		throws BaseTeamsException
	{

		log.trace(">>retrieveRestrictedFieldIds()");
		List<MetadataFieldEntity> entityList = new ArrayList<MetadataFieldEntity>();
		
		Session s = context.getHibernateSession();
		
		try
		{
			if (log.isDebugEnabled())
			{
				log.debug("Executing hibernate named query " + CASCADING_FIELD_QUERY);
			}
			// Runs on every call without caching. The entities are not evicted, unlike those
			// loaded by loadIdToEntityMap.
			entityList = (List<MetadataFieldEntity>)s.getNamedQuery(CASCADING_FIELD_QUERY).list();
			log.debug("Entity list retrieved.");
		}
		catch (HibernateException e)
		{
			throw new BaseTeamsException("message.error.default",
				"database error", e);
		}
		
		log.trace("<<loadIdToEntityMap()");
		
		return entityList;
	}
	
	/**
	 * Returns the cached FIELD_ID->Metadata field map for the entire system.
	 * 
	 * @return	Map of the form <FIELD_ID, FieldEntity>
	 * @throws BaseTeamsException
	 */
	public Map retrieveFieldIdToMetadataFieldEntityMap(StorageContext context)
		throws BaseTeamsException
	{
		log.trace(">>retrieveFieldIdToMetadataFieldEntityMap()");
		
		Map ret = (Map)CacheManager.getInstance().getCachedObject(
			"METADATA_INFO", FIELD_MAP_KEY);
		
		// A null entry triggers initialize, which also fills the table, category and model maps
		// and the model to field id map.
		if (ret == null)
		{
			//not initialized - initialize now
			initialize(context);
			ret = (Map)CacheManager.getInstance().getCachedObject(
				"METADATA_INFO", FIELD_MAP_KEY);
		}
		
		log.trace("<<retrieveFieldIdToMetadataFieldEntityMap()");
		return ret;
	}
	
	/**
	 * Initializes the field entity objects.
	 * 
	 * @param fieldEntities
	 * @param tableMap	A map of <tableId->MetadataTableEntity>
	 */
	private void initializeFieldAndTableEntities(Collection fieldEntities, Map tableMap)
	{
		log.trace(">>initializeFieldAndTableEntities()");
		// Links each tabular field entity into its parent table. It expects tableMap to hold every
		// table referenced by a field.
		Iterator fields = fieldEntities.iterator();
		boolean debug = log.isDebugEnabled();
		
		while (fields.hasNext())
		{
			MetadataFieldEntity mf = (MetadataFieldEntity)fields.next();
			
			// Only tabular fields are touched, and scalar fields pass through unchanged.
			if (mf.getMetadataField().isTabular())
			{
				//create the metadata table field object:
				MetadataTableFieldEntity tf = (MetadataTableFieldEntity)mf;					
				//add this field to the parent table based on the id.
				if (tf.getParentTableId() != null)
				{
					// The link goes both ways: the field is added to its table, and the table is
					// recorded on the field, which initializeCategoryEntity later reads through
					// getParentTable. A non-null parent id must be a key of tableMap, since the
					// chained getTable call runs on whatever get returns. Fields with a null
					// parent id are skipped.
					MetadataTable parentTable =
						((MetadataTableEntity)tableMap.get(tf.getParentTableId())).getTable();
					parentTable.addMetadataElement(tf.getMetadataTableField());
					tf.getMetadataTableField().setParentTable(parentTable);
					if (debug)
					{
						log.debug("Table field " + tf.getEntityId() + " added to table "
							+ parentTable.getId());
					}
				}
			}
		}
		
		log.trace("<<initializeFieldAndTableEntities()");
	}
	
	/**
	 * Creates a map from a collection of TeamsEntity objects
	 * generated from a hibernate query, with the entity ids as keys.
	 * The entities are evicted from the session cache when they are
	 * moved to the map.
	 * 
	 * @return 	Map
	 * @throws BaseTeamsException
	 */
	@SuppressWarnings("unchecked")
	private Map loadIdToEntityMap(StorageContext context, String queryName,
		boolean useOrderedMap) throws BaseTeamsException
	{
		log.trace(">>loadIdToEntityMap()");
		
		List entityList = null;
		
		Session s = context.getHibernateSession();
		Map map = null;
		try
		{
			if (log.isDebugEnabled())
			{
				log.debug("Executing hibernate named query " + queryName);
			}
			entityList = s.getNamedQuery(queryName).list();
			
			log.debug("Entity list retrieved.");
			
			if (!useOrderedMap)
			{
				// With load factor 1.0 and capacity equal to the row count, the map is filled
				// without rehashing. For 100 rows, HashMap rounds the capacity up to 128 and
				// resizes only past 128 entries.
				map = new HashMap(entityList.size(), (float)1.0);
			}
			else
			{
				map = new LinkedHashMap(entityList.size(), (float)1.0);
			}
			
			//put the entities in a map with IDs as keys
			for (Iterator entities = entityList.iterator(); entities.hasNext();)
			{
				TeamsEntity entity = (TeamsEntity)entities.next();
				// Entities with the same getEntityId overwrite earlier ones; in the LinkedHashMap
				// the key keeps its first position. Each entity is evicted once stored, so later
				// changes made while linking are not tracked by the session.
				map.put(entity.getEntityId(), entity);
				
				//evict the entity from cache
				s.evict(entity);
			}
			
			// Runs for every map this method builds, not only field maps. Rows whose field id is
			// not a key are skipped inside, and a SQL failure there is only logged, so the load
			// still returns the map.
			populateNumericFieldPrecision(map, context);
		}
		catch (HibernateException e)
		{
			throw new BaseTeamsException("message.error.default",
				"database error", e);
		}
		
		log.trace("<<loadIdToEntityMap()");
		return map;
	}

	/**
	 * Retrieves the precision and scale of numeric metadata field from the data dictionary and populates the associated MetadataFieldEntity
	 * @param map
	 * @throws BaseTeamsException
	 */
	private void populateNumericFieldPrecision(Map map, StorageContext context) throws BaseTeamsException
	{
		// Uses the storage context's JDBC connection, which stays open. Only the statement and
		// result set are closed in the finally block.
		Connection conn = context.getJDBCConnection();
		Statement stmt = null;
		ResultSet rs = null;
		try
		{
			stmt = conn.createStatement();
			// DatabaseConfiguration.DB_TYPE selects the catalog query. Each variant returns field
			// id, precision and scale for enabled NUMBER fields, in that column order. The SQL
			// Server query unions tables and views, so fields stored in views also get values.
			if (DatabaseConfiguration.DatabaseType.SQLServer.equals(DatabaseConfiguration.DB_TYPE))
			{
				String sqlQuerySqlServer = " select      mf.field_id, precision,scale" +
				"     from sys.tables st" +
				"     inner join sys.columns sc on st.object_id = sc.object_id" + 
				"     inner join METADATA_FIELDS mf on st.name=mf.TABLE_NAME and sc.name = mf.COLUMN_NAME" + 
				"     where mf.DATATYPE = 'NUMBER' and mf.is_enabled = 'Y'"+
				" union" +
				" select         " +
				"     mf.field_id, precision,scale" +
				"     from sys.views st" +
				"     inner join sys.columns sc on st.object_id = sc.object_id" + 
				"     inner join METADATA_FIELDS mf on st.name=mf.TABLE_NAME and sc.name = mf.COLUMN_NAME" +
				"     where mf.DATATYPE = 'NUMBER' and mf.is_enabled = 'Y'";
				rs = stmt.executeQuery(sqlQuerySqlServer);
			}
			else if (DatabaseConfiguration.DatabaseType.Postgresql.equals(DatabaseConfiguration.DB_TYPE))
			{
				// Names are compared upper-cased on both sides, so a table or column matches
				// whatever case it was created in.
				String sqlQueryPostgresql = "select field_id, isc.numeric_precision,isc.numeric_scale" + 
				" from INFORMATION_SCHEMA.COLUMNS isc, metadata_fields mf" + 
				" where upper(isc.table_name) = upper(mf.table_name)" + 	
				" and upper(isc.column_name) = upper(mf.column_name)" +
				" and mf.datatype = 'NUMBER' and mf.is_enabled = 'Y'";
				rs = stmt.executeQuery(sqlQueryPostgresql);
			}
			// HANA: precision and scale come from the TABLE_COLUMNS view of the login user's schema
			else if (DatabaseConfiguration.DatabaseType.HANA.equals(DatabaseConfiguration.DB_TYPE))
			{
				// The schema filter uses the login user name in upper case. tc.length is read as
				// the precision in the loop below.
				String dbuser = DatabaseLoginData.getDatabaseLoginData().getUser().toUpperCase();
				String sqlQueryHana = 
				"select field_id, tc.length,tc.scale" +
				" from TABLE_COLUMNS tc, metadata_fields mf" + 
				" where tc.table_name = mf.table_name" +
				" and tc.column_name = mf.column_name" +
				" AND tc.SCHEMA_NAME = '" + dbuser + "'" +
				" and mf.datatype = 'NUMBER' and mf.is_enabled = 'Y'";
				rs = stmt.executeQuery(sqlQueryHana);
			}
			else
			{
				// Any database type not matched above runs this all_tab_columns query.
				String sqlQueryOracle = " select field_id, atc.data_precision,atc.data_scale" + 
				" from all_tab_columns atc, metadata_fields mf " +
				" where atc.table_name = mf.table_name " +
				" and atc.column_name = mf.column_name " + 
				" and mf.datatype = 'NUMBER' and mf.is_enabled = 'Y'";
				rs = stmt.executeQuery(sqlQueryOracle);
			}
			
			while (rs.next())
			{
				// The lookup key is rebuilt from the id string and must equal the keys stored from
				// getEntityId. Rows for fields missing from this map are skipped.
				TeamsIdentifier metadataFieldId = new TeamsIdentifier(rs.getString(1));
				MetadataFieldEntity entity = (MetadataFieldEntity) map.get(metadataFieldId);
				if (entity == null)
					continue;
				// The precision only ever lowers the data length. For example, a data length of 38
				// with precision 10 becomes 10, while a data length of 5 with precision 10 stays
				// 5.
				if (rs.getBigDecimal(2) != null)
				{
					int precision =  rs.getBigDecimal(2).intValue();
					if (entity.getMetadataField().getDataLength() > precision)
						entity.getMetadataField().setDataLength(precision);
				}
				// A non-null scale always overwrites the field's scale, whatever value it held
				// before.
				if (rs.getBigDecimal(3) != null)
				{
					int scale =  rs.getBigDecimal(3).intValue();
					entity.getMetadataField().setScale(scale);
				}
			}
		}
		catch (SQLException e)
		{
			// A SQL failure is only logged. Rows already read keep their updates, later rows are
			// not applied, and the caller goes on.
			log.error("Error while populating the precision and scale for numeric metadata fields");
		}
		finally
		{
			JDBCUtil.closeStatementAndResultSetWithoutSQLException(stmt, rs);
		}
	}
	
	/**
	 * Creates a map of restriction id to the ids of the metadata fields
	 * carrying that restriction, from the fields returned by a hibernate query.
	 * The entities are evicted from the session cache once processed.
	 * 
	 * @return 	Map
	 * @throws BaseTeamsException
	 */
	@SuppressWarnings("unchecked")
	public Map loadRestrictedIdToFieldEntityMap(StorageContext context, String queryName)
		throws BaseTeamsException
	{
		log.trace(">>loadIdToEntityMap()");
		
		List<MetadataFieldEntity> entityList = null;
		
		Map<TeamsNumberIdentifier, List<TeamsIdentifier>> map =
			new HashMap<TeamsNumberIdentifier, List<TeamsIdentifier>>();
		
		Session s = context.getHibernateSession();
		
		try
		{
			if (log.isDebugEnabled())
			{
				log.debug("Executing hibernate named query " + queryName);
			}
			entityList = (List<MetadataFieldEntity>)s.getNamedQuery(queryName).list();
			log.debug("Entity list retrieved.");
			
			//group the field ids by restriction id
			for (MetadataFieldEntity entity : entityList)
			{
				// Field ids are grouped by restriction id, with lists in query order. For example,
				// F1 and F2 with restriction 7 and F3 with restriction 9 give {7: [F1, F2], 9:
				// [F3]}. A null restriction id becomes the HashMap's null key.
				if (map.containsKey(entity.getMetadataField().getRestrictionId()))
				{
					List<TeamsIdentifier> fieldIds = map.get(entity.getMetadataField().getRestrictionId());
					fieldIds.add(entity.getMetadataField().getId());
					map.put(entity.getMetadataField().getRestrictionId(), fieldIds);
				}
				else
				{
					List<TeamsIdentifier> metadataFieldIds = new ArrayList<TeamsIdentifier>();
					metadataFieldIds.add(entity.getMetadataField().getId());
					map.put(entity.getMetadataField().getRestrictionId(), metadataFieldIds);
				}
				//evict the entity from cache
				s.evict(entity);
			}
		}
		catch (HibernateException e)
		{
			throw new BaseTeamsException("message.error.default",
				"database error", e);
		}
		
		log.trace("<<loadIdToEntityMap()");
		
		return map;
	}
	
	@SuppressWarnings("unchecked")
	public Map<Long, List<String>> loadModelIdToIndexedFieldIdMap(StorageContext storageContext)
		throws BaseTeamsException
	{
		log.trace(">>loadModelIdToIndexedFieldIdMap()");
		
		Map<Long, List<String>> map = new HashMap<Long, List<String>>();
		try
		{
			// Reading the models goes through the cached map, so this call may trigger initialize
			// first.
			MetadataModelEntity[] models = retrieveAllMetadataModelEntities(storageContext);
			
			Session s = storageContext.getHibernateSession();
			
			for (MetadataModelEntity modelEntity : models)
			{
				// One query per model, bound to the model id string.
				List<String> fieldIds = s.getNamedQuery(MODEL_ID_INDEXED_FIELD_IDS)
					.setParameter("modelId", modelEntity.getEntityId().asString())
					.list();
				if (fieldIds == null)
				{
					fieldIds = new ArrayList<String>();
				}
				// Keyed by the model's legacy id rather than its entity id. Two models with the
				// same legacy id leave only the later one's list.
				map.put(new Long(modelEntity.getModel().getLegacyId()), fieldIds);
			}
		}
		catch (HibernateException e)
		{
			throw new BaseTeamsException("message.error.default",
				"database error", e);
		}
		
		log.trace("<<loadModelIdToIndexedFieldIdMap()");
		return map;
	}

	/**
	 * Retrieve the list of Metadata Models by providing OBJECT_TYPE 
	 * @param objectType
	 * @param context
	 * @return
	 * @throws BaseTeamsException
	 */
	public MetadataModelEntity[] retrieveMetadataModelsEntitiesForObjectType(String objectType, 
		StorageContext context) throws BaseTeamsException
	{
		log.debug(">>retrieveMetadataModelsEntitiesForObjectType() " + objectType);

        Map modelMap =  retrieveModelIdToMetadataModelEntityMap(context);
        ArrayList<MetadataModelEntity> validList = new ArrayList<MetadataModelEntity>();
        
        // A model with a null or empty object type matches every type; any other model must match
        // exactly. For type A, models typed A and untyped models are kept, and a model typed B is
        // dropped.
        for (MetadataModelEntity entity : (Collection<MetadataModelEntity>)modelMap.values()) 
        {
            String objectTypeExisted = entity.getModel().getObjectType();
			if(objectTypeExisted == null || objectTypeExisted.isEmpty() 
				|| objectTypeExisted.equals(objectType))
			{
            	validList.add(entity);
			}
        }   
            
        MetadataModelEntity[] models  = validList.toArray(new MetadataModelEntity[validList.size()]);
        
        log.debug("<<retrieveMetadataModelsEntitiesForObjectType() valid models List for object type provided " + validList.size());
        return models;
	}
 
	/**
	 * This method validate if object_type is configured in DB or not
	 * @param objectType
	 * @param connection
	 * @return
	 * @throws BaseTeamsException
	 */
	public boolean checkValidObjectTypeForModel(String objectType, Connection connection) throws BaseTeamsException
	{
		boolean isValid = false;
		String query = "select object_type from model_object_types where object_type =?";
		PreparedStatement queryStmt = null;
		ResultSet resultSet = null;
		
		try 
		{
			// The caller owns the connection, which stays open; only the statement and result set
			// are closed in finally.
			queryStmt = connection.prepareStatement(query);
			queryStmt.setString(1,objectType);
			resultSet = queryStmt.executeQuery();
			
			// The flag becomes true on the first row, and later rows change nothing except
			// repeating the debug message.
			while(resultSet.next())
			{
				isValid = true;
				if (log.isDebugEnabled())
					log.debug("checkValidObjectTypeForModel exist object_type [" + objectType + "].");
			}
		}
		catch (SQLException e)
		{
			// A SQL failure is not treated as "invalid". It throws with
			// INVALID_METADATA_MODEL_OBJECT_TYPE.
			BaseTeamsException bte = new BaseTeamsException(
				"ComponentMsg655479",
				"Sql Error while pre-validating object type: " + objectType + " existance ", e);
			bte.setErrorCode(ErrorCode.METADATA.INVALID_METADATA_MODEL_OBJECT_TYPE);
			throw bte;
		}
		finally
		{
			JDBCUtil.closeStatementAndResultSetWithoutSQLException(queryStmt, resultSet);			
		}
		
		log.trace("<<<checkValidObjectTypeForModel isValid : " + isValid);
		return isValid;
	}
	
	/***
	 * Finds, for the given assets, which of the given metadata fields belong to each asset's model.
	 * Returns a map of <modelId, map<assetId, set of fieldIds>>.
	 * @param context
	 * @return
	 * @throws BaseTeamsException
	 */
	@SuppressWarnings("unchecked")
	public Map<String, Map<String, Set<String>>> assetToMetadataFieldMap(List<AssetIdentifier> assetIds, 
			TeamsIdentifier[] metadataFields, StorageContext context) 
	throws BaseTeamsException
	{
		Session session = context.getHibernateSession();
		// Joins each asset row to its model, the model's categories and those categories' fields,
		// keeping only rows whose asset id and field id are among those given. A field reached
		// through two categories of the same model yields two rows.
		String constSqlQuery = "select m.model_id, uoi.uoi_id, cfm.field_id from uois uoi,models m, model_category_map mcm, category_field_map cfm "
				+ " where uoi.meta_model_id = m.model_id and mcm.model_id = m.model_id and mcm.category_id = cfm.category_id and uoi.uoi_id in (:assetIds) and cfm.field_id in (:fieldIds)";
		String[] metadataFieldsIds = TeamsIdUtil.buildStringArrayFromIds(metadataFields);
		
		SQLQuery query = session.createSQLQuery(constSqlQuery);
		query.addScalar("model_id", StringType.INSTANCE);
		query.addScalar("uoi_id", StringType.INSTANCE);
		query.addScalar("field_id", StringType.INSTANCE);
		query.setParameterList("fieldIds", metadataFieldsIds);
		
		List<String> ids = new ArrayList<String>();
		for (AssetIdentifier id : assetIds)
		{
			ids.add(id.asString());
		}
		// The asset id strings are handed to executeBatchableQueryWithParamList under the assetIds
		// parameter, while the field ids were bound directly above.
		List queryResult = HibernateUtil.executeBatchableQueryWithParamList(query, "assetIds", ids);
		Map<String, Map<String, Set<String>>> modelToAssetToFieldMap = new HashMap<String, Map<String,Set<String>>>();
		for (Object obj : queryResult)
		{
			Object[] strArray = (Object[]) obj;
			String modelId = (String) strArray[0];
			String assetId = (String) strArray[1];
			
			// Builds model → asset → field ids, creating inner maps and sets on first sight. Sets
			// drop duplicate rows, so asset A1 of model M1 reaching field F1 twice gives {M1: {A1:
			// {F1}}}. Assets with no matching field are absent.
			if (modelToAssetToFieldMap.get(modelId) == null)
				modelToAssetToFieldMap.put(modelId, new HashMap<String, Set<String>>());
			if (modelToAssetToFieldMap.get(modelId).get(assetId) == null)
				modelToAssetToFieldMap.get(modelId).put(assetId, new HashSet<String>());
			
			modelToAssetToFieldMap.get(modelId).get(assetId).add((String) strArray[2]);
		}
		return modelToAssetToFieldMap;
	}
	
	/**
	 * Returns FIELD_IDs for a model
	 * 
	 * @param context
	 * @return	Map of the form <modelId, fieldIds>
	 * @throws BaseTeamsException
	 */
	public Map<String, List<String>> getModelToFieldsMap(StorageContext context, boolean useOrderedMap)
		throws BaseTeamsException
	{
		Map<String, List<String>> modelToFieldIdsMap = null;
		Map ret = (Map)CacheManager.getInstance().getCachedObject(
			"METADATA_INFO", MODEL_TO_FIELD_MAP_KEY);
		
		if (ret == null)
		{
			Query query = null;
			// The flag only decides the map class when the map is built. A cached map is returned
			// as it is, and initialize builds it with false.
			if (useOrderedMap)
			{
				modelToFieldIdsMap = new LinkedHashMap<String, List<String>>();
			}
			else
			{
				modelToFieldIdsMap = new HashMap<String, List<String>>();
			}
			
			Session session = context.getHibernateSession();
			
			Map models = this.retrieveModelIdToMetadataModelEntityMap(context);
			
			Set<TeamsIdentifier> modelIds = models.keySet();
	        for (TeamsIdentifier modelId : modelIds) 
	        {
				// One native query per model. The named query's SQL is reused with FIELD_ID read
				// as a string.
				query = session.createSQLQuery(session.getNamedQuery(MODEL_TO_FIELD_IDS).getQueryString())
						.addScalar("FIELD_ID", StringType.INSTANCE);
				query.setParameter("modelId", modelId.asString());
				
				List<String> result = query.list();
				// Keys are the asString form of the model ids, which is how
				// retrieveFieldIdsByModelId looks them up.
				modelToFieldIdsMap.put(modelId.asString(), result);
			}

			//cache the newly built map
			ret = modelToFieldIdsMap;
			CacheManager.getInstance().setCachedObject("METADATA_INFO", 
					MODEL_TO_FIELD_MAP_KEY, ret);
		}
		else
		{
			modelToFieldIdsMap = ret;
		}
		
		return modelToFieldIdsMap;
	}
	
	
	@SuppressWarnings("unchecked")
	public List<MetadataFieldEntity> retrieveMetadataFieldByDomainId(String domainId, 
			StorageContext context) throws BaseTeamsException
	{

		log.trace(">>retrieveMetadatafieldByDomainId(");
		List<MetadataFieldEntity> elementEntities;
		try 
		{
			Session s = context.getHibernateSession();
			Query q = s.getNamedQuery(METADATA_FIELDS_FOR_LOOKUP_TABLE);
			
			// The domain id is upper-cased before it is bound to lookupTable.
			q.setParameter("lookupTable", domainId.toUpperCase());
			
			boolean debug = log.isDebugEnabled();
			if(debug)
			{
				log.debug("Executing Query " + q.getQueryString());
			}

			elementEntities = (List<MetadataFieldEntity>)q.list();	
	    } 
		catch (HibernateException bte) 
	    {
			throw new BaseTeamsException(ErrorCode.METADATA.UNABLE_TO_LOAD_METADATA_FIELDS_BY_DOMAIN_ID, 
					"Unable to retrieve metadatafields by domain id " + bte, bte);
	    }
		
        log.trace("<<retrieveMetadatafieldByDomainId(");
		return elementEntities;
	}
	
	public Long getAssetCountForGivenDomainId(String metadatatableName, 
			String columnName, Object value, StorageContext context)
		throws BaseTeamsException
	{
		Connection conn = context.getJDBCConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		long count = 0;
		try
		{
			// The value is bound as a string through toString. The count is read from the single
			// row that count(*) returns.
			String sqlQuery = "select count(*) from " + metadatatableName + " where " + columnName + " = ?";
			stmt = conn .prepareStatement(sqlQuery);
			stmt.setString(1,value.toString());
			
			rs = stmt.executeQuery();
			while (rs.next())
			{
				count =  rs.getLong(1);
			}
		}
		catch (SQLException e)
		{
			// On a SQL failure the error is logged and count stays 0, so the caller gets the same
			// result as for no matching rows.
			log.error("Error while retrieving count of assets associated with lookup domain id");
		}
		finally
		{
			JDBCUtil.closeStatementAndResultSetWithoutSQLException(stmt, rs);
		}
		
		return count;
	}
	
	/**
	 * Retrieves the model entities whose categories (field groups) include the given category id,
	 * in the order of the cached model map. Returns an empty list when no model holds it.
	 */
	public List<MetadataModelEntity> retrieveModelFieldGroupMapEntities(String fieldGroupId,
		StorageContext context) throws BaseTeamsException
	{
		log.trace(">>retrieveModelFieldGroupMapEntities()");
		
		// The id is trimmed before the identifier is built. Membership is checked against each
		// model's category id set, which also holds categories that initializeModelEntities
		// skipped as missing or empty.
		TeamsIdentifier categoryId = new TeamsIdentifier(fieldGroupId.trim());
		List<MetadataModelEntity> models = new ArrayList<MetadataModelEntity>();
		Map modelMap = retrieveModelIdToMetadataModelEntityMap(context);
		for (Iterator it = modelMap.values().iterator(); it.hasNext();)
		{
			MetadataModelEntity model = (MetadataModelEntity)it.next();
			Set categoryIds = model.getCategoryIdSet();
			if (categoryIds != null && categoryIds.contains(categoryId))
			{
				models.add(model);
			}
		}
		
		log.trace("<<retrieveModelFieldGroupMapEntities()");
		return models;
	}
	
	/**
	 * Retrieves the ids of the models that hold the given field (from the cached model to field
	 * ids map).
	 */
	public List<String> retrieveModelIdsByFieldId(String fieldId, StorageContext context)
		throws BaseTeamsException
	{
		List<String> modelIds = new ArrayList<String>();
		String id = fieldId.trim();
		// Both the given id and each stored field id are trimmed before comparing. The break stops
		// the scan after the first match, so each model appears at most once.
		for (Map.Entry<String, List<String>> entry : getModelToFieldsMap(context, false).entrySet())
		{
			List<String> fieldIds = entry.getValue();
			if (fieldIds != null)
			{
				for (String f : fieldIds)
				{
					if (f != null && f.trim().equals(id))
					{
						modelIds.add(entry.getKey());
						break;
					}
				}
			}
		}
		return modelIds;
	}
	
	/**
	 * Retrieves the ids of the fields of the given model (from the cached model to field ids
	 * map); null when the model is unknown.
	 */
	public List<String> retrieveFieldIdsByModelId(String modelId, StorageContext context)
		throws BaseTeamsException
	{
		// The model id is trimmed before the lookup. An unknown model gives null, and a cache miss
		// first builds the map with a HashMap.
		return getModelToFieldsMap(context, false).get(modelId.trim());
	}
	
	/**
	 * Writes the given metadata field entity to the database. The caller clears the metadata
	 * caches afterwards.
	 */
	public void updateMetadataField(MetadataFieldEntity fieldEntity, StorageContext context)
		throws BaseTeamsException
	{
		log.trace(">>updateMetadataField()");
		Session s = context.getHibernateSession();
		try
		{
			// Hibernate's merge copies the entity's state onto a persistent instance, and flush
			// writes it at once. None of the cached maps are changed here.
			s.merge(fieldEntity);
			s.flush();
		}
		catch (HibernateException e)
		{
			throw new BaseTeamsException("message.error.default",
				"database error", e);
		}
		log.trace("<<updateMetadataField()");
	}
	
	public void clearLocalCache()
	{
		log.trace(">>clearLocalCache()");
		// After these removals, the next read of any map reloads it. The four entity maps come
		// back through initialize, and the other entries through their own lazy loaders.
		CacheManager.getInstance().removeCachedObject("METADATA_INFO", MODEL_MAP_KEY);
		CacheManager.getInstance().removeCachedObject("METADATA_INFO", FIELD_MAP_KEY);
		CacheManager.getInstance().removeCachedObject("METADATA_INFO", CATEGORY_MAP_KEY);
		CacheManager.getInstance().removeCachedObject("METADATA_INFO", TABLE_MAP_KEY);
		CacheManager.getInstance().removeCachedObject("METADATA_INFO", RESTRICTED_FIELD_MAP_KEY);
		CacheManager.getInstance().removeCachedObject("METADATA_INFO", RESTRICTED_KEYWORD_FIELD_MAP_KEY);
		CacheManager.getInstance().removeCachedObject("METADATA_INFO", MODEL_TO_FIELD_MAP_KEY);
		CacheManager.getInstance().removeCachedObject("METADATA_INFO", CATEGORY_FIELD_LIST_KEY);
		log.trace("<<clearLocalCache()");
	}
	
}
