/*
 * Loads, caches, filters and copies transformer definitions stored through Hibernate, and builds
 * ready-to-use transformer instances from them. retrieveTransformerById keeps loaded entities in a
 * cached map keyed by id, fills in their arguments and argument values, then hands each caller a
 * deep-enough copy with a newly created and initialized Transformer attached.
 * retrieveTransformerInfoEntityByProperty picks one of four named queries from the requested
 * public flag and transformer type, then drops rows in memory by content type, filter mask and
 * import/export role. Content types come from two maps cached in the "TRANSFORMER_INFO" region:
 * one from content type to transformer ids, and its inverse built from it.
 */
package com.eldanex.server.transformer.entity;

import com.eldanex.common.cache.CacheManager;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.server.common.entity.TeamsStorageManager;
import com.eldanex.server.storage.StorageContext;
import com.eldanex.server.transformer.Transformer;
import com.eldanex.transformer.ArgumentDataType;
import com.eldanex.transformer.ArgumentDisplay;
import com.eldanex.transformer.ArgumentOptionType;
import com.eldanex.transformer.TransformerArgument;
import com.eldanex.transformer.TransformerArgumentValue;
import com.eldanex.transformer.TransformerConstants;
import com.eldanex.transformer.TransformerInfo;
import com.eldanex.transformer.TransformerProperties;

import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.HibernateException;
import org.hibernate.Query;
import org.hibernate.Session;

/**
 * Transformer DB operations (insert, update, delete...)
 *
 */
public class TransformerStorageManager implements TeamsStorageManager {
    /**
     * Shared logger; most per-row messages are guarded by isDebugEnabled so string building is
     * skipped when debug output is off.
     */
    private static final Log log = LogFactory.getLog(TransformerStorageManager.class);

    /**
     * Named query used when both the public flag and a specific transformer type are requested; it
     * takes the "public" and "transformerType" parameters.
     */
    private static final String RETRIEVE_TRANSFORMERINFO_BY_PROPERTY_BOTH =
            "com.eldanex.server.transformer.entity.TransformerStorageManager.RETRIEVE_TRANSFORMERINFO_BY_PROPERTY_BOTH";
    /**
     * Named query used when only the public flag is requested; it takes the "public" parameter.
     */
    private static final String RETRIEVE_TRANSFORMERINFO_BY_PROPERTY_PUBLIC =
            "com.eldanex.server.transformer.entity.TransformerStorageManager.RETRIEVE_TRANSFORMERINFO_BY_PROPERTY_PUBLIC";
    /**
     * Named query used when only a specific transformer type is requested; it takes the
     * "transformerType" parameter.
     */
    private static final String RETRIEVE_TRANSFORMERINFO_BY_PROPERTY_TYPE =
            "com.eldanex.server.transformer.entity.TransformerStorageManager.RETRIEVE_TRANSFORMERINFO_BY_PROPERTY_TYPE";
    /**
     * Named query used when neither the public flag nor a type narrows the search, so every
     * filtering step happens in memory afterwards.
     */
    private static final String RETRIEVE_TRANSFORMERINFO_BY_PROPERTY_NONE =
            "com.eldanex.server.transformer.entity.TransformerStorageManager.RETRIEVE_TRANSFORMERINFO_BY_PROPERTY_NONE";
    /**
     * Named query returning ExportTransformerContentTypeEntryEntity rows, each pairing one content
     * type with one transformer id.
     */
    private static final String RETRIEVE_EXPORT_TRANSFORMER_ENTRIES_QUERY =
            "com.eldanex.server.transformer.entity.TransformerStorageManager.RETRIEVE_EXPORT_TRANSFORMER_CONTENT_TYPE_MAP_QUERY";
    /**
     * Named query for the arguments of one transformer, bound by its "legacyId" parameter.
     */
    private static final String RETRIEVE_TRANSFORMER_ARGS =
            "com.eldanex.server.transformer.entity.TransformerStorageManager.RETRIEVE_TRANSFORMER_ARGS";
    private static final String RETRIEVE_ARG_DATA_TYPES =
            "com.eldanex.server.transformer.entity.TransformerStorageManager.RETRIEVE_ARG_DATA_TYPES";
    private static final String RETRIEVE_ARG_DISPLAYS =
            "com.eldanex.server.transformer.entity.TransformerStorageManager.RETRIEVE_ARG_DISPLAYS";
    private static final String RETRIEVE_ARG_OPTION_TYPES =
            "com.eldanex.server.transformer.entity.TransformerStorageManager.RETRIEVE_ARG_OPTION_TYPES";
    /**
     * Named query for argument values, bound by both "transformerId" and "transformerArgumentId"
     * as numeric ids.
     */
    private static final String RETRIEVE_ARG_VALUES =
            "com.eldanex.server.transformer.entity.TransformerStorageManager.RETRIEVE_ARG_VALUES";
    /**
     * Named query returning every TransformerInfoEntity; used only to build the legacy-to-current
     * id map.
     */
    private static final String RETRIEVE_ALL_TRANSFORMERS =
            "com.eldanex.server.transformer.entity.TransformerStorageManager.RETRIEVE_ALL_TRANSFORMERS";

