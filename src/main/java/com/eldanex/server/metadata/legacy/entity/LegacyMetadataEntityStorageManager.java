/*
 * Builds lookup tables that translate sequential legacy integer ids to metadata field ids, model
 * ids, prompts, table/column keys and content-type field lists, reading them over the
 * StorageContext's JDBC connection. Each loader first asks the shared "METADATA_INFO" cache region
 * for its own key, and on a miss runs its query, builds the result and stores it so later calls
 * skip the database. The prompt, field-id and per-model loaders run the same join with the same
 * ordering and count rows from 1, so a given integer names the same row in all three while the
 * data is unchanged between loads. One eagerly created instance is reached through getInstance.
 * Status codes are queried on every call and never cached.
 */
package com.eldanex.server.metadata.legacy.entity;

import com.eldanex.asset.metadata.services.MetadataBasedOnAssetPropertyRequest;
import com.eldanex.common.cache.CacheManager;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.metadata.MetadataField;
import com.eldanex.server.metadata.entity.MetadataEntityStorageManager;
import com.eldanex.server.metadata.entity.MetadataFieldEntity;
import com.eldanex.server.storage.StorageContext;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import evsara.uoi.engine.CodeName;

/**
 * Manager for metadata entity storage services for legacy ID to ID
 * mapping.
 * 
 */
public class LegacyMetadataEntityStorageManager {

    /** Logger to use for this class. */
    private static final Log log = LogFactory
                    .getLog(LegacyMetadataEntityStorageManager.class);

    /**
     * Created when the class initialises; getInstance hands out this one object, and all of its
     * cached data lives in CacheManager rather than in instance fields.
     */
    private static final LegacyMetadataEntityStorageManager _instance = new LegacyMetadataEntityStorageManager();

    /**
     * Private so that _instance is the only instance.
     */
    private LegacyMetadataEntityStorageManager() {
    }

    public static final LegacyMetadataEntityStorageManager getInstance() {
        return _instance;
    }

    /**
     * Map key containing cached legacy id to field id map.
     */
    private static final String LEGACY_ID_TO_FIELD_ID_MAP_KEY = LegacyMetadataEntityStorageManager.class.getName()
                    + "-LEGACY_ID_TO_FIELD_ID_MAP_KEY";

    /**
     * Map key containing cached field id to legacy id map.
     */
    private static final String FIELD_ID_TO_LEGACY_ID_MAP_KEY = LegacyMetadataEntityStorageManager.class.getName()
                    + "-FIELD_ID_TO_LEGACY_ID_MAP_KEY";

    /**
     * Map key containing cached property request for retrieving metadata based
     * on content type.
     */
    private static final String LEGACY_CONTENT_TYPE_PROP_REQ_KEY = LegacyMetadataEntityStorageManager.class.getName()
                    + "-LEGACY_CONTENT_TYPE_TABLE_KEY";

    /**
     * Map key containing cached legacy id to prompt map.
     */
    private static final String LEGACY_ID_PROMPT_MAP_KEY = LegacyMetadataEntityStorageManager.class.getName()
                    + "-LEGACY_ID_PROMPT_MAP_KEY";

    /**
     * Map key containing cached legacy id to model id map.
     */
    private static final String LEGACY_ID_TO_MODEL_ID_MAP_KEY = LegacyMetadataEntityStorageManager.class.getName()
                    + "-LEGACY_ID_TO_MODEL_ID_MAP_KEY";

    /**
     * Each cache key is the class name plus a suffix, which keeps these entries apart from other
     * keys in the shared "METADATA_INFO" region.
     */
    private static final String LEGACY_TABLE_COLUMN_TO_FIELD_MAP_KEY = LegacyMetadataEntityStorageManager.class.getName()
                    + "-LEGACY_TABLE_COLUMN_TO_FIELD_MAP_KEY";