    /**
     * Key of the id-to-entity map in the "TRANSFORMER_INFO" cache region; clearLocalCache removes
     * only this key.
     */
    public static final String TRANSFORMERS_CACHE_KEY = TransformerStorageManager.class.getName() + "-" + "TRANSFORMERS_KEY";
    /**
     * Key of the transformer-id-to-content-types map, which getTransformerToContentTypeMap derives
     * from the map stored under the next key.
     */
    private static final String TRANSFORMER_TO_CONTENT_TYPE_MAP_CACHE_KEY = TransformerStorageManager.class.getName() + "TRANSFORMER_TO_CONTENT_TYPE_MAP_KEY";
    /**
     * Key of the content-type-to-transformer-ids map read from the export entries query.
     */
    private static final String CONTENT_TYPE_TO_EXPORT_TRANSFORMER_MAP_CACHE_KEY = TransformerStorageManager.class.getName() + "CONTENT_TYPE_TO_EXPORT_TRANSFORMER_MAP_KEY";

    public static final int WEB_FILTER_MASK = 192;

    /**
     * Private constructor: every operation here is static, and clearLocalCache is the only
     * instance method.
     */
    private TransformerStorageManager() {
    }

    /**
     * Add transformer info to database and return the transformer id.
     *
     * @param transformerInfoEntiy
     * @return {@link TeamsIdentifier}
     */
    public static TeamsIdentifier addTransformerInfo(TransformerInfoEntity transformerInfoEntiy,
            StorageContext storageContext) throws BaseTeamsException {

        // The entity is saved in the caller's session, so the insert becomes permanent only when
        // that session's transaction commits.
        Session session = storageContext.getHibernateSession();
        Serializable serializable = session.save(transformerInfoEntiy);
        // The generated key is cast to String, so the mapping must assign string identifiers; any
        // other key type fails here with ClassCastException.
        TeamsIdentifier id = new TeamsIdentifier((String) serializable);
        // Writing the new id back keeps the in-memory TransformerInfo in step with the saved row,
        // so callers can use the entity right away.
        transformerInfoEntiy.getTransformerInfo().setId(id);

        return id;
    }

    /**
     * Different from retrieveTransformerInfoEntityBy* in that this method,
     * all the required configuration properties of the Transformer are loaded
     * into memory and cloned. Caching is also applied to avoid going back to the DB over and over again.
     *
     * @param transformerId
     * @param context
     * @return
     * @throws BaseTeamsException
     */
    public static TransformerInfoEntity retrieveTransformerById(TeamsIdentifier transformerId, StorageContext context)
            throws BaseTeamsException {
        log.trace(">>retrieveDatasourceById()");
        // The cache may have been emptied by clearLocalCache or by the cache itself, so a missing
        // map is recreated below rather than treated as an error.
        Map<TeamsIdentifier, TransformerInfoEntity> transformerMap = (Map<TeamsIdentifier, TransformerInfoEntity>)CacheManager.getInstance().
                getCachedObject("TRANSFORMER_INFO", TRANSFORMERS_CACHE_KEY);

        if (transformerMap == null) {
            // A ConcurrentHashMap is used because the same cached map is read and written by every
            // thread that calls this method.
            transformerMap = new ConcurrentHashMap<TeamsIdentifier, TransformerInfoEntity>();
            CacheManager.getInstance().setCachedObject(
                    "TRANSFORMER_INFO", TRANSFORMERS_CACHE_KEY, transformerMap);
        }

        // A cache hit skips the database and argument loading entirely, but still passes through
        // cloning and creates a new Transformer below.
        TransformerInfoEntity ret = transformerMap.get(transformerId);
        if (ret == null) {
            if (log.isDebugEnabled()) {
                log.debug("Loading datasource for id "+transformerId);
            }
            try {
                Session s = context.getHibernateSession();
                // Hibernate's get returns null for an unknown key instead of throwing, which is
                // why the explicit check follows.
                ret = (TransformerInfoEntity) s.get(TransformerInfoEntity.class, transformerId.asString());

                if (ret == null) {
                    // This exception is not a HibernateException, so it passes through the catch
                    // below unchanged and reaches the caller with its own message key.
                    throw new BaseTeamsException("message.error.transformer.invalid-id",
                            "Invalid transformer id: " + transformerId, transformerId );
                }
                if (log.isDebugEnabled()) {
                    log.debug("Transformer loaded.");
                }
                // Need to attach/set configuration attributes
                retrieveTransformerArgs(ret, context);

                // Cache the object.
                transformerMap.put(transformerId, ret);
            } catch (HibernateException e) {
                // Any Hibernate failure during loading becomes a generic database error, and
                // nothing is cached for this id.
                throw new BaseTeamsException("message.error.common.database.error", "database error", e);
            }
        }

        //Perform initialization: Create an instance of the transformer and then
        //Initialize it with the specified configuration parameters.
        try {
            // Each caller gets its own copy, so the initialize call and setTransformer below
            // change only the copy and never the shared cached entity.
            ret = (TransformerInfoEntity)clone(ret);

            // A fresh instance of the configured implementation class is created on every call;
            // the class needs an accessible no-argument constructor, or one of the exceptions
            // below is thrown.
            Transformer transformer = (Transformer)Class.forName(ret.getImplementationClass()).newInstance();
            log.debug("Class created.");
            // The transformer receives the cloned TransformerInfo and the cloned configuration
            // map, so it cannot alter the cached values through them.
            transformer.initialize(ret.getTransformerInfo(), ret.getConfigurationAttributesMap());
            log.debug("Class initialized.");
            ret.setTransformer(transformer);
        } catch (InstantiationException e) {
            // Each reflection failure is logged with the implementation class name and rethrown
            // under the internal-processing error key.
            String msg = new StringBuffer()
                    .append("InstantiationException for class ").
                    append(ret.getImplementationClass())
                    .append(':')
                    .append(e).toString();
            log.error(msg, e);
            throw new BaseTeamsException("message.error.common.internal-processing-error", msg, e);
        } catch (IllegalAccessException e) {
            String msg = new StringBuffer()
                    .append("IllegalAccessException for class ").
                    append(ret.getImplementationClass())
                    .append(':')
                    .append(e).toString();
            log.error(msg, e);
            throw new BaseTeamsException("message.error.common.internal-processing-error", msg, e);
        } catch (ClassNotFoundException e) {
            String msg = new StringBuffer()
                    .append("ClassNotFoundException for class ").
                    append(ret.getImplementationClass())
                    .append(':')
                    .append(e).toString();
            log.error(msg, e);
            throw new BaseTeamsException("message.error.common.internal-processing-error", msg, e);
        } catch (Exception e) {
            // This branch catches everything else thrown in the try block, including the
            // InvocationTargetException and NoSuchMethodException that clone can raise and any
            // exception from initialize.
            String msg = new StringBuffer()
                    .append("Unable to clone TransformerInfoEntity ").
                    append(ret.getImplementationClass())
                    .append(':')
                    .append(e).toString();
            log.error(msg, e);
            throw new BaseTeamsException("message.error.common.internal-processing-error", msg, e);

        }
        log.trace("<<retrieveDatasourceById()");

        return ret;
    }

    /** {@inheritDoc} */
    public void clearLocalCache() {
        log.info("::clearLocalCache()");
        // Only the per-id transformer map is removed; the two content-type maps stay cached under
        // their own keys.
        CacheManager.getInstance().removeCachedObject("TRANSFORMER_INFO", TRANSFORMERS_CACHE_KEY);
    }

    /**
     * Retrieve all TransformerInfo objects that match the configurable aspects of the supplied
     * TransformerProperties argument.
     * @param properties TransformerProperties
     * @param context
     * @return A collection of transformer info objects ... should be empty, never null.
     * @throws BaseTeamsException
     */
    public static Collection<TransformerInfo> retrieveTransformerInfoByProperty(TransformerProperties properties,
                                                                                   StorageContext context)
            throws BaseTeamsException {
        log.trace(">>>RetrieveTransformerInfoByProperty");
        if (log.isDebugEnabled()) {
            log.debug("Input Properties: "+properties.toString());
        }
        // The result list is always created, so callers get an empty collection rather than null
        // when nothing matches.
        Collection<TransformerInfo> infoList = new ArrayList<>();
        // All filtering happens in the entity method; this method only unwraps each
        // TransformerInfo in the same order.
        Collection<TransformerInfoEntity> entityList = retrieveTransformerInfoEntityByProperty(properties, context);
        if (entityList != null) {
            Iterator iterator = entityList.iterator();
            while (iterator.hasNext()) {
                TransformerInfoEntity infoEntity = (TransformerInfoEntity)iterator.next();
                TransformerInfo transformerInfo = infoEntity.getTransformerInfo();
                infoList.add(transformerInfo);
                if (log.isDebugEnabled()) {
                    log.debug("Returning TransformerInfo: "+transformerInfo.toString());
                }
            }
        }
        log.trace("<<<RetrieveTransformerInfoByProperty");
        return infoList;
    }