    /**
     * Returns map of tablename + '/' + column name to metadata field object.
     * 
     * @param context
     * @return
     */
    public Map<String, MetadataField> getTableColumnToFieldMap(
                    StorageContext context) throws BaseTeamsException {
        log.trace(">>getTableColumnToFieldMap()");
        // A non-null entry is returned as is, so the map reflects the field entities as they were
        // when it was first built, until the cache entry is replaced or dropped.
        Map<String, MetadataField> map = (Map<String, MetadataField>)CacheManager
                        .getInstance().getCachedObject("METADATA_INFO",
                                        LEGACY_TABLE_COLUMN_TO_FIELD_MAP_KEY);
        if (map == null) {
            // On a miss the map is built from every field entity the metadata storage manager
            // returns, not from a query in this class.
            MetadataFieldEntity[] fields = MetadataEntityStorageManager
                            .getInstance().retrieveAllFieldEntities(context);
            // Capacity equal to the field count with load factor 1.0 lets all entries fit without
            // the table resizing.
            map = new HashMap<String, MetadataField>(fields.length, 1.0f);
            MetadataField mf;
            for (int i = 0; i < fields.length; i++) {
                mf = fields[i].getMetadataField();
                // A field whose table is T and column is C gets key "T/C"; if two fields share
                // table and column, the later one in the array replaces the earlier.
                map.put(mf.getTableName() + '/' + mf.getColumnName(), mf);
            }

            // Cache it.
            CacheManager.getInstance().setCachedObject("METADATA_INFO",
                            LEGACY_TABLE_COLUMN_TO_FIELD_MAP_KEY, map);
            log.debug("Map added to cache.");
        }
        log.trace("<<getTableColumnToFieldMap()");
        return map;
    }

    /**
     * Retrieves the map of legacy ID to model ID.
     * 
     * @param context
     * @return
     * @throws BaseTeamsException
     */
    public Map/* <Integer,TeamsIdentifier> */retrieveLegacyIdToModelIdMap(
                    StorageContext context) throws BaseTeamsException {
        log.trace(">>retrieveLegacyIdToModelIdMap()");
        // The cached map is shared by every caller, so callers that modify it change what later
        // calls see.
        Map/* <Integer,TeamsIdentifier> */map = (Map/* <Integer,TeamsIdentifier> */)CacheManager
                        .getInstance().getCachedObject("METADATA_INFO",
                                        LEGACY_ID_TO_MODEL_ID_MAP_KEY);
        if (map == null) {
            log.debug("Loading legacy id to model id map...");
            PreparedStatement ps = null;
            ResultSet rs = null;
            try {
                // build query
                String sql = "select id, model_id from models";
                // The models table's own integer id column is the legacy id here, unlike the other
                // loaders, which number rows themselves.
                ps = context.getJDBCConnection().prepareStatement(sql);
                if (log.isDebugEnabled()) {
                    log.debug("Executing SQL " + sql + "...");
                }

                rs = ps.executeQuery(); // execute query
                // The map is created only once the query has run, so a failed query leaves nothing
                // cached and the next call retries.
                map = new HashMap/* <Integer,TeamsIdentifier> */();

                while (rs.next()) {
                    // Column 1 becomes an Integer key and column 2 is wrapped as the model
                    // identifier; a repeated id would keep the last row's model.
                    map.put(new Integer(rs.getInt(1)), new TeamsIdentifier(
                                    rs.getString(2)));
                }
                // Cache it.
                CacheManager.getInstance().setCachedObject("METADATA_INFO",
                                LEGACY_ID_TO_MODEL_ID_MAP_KEY, map);
                log.debug("Map added to cache.");

                rs.close();
                ps.close();
            } catch (SQLException e) {
                // The SQLException is wrapped so callers only handle BaseTeamsException; nothing
                // is cached on this path.
                throw new BaseTeamsException("message.error.default",
                                "database error", e);
            }
        }

        log.trace("<<retrieveLegacyIdToModelIdMap()");
        return map;
    }