    /**
     * Retrieve all TransformerInfoEntity objects that match the configurable aspects of the supplied
     * TransformerProperties argument.
     * @param properties TransformerProperties
     * @param context
     * @return A collection of transformer info objects ... should be empty, never null.
     * @throws BaseTeamsException
     */
    public static Collection<TransformerInfoEntity> retrieveTransformerInfoEntityByProperty(TransformerProperties properties,
                                                                                               StorageContext context)
            throws BaseTeamsException {
        log.trace(">>>RetrieveTransformerInfoEntityByProperty");
        if (log.isDebugEnabled()) {
            log.debug("Input Properties: "+properties.toString());
        }
        // Matches collect here in query order; rows rejected by a filter are skipped with
        // continue.
        Collection<TransformerInfoEntity> entityList = new ArrayList<>();

        boolean usePublic = false;
        boolean useTransformType = false;
        boolean includeDetail = false;
        boolean useContentType = false;
        String ispublic = null;
        String transformType = null;
        String[] contentTypes = null;
        int filterMask = 0;

        // Only PUBLIC ("Y") and PRIVATE ("N") add a public condition; a null flag or any other
        // value leaves public status unfiltered.
        TransformerConstants.PUBLIC_FLAG publicFlag = properties.getPublicFlag();
        usePublic = false;
        if (publicFlag != null) {
            if (publicFlag == TransformerConstants.PUBLIC_FLAG.PUBLIC) {
                usePublic = true;
                ispublic = "Y";
            } else if (publicFlag == TransformerConstants.PUBLIC_FLAG.PRIVATE) {
                usePublic = true;
                ispublic = "N";
            }
        }
        if (log.isDebugEnabled()) {
            log.debug("UsePublic flag ["+usePublic+"], IsPublic value ["+ispublic+"].");
        }

        TransformerConstants.TRANSFORMER_TYPE xformType = properties.getTransformerType();

        useTransformType = false;
        // ALL and BOTH, like null, mean "any type", so only a specific type makes the query filter
        // on it.
        if (xformType != null
                && !TransformerConstants.TRANSFORMER_TYPE.ALL.equals(xformType)
                && !TransformerConstants.TRANSFORMER_TYPE.BOTH.equals(xformType)) {
            useTransformType = true;
            transformType = xformType.getStringValue();
        }
        if (log.isDebugEnabled()) {
            log.debug("UseTransformType flag ["+useTransformType+"], "+
                      "TransformType Value ["+transformType+"].");

        }

        TransformerConstants.TRANSFORMER_DETAIL transformerDetail = properties.getLevelOfDetail();
        includeDetail = false;
        // Arguments are loaded only for the FULL level of detail, because each transformer's
        // argument load runs several more queries.
        if (transformerDetail != null
                && transformerDetail == TransformerConstants.TRANSFORMER_DETAIL.FULL) {
            includeDetail = true;
        }
        if (log.isDebugEnabled()) {
            log.debug("Include Detail (attributes) flag ["+includeDetail+"].");
        }

        contentTypes = properties.getContentTypes();
        useContentType = false;
        // A null or empty content type array turns off content type matching, so every transformer
        // passes that step.
        if (contentTypes != null
                && contentTypes.length > 0) {
            useContentType = true;
        }
        if (log.isDebugEnabled()) {
            log.debug("Use Content Types to match against ["+useContentType+"].");
        }

        // A mask of zero or less turns off the mask test further down.
        filterMask = properties.getFilterMask();
        String queryName = null;

        // The four named queries cover every combination of the two database-side conditions, from
        // both to neither.
        if (usePublic && useTransformType) {
            queryName = RETRIEVE_TRANSFORMERINFO_BY_PROPERTY_BOTH;
        } else if (usePublic) {
            queryName = RETRIEVE_TRANSFORMERINFO_BY_PROPERTY_PUBLIC;
        } else if (useTransformType) {
            queryName = RETRIEVE_TRANSFORMERINFO_BY_PROPERTY_TYPE;
        } else {
            queryName = RETRIEVE_TRANSFORMERINFO_BY_PROPERTY_NONE;
        }
        if (log.isDebugEnabled()) {
            log.debug("Query Name ["+queryName+"].");
        }

        try {
            Session hibersession = context.getHibernateSession();
            Query query = hibersession.getNamedQuery(queryName);
            // Parameters are bound with the same branching used to choose the query, so each query
            // gets exactly the parameters it declares.
            if (usePublic && useTransformType) {
                query.setString("public", ispublic);
                query.setString("transformerType", transformType);
            } else if (usePublic) {
                query.setString("public", ispublic);
            } else if (useTransformType) {
                query.setString("transformerType", transformType);
            }
            List queryResults = query.list();
            if (queryResults != null) {
                for (int i = 0; i < queryResults.size(); i++) {
                    // These are the entities returned by the query, not clones, and the steps
                    // below add content types and arguments to them directly.
                    TransformerInfoEntity infoEntity = (TransformerInfoEntity)queryResults.get(i);
                    log.debug("Checking transformer ["+
                              infoEntity.getTransformerInfo().getId()+
                              "] to see if it should be returned.");
                    // Content types are always attached, even without a content type filter, so
                    // callers see them on every returned TransformerInfo.
                    retrieveTransformerContentTypes(infoEntity, context);
                    if (includeDetail) {
                        retrieveTransformerArgs(infoEntity, context);
                    }
                    if (useContentType) {
                        // matchContentTypes uses the export content types set just above, so this
                        // call must stay after retrieveTransformerContentTypes.
                        if (!matchContentTypes(infoEntity, contentTypes)) {
                            log.debug("Does not match content type. Skipping.");
                            continue;
                        }
                        log.debug("Does match content type. Keeping.");
                    }
                    if (filterMask > 0) {
                        Integer entityFilterMaskValue = infoEntity.getTransformerInfo().getFilterMask();
                        int entityFilterMask =
                                (entityFilterMaskValue == null) ? 0 : entityFilterMaskValue;
                        log.debug("Comparing requested transformation filter mask ["+
                                  filterMask+
                                  ","+
                                  Integer.toBinaryString(filterMask)+
                                  "] with transformation entity filter mask ["+
                                  entityFilterMask+
                                  ","+
                                  Integer.toBinaryString(entityFilterMask)+
                                  "].");
                        // A transformer is kept when the two masks share at least one bit: request
                        // 6 (binary 110) with entity 4 (100) gives 4 and is kept, while entity 1
                        // (001) gives 0 and is skipped.
                        if ((filterMask & entityFilterMask) == 0) {
                            log.debug("Entity filter mask does not match requested filter mask. Skipping.");
                            continue;
                        }
                        log.debug("Entity filter mask does match requested filter mask. keeping.");
                    } else {
                        log.debug("Not using transformation filter mask (because it is set to zero).");
                    }
                    // Each "only" flag, when set, requires the matching role; with both set, a
                    // transformer must be both an export and an import transformer to be kept.
                    if (!properties.isExportTransformerOnly() ||
                            infoEntity.getTransformerInfo().isExportTransformer()) {
                        if (!properties.isImportTransformerOnly() ||
                                infoEntity.getTransformerInfo().isImportTransformer()) {
                            entityList.add(infoEntity);
                        }
                    }
                }
            }
        } catch (HibernateException e) {
            // A Hibernate failure while querying or loading lookup data aborts the whole search,
            // and no partial list is returned.
            throw new BaseTeamsException("message.error.common.database.error", "database error", e);
        }
        log.trace("<<<RetrieveTransformerInfoEntityByProperty");
        return entityList;
    }


    /**
     * Sets a java.util.Set of java.lang.String containing the
     * content types associated with the transformer (taken from the cached
     * transformer to content type map) on the 'exportContentTypes' list of the
     * encapsulated TransformerInfo object
     * @param infoEntity
     * @throws BaseTeamsException
     */
    private static void retrieveTransformerContentTypes(TransformerInfoEntity infoEntity, StorageContext context)
            throws BaseTeamsException {
        log.trace(">>>RetrieveTransformerContentTypes");
        // The inverted map is cached, so after the first call this costs one lookup per entity.
        Map<TeamsIdentifier, Set<String>> map = getTransformerToContentTypeMap(context);
        // The entity's raw id is wrapped as a TeamsIdentifier because the map's keys were built
        // that way from the export entries.
        TeamsIdentifier transId = new TeamsIdentifier(infoEntity.getId());
        Set<String> contentTypes = map.get(transId);
        // A transformer with no export entries gets null here, and matchContentTypes treats null
        // as matching every requested content type.
        infoEntity.getTransformerInfo().setExportContentTypes(contentTypes);
        if (log.isDebugEnabled()) {
            log.debug("Transformer id ["+
                      transId+
                      "] content types ["+
                      (contentTypes == null ? "" : StringUtils.join(contentTypes.iterator(), ","))+
                      "].");
        }
        log.trace("<<<RetrieveTransformerContentTypes");
    }

    private static Map<TeamsIdentifier, Set<String>> getTransformerToContentTypeMap(StorageContext context) throws BaseTeamsException {
        log.trace(">>>GetTransformerToContentTypeMap");
        // The inverse map is cached separately from the map it is built from, so each one is
        // rebuilt only when it is missing from the cache.
        Map<TeamsIdentifier, Set<String>> map  = (Map<TeamsIdentifier, Set<String>>)CacheManager.getInstance().
                getCachedObject("TRANSFORMER_INFO", TRANSFORMER_TO_CONTENT_TYPE_MAP_CACHE_KEY);
        if (map == null) {
            log.debug("Need to read content type map from database.");
            map = new HashMap<TeamsIdentifier, Set<String>>();
            // This call may itself come from the cache; the loop below only inverts it.
            Map<String, Set<TeamsIdentifier>> contentTypeMap = retrieveContentTypeToExportTransformerMap(context);
            TeamsIdentifier id = null;
            String contentType =  null;
            Set<String> contentTypeList = null;
            // Inverting turns {"text/xml": {A, B}, "text/csv": {A}} into {A: {"text/xml",
            // "text/csv"}, B: {"text/xml"}}.
            for (Map.Entry<String, Set<TeamsIdentifier>> entry : contentTypeMap.entrySet()) {
                contentType = entry.getKey();
                for (TeamsIdentifier t : entry.getValue()) {
                    id = t;
                    contentTypeList = map.get(id);
                    // A transformer's set is created the first time its id appears, then reused
                    // for each further content type listed for it.
                    if (contentTypeList == null) {
                        contentTypeList = new HashSet<String>();
                        map.put(id, contentTypeList);
                    }
                    contentTypeList.add(contentType);
                    if (log.isDebugEnabled()) {
                        log.debug("Added content type ["+contentType+
                                "] to set associated with transformer id ["+id+"]");
                    }
                }

            }
            // The finished map is cached under its own key, and later calls return it without
            // going back to the export entries.
            CacheManager.getInstance().setCachedObject(
                    "TRANSFORMER_INFO", TRANSFORMER_TO_CONTENT_TYPE_MAP_CACHE_KEY, map);
        } else {
            log.debug("Returning content type map from cache.");
        }
        log.trace("<<<GetTransformerToContentTypeMap");
        return map;
    }