    /**
     * Retrieves the map of legacy ID to prompt.
     * 
     * @param context
     * @return
     * @throws BaseTeamsException
     */
    public Map/* <Integer,String> */retrieveLegacyIdToPromptMap(
                    StorageContext context) throws BaseTeamsException {
        log.trace(">>retrieveLegacyIdToPromptMap()");
        // Legacy ids are row positions, starting at 1 for the first row of the query.
        int count = 1;
        Map/* <Integer,String> */map = (Map/* <Integer,String> */)CacheManager
                        .getInstance().getCachedObject("METADATA_INFO",
                                        LEGACY_ID_PROMPT_MAP_KEY);
        if (map == null) {
            log.debug("Loading legacy id to prompt map...");
            PreparedStatement ps = null;
            ResultSet rs = null;
            try {
                // build query
                String sql = "SELECT mf.prompt FROM category_field_map cfm,model_category_map mcm,metadata_fields mf where cfm.field_id=mf.field_id and cfm.category_id=mcm.category_id and mf.IS_ENABLED='Y' order by mcm.model_id, cfm.field_id, cfm.category_id";
                // This join and ORDER BY must stay identical to the ones in
                // getLegacyIdToFieldIdMap and getFieldIdToLegacyIdMapForModel, or the same integer
                // would point to different rows in different maps.
                ps = context.getJDBCConnection().prepareStatement(sql);
                if (log.isDebugEnabled()) {
                    log.debug("Executing SQL " + sql + "...");
                }

                rs = ps.executeQuery(); // execute query
                // LinkedHashMap keeps insertion order, so iterating the map yields prompts in
                // legacy-id order 1, 2, 3...; 500 is only the starting capacity.
                map = new LinkedHashMap/* <Integer,String> */(500);

                while (rs.next()) {
                    // Each row gets the next number, so a field appearing under several categories
                    // or models gets several ids with the same prompt.
                    map.put(new Integer(count++), rs.getString(1));
                }
                // Cache it.
                CacheManager.getInstance().setCachedObject("METADATA_INFO",
                                LEGACY_ID_PROMPT_MAP_KEY, map);
                log.debug("Map added to cache.");

            } catch (SQLException e) {
                throw new BaseTeamsException("message.error.default",
                                "database error", e);
            } finally {
                // The finally block closes the result set and statement whether the load succeeded
                // or threw.
                try {
                    if (rs != null) {
                        rs.close();
                    }
                    if (ps != null) {
                        ps.close();
                    }
                    log.debug("Statement closed.");
                } catch (SQLException e) {
                    // A failure while closing is only logged, so it neither hides the wrapped
                    // query error nor discards a map already built and cached.
                    log.warn("Unable to close statement:" + e, e);
                }
            }
        }

        log.trace("<<retrieveLegacyIdToPromptMap()");
        return map;
    }

    /**
     * Retrieve a map of field IDs for a particular model.
     * 
     * @param modelId
     *            The ID of the model for whom to retrieve the field ID to
     *            legacy ID map.
     * @return the map from field IDs to legacy IDs for the given model, or null
     *         if not found.
     * @throws BaseTeamsException
     */
    public Map/* <TeamsIdentifier,Integer> */getFieldIdToLegacyIdMapForModel(
                    TeamsIdentifier modelId, StorageContext context)
                    throws BaseTeamsException {
        log.debug(">>getFieldIdToLegacyIdMapForModel()");
        // The counter is shared across all models and never reset, so numbers match the row
        // positions used by getLegacyIdToFieldIdMap.
        int count = 1;

        // The cached value is a map from model identifier to that model's field-id-to-legacy-id
        // map; all models are loaded together on the first miss.
        Map/* <TeamsIdentifier,Map<TeamsIdentifier,Integer>> */modelIdToLegacyMap = (Map/* <TeamsIdentifier,Map<TeamsIdentifier,Integer>> */)CacheManager
                        .getInstance().getCachedObject("METADATA_INFO",
                                        FIELD_ID_TO_LEGACY_ID_MAP_KEY);

        if (modelIdToLegacyMap == null) {
            try {
                log.debug("Map not in the cache - loading it...");
                modelIdToLegacyMap = new HashMap/*
                                                 * <TeamsIdentifier,Map<TeamsIdentifier
                                                 * ,Integer>>
                                                 */();
                Statement s = context.getJDBCConnection().createStatement();
                ResultSet rs = s
                                .executeQuery("select cfm.field_id, mcm.model_id "
                                                + "FROM category_field_map cfm, model_category_map mcm, metadata_fields mf where cfm.field_id=mf.field_id and cfm.category_id=mcm.category_id and mf.IS_ENABLED='Y' order by mcm.model_id, cfm.field_id, cfm.category_id");

                // Starting with null makes the first row always open a new per-model map, so
                // modelMap is set before its first put.
                String lastModelId = null;
                HashMap/* <TeamsIdentifier,Integer> */modelMap = null;
                while (rs.next()) {
                    String nextModelId = rs.getString(2);

                    // Because rows are sorted by model_id, each model's rows arrive together; a
                    // change of model id starts a new inner map.
                    if (!nextModelId.equals(lastModelId)) {
                        modelMap = new HashMap/* <TeamsIdentifier,Integer> */();
                        modelIdToLegacyMap.put(new TeamsIdentifier(nextModelId),
                                        modelMap);
                    }

                    // With model A on rows 1 to 3 and model B from row 4, B's first field maps to
                    // 4, not 1. A field repeated within one model (through two categories) keeps
                    // the later, higher number.
                    modelMap.put(new TeamsIdentifier(rs.getString(1)),
                                    new Integer(count++));

                    lastModelId = nextModelId;
                }

                rs.close();
                s.close();
            } catch (SQLException e) {
                // On a query error the exception is thrown before the cache line, so a partly
                // filled map is never stored.
                throw new BaseTeamsException("message.error.default",
                                "database error", e);
            }

            // Cache it.
            CacheManager.getInstance().setCachedObject("METADATA_INFO",
                            FIELD_ID_TO_LEGACY_ID_MAP_KEY, modelIdToLegacyMap);
        }

        log.debug("<<getFieldIdToLegacyIdMapForModel()");
        // Returns null for a model that had no enabled fields in the join, including one not in
        // the tables at all.
        return (Map/* <TeamsIdentifier,Integer> */)modelIdToLegacyMap
                        .get(modelId);
    }