    public static Map<String, Set<TeamsIdentifier>> retrieveContentTypeToExportTransformerMap(StorageContext context)
            throws BaseTeamsException {
        log.trace(">>>RetrieveContentTypeToExportTransformerMap");
        // The cached map is returned as it is, so a caller changing it changes what every later
        // call sees.
        Map<String, Set<TeamsIdentifier>> map =
                (Map<String, Set<TeamsIdentifier>>)CacheManager.getInstance().
                        getCachedObject("TRANSFORMER_INFO",
                                CONTENT_TYPE_TO_EXPORT_TRANSFORMER_MAP_CACHE_KEY);
        if (map == null) {
            log.info("Loading content type to export transformer map from database.");
            map = new HashMap<String, Set<TeamsIdentifier>>();
            Session session = context.getHibernateSession();
            // The named query is looked up before the try block, so only a failure in query.list()
            // is turned into the load-failed exception.
            Query query = session.getNamedQuery(RETRIEVE_EXPORT_TRANSFORMER_ENTRIES_QUERY);
            List<ExportTransformerContentTypeEntryEntity> entryList = null;
            try {
                entryList = query.list();
            } catch (HibernateException he) {
                throw new BaseTeamsException("message.error.transformer.load-transformer-info-failed",
                        "Unable to load export transformer configuration data: "+he.getMessage(), he);
            }
            TeamsIdentifier id = null;
            String contentType = null;
            Set<TeamsIdentifier> transList = null;
            // Rows are grouped by content type: for example rows (text/xml, A), (text/xml, B) and
            // (text/csv, A) give {"text/xml": {A, B}, "text/csv": {A}}.
            for (ExportTransformerContentTypeEntryEntity entry : entryList) {
                contentType = entry.getContentType();
                transList = map.get(contentType);
                // A content type's set is created on its first row and reused for every later row
                // with the same content type.
                if (transList == null) {
                    transList = new HashSet<TeamsIdentifier>();
                    map.put(contentType, transList);
                }
                transList.add(new TeamsIdentifier(entry.getTransformerId()));
                if (log.isDebugEnabled()) {
                    log.debug("Added transformer id ["+entry.getTransformerId()+"] to content type ["
                        +contentType+
                            "] set.");
                }
            }
            // Only a fully built map is cached; if the query fails above, nothing is stored and
            // the next call tries again.
            CacheManager.getInstance().setCachedObject(
                    "TRANSFORMER_INFO", CONTENT_TYPE_TO_EXPORT_TRANSFORMER_MAP_CACHE_KEY, map);
        } else {
            log.info("Loading content type to export transformer map from cache.");
        }
        log.trace("<<<RetrieveContentTypeToExportTransformerMap");
        return map;
    }

    /**
     * This method assumes that the TransformerInfo object's exportContentTypes list has already been populated.
     * A transformer without export content types matches everything.
     * @param infoEntity
     * @param contentTypes
     * @return
     */
    private static boolean matchContentTypes(TransformerInfoEntity infoEntity, String[] contentTypes) {
        log.trace(">>>RetrieveTransformerContentTypes");
        // The answer is true when any of the entity's content types equals any requested one,
        // ignoring case; for example entity {"TEXT/XML"} with request ["text/xml", "text/csv"]
        // gives true.
        boolean doesMatch = false;
        Collection<String> entityContentTypes = infoEntity.getTransformerInfo().getExportContentTypes();
        // contentTypes must not be null here; the only caller passes it just when the array is
        // non-empty.
        if (entityContentTypes != null && !entityContentTypes.isEmpty()) {
            Iterator iterator = entityContentTypes.iterator();
            while (iterator.hasNext()) {
                String entityContentType = (String)iterator.next();
                // The loops go on after a match; this only costs time, because doesMatch can never
                // go back to false.
                for (int i = 0; i < contentTypes.length; i++) {
                    String contentType = contentTypes[i];
                    if (entityContentType.equalsIgnoreCase(contentType)) {
                        doesMatch = true;
                    }
                }
            }
        } else {
            // A transformer without export content types has no restriction, so it matches any
            // request.
            doesMatch = true;
        }
        log.trace("<<<RetrieveTransformerContentTypes");
        return doesMatch;
    }

    private static void retrieveTransformerArgs(TransformerInfoEntity infoEntity, StorageContext context) throws BaseTeamsException {
        log.trace(">>>RetrieveTransformerAttributes");
        // The three lookup maps are read from the database on every call, not cached, so each
        // argument load runs three queries before the argument query.
        Map<Long, ArgumentDataType> dataTypeMap = retrieveArgDataTypeMap(context);
        Map<Long, ArgumentOptionType> optionTypeMap = retrieveArgOptionTypeMap(context);
        Map<Long, ArgumentDisplay> displayMap = retrieveArgDisplayMap(context);
        try {
            Session hibersession = context.getHibernateSession();
            Query query = hibersession.getNamedQuery(RETRIEVE_TRANSFORMER_ARGS);
            // Arguments are found by the transformer's legacy integer id, not by its current
            // identifier.
            query.setInteger("legacyId", infoEntity.getTransformerInfo().getLegacyId());
            List resultList = query.list();
            // With no argument rows, setArguments is never called, so any arguments already on the
            // TransformerInfo stay as they were.
            if (resultList != null && resultList.size() > 0) {
                List<TransformerArgument> attributes = new ArrayList<TransformerArgument>();
                for (int i = 0; i < resultList.size(); i++) {
                    TransformerArgumentEntity attributeEntity = (TransformerArgumentEntity)resultList.get(i);
                    // The entity turns its stored type, option and display references into objects
                    // through the three lookup maps.
                    TransformerArgument attribute =
                            attributeEntity.getTransformerArgument(dataTypeMap,
                            optionTypeMap, displayMap);
                    // Values are loaded with one more query per argument, so a transformer with n
                    // arguments runs n value queries here.
                    retrieveTransformerArgValues(attribute, context);
                    attributes.add(attribute);
                }
                // The new list replaces the TransformerInfo's arguments as a whole.
                infoEntity.getTransformerInfo().setArguments(attributes);
            }
        } catch (HibernateException e) {
            throw new BaseTeamsException("message.error.common.database.error", "database error", e);
        }
        log.trace("<<<RetrieveTransformerAttributes");
    }

    private static void retrieveTransformerArgValues(TransformerArgument arg, StorageContext context)
            throws BaseTeamsException {
        log.trace(">>>RetrieveTransformerAttributeValues.");
        // Both ids are taken in their numeric form because the values query binds them as longs.
        long transformerId = arg.getTransformerId().getTeamsNumberId();
        long transformerArgId = arg.getId().getTeamsNumberId();
        log.debug("TransformerId ["+transformerId+"], "+
                  "TransformerArgumentId ["+transformerArgId+"].");
        try {
            Session hibersession = context.getHibernateSession();
            Query query = hibersession.getNamedQuery(RETRIEVE_ARG_VALUES);
            query.setLong("transformerId", transformerId);
            query.setLong("transformerArgumentId", transformerArgId);
            Collection<TransformerArgumentValue> attrValues;
            attrValues = null;
            List resultList = query.list();
            // With no value rows, setValues is never called, so the argument keeps whatever values
            // it already had.
            if (resultList != null && resultList.size() > 0) {
                log.debug("Count of Transformer Attribute Values is ["+
                        resultList.size()+
                        "].");
                attrValues = new ArrayList<TransformerArgumentValue>();
                for (int i = 0; i < resultList.size(); i++) {
                    TransformerArgumentValueEntity entity = (TransformerArgumentValueEntity)resultList.get(i);
                    // Values are added in the order the query returns them.
                    attrValues.add(entity.getTransformerAttributeValue());
                }
                arg.setValues(attrValues);
            } else {
                log.debug("No Transformer Attribute Values.");
            }
        } catch (HibernateException e) {
            throw new BaseTeamsException("message.error.common.database.error", "database error", e);
        }
        log.trace("<<<RetrieveTransformerAttributeValues");
    }

    private static Map<Long, ArgumentDataType> retrieveArgDataTypeMap(StorageContext context)
            throws BaseTeamsException {
        log.trace(">>>retrieveArgDataTypeMap");
        // The result is keyed by each data type's own id, so two rows with the same id leave only
        // the later one in the map.
        Map<Long, ArgumentDataType> returnMap = new HashMap<Long, ArgumentDataType>();
        try {
            Session hibersession = context.getHibernateSession();
            Query query = hibersession.getNamedQuery(RETRIEVE_ARG_DATA_TYPES);
            List resultList = query.list();
            if (resultList != null && resultList.size() > 0) {
                for (int i = 0; i < resultList.size(); i++) {
                    ArgumentDataTypeEntity dataTypeEntity = (ArgumentDataTypeEntity)resultList.get(i);
                    ArgumentDataType dataType = dataTypeEntity.getAttributeDataType();
                    returnMap.put(dataType.getId(),dataType);
                }
            }
        } catch (HibernateException e) {
            throw new BaseTeamsException("message.error.common.database.error", "database error", e);
        }
        log.trace("<<<retrieveArgDataTypeMap");
        return returnMap;
    }

    private static Map<Long, ArgumentOptionType>
    retrieveArgOptionTypeMap(StorageContext context)  throws BaseTeamsException {
        log.trace(">>>RetrieveAttributeOptionTypeMap");
        // The result is keyed by each option type's own id, so two rows with the same id leave
        // only the later one in the map.
        Map<Long, ArgumentOptionType> returnMap = new HashMap<Long, ArgumentOptionType>();
        try {
            Session hibersession = context.getHibernateSession();
            Query query = hibersession.getNamedQuery(RETRIEVE_ARG_OPTION_TYPES );
            List resultList = query.list();
            if (resultList != null && resultList.size() > 0) {
                for (int i = 0; i < resultList.size(); i++) {
                    ArgumentOptionTypeEntity optionTypeEntity = (ArgumentOptionTypeEntity)resultList.get(i);
                    ArgumentOptionType dataType = optionTypeEntity.getArgumentOptionType();
                    returnMap.put(dataType.getId(),dataType);
                }
            }
        } catch (HibernateException e) {
            throw new BaseTeamsException("message.error.common.database.error", "database error", e);
        }
        log.trace("<<<RetrieveAttributeOptionTypeMap");
        return returnMap;
    }

    private static Map<Long, ArgumentDisplay>
    retrieveArgDisplayMap(StorageContext context)  throws BaseTeamsException {
        log.trace(">>>RetrieveAttributeDisplayMap");
        // The result is keyed by each display's own id, so two rows with the same id leave only
        // the later one in the map.
        Map<Long, ArgumentDisplay> returnMap = new HashMap<Long, ArgumentDisplay>();
        try {
            Session hibersession = context.getHibernateSession();
            Query query = hibersession.getNamedQuery(RETRIEVE_ARG_DISPLAYS);
            List resultList = query.list();
            if (resultList != null && resultList.size() > 0) {
                for (int i = 0; i < resultList.size(); i++) {
                    ArgumentDisplayEntity displayEntity = (ArgumentDisplayEntity)resultList.get(i);
                    ArgumentDisplay dataType = displayEntity.getArgumentDisplay();
                    returnMap.put(dataType.getId(),dataType);
                }
            }
        } catch (HibernateException e) {
            throw new BaseTeamsException("message.error.common.database.error", "database error", e);
        }
        log.trace("<<<RetrieveAttributeDisplayMap");
        return returnMap;
    }