    /**
     * Retrieves the map of legacy IDs to IDs of metadata attributes.
     * 
     * @return The map, which will key by Integer objects.
     */
    public Map/* <Integer,TeamsIdentifier> */getLegacyIdToFieldIdMap(
                    StorageContext context) throws BaseTeamsException {
        log.debug(">>getLegacyIdToFieldIdMap()");
        int count = 1;

        // Check to see if it's in the cache.
        Map/* <Integer,TeamsIdentifier> */ret = (Map/* <Integer,TeamsIdentifier> */)CacheManager
                        .getInstance().getCachedObject("METADATA_INFO",
                                        LEGACY_ID_TO_FIELD_ID_MAP_KEY);

        if (ret == null) {
            try {
                log.debug("Map not in the cache - loading it...");
                // Keys run 1 to n over the query rows; 101 is only the starting capacity.
                ret = new HashMap/* <Integer,TeamsIdentifier> */(101);
                Statement s = context.getJDBCConnection().createStatement();
                ResultSet rs = s
                                .executeQuery("SELECT cfm.field_id FROM category_field_map cfm,model_category_map mcm,metadata_fields mf where cfm.field_id=mf.field_id and cfm.category_id=mcm.category_id and mf.IS_ENABLED='Y' order by mcm.model_id, cfm.field_id, cfm.category_id");

                while (rs.next()) {
                    // Key n holds the field of row n, the same row whose prompt is stored under n
                    // by retrieveLegacyIdToPromptMap; one field id can appear under several keys.
                    ret.put(new Integer(count++),
                                    new TeamsIdentifier(rs.getString(1)));
                }

                rs.close();
                s.close();
            } catch (SQLException e) {
                throw new BaseTeamsException("message.error.default",
                                "database error", e);
            }

            // Cache it.
            CacheManager.getInstance().setCachedObject("METADATA_INFO",
                            LEGACY_ID_TO_FIELD_ID_MAP_KEY, ret);
        }

        log.debug("<<getLegacyIdToFieldIdMap()");
        return ret;
    }