    /**
     * Maps the legacy id of every transformer to its current identifier.
     * @param context
     * @return
     * @throws BaseTeamsException
     */
    public static Map<Integer, TeamsIdentifier> retrieveLegacyTransformerIdMap(StorageContext context)
            throws BaseTeamsException {
        log.trace(">>>RetrieveLegacyTransformerIdMap");
        // An empty map is returned when there are no transformers, never null.
        Map<Integer, TeamsIdentifier> idMap = new HashMap<Integer, TeamsIdentifier>();
        try {
            Session hibersession = context.getHibernateSession();
            Query query = hibersession.getNamedQuery(RETRIEVE_ALL_TRANSFORMERS);
            List resultList = query.list();
            if (resultList != null && resultList.size() > 0) {
                for (int i = 0; i < resultList.size(); i++) {
                    TransformerInfoEntity transformerEntity = (TransformerInfoEntity)resultList.get(i);
                    Integer legacyId = transformerEntity.getTransformerInfo().getLegacyId();
                    TeamsIdentifier modernId = transformerEntity.getTransformerInfo().getId();
                    // If two transformers share a legacy id, the one later in the query results
                    // wins.
                    idMap.put(legacyId,modernId);
                }
            }
        } catch (HibernateException e) {
            throw new BaseTeamsException("message.error.common.database.error", "database error", e);
        }
        log.trace("<<<RetrieveLegacyTransformerIdMap");
        return idMap;
    }

    //////////////////////////////////////////////////////////////////
    //  Clone
    //////////////////////////////////////////////////////////////////

    private static TransformerInfoEntity clone(TransformerInfoEntity source)
            throws IllegalAccessException, InstantiationException,
                    InvocationTargetException, NoSuchMethodException {
        // A null source gives a null clone.
        TransformerInfoEntity clone = null;

        if (source != null) {
            // BeanUtils.cloneBean builds a new instance and copies properties by reference, so the
            // nested parts that callers change are replaced with copies below.
            clone = (TransformerInfoEntity)BeanUtils.cloneBean(source);

            // The configuration map gets its own copy because it is passed to
            // Transformer.initialize, and the transformer must not affect the cached entity
            // through it.
            Map<String, String> clonedMap = cloneMap(source.getConfigurationAttributesMap());
            clone.setConfigurationAttributesMap(clonedMap);

            // The TransformerInfo is copied down to its argument values; its other properties,
            // including the export content types set, remain shared with the cached entity.
            TransformerInfo transformerInfo = cloneTransformerInfo(source.getTransformerInfo());
            clone.setTransformerInfo(transformerInfo);
        }

        return clone;
    }

    private static Map<String, String> cloneMap(Map<String, String> source) {
        Map<String, String> clone = null;
        if (source != null) {
            // Keys and values are copied one by one into a new HashMap; a null source map stays
            // null.
            clone = new HashMap<>();
            Set<String> keys = (source).keySet();
            for (String key : keys) {
                clone.put(key, source.get(key));
            }
        }
        return clone;
    }

    private static TransformerInfo cloneTransformerInfo(TransformerInfo source)
            throws IllegalAccessException, InstantiationException,
            InvocationTargetException, NoSuchMethodException {

        // The source must not be null here, unlike the other clone helpers, which check for null
        // first.
        TransformerInfo clone = (TransformerInfo)BeanUtils.cloneBean(source);
        // Only the argument list is rebuilt; the other properties keep the references that
        // cloneBean copied.
        List<TransformerArgument> attributes = cloneTransformerArgumentList(source.getArguments());
        clone.setArguments(attributes);

        return clone;
    }

    private static List<TransformerArgument>
        cloneTransformerArgumentList(List<TransformerArgument> source)
            throws IllegalAccessException, InstantiationException,
            InvocationTargetException, NoSuchMethodException {
        List<TransformerArgument> clone = null;
        if (source != null) {
            clone = new ArrayList<>();
            TransformerArgument clonedArgument = null;
            // Order is kept, and a null element becomes null in the copy because
            // cloneTransformerArgument returns null for it.
            for (TransformerArgument transformerArgument : source) {
                clonedArgument = cloneTransformerArgument(transformerArgument);
                clone.add(clonedArgument);
            }
        }

        return clone;
    }

    private static TransformerArgument cloneTransformerArgument(TransformerArgument source)
            throws IllegalAccessException, InstantiationException,
            InvocationTargetException, NoSuchMethodException {
        TransformerArgument clone = null;
        if (source != null) {
            // Each argument is copied shallowly first, then gets a fresh copy of its value
            // collection.
            clone = (TransformerArgument)BeanUtils.cloneBean(source);
            Collection<TransformerArgumentValue> values = cloneTransformerArgumentValues(source.getValues());
            clone.setValues(values);

        }
        return clone;
    }

    private static Collection<TransformerArgumentValue>
    cloneTransformerArgumentValues(Collection<TransformerArgumentValue> source)
            throws IllegalAccessException, InstantiationException,
            InvocationTargetException, NoSuchMethodException {
        List<TransformerArgumentValue> clone = null;
        if (source != null) {
            // Values come back as a new ArrayList whatever the source collection type was, and a
            // null source stays null.
            clone = new ArrayList<TransformerArgumentValue>();
            TransformerArgumentValue clonedArgument = null;
            for (TransformerArgumentValue transformerArgument : source) {
                // Each value is copied shallowly, so changes to one value object do not reach the
                // cached argument.
                clonedArgument = (TransformerArgumentValue) BeanUtils.cloneBean(transformerArgument);
                clone.add(clonedArgument);
            }
        }

        return clone;
    }
}