    /**
     * Retrieves the request mapping content types to IDs of metadata
     * attributes.
     * 
     * @return The request, with field IDs set per content type.
     */
    public MetadataBasedOnAssetPropertyRequest getContentTypePropertiesRequest(
                    StorageContext context) throws BaseTeamsException {
        log.debug(">>getContentTypeToFieldIdMap()");

        // Check to see if it's in the cache.
        MetadataBasedOnAssetPropertyRequest ret = (MetadataBasedOnAssetPropertyRequest)CacheManager
                        .getInstance().getCachedObject("METADATA_INFO",
                                        LEGACY_CONTENT_TYPE_PROP_REQ_KEY);

        if (ret == null) {
            try {
                log.debug("Map not in the cache - loading it...");
                // The request describes metadata selected by the asset's "contentType" property,
                // with one array of field ids per content type.
                ret = new MetadataBasedOnAssetPropertyRequest();
                ret.setAssetPropertyName("contentType");
                Statement s = context.getJDBCConnection().createStatement();
                // Sorting by content_type groups each type's rows together, which the grouping
                // loop below relies on.
                ResultSet rs = s
                                .executeQuery("select content_type, property_name from content_type_properties order by content_type");
                // Collects the field ids of the content type currently being read; it is reused
                // for every type and cleared after each flush.
                ArrayList idList = new ArrayList();
                String lastType = null;
                boolean debug = log.isDebugEnabled();
                while (rs.next()) {
                    String type = rs.getString(1);
                    // The property_name column is used directly as the field identifier string.
                    String id = rs.getString(2);

                    if (debug) {
                        log.debug("Processing row for type " + type + ":" + id);
                    }

                    // When the type changes, the finished group is stored under the previous type;
                    // lastType is null on the first row, so nothing is flushed there. Rows
                    // (doc,c),(img,a),(img,b) flush doc=[c] when img first appears.
                    if (!type.equals(lastType) && lastType != null) {
                        ret.setMetadataFieldsForPropertyValue(
                                        lastType,
                                        (TeamsIdentifier[])idList
                                                        .toArray(new TeamsIdentifier[idList
                                                                        .size()]));
                        idList.clear();
                    }

                    idList.add(new TeamsIdentifier(id));
                    lastType = type;
                }

                // Stores the last group, img=[a,b] in the example above; with no rows lastType
                // stays null and the request has no field lists.
                if (lastType != null) {
                    ret.setMetadataFieldsForPropertyValue(lastType,
                                    (TeamsIdentifier[])idList
                                                    .toArray(new TeamsIdentifier[idList
                                                                    .size()]));
                }

                rs.close();
                s.close();
            } catch (SQLException e) {
                throw new BaseTeamsException("message.error.default",
                                "database error", e);
            } catch (SecurityException e) {
                throw new BaseTeamsException("message.error.default",
                                "security error", e);
            } catch (NoSuchMethodException e) {
                throw new BaseTeamsException("message.error.default",
                                "no such method error", e);
            }

            // Cache it.
            CacheManager.getInstance().setCachedObject("METADATA_INFO",
                            LEGACY_CONTENT_TYPE_PROP_REQ_KEY, ret);
        }

        log.debug("<<getContentTypeToFieldIdMap()");
        return ret;
    }

    /**
     * Retrieve valid Metadata status codes for particular metadata field.
     * 
     * @param tableName
     *            table name
     * @param context
     *            storage context
     * @return metadata status codes.
     * @throws BaseTeamsException
     *             throws general exception
     */
    public CodeName[] retrieveMetadataStatusCodes(String tableName,
                    StorageContext context) throws BaseTeamsException {
        log.trace(">>retrieveMetadataStatusCodes()");
        // Stays null only when an exception is thrown, so a normal return is always an array,
        // empty when no row matches.
        CodeName[] codes = null;
        PreparedStatement ps = null;
        ResultSet rs = null;

        try {
            // build query
            String sql = "select status_code, descr from meta_data_status where table_column_name = ? order by status_code";
            ps = context.getJDBCConnection().prepareStatement(sql);
            // The table name is bound as a parameter and matched against table_column_name, so
            // only that key's codes are returned, sorted by status_code.
            ps.setString(1, tableName);
            if (log.isDebugEnabled()) {
                log.debug("Executing SQL " + sql + " with param " + tableName
                                + "...");
            }

            rs = ps.executeQuery(); // execute query

            ArrayList list = new ArrayList();
            while (rs.next()) {
                // Each row becomes a CodeName with the status code as its code and the descr
                // column as its name.
                list.add(new CodeName(rs.getString(1), rs.getString(2)));
            }

            codes = (CodeName[])list.toArray(new CodeName[list.size()]);
        } catch (SQLException e) {
            throw new BaseTeamsException("message.error.default",
                            "database error", e);
        } finally {
            // Closing happens on both success and error; a close failure is logged and the codes
            // are still returned.
            try {
                if (rs != null) {
                    rs.close();
                }
                if (ps != null) {
                    ps.close();
                }
                log.debug("Statement closed.");
            } catch (SQLException e) {
                log.warn("Unable to close statement:" + e, e);
            }
        }

        log.trace("<<retrieveMetadataStatusCodes()");
        return codes;
    }
}
