package com.eldanex.server.transformer.entity;

import com.eldanex.common.cache.CacheManager;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.exception.ErrorCode;
import com.eldanex.dmts.TransformationStatus;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.entity.TeamsStorageManager;
import com.eldanex.server.common.entity.util.HibernateUtil;
import com.eldanex.server.common.entity.util.SequenceUtil;
import com.eldanex.server.storage.StorageContext;
import com.eldanex.server.transformer.Transformer;
import com.eldanex.server.transformer.util.TransformerUtil;
import com.eldanex.transformer.ArgumentDataType;
import com.eldanex.transformer.ArgumentDisplay;
import com.eldanex.transformer.ArgumentOptionType;
import com.eldanex.transformer.ContactStyleSheet;
import com.eldanex.transformer.TransformationJobDetails;
import com.eldanex.transformer.TransformerArgument;
import com.eldanex.transformer.TransformerArgumentCriteria;
import com.eldanex.transformer.TransformerArgumentSortOptions;
import com.eldanex.transformer.TransformerArgumentValue;
import com.eldanex.transformer.TransformerConfigAttributeSortOptions;
import com.eldanex.transformer.TransformerConstants;
import com.eldanex.transformer.TransformerInfo;
import com.eldanex.transformer.TransformerInfoSortOptions;
import com.eldanex.transformer.TransformerInstance;
import com.eldanex.transformer.TransformerInstanceCriteria;
import com.eldanex.transformer.TransformerInstanceValue;
import com.eldanex.transformer.TransformerProperties;
import com.weldero.common.SequencePosition;
import com.weldero.common.SortOrder;

import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.Criteria;
import org.hibernate.HibernateException;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Disjunction;
import org.hibernate.criterion.MatchMode;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;

/**
 * Singleton storage layer for transformer definitions, their arguments, argument values and
 * configuration attributes. Lookup data is kept in the "TRANSFORMER_INFO" cache region of
 * CacheManager and is reloaded from the database only when a cache key is absent. Methods that
 * build a map and then publish it assume nothing else fills the same key at the same moment.
 * Whichever map is published last is the one that stays in the cache.
 */
public class TransformerStorageManager implements TeamsStorageManager
{
public static final int WEB_FILTER_MASK = 192;

   static private final Log log = LogFactory.getLog(TransformerStorageManager.class);

   private static final String RETRIEVE_EXPORT_TRANSFORMER_ENTRIES_QUERY = "com.eldanex.server.transformer.entity.TransformerStorageManager.RETRIEVE_EXPORT_TRANSFORMER_CONTENT_TYPE_MAP_QUERY";
   private static final String RETRIEVE_ARG_DATA_TYPES = "com.eldanex.server.transformer.entity.TransformerStorageManager.RETRIEVE_ARG_DATA_TYPES";
   private static final String RETRIEVE_ARG_DISPLAYS = "com.eldanex.server.transformer.entity.TransformerStorageManager.RETRIEVE_ARG_DISPLAYS";
   private static final String RETRIEVE_ARG_OPTION_TYPES = "com.eldanex.server.transformer.entity.TransformerStorageManager.RETRIEVE_ARG_OPTION_TYPES";
   private static final String RETRIEVE_ARG_VALUES = "com.eldanex.server.transformer.entity.TransformerStorageManager.RETRIEVE_ARG_VALUES";

   public static final String TRANSFORMERS_CACHE_KEY = TransformerStorageManager.class.getName() + "-TRANSFORMERS_KEY";
   private static final String TRANSFORMER_TO_CONTENT_TYPE_MAP_CACHE_KEY = TransformerStorageManager.class.getName() + "TRANSFORMER_TO_CONTENT_TYPE_MAP_KEY";
   private static final String CONTENT_TYPE_TO_EXPORT_TRANSFORMER_MAP_CACHE_KEY = TransformerStorageManager.class.getName() + "CONTENT_TYPE_TO_EXPORT_TRANSFORMER_MAP_KEY";
   private static final String TRANSFORMER_ARGUMENT_VALUES_CACHE_KEY = TransformerStorageManager.class.getName() + "TRANSFORMER_ARGUMENT_VALUES_KEY";
   private static final String TRANSFORMER_IDS_CACHE_KEY = TransformerStorageManager.class.getName() + "TRANSFORMER_IDS_CACHE_KEY";

   private static final String TRANSFORMER_ATTR_DATA_TYPES_CACHE_KEY = TransformerStorageManager.class.getName() + "TRANSFORMER_ATTR_DATA_TYPES_CACHE_KEY";
   private static final String TRANSFORMER_ATTR_OPTION_TYPES_CACHE_KEY = TransformerStorageManager.class.getName() + "TRANSFORMER_ATTR_OPTION_TYPES_CACHE_KEY";
   private static final String TRANSFORMER_ATTR_DISPLAYS_CACHE_KEY = TransformerStorageManager.class.getName() + "TRANSFORMER_ATTR_DISPLAYS_CACHE_KEY";

   private static final String RETRIEVE_ALL_TRANSFORMERS = "com.eldanex.server.transformer.entity.TransformerStorageManager.RETRIEVE_ALL_TRANSFORMERS";
   private static final String DELETE_TRANSFORMER_ATTRIBUTE_BY_ID = "com.eldanex.server.transformer.entity.TransformerStorageManager.DELETE_TRANSFORMER_ARGUMENT_BY_ID";
   private static final String DELETE_TRANSFORMER_ATTRIBUTE_BY_TRANSFORMER_ID = "com.eldanex.server.transformer.entity.TransformerStorageManager.DELETE_TRANSFORMER_ARGUMENT_BY_TRANSFORMER_ID";
   private static final String RETRIEVE_TRANSFORMER_BY_LEGACY_ID = "com.eldanex.server.transformer.entity.TransformerStorageManager.RETRIEVE_TRANSFORMER_BY_LEGACY_ID";
   private static final String RETRIEVE_TRANSFORMER_BY_NAME_AND_ID = "com.eldanex.server.transformer.entity.TransformerStorageManager.RETRIEVE_TRANSFORMER_BY_NAME_AND_ID";
   /**
    * Created eagerly when the class loads, so getInstance never returns null. There is no
    * lazy-initialisation race.
    */
   private static final TransformerStorageManager instance = new TransformerStorageManager();

   private TransformerStorageManager()
   {
   }

   public static TransformerStorageManager getInstance()
   {
      return instance;
   }

   /**
    * Persists a new entity and copies the generated id back onto its TransformerInfo. Callers can
    * then use the info object without reloading it. The cast assumes the entity's identifier type
    * is String.
    */
   public TeamsIdentifier addTransformerInfo(TransformerInfoEntity transformerInfoEntiy, StorageContext storageContext)
            throws BaseTeamsException
   {
      // Uses the caller's Hibernate session. Commit and rollback belong to the surrounding
      // StorageContext, not to this method.
      Session session = storageContext.getHibernateSession();
      Serializable serializable = session.save(transformerInfoEntiy);
      TeamsIdentifier id = new TeamsIdentifier((String) serializable);
      // Set the added transformer Id.
      transformerInfoEntiy.getTransformerInfo().setId(id);
      return id;
   }

   /**
    * Returns a fresh copy of the transformer with a newly created and initialised Transformer
    * implementation. The first call for an id loads the entity and all of its arguments at FULL
    * detail, then caches that master copy by id. Later calls only clone the cached copy. An id
    * with no row raises "invalid-id". Database failures are wrapped as BaseTeamsException.
    */
   public TransformerInfoEntity retrieveTransformerById(TeamsIdentifier id, StorageContext context) throws BaseTeamsException
   {
      log.trace(">>retrieveDatasourceById()");
      // Get local (server side) instance of Map of transformers.
      Map<TeamsIdentifier, TransformerInfoEntity> transformerMap = (Map<TeamsIdentifier, TransformerInfoEntity>) CacheManager.getInstance()
               .getCachedObject("TRANSFORMER_INFO", TRANSFORMERS_CACHE_KEY);

      // If there is no local cached Map, create one in cache.
      if (transformerMap == null)
      {
         // The empty map is published to the cache before any entry is loaded. Later puts into
         // this same map object therefore become visible through the cache without publishing it
         // again.
         transformerMap = new ConcurrentHashMap<TeamsIdentifier, TransformerInfoEntity>();
         CacheManager.getInstance().setCachedObject("TRANSFORMER_INFO", TRANSFORMERS_CACHE_KEY, transformerMap);
      }

      TransformerInfoEntity ret = transformerMap.get(id);

      if (ret == null)
      {
         if (log.isDebugEnabled())
         {
            log.debug("Loading datasource for id " + id);
         }
         try
         {
            Session s = context.getHibernateSession();

            // Hibernate get returns null rather than throwing for a missing row, so the check
            // below is the only not-found path.
            ret = s.get(TransformerInfoEntity.class, id.asString());
            if (ret == null)
            {
               throw new BaseTeamsException("message.error.transformer.invalid-id", "Invalid transformer id: " + id, id);
            }
            if (log.isDebugEnabled())
            {
               log.debug("Transformer loaded.");
            }

            // Arguments are loaded before the entity goes into the cache. The cached master copy
            // therefore always holds the FULL argument list.
            retrieveTransformerArgs(ret, TransformerConstants.TRANSFORMER_DETAIL.FULL, context);

            // Only fully loaded entities are cached. If the argument load throws, the id stays
            // absent and the next call retries.
            transformerMap.put(id, ret);
         }
         catch (HibernateException e)
         {
            throw new BaseTeamsException("message.error.common.database.error", "database error", e);
         }
      }

      // construct the transformation instance
      try
      {
         // always clone, so callers never modify the cached entity
         ret = clone(ret);
         // A new implementation instance is created on every call, including cache hits.
         // Transformer objects are never shared between callers. The class name comes from the
         // stored entity and needs a public no-argument constructor.
         Transformer transformer = (Transformer) Class.forName(ret.getImplementationClass()).newInstance();
         log.debug("Class created.");
         // Initialised with the clone's info and configuration map. Changes the transformer makes
         // to these objects do not reach the cached master.
         transformer.initialize(ret.getTransformerInfo(), ret.getConfigurationAttributesMap());
         log.debug("Class initialized.");
         ret.setTransformer(transformer);
      }
      catch (InstantiationException e)
      {
         String msg = new StringBuffer("InstantiationException for class ").append(ret.getImplementationClass()).append(':').append(e).toString();
         log.error(msg, e);
         throw new BaseTeamsException("message.error.common.internal-processing-error", msg, e);
      }
      catch (IllegalAccessException e)
      {
         String msg = new StringBuffer("IllegalAccessException for class ").append(ret.getImplementationClass()).append(':').append(e).toString();
         log.error(msg, e);
         throw new BaseTeamsException("message.error.common.internal-processing-error", msg, e);
      }
      catch (ClassNotFoundException e)
      {
         String msg = new StringBuffer("ClassNotFoundException for class ").append(ret.getImplementationClass()).append(':').append(e).toString();
         log.error(msg, e);
         throw new BaseTeamsException("message.error.common.internal-processing-error", msg, e);
      }
      catch (Exception e)
      {
         String msg = new StringBuffer("Unable to clone TransformerInfoEntity ").append(ret.getImplementationClass()).append(':').append(e).toString();
         log.error(msg, e);
         throw new BaseTeamsException("message.error.common.internal-processing-error", msg, e);
      }

      log.trace("<<retrieveDatasourceById()");
      return ret;
   }

   /**
    * Method name: clearLocalCache<br>
    * Description: Clears the locally cached value for transformers.<br>
    * Input variable: NONE<br>
    */
   public void clearLocalCache()
   {
      log.info("::clearLocalCache()");
      // Removes only the id-to-entity map. The id list, the per-detail entries, the content-type
      // maps, the argument-value map and the lookup maps stay cached under their own keys.
      CacheManager.getInstance().removeCachedObject("TRANSFORMER_INFO", TRANSFORMERS_CACHE_KEY);
   }

   /**
    * A thin wrapper that returns only the TransformerInfo part of each matching entity. The order
    * is the order of the cached id list. The result is never null; with no matches it is empty.
    */
   public Collection<TransformerInfo> retrieveTransformerInfoByProperty(TransformerProperties properties,
      StorageContext context) throws BaseTeamsException
   {
      log.trace(">>>RetrieveTransformerInfoByProperty");

      if (log.isDebugEnabled())
      {
         log.debug("Input Properties: " + properties.toString());
      }

      Collection<TransformerInfo> infoList = new ArrayList<TransformerInfo>();
      Collection<TransformerInfoEntity> entityList = retrieveTransformerInfoEntityByProperty(properties, context);

      if (entityList != null)
      {
         TransformerInfoEntity infoEntity = null;
         TransformerInfo transformerInfo = null;

         for (Iterator iterator = entityList.iterator(); iterator.hasNext();)
         {
            infoEntity = (TransformerInfoEntity) iterator.next();
            transformerInfo = infoEntity.getTransformerInfo();
            infoList.add(transformerInfo);

            if (log.isDebugEnabled())
            {
               log.debug("Returning TransformerInfo: " + transformerInfo.toString());
            }
         }
      }

      log.trace("<<<RetrieveTransformerInfoByProperty");

      return infoList;
   }

   /**
    * Filters all transformers by the given properties. The checks run in this order: transformer
    * type, public flag, content types, filter mask, and finally the export-only or import-only
    * flag. The first check that fails skips the transformer. Each transformer is read from a cache
    * entry keyed by id plus level of detail, and missing entries are filled on demand.
    * A null getLevelOfDetail counts as full detail.
    */
   public Collection<TransformerInfoEntity> retrieveTransformerInfoEntityByProperty(TransformerProperties properties,
      StorageContext context) throws BaseTeamsException
   {
      log.trace(">>>RetrieveTransformerInfoEntityByProperty");
      if (log.isDebugEnabled())
      {
         log.debug("Input Properties: " + properties.toString());
      }

      // The id list is cached on its own key. Transformers added after the first load are not seen
      // here until that key is removed.
      List<String> transformerIds = (List<String>) CacheManager.getInstance().getCachedObject(
         "TRANSFORMER_INFO", TRANSFORMER_IDS_CACHE_KEY);

      if (transformerIds == null)
      {
         // Construct a query to read all the Ids.
         StringBuilder hql = new StringBuilder();
         hql.append("select id from com.eldanex.server.transformer.entity.TransformerInfoEntity");

         Session hibersession = null;
         try
         {
            hibersession = context.getHibernateSession();

            // Create the query object
            Query query = hibersession.createQuery(hql.toString());

            List<String> queryResults = (List<String>) query.list();
            transformerIds = queryResults;
            // Cache the set of ids.
            CacheManager.getInstance().setCachedObject("TRANSFORMER_INFO", TRANSFORMER_IDS_CACHE_KEY, transformerIds);
         }
         catch (HibernateException e)
         {
            throw new BaseTeamsException("message.error.common.database.error", "Database error", e);
         }
      }

      // Iterate over the set of transformers to find transformers that match
      // the input parameters.
      Collection<TransformerInfoEntity> entityList = new ArrayList<TransformerInfoEntity>();
      // An empty id list returns an empty collection and skips all property parsing.
      if (transformerIds != null && transformerIds.size() > 0)
      {
         boolean useTransformType = false;
         boolean includeDetail = false;
         boolean useContentType = false;

         String transformType = null;
         String[] contentTypes = null;
         int filterMask = 0;

         TransformerConstants.PUBLIC_FLAG publicFlag = properties.getPublicFlag();
         TransformerConstants.TRANSFORMER_TYPE xformType = properties.getTransformerType();

         // Use the xformType if it has been specified and is not ALL or BOTH.
         useTransformType = false;
         // ALL and BOTH mean no type filter. Only a concrete type turns on the case-insensitive
         // comparison further down.
         if (xformType != null && !TransformerConstants.TRANSFORMER_TYPE.ALL.equals(xformType)
                  && !TransformerConstants.TRANSFORMER_TYPE.BOTH.equals(xformType))
         {
            useTransformType = true;
            transformType = xformType.getStringValue();
         }
         if (log.isDebugEnabled())
         {
            log.debug("UseTransformType flag [" + useTransformType + "], TransformType Value [" + transformType + "].");
         }

         // Determine if details are to be returned
         TransformerConstants.TRANSFORMER_DETAIL transformerDetail = properties.getLevelOfDetail();
         // A null level of detail counts as full detail here, and gives an empty part in the
         // cache key built later.
         includeDetail = true;
         if (transformerDetail != null)
         {
            if (transformerDetail == TransformerConstants.TRANSFORMER_DETAIL.PARTIAL)
            {
               includeDetail = false;
            }
         }
         if (log.isDebugEnabled())
         {
            log.debug("Include Detail (attributes) flag [" + includeDetail + "].");
         }

         // Fetch the content types that user has requested.
         contentTypes = properties.getContentTypes();
         useContentType = false;
         // A null array and an empty array both turn content-type matching off.
         if (contentTypes != null)
         {
            if (contentTypes.length > 0)
            {
               useContentType = true;
            }
         }
         if (log.isDebugEnabled())
         {
            log.debug("Use Content Types to match against [" + useContentType + "].");
         }

         // Zero or a negative mask turns mask filtering off. See the check further down.
         filterMask = properties.getFilterMask();
         TransformerInfoEntity infoEntity = null;
         TransformerInfo transformerInfo = null;

         // Loop over each transformer to find the ones that match the
         // criteria (if any).
         if (transformerIds != null)
         {
            for (String transformerId : transformerIds)
            {
               // First check to see if anything is already cached. Cached
               // entries are keyed by level of detail.
               infoEntity = (TransformerInfoEntity) CacheManager.getInstance().getCachedObject("TRANSFORMER_INFO",
                  transformerId + "_" + (transformerDetail == null ? "" : transformerDetail.name()));

               // Loads the full entity only when the cache has nothing for this id and detail
               // level. retrieveTransformerById returns a clone, so trimming its arguments below
               // does not change the id-keyed master copy.
               if (infoEntity == null)
               {
                  // Not cached. Load it and filter the arguments for the
                  // current detail level.
                  infoEntity = getInstance().retrieveTransformerById(new TeamsIdentifier(transformerId), context);

                  // Save arguments, will be put back in below if we need to.
                  List<TransformerArgument> defaultArguments = infoEntity.getTransformerInfo().getArguments();

                  // Strip out attributes depending on the level of detail.
                  if (includeDetail == false)
                  {
                     // Only add basic indexing (no arguments).
                     infoEntity.getTransformerInfo().setArguments(null);
                  }
                  else if (properties.getLevelOfDetail() == TransformerConstants.TRANSFORMER_DETAIL.EDITABLE)
                  {
                     // Check if we need to strip out anything else, such as
                     // Arguments.
                     if (defaultArguments != null && defaultArguments.size() > 0)
                     {
                        // Editable Detail - only active arguments
                        List<TransformerArgument> argumentList = new ArrayList<TransformerArgument>();
                        // Go through and filter they ones we care about.
                        for (TransformerArgument transformerArgument : defaultArguments)
                        {
                           // At EDITABLE detail, only arguments whose display name equals
                           // "EDITABLE" (ignoring case) are kept. An empty or null argument list
                           // is left as it is.
                           if ("EDITABLE".equalsIgnoreCase(transformerArgument.getDisplay().getName()))
                           {
                              // One we are looking for. Add it to the list.
                              argumentList.add(transformerArgument);
                           }
                        }
                        infoEntity.getTransformerInfo().setArguments(argumentList);
                     }
                  }

                  // Now that we have have the various details, put things back
                  // in the cache.
                  CacheManager.getInstance().setCachedObject("TRANSFORMER_INFO",
                     transformerId + "_" + (transformerDetail == null ? "" : transformerDetail.name()), infoEntity);
               }

               // Should now have the transformation entity information that
               // includes the desired (filtered) detail.
               transformerInfo = infoEntity.getTransformerInfo();

               // Check against all the properties the caller specified to see
               // if
               // we can use it.
               if (useTransformType && transformType != null && !transformType.equalsIgnoreCase(transformerInfo.getTransformerType()))
               {
                  // Type does not match, so we can't use it
                  continue;
               }
               else if ((publicFlag == TransformerConstants.PUBLIC_FLAG.PUBLIC && !transformerInfo.isPublic())
                        || (publicFlag == TransformerConstants.PUBLIC_FLAG.PRIVATE && transformerInfo.isPublic()))
               {
                  continue;
               }

               // To do: Only want to get content type and other mapping details
               // if
               // the matching
               // actually requires it.
               retrieveTransformerContentTypes(infoEntity, context);
               if (useContentType)
               {
                  // Check content types to see if they match.
                  if (!TransformerUtil.matchContentTypes(infoEntity, contentTypes))
                  {
                     // The content types don't match. Let's get out and not
                     // include it.
                     log.debug("Does not match content type. Skipping.");
                     continue;
                  }
                  log.debug("Does match content type. Keeping.");
               }

               if (filterMask > 0)
               {
                  Integer entityFilterMaskValue = infoEntity.getTransformerInfo().getFilterMask();
                  // A transformer with no stored mask counts as mask 0, so it never passes a
                  // non-zero requested mask.
                  int entityFilterMask = entityFilterMaskValue == null ? 0 : entityFilterMaskValue.intValue();

                  log.debug("Comparing requested transformation filter mask [" + filterMask + "," + Integer.toBinaryString(filterMask)
                           + "] with transformation entity filter mask [" + entityFilterMask + "," + Integer.toBinaryString(entityFilterMask) + "].");

                  // the requested filter mask was specified, so only
                  // transformations that have a matching a filter can be
                  // returned
                  if ((filterMask & entityFilterMask) == 0)
                  {
                     log.debug("Entity filter mask does not match requested filter mask. Skipping.");
                     continue;
                  }
                  log.debug("Entity filter mask does match requested filter mask. keeping.");
               }
               else
               {
                  log.debug("Not using transformation filter mask (because it is set to zero).");
               }

               // Look at export/import transformer flags, any filtering
               if (properties.isExportTransformerOnly() && infoEntity.getTransformerInfo().isExportTransformer() == false)
               {
                  // User only wants export transformers, so if this entity is
                  // not
                  // an export transformer, skip it.
                  continue;
               }
               else if (properties.isImportTransformerOnly() && infoEntity.getTransformerInfo().isImportTransformer() == false)
               {
                  // User only wants import transformers, so if this entity is
                  // not
                  // an import transformer, skip it.
                  continue;
               }

               // If we've gotten this far, then add it to the list to be
               // returned
               // to the user.
               // However we want to return this entity with only the
               // information
               // the user has requested.

               List<TransformerArgument> defaultArguments = transformerInfo.getArguments();
               // Strip out attributes depending on the level of detail.
               if (includeDetail == false)
               {
                  // Only add basic indexing (no arguments).
                  infoEntity.getTransformerInfo().setArguments(null);
               }
               else if (properties.getLevelOfDetail() == TransformerConstants.TRANSFORMER_DETAIL.VIEWABLE)
               {
                  // Check if we need to strip out anything else, such as
                  // Arguments.
                  if (defaultArguments != null && defaultArguments.size() > 0)
                  {
                     // Viewable Detail - only active and readonly
                     // arguments
                     List<TransformerArgument> argumentList = new ArrayList<TransformerArgument>();
                     // Go through and filter they ones we care about.
                     for (TransformerArgument transformerArgument : defaultArguments)
                     {
                        if ("EDITABLE".equalsIgnoreCase(transformerArgument.getDisplay().getName())
                                 || "READONLY".equalsIgnoreCase(transformerArgument.getDisplay().getName()))
                        {
                           // One we are looking for. Add it to the list.
                           argumentList.add(transformerArgument);
                        }
                     }
                     infoEntity.getTransformerInfo().setArguments(argumentList);
                  }
               }

               // Finally, we're ready to fill out the argument list and add it
               // to our return collection.
               entityList.add(infoEntity);
            }
         }
      }

      log.trace("<<<RetrieveTransformerInfoEntityByProperty");

      return entityList;
   }

   /**
    * Sets the export content types of the given entity from the cached transformer-to-content-type
    * map. A transformer with no mapping gets null, not an empty set.
    */
   public void retrieveTransformerContentTypes(TransformerInfoEntity infoEntity,
      StorageContext context) throws BaseTeamsException
   {
      log.trace(">>>RetrieveTransformerContentTypes");

      // Save a listing of those content types that are supported by this
      // transformer.
      // Due to caching, the following will perform a read to fill the cache if
      // it was
      // not already done.
      Map<TeamsIdentifier, Set<String>> map = getTransformerToContentTypeMap(context);

      // The map is keyed by TeamsIdentifier. This lookup relies on TeamsIdentifier equality and
      // hashing for ids built from the same string.
      TeamsIdentifier transId = new TeamsIdentifier(infoEntity.getId());
      Set<String> contentTypes = map.get(transId);

      infoEntity.getTransformerInfo().setExportContentTypes(contentTypes);

      if (log.isDebugEnabled())
      {
         log.debug("Transformer id [" + transId + "] content types [" + (contentTypes == null ? "" : StringUtils.join(contentTypes.iterator(), ",")) + "].");
      }

      log.trace("<<<RetrieveTransformerContentTypes");
   }

   /**
    * Builds the reverse of the content-type-to-export-transformer map and caches it. For example,
    * {"image/jpeg" -> {A, B}, "image/png" -> {A}} becomes {A -> {"image/jpeg", "image/png"}, B ->
    * {"image/jpeg"}}. Only transformers that appear in the export mapping have an entry.
    */
   private Map<TeamsIdentifier, Set<String>> getTransformerToContentTypeMap(StorageContext context) throws BaseTeamsException
   {
      log.trace(">>>GetTransformerToContentTypeMap");

      // Read the transformer to content map directly from cache if it has
      // already been built.
      Map<TeamsIdentifier, Set<String>> map = (Map<TeamsIdentifier, Set<String>>) CacheManager.getInstance()
               .getCachedObject("TRANSFORMER_INFO", TRANSFORMER_TO_CONTENT_TYPE_MAP_CACHE_KEY);

      if (map == null)
      {
         // Needs to be read from the database.
         log.debug("Need to read content type map from database.");
         map = new HashMap<TeamsIdentifier, Set<String>>();

         // Because of caching, the following method will read the key
         // information from the
         // database if it was not already read. If it was already read, it will
         // be returned from cache.
         Map<String, Set<TeamsIdentifier>> contentTypeMap = retrieveContentTypeToExportTransformerMap(context);
         for (Map.Entry<String, Set<TeamsIdentifier>> entry : contentTypeMap.entrySet())
         {
            // Get the content type, and add the content type to every
            // transformer id Set.
            String contentType = entry.getKey();
            for (TeamsIdentifier id : entry.getValue())
            {
               // Add this content type to the set of content types for the
               // transformer.
               Set<String> contentTypeList = map.get(id);
               if (contentTypeList == null)
               {
                  // Not in there, so create a new one.
                  contentTypeList = new HashSet<String>();
                  // Sets are created lazily, so every value in the finished map has at least one
                  // content type.
                  map.put(id, contentTypeList);
               }
               contentTypeList.add(contentType);
               if (log.isDebugEnabled())
               {
                  log.debug("Added content type [" + contentType + "] to set associated with transformer id [" + id + "]");
               }
            }
         }

         // Published only after the map is fully built. Readers never see a partly filled map.
         CacheManager.getInstance().setCachedObject("TRANSFORMER_INFO", TRANSFORMER_TO_CONTENT_TYPE_MAP_CACHE_KEY, map);
      }
      else
      {
         log.debug("Returning content type map from cache.");
      }

      log.trace("<<<GetTransformerToContentTypeMap");

      return map;
   }

   /**
    * Loads every content-type-to-export-transformer row with the named query and groups the rows
    * by content type. One content type may map to several transformers. A repeated row adds
    * nothing, because the values are sets. The result is cached and returned as the cached
    * instance, so callers share it.
    */
   public Map<String, Set<TeamsIdentifier>> retrieveContentTypeToExportTransformerMap(StorageContext context)
            throws BaseTeamsException
   {
      log.trace(">>>RetrieveContentTypeToExportTransformerMap");
      Map<String, Set<TeamsIdentifier>> map = (Map<String, Set<TeamsIdentifier>>) CacheManager.getInstance()
               .getCachedObject("TRANSFORMER_INFO", CONTENT_TYPE_TO_EXPORT_TRANSFORMER_MAP_CACHE_KEY);

      if (map == null)
      {
         // Load from database and place in local cache. Is a "type/value" map.
         log.info("Loading content type to export transformer map from database.");
         map = new HashMap<String, Set<TeamsIdentifier>>();

         Session session = context.getHibernateSession();
         // The named query is created outside the try block. Only the list() call has its
         // HibernateException wrapped with the load-failed message.
         Query query = session.getNamedQuery(RETRIEVE_EXPORT_TRANSFORMER_ENTRIES_QUERY);
         List<ExportTransformerContentTypeEntryEntity> entryList = null;
         try
         {
            // Read the defined list of Transformer-Content Type relationships
            entryList = query.list();
         }
         catch (HibernateException he)
         {
            throw new BaseTeamsException("message.error.transformer.load-transformer-info-failed",
               "Unable to load export transformer configuration data: " + he.getMessage(), he);
         }

         // Save into a Map for lookup.
         for (ExportTransformerContentTypeEntryEntity entry : entryList)
         {
            // Now create an Entry in the value (add to the map). One entry can
            // be for a content type that has multiple transformers (which is
            // expected).
            String contentType = entry.getContentType();
            Set<TeamsIdentifier> transList = map.get(contentType);
            if (transList == null)
            {
               // Not there yet, so add an empty set.
               transList = new HashSet<TeamsIdentifier>();
               // Add it.
               map.put(contentType, transList);
            }
            // Add this transformer into the set of transformers for this
            // content type.
            transList.add(new TeamsIdentifier(entry.getTransformerId()));

            if (log.isDebugEnabled())
            {
               log.debug("Added transformer id [" + entry.getTransformerId() + "] to content type [" + contentType + "] set.");
            }
         }

         CacheManager.getInstance().setCachedObject("TRANSFORMER_INFO", CONTENT_TYPE_TO_EXPORT_TRANSFORMER_MAP_CACHE_KEY, map);
      }
      else
      {
         log.info("Loading content type to export transformer map from cache.");
      }

      log.trace("<<<RetrieveContentTypeToExportTransformerMap");
      return map;
   }


   /**
    * Loads the transformer's arguments in argumentNumber order and attaches the values of each
    * argument. At VIEWABLE detail, rows whose displayId is 6 are left out of the query. When no
    * rows match, the existing argument list is left untouched instead of being set to empty.
    */
   @SuppressWarnings("unchecked")
   private void retrieveTransformerArgs(TransformerInfoEntity infoEntity, TransformerConstants.TRANSFORMER_DETAIL transDetail, StorageContext context)
            throws BaseTeamsException
   {
      log.trace(">>>RetrieveTransformerAttributes");

      // Define some lookup maps (for things such as Data type, and
      // Display). Do these here before accessing the database so that
      // they are loaded as needed (and cached).
      Map<Long, ArgumentDataType> dataTypeMap = retrieveArgDataTypeMap(context);
      Map<Long, ArgumentOptionType> optionTypeMap = retrieveArgOptionTypeMap(context);
      Map<Long, ArgumentDisplay> displayMap = retrieveArgDisplayMap(context);

      StringBuilder sqlQuery = new StringBuilder();
      Query query;
      Session hibersession = null;

      try
      {
         hibersession = context.getHibernateSession();

         // Create the query object
         sqlQuery.append("from com.eldanex.server.transformer.entity.TransformerArgumentEntity arg ");
         sqlQuery.append("where arg.transformerId = :transformerId ");

         // Exclude arguments with display id 6 for the viewable level
         if (transDetail == TransformerConstants.TRANSFORMER_DETAIL.VIEWABLE)
         {
            // This clause and the parameter bound below must stay under the same condition. A
            // named parameter with no binding, or a binding with no parameter, makes the query
            // fail.
            sqlQuery.append("and arg.displayId != :displayId ");
         }
         // The order by clause goes after the optional filter, so it must stay the last fragment
         // appended.
         sqlQuery.append("order by arg.argumentNumber");

         query = hibersession.createQuery(sqlQuery.toString());

         query.setString("transformerId", infoEntity.getTransformerInfo().getId().getTeamsId());

         // Exclude arguments with display id 6 for the viewable level
         if (transDetail == TransformerConstants.TRANSFORMER_DETAIL.VIEWABLE)
         {
            query.setInteger("displayId", 6);
         }

         // execute the query where
         List resultList = query.list();

         if (resultList != null && resultList.size() > 0)
         {
            List<TransformerArgument> attributes = new ArrayList<TransformerArgument>();
            TransformerArgumentEntity attributeEntity = null;
            TransformerArgument attribute = null;
            for (int i = 0; i < resultList.size(); i++)
            {
               attributeEntity = (TransformerArgumentEntity) resultList.get(i);
               attribute = attributeEntity.getTransformerArgument(dataTypeMap, optionTypeMap, displayMap);
               // Values are fetched once per argument. After the first load they come from the
               // argument-value cache.
               retrieveTransformerArgValues(attribute, context);
               attributes.add(attribute);
            }
            infoEntity.getTransformerInfo().setArguments(attributes);
         }
      }
      catch (HibernateException e)
      {
         throw new BaseTeamsException("message.error.common.database.error", "database error", e);
      }

      log.trace("<<<RetrieveTransformerAttributes");

      return;
   }

   /**
    * Attaches the allowed values of one argument, cached under the key
    * "<transformerId>_<argumentId>", for example "T1_42". An empty result is cached too, so
    * arguments without values are queried only once. The argument's values are set only when the
    * list is non-empty. Otherwise they keep their previous state.
    */
   @SuppressWarnings("unchecked")
   private void retrieveTransformerArgValues(TransformerArgument arg, StorageContext context)
            throws BaseTeamsException
   {
      log.trace(">>>RetrieveTransformerAttributeValues.");

      Map<String, List<TransformerArgumentValue>> transformerArgumentValueMap = 
         (Map<String, List<TransformerArgumentValue>>) CacheManager.getInstance().getCachedObject("TRANSFORMER_INFO",
                  TRANSFORMER_ARGUMENT_VALUES_CACHE_KEY);

      if (transformerArgumentValueMap == null)
      {
         // If there is no local cached Map, create one in cache.
         transformerArgumentValueMap = new ConcurrentHashMap<String, List<TransformerArgumentValue>>();
         // The shared map is published before it is filled. Entries added later are visible
         // through the cache without publishing it again.
         CacheManager.getInstance().setCachedObject("TRANSFORMER_INFO", TRANSFORMER_ARGUMENT_VALUES_CACHE_KEY,
                  transformerArgumentValueMap);
      }

      String transformerId = arg.getTransformerID().getTeamsId();
      long transformerArgId = arg.getId().getTeamsNumberId();
      log.debug("TransformerId [" + transformerId + "], TransformerArgumentId [" + transformerArgId + "].");

      // Need the transformer id and the argument id to make it unique.
      String transformerAgrumentValueKey = transformerId + "_" + transformerArgId;

      // Retrieve this transformer argument's values
      List<TransformerArgumentValue> attrValues = transformerArgumentValueMap.get(transformerAgrumentValueKey);
      if (attrValues == null)
      {
         attrValues = new ArrayList<TransformerArgumentValue>();

         Query query;
         Session hibersession = null;

         try
         {
            hibersession = context.getHibernateSession();

            // Create the query object
            query = hibersession.getNamedQuery(RETRIEVE_ARG_VALUES);
            // Bind our query parameter and execute the query
            query.setString("transformerId", transformerId);
            query.setLong("transformerArgumentId", transformerArgId);

            // execute the query where
            List resultList = query.list();

            if (resultList != null && resultList.size() > 0)
            {
               log.debug("Count of Transformer Attribute Values is [" + resultList.size() + "].");
               TransformerArgumentValueEntity entity = null;
               for (int i = 0; i < resultList.size(); i++)
               {
                  entity = (TransformerArgumentValueEntity) resultList.get(i);
                  attrValues.add(entity.getTransformerAttributeValue());
               }
            }
            else
            {
               log.debug("No Transformer Attribute Values.");
            }

            // Place in attribute map, keyed by transformer id and attribute id.
            transformerArgumentValueMap.put(transformerAgrumentValueKey, attrValues);

         }
         catch (HibernateException e)
         {
            throw new BaseTeamsException("message.error.common.database.error", "database error", e);
         }
      }

      // Place the attribute values to the Attriubte (arg)
      if (attrValues != null && attrValues.size() > 0)
      {
         arg.setValues(attrValues);
      }

      log.trace("<<<RetrieveTransformerAttributeValues");

      return;
   }

   /**
    * Returns the cached map from data-type id to ArgumentDataType. It is loaded once with the
    * named query. When the query returns no rows, an empty map is cached, and the database is not
    * queried again until the key is removed.
    */
   @SuppressWarnings("unchecked")
   public Map<Long, ArgumentDataType> retrieveArgDataTypeMap(StorageContext context) throws BaseTeamsException
   {
      log.trace(">>>retrieveArgDataTypeMap");

      Map<Long, ArgumentDataType> returnMap = 
         (Map<Long, ArgumentDataType>) CacheManager.getInstance().getCachedObject("TRANSFORMER_INFO",
                  TRANSFORMER_ATTR_DATA_TYPES_CACHE_KEY);

      if (returnMap == null)
      {
         returnMap = new HashMap<Long, ArgumentDataType>();

         Query query;
         Session hibersession = null;

         try
         {
            hibersession = context.getHibernateSession();

            // Create the query object
            query = hibersession.getNamedQuery(RETRIEVE_ARG_DATA_TYPES);
            // execute the query where
            List resultList = query.list();

            if (resultList != null && resultList.size() > 0)
            {
               ArgumentDataTypeEntity dataTypeEntity = null;
               ArgumentDataType dataType = null;

               for (int i = 0; i < resultList.size(); i++)
               {
                  dataTypeEntity = (ArgumentDataTypeEntity) resultList.get(i);
                  dataType = dataTypeEntity.getAttributeDataType();
                  returnMap.put(dataType.getId(), dataType);
               }
            }
         }
         catch (HibernateException e)
         {
            throw new BaseTeamsException("message.error.common.database.error", "database error", e);
         }

         // Written to the cache only after a successful load. A database error leaves the key
         // absent, so the next call retries.
         CacheManager.getInstance().setCachedObject("TRANSFORMER_INFO", TRANSFORMER_ATTR_DATA_TYPES_CACHE_KEY, returnMap);
      }

      log.trace("<<<retrieveArgDataTypeMap");

      return returnMap;
   }

   /**
    * The same pattern as retrieveArgDataTypeMap: a cached map from option-type id to
    * ArgumentOptionType, loaded once, with an empty result cached as well.
    */
   @SuppressWarnings("unchecked")
   public Map<Long, ArgumentOptionType> retrieveArgOptionTypeMap(StorageContext context) throws BaseTeamsException
   {
      log.trace(">>>RetrieveAttributeOptionTypeMap");

      Map<Long, ArgumentOptionType> returnMap = 
         (Map<Long, ArgumentOptionType>) CacheManager.getInstance().getCachedObject("TRANSFORMER_INFO",
                  TRANSFORMER_ATTR_OPTION_TYPES_CACHE_KEY);

      if (returnMap == null)
      {
         returnMap = new HashMap<Long, ArgumentOptionType>();

         Query query;
         Session hibersession = null;

         try
         {
            hibersession = context.getHibernateSession();

            // Create the query object
            query = hibersession.getNamedQuery(RETRIEVE_ARG_OPTION_TYPES);
            // execute the query where
            List resultList = query.list();

            if (resultList != null && resultList.size() > 0)
            {
               ArgumentOptionTypeEntity optionTypeEntity = null;
               ArgumentOptionType dataType = null;

               for (int i = 0; i < resultList.size(); i++)
               {
                  optionTypeEntity = (ArgumentOptionTypeEntity) resultList.get(i);
                  dataType = optionTypeEntity.getArgumentOptionType();
                  returnMap.put(dataType.getId(), dataType);
               }
            }
         }
         catch (HibernateException e)
         {
            throw new BaseTeamsException("message.error.common.database.error", "database error", e);
         }

         CacheManager.getInstance().setCachedObject("TRANSFORMER_INFO", TRANSFORMER_ATTR_OPTION_TYPES_CACHE_KEY, returnMap);
      }

      log.trace("<<<RetrieveAttributeOptionTypeMap");

      return returnMap;
   }

   /**
    * The same pattern as retrieveArgDataTypeMap: a cached map from display id to ArgumentDisplay,
    * loaded once, with an empty result cached as well.
    */
   @SuppressWarnings("unchecked")
   public Map<Long, ArgumentDisplay> retrieveArgDisplayMap(StorageContext context) throws BaseTeamsException
   {
      log.trace(">>>RetrieveAttributeDisplayMap");

      Map<Long, ArgumentDisplay> returnMap = 
         (Map<Long, ArgumentDisplay>) CacheManager.getInstance().getCachedObject("TRANSFORMER_INFO",
                  TRANSFORMER_ATTR_DISPLAYS_CACHE_KEY);

      if (returnMap == null)
      {
         returnMap = new HashMap<Long, ArgumentDisplay>();
         Query query;
         Session hibersession = null;

         try
         {
            hibersession = context.getHibernateSession();

            // Create the query object
            query = hibersession.getNamedQuery(RETRIEVE_ARG_DISPLAYS);
            // execute the query where
            List resultList = query.list();

            if (resultList != null && resultList.size() > 0)
            {
               ArgumentDisplayEntity displayEntity = null;
               ArgumentDisplay dataType = null;

               for (int i = 0; i < resultList.size(); i++)
               {
                  displayEntity = (ArgumentDisplayEntity) resultList.get(i);
                  dataType = displayEntity.getArgumentDisplay();
                  returnMap.put(dataType.getId(), dataType);
               }
            }
         }
         catch (HibernateException e)
         {
            throw new BaseTeamsException("message.error.common.database.error", "database error", e);
         }

         CacheManager.getInstance().setCachedObject("TRANSFORMER_INFO", TRANSFORMER_ATTR_DISPLAYS_CACHE_KEY, returnMap);
      }

      log.trace("<<<RetrieveAttributeDisplayMap");

      return returnMap;
   }

   /**
    * Maps each transformer's legacy integer id to its current identifier. This map is not cached
    * and is rebuilt on every call. If two transformers share a legacy id, the later row in query
    * order wins.
    */
   public Map<Integer, TeamsIdentifier> retrieveLegacyTransformerIdMap(StorageContext context) throws BaseTeamsException
   {
      log.trace(">>>RetrieveLegacyTransformerIdMap");

      Map<Integer, TeamsIdentifier> idMap = new HashMap<Integer, TeamsIdentifier>();
      Query query;
      Session hibersession = null;

      try
      {
         hibersession = context.getHibernateSession();

         // Create the query object
         query = hibersession.getNamedQuery(RETRIEVE_ALL_TRANSFORMERS);
         // execute the query where
         List resultList = query.list();

         if (resultList != null && resultList.size() > 0)
         {
            TransformerInfoEntity transformerEntity = null;
            Integer legacyId = null;
            TeamsIdentifier modernId = null;

            for (int i = 0; i < resultList.size(); i++)
            {
               transformerEntity = (TransformerInfoEntity) resultList.get(i);
               legacyId = transformerEntity.getTransformerInfo().getLegacyId();
               modernId = transformerEntity.getTransformerInfo().getId();
               // A null legacy id is stored as a null key, which HashMap allows.
               idMap.put(legacyId, modernId);
            }
         }
      }
      catch (HibernateException e)
      {
         throw new BaseTeamsException("message.error.common.database.error", "database error", e);
      }

      log.trace("<<<RetrieveLegacyTransformerIdMap");

      return idMap;
   }

   /**
    * A clone method to ensure a clean copy of a transformer is used when modification is required
    * 
    * @param source
    * @return
    * @throws IllegalAccessException
    * @throws InstantiationException
    * @throws InvocationTargetException
    * @throws NoSuchMethodException
    */
   private TransformerInfoEntity clone(TransformerInfoEntity source) throws IllegalAccessException, InstantiationException, InvocationTargetException,
            NoSuchMethodException
   {
      // Returns null for a null source. The bean copy is shallow, so the configuration map and the
      // TransformerInfo are replaced with separate copies after it. Changes to the clone's map or
      // arguments then do not reach the cached source.
      TransformerInfoEntity clone = null;
      if (source != null)
      {
         // Clone (copy properties) the entity, configuration map,
         // TransformerInfo.
         clone = (TransformerInfoEntity) BeanUtils.cloneBean(source);

         // The map is copied before initialize receives it. Transformers that change their
         // configuration therefore cannot change the cached entity.
         Map<String, String> clonedMap = cloneMap(source.getConfigurationAttributesMap());
         clone.setConfigurationAttributesMap(clonedMap);
         TransformerInfo transformerInfo = cloneTransformerInfo(source.getTransformerInfo());
         clone.setTransformerInfo(transformerInfo);
      }

      return clone;
   }

   /**
    * A one-level copy of the map. Keys and values are Strings and are shared, not copied. A null
    * source gives null.
    */
   @SuppressWarnings("unchecked")
   private Map<String, String> cloneMap(Map<String, String> source)
   {
      Map<String, String> clone = null;
      if (source != null)
      {
         clone = new HashMap<String, String>();
         Set<String> keys = source.keySet();
         for (String key : keys)
         {
            clone.put(key, source.get(key));
         }
      }
      return clone;
   }

   /**
    * A clone method to ensure a clean copy of a TransformerInfo object is used when modification is required
    * 
    * @param source
    * @return
    * @throws IllegalAccessException
    * @throws InstantiationException
    * @throws InvocationTargetException
    * @throws NoSuchMethodException
    */
   @SuppressWarnings("unchecked")
   public TransformerInfo cloneTransformerInfo(TransformerInfo source) throws IllegalAccessException, InstantiationException, InvocationTargetException,
            NoSuchMethodException
   {
      // A shallow bean copy, followed by a separate copy of the argument list. Other collections
      // on TransformerInfo, such as the export content types, are still shared with the source.
      // Unlike the other clone helpers, this one expects a non-null source.
      TransformerInfo clone = (TransformerInfo) BeanUtils.cloneBean(source);
      List<TransformerArgument> attributes = cloneTransformerArgumentList(source.getArguments());
      clone.setArguments(attributes);
      return clone;
   }

   /**
    * A clone method to ensure a clean copy of a List<TransformerArgument> object is used when modification is required
    * 
    * @param source
    * @return
    * @throws IllegalAccessException
    * @throws InstantiationException
    * @throws InvocationTargetException
    * @throws NoSuchMethodException
    */
   private List<TransformerArgument> cloneTransformerArgumentList(List<TransformerArgument> source) throws IllegalAccessException, InstantiationException,
            InvocationTargetException, NoSuchMethodException
   {
      // Keeps null as null and keeps the order of the list. Every argument is copied on its own.
      TransformerArgument clonedArgument = null;
      List<TransformerArgument> clone = null;
      if (source != null)
      {
         clone = new ArrayList<TransformerArgument>();
         for (TransformerArgument transformerArgument : source)
         {
            clonedArgument = cloneTransformerArgument(transformerArgument);
            clone.add(clonedArgument);
         }
      }
      return clone;
   }

   /**
    * A clone method to ensure a clean copy of a TransformerArgument object is used when modification is required
    * 
    * @param source
    * @return
    * @throws IllegalAccessException
    * @throws InstantiationException
    * @throws InvocationTargetException
    * @throws NoSuchMethodException
    */
   @SuppressWarnings("unchecked")
   private TransformerArgument cloneTransformerArgument(TransformerArgument source) throws IllegalAccessException, InstantiationException,
            InvocationTargetException, NoSuchMethodException
   {
      // A shallow bean copy of the argument. Its values collection is replaced with a copy, so the
      // clone never shares the source's value list.
      TransformerArgument clone = null;
      if (source != null)
      {
         clone = (TransformerArgument) BeanUtils.cloneBean(source);
         Collection<TransformerArgumentValue> values = cloneTransformerArgumentValues(source.getValues());
         clone.setValues(values);
      }
      return clone;
   }

   /**
    * A clone method to ensure a clean copy of a List<TransformerArgumentValue> object is used when modification is required
    * 
    * @param source
    * @return
    * @throws IllegalAccessException
    * @throws InstantiationException
    * @throws InvocationTargetException
    * @throws NoSuchMethodException
    */
   private Collection<TransformerArgumentValue> cloneTransformerArgumentValues(Collection<TransformerArgumentValue> source) throws IllegalAccessException,
            InstantiationException, InvocationTargetException, NoSuchMethodException
   {
      // Each value is bean-copied into a new ArrayList. A null source gives null, not an empty
      // list.
      TransformerArgumentValue clonedArgument = null;
      List<TransformerArgumentValue> clone = null;
      if (source != null)
      {
         clone = new ArrayList<TransformerArgumentValue>();
         for (TransformerArgumentValue transformerArgument : source)
         {
            clonedArgument = (TransformerArgumentValue) BeanUtils.cloneBean(transformerArgument);
            clone.add(clonedArgument);
         }
      }
      return clone;
   }


   /**
    * Adds the transformer to the database. In case of update it updates the transformer
    * 
    * @param transformerInfo
    * @param isUpdate
    * @param context
    * @param session
    * @throws BaseTeamsException
    */
   public TransformerInfo addOrUpdateTransformerInfo(TransformerInfo transformerInfo, boolean isUpdate, StorageContext context, SecuritySession session)
            throws BaseTeamsException
   {
      log.trace(">>addOrUpdateTransformerInfo()");
      TransformerInfoEntity transformerInfoEntity = null;
      try
      {
         Session hibernateSession = context.getHibernateSession();
         // if update flag is set/true
         if (isUpdate)
         {
            // Only the update path reads the row. Whether an add is a duplicate is checked later
            // with the name-and-id query, not here.
            transformerInfoEntity = hibernateSession.get(TransformerInfoEntity.class, transformerInfo.getId().getId());
         }
         if (transformerInfoEntity == null && !isUpdate)
         {
            transformerInfoEntity = new TransformerInfoEntity();
            // since entity does not exist and update flag is not set
            transformerInfo.setUpdateId(session.getUserId().getId());
            transformerInfo.setUpdateDate(new Date());
            transformerInfo.setUserId(session.getUserId().getId());
            // The sequence value is narrowed to int. Values above Integer.MAX_VALUE would wrap
            // around.
            long legacyTransformerId = SequenceUtil.getNextValueInSequence("OTMM_TRANSFORMER_SEQ", context.getJDBCConnection());
            transformerInfo.setLegacyId((int) legacyTransformerId);
            // The entity id is taken from the id supplied by the caller, not generated. On add,
            // transformerInfo.getId() must therefore be set before the call.
            transformerInfoEntity.setId(transformerInfo.getId().toString());
         }
      }
      catch (HibernateException he)
      {
         throw new BaseTeamsException("message.error.common.database.error", "Database error", he);
      }

      // The update user and update date are set for both add and update. On add, this repeats the
      // values set just above.
      transformerInfo.setUpdateId(session.getUserId().getId());
      transformerInfo.setUpdateDate(new Date());

      // The flags are checked in priority order. Named location comes before export job, and
      // export job comes before import or export. A transformer that matches none of them keeps
      // the type it came in with.
      if (transformerInfo.isNamedLocationTransformer())
         transformerInfo.setTransformerType("MANAGED_DIRECTORY");
      else if (transformerInfo.isExportJobTransformer())
         transformerInfo.setTransformerType("JOB");
      else if (transformerInfo.isImportTransformer() || transformerInfo.isExportTransformer())
         transformerInfo.setTransformerType("ASSET_CONTENT");
      else if (transformerInfo.isImportTransformer() || transformerInfo.isExportTransformer())
         throw new BaseTeamsException("message.error.invalid.transformer.type", "Invalid Transformer Type");

      try
      {
         // The instance is created only to prove that the class exists and has an accessible
         // no-argument constructor. Every reflection failure is reported as the same instantiation
         // error.
         Transformer transformer = (Transformer) Class.forName(transformerInfo.getImplementationClass()).newInstance();
      }
      catch (Exception e)
      {
         throw new BaseTeamsException(ErrorCode.TRANSFORMATIONS.ERROR_IN_INSTANTIATION_OF_TRANSFORMER_CLASS, "Transformer class does not exists.", e);
      }

      transformerInfoEntity.setImplementationClass(transformerInfo.getImplementationClass());
      transformerInfoEntity.setTransformerInfo(transformerInfo);

      try
      {
         Session hibernateSession = context.getHibernateSession();
         Query query = null;
         // Clearing the session detaches the entity loaded above. This stops the later update()
         // from conflicting with a persistent copy that has the same id in the session.
         hibernateSession.clear();

         // Retrieve data from the database to check duplicate transformer name and transformer id
         query = hibernateSession.getNamedQuery(RETRIEVE_TRANSFORMER_BY_NAME_AND_ID);
         query.setParameter("transformerName", transformerInfo.getName());
         query.setParameter("transformerId", transformerInfoEntity.getId());
         List<TransformerInfoEntity> queryResult = query.list();

         // CASE 1: ADD TRANSFORMER
         if (!isUpdate)
         {
            if (!queryResult.isEmpty())
            {
               for (TransformerInfoEntity queryData : queryResult)
               {
                  // CASE 1.1: duplicate transformer ID
                  if (queryData.getId().equals(transformerInfoEntity.getId()))
                  {
                     // Throw duplicate error
                     throw new BaseTeamsException(ErrorCode.TRANSFORMATIONS.ERROR_DUPLICATE_TRANSFORMER_ID, "Duplicate transformer id.");
                  }
                  // CASE 1.2: duplicate transformer name and different ID
                  // If the transformer name matches, throw duplicate error
                  else if (queryData.getTransformerInfo().getName().equals(transformerInfo.getName()))
                  {
                     throw new BaseTeamsException(ErrorCode.TRANSFORMATIONS.ERROR_DUPLICATE_TRANSFORMER_NAME, "Duplicate transformer name.");
                  }
               }
            }
         }
         // CASE 2: UPDATE TRANSFORMER
         else
         {
            for (TransformerInfoEntity queryData : queryResult)
            {
               // case 2.1: duplicate transformer name and different ID
               // if the transformer name matches and it is not the same transformer
               if (!queryData.getId().equals(transformerInfoEntity.getId()) && queryData.getTransformerInfo().getName().equals(transformerInfo.getName()))
               {
                  // Throw duplicate error
                  throw new BaseTeamsException(ErrorCode.TRANSFORMATIONS.ERROR_DUPLICATE_TRANSFORMER_NAME, "Duplicate transformer name.");
               }
            }
         }

         // Cleared again so that entities loaded by the duplicate query do not clash with the
         // entity being saved or updated.
         hibernateSession.clear();

         if (isUpdate)
         {
            hibernateSession.update(transformerInfoEntity);
         }
         else
         {
            hibernateSession.save(transformerInfoEntity);
         }
         // Flushed here, inside the try block, so constraint violations surface as this method's
         // creation or update error, not later at commit.
         hibernateSession.flush();
      }
      catch (HibernateException he)
      {
         if (isUpdate)
         {
            throw new BaseTeamsException(ErrorCode.TRANSFORMATIONS.ERROR_IN_UPDATION_OF_TRANSFORMER_INFO, "Error while updating transformer info", he);
         }
         else
         {
            throw new BaseTeamsException(ErrorCode.TRANSFORMATIONS.ERROR_IN_CREATION_OF_TRANSFORMER_INFO, "Error while creation transformer info", he);
         }
      }

      log.trace("<<addOrUpdateTransformerInfo()");
      return transformerInfoEntity.getTransformerInfo();
   }


   /**
    * This method interacts with Data layer to retrieve List<TransformerInfo>
    * 
    * @param sortOptions
    * @param context
    * @return List<TransformerInfo>
    * @throws BaseTeamsException
    */
   @SuppressWarnings("unchecked")
   public List<TransformerInfo> retrieveAllTransformerInfo(List<TransformerInfoSortOptions> sortOptions, StorageContext context) throws BaseTeamsException
   {
      log.trace(">>retrieveAllTransformerInfo()");
      List<TransformerInfoEntity> listOfTransformerEntity = null;
      List<TransformerInfo> listOfTransformers = new ArrayList<TransformerInfo>();
      try
      {
         Session hibersession = context.getHibernateSession();

         Criteria cr = hibersession.createCriteria(TransformerInfoEntity.class);
         for (TransformerInfoSortOptions sortOption : sortOptions)
         {
            if (sortOption.getSortOrder() == TransformerInfoSortOptions.SORT_ORDER.ASC)
            {
               cr.addOrder(Order.asc(getTransformerInfoSortingCondition(sortOption)));
            }
            else
            {
               cr.addOrder(Order.desc(getTransformerInfoSortingCondition(sortOption)));
            }
         }
         listOfTransformerEntity = (List<TransformerInfoEntity>) cr.list();
         for (TransformerInfoEntity tie : listOfTransformerEntity)
         {
            listOfTransformers.add(tie.getTransformerInfo());
         }
      }
      catch (HibernateException hbe)
      {
         throw new BaseTeamsException("message.error.common.database.error", "Database error occured during extraction of data", hbe);
      }
      log.trace("<<retrieveAllTransformerInfo()");
      return listOfTransformers;
   }

   /**
    * This method gets sorting condition for corresponding sort option
    * 
    * @param sortOptions
    * @return sortingCondition - String
    */
   private String getTransformerInfoSortingCondition(TransformerInfoSortOptions sortOptions)
   {
      String sortingCondition = null;
      new TransformerInfoSortOptions(TransformerInfoSortOptions.SORT_BY.NAME, TransformerInfoSortOptions.SORT_ORDER.ASC);
      if (TransformerInfoSortOptions.SORT_BY.NAME == sortOptions.getSortBy())
         sortingCondition = "transformerInfo.name";
      else if (TransformerInfoSortOptions.SORT_BY.DESCRIPTION == sortOptions.getSortBy())
         sortingCondition = "transformerInfo.description";
      else if (TransformerInfoSortOptions.SORT_BY.TRANSFORMER_ID == sortOptions.getSortBy())
         sortingCondition = "id";
      return sortingCondition;
   }

   /**
    * This method interacts with Data layer to delete transformer, it also takes care about other entities corresponding to transformer
    * 
    * @param transformerId - TeamsIdentifier
    * @param context
    */
   public void deleteTransformerInfo(TeamsIdentifier transformerId, StorageContext context) throws BaseTeamsException
   {

      log.trace(">>deleteTransformerInfo()");
      TransformerInfoEntity transformerInfoEntity = null;
      Session hibernateSession = null;
      TransformerInstanceStorageManager transformerInstanceStorageManager = TransformerInstanceStorageManager.getInstance();
      try
      {
         hibernateSession = context.getHibernateSession();
         // A missing row and a system transformer are both rejected before any rows are deleted.
         transformerInfoEntity = hibernateSession.get(TransformerInfoEntity.class, transformerId.toString());
         if (transformerInfoEntity == null)
         {
            throw new BaseTeamsException("message.error.transformer.invalid-id", "Invalid Transformer ID.");
         }
         if (transformerInfoEntity.getTransformerInfo().isSystemTransformer())
         {
            throw new BaseTeamsException("message.error.cannot.delete.system.transformer",
               "Deletion of system transformer is not allowed.");
         }
         // delete the transformer instance entry from the tranformer_instance table related to this transformer
         transformerInstanceStorageManager.deleteInstancesByTransformerId(transformerId, context);
         // delete the arguments entry from the transformer_arguments table related to this transformer
         List<TeamsIdentifier> listtransformerIds = new ArrayList<TeamsIdentifier>();
         listtransformerIds.add(transformerId);
         // Arguments are removed with a bulk query before the entity delete, so that no argument
         // row still points at the transformer.
         deleteTransformerArgumentsByTransformerIds(listtransformerIds, context);
         // delete the transformer from the database
         hibernateSession.delete(transformerInfoEntity);
         hibernateSession.flush();
         CacheManager.getInstance().removeCachedObject("TRANSFORMER_INFO", TRANSFORMER_IDS_CACHE_KEY);
      }
      catch (HibernateException hbe)
      {
         throw new BaseTeamsException("message.error.common.database.error", "Database error occured deletion of data", hbe);
      }
      log.trace("<<deleteTransformerInfo()");
   }

   /**
    * This method interacts with Data layer to update the configuration attributes of a given transformer
    * 
    * @param transformerId
    * @param mapOfConfigurationAttributeValues
    * @param session
    * @param context
    */
   @SuppressWarnings("unchecked")
   public Map<String, String> updateTransformerConfigAttr(TeamsIdentifier transformerId, Map<String, String> mapOfConfigurationAttributeValues,
            SecuritySession session, StorageContext context) throws BaseTeamsException
   {
      log.trace(">>updateTransformerConfigAttr()");
      Map<String, String> resultObject = null;
      // retrieveTransformerById returns a clone. Changing its map and saving it leaves the cached
      // master unchanged until that cache is cleared.
      TransformerInfoEntity transformerInfoEntity = retrieveTransformerById(transformerId, context);
      if (transformerInfoEntity.getConfigurationAttributesMap() != null)
      {
         Map<String, String> configurationAttributesMap = transformerInfoEntity.getConfigurationAttributesMap();

         // Every key is validated before any value is applied, so a bad key leaves the map
         // unchanged.
         for (Map.Entry<String, String> attributeValue : mapOfConfigurationAttributeValues.entrySet())
         {
            if (!configurationAttributesMap.containsKey(attributeValue.getKey()))
            {
               throw new BaseTeamsException("message.error.transformer.invalid-id", "Invalid configuration attribute key");
            }
         }
         configurationAttributesMap.putAll(mapOfConfigurationAttributeValues);
         transformerInfoEntity.setConfigurationAttributesMap(configurationAttributesMap);
      }
      else
      {
         transformerInfoEntity.setConfigurationAttributesMap(mapOfConfigurationAttributeValues);
      }
      transformerInfoEntity.getTransformerInfo().setUpdateId(session.getUserId().getId());
      transformerInfoEntity.getTransformerInfo().setUpdateDate(new Date());
      log.debug("Transformer configuration attribute that is going to be updated in the system : " + mapOfConfigurationAttributeValues);
      try
      {
         Session hibernateSession = context.getHibernateSession();
         // Clearing the session detaches any other instance that has the same id. saveOrUpdate can
         // then reattach this clone without a NonUniqueObjectException.
         hibernateSession.clear();
         hibernateSession.saveOrUpdate(transformerInfoEntity);
         hibernateSession.flush();
      }
      catch (HibernateException he)
      {
         throw new BaseTeamsException("message.error.common.database.error", "Database error", he);
      }
      resultObject = new HashMap<>();
      if (transformerInfoEntity.getConfigurationAttributesMap() != null)
      {
         resultObject.putAll(transformerInfoEntity.getConfigurationAttributesMap());
      }
      log.trace("<<updateTransformerConfigAttr()");
      return resultObject;
   }

   /**
    * This method interacts with Data layer to add the configuration attributes of a given transformer
    * 
    * @param transformerId
    * @param mapOfConfigurationAttributeValues
    * @param session
    * @param context
    */
   @SuppressWarnings("unchecked")
   public Map<String, String> addTransformerConfigAttr(TeamsIdentifier transformerId, Map<String, String> mapOfConfigurationAttributeValues,
            SecuritySession session, StorageContext context) throws BaseTeamsException
   {
      log.trace(">>addTransformerConfigAttr()");
      Map<String, String> resultObject = null;
      TransformerInfoEntity transformerInfoEntity = retrieveTransformerById(transformerId, context);
      if (transformerInfoEntity.getConfigurationAttributesMap() != null)
      {
         Map<String, String> configurationAttributesMap = transformerInfoEntity.getConfigurationAttributesMap();

         for (Map.Entry<String, String> attributeValue : mapOfConfigurationAttributeValues.entrySet())
         {
            if (configurationAttributesMap.containsKey(attributeValue.getKey()))
            {
               throw new BaseTeamsException("message.error.duplicate.transformer.confiugration.attribute.key",
                  "A transformer configuration attribute with the same name already exist in the system");
            }
         }
         configurationAttributesMap.putAll(mapOfConfigurationAttributeValues);
         transformerInfoEntity.setConfigurationAttributesMap(configurationAttributesMap);
      }
      else
      {
         transformerInfoEntity.setConfigurationAttributesMap(mapOfConfigurationAttributeValues);
      }
      transformerInfoEntity.getTransformerInfo().setUpdateId(session.getUserId().getId());
      transformerInfoEntity.getTransformerInfo().setUpdateDate(new Date());
      log.debug("Transformer configuration attribute that is going to be added in the system : " + mapOfConfigurationAttributeValues);
      try
      {
         Session hibernateSession = context.getHibernateSession();
         hibernateSession.clear();
         hibernateSession.saveOrUpdate(transformerInfoEntity);
         hibernateSession.flush();
      }
      catch (HibernateException he)
      {
         throw new BaseTeamsException("message.error.common.database.error", "Database error", he);
      }
      resultObject = new HashMap<>();
      if (transformerInfoEntity.getConfigurationAttributesMap() != null)
      {
         resultObject.putAll(transformerInfoEntity.getConfigurationAttributesMap());
      }
      log.trace("<<addTransformerConfigAttr()");
      return resultObject;
   }

   /**
    * This method interacts with Data layer to retrieve all the configuration attributes of a given transformer
    * 
    * @param transformerId
    * @param sortOptions
    * @param context
    */
   @SuppressWarnings("unchecked")
   public Map<String, String> retrieveTransformerConfigAttr(TeamsIdentifier transformerId,
      List<TransformerConfigAttributeSortOptions> sortOptions, StorageContext context) throws BaseTeamsException
   {
      log.trace(">>retrieveTransformerConfigAttr()");
      Map<String, String> resultObject = null;
      String sql = "select attr_name, attr_value FROM transformers_config_attr where transformer_id = :transformerId";
      log.debug("Retrieving configuration attribute based on transformer Id : " + transformerId);
      Session hibernateSession = null;
      resultObject = new LinkedHashMap<>();
      List<Object[]> queryResult = null;
      if (sortOptions != null)
      {
         // The order by terms are joined with commas. For example, two options give "... order by
         // <term1>,<term2>". The terms come from getTransformerConfigAttrSortingDetail and are
         // written straight into the SQL text. An empty non-null list leaves a trailing "order by"
         // with no terms.
         sql = sql + " order by ";
         int counter = 0;
         for (TransformerConfigAttributeSortOptions sortOption : sortOptions)
         {
            if (counter != 0)
            {
               sql = sql + ",";
            }
            counter++;
            sql = sql + TransformerConfigAttributeSortOptions.getTransformerConfigAttrSortingDetail(sortOption);
         }
      }
      try
      {
         hibernateSession = context.getHibernateSession();
         Query query = hibernateSession.createSQLQuery(sql);
         query.setString("transformerId", transformerId.getId().toString());
         queryResult = (List<Object[]>) query.list();
         for (Object[] queryData : queryResult)
         {
            // Calls toString on both columns, so a null attr_value would throw.
            resultObject.put(queryData[0].toString(), queryData[1].toString());
         }
      }
      catch (HibernateException hbe)
      {
         throw new BaseTeamsException("message.error.common.database.error", "Database error", hbe);
      }
      log.trace("<<retrieveTransformerConfigAttr()");
      return resultObject;
   }

   /**
    * This method interacts with Data layer to delete the configuration attributes of a given transformer
    * 
    * @param transformerId
    * @param listOfConfigurationAttributeNames
    * @param session
    * @param context
    */
   @SuppressWarnings("unchecked")
   public void deleteTransformerConfigAttr(TeamsIdentifier transformerId, List<String> listOfConfigurationAttributeNames, SecuritySession session,
            StorageContext context) throws BaseTeamsException
   {
      log.trace(">>deleteTransformerConfigAttr()");
      Map<String, String> configAttrValue = new HashMap<>();
      TransformerInfoEntity transformerInfoEntity = retrieveTransformerById(transformerId, context);
      log.debug("list of transformer configuration attribute that is going to be deleted from the system " + listOfConfigurationAttributeNames);
      if (transformerInfoEntity.getConfigurationAttributesMap() != null)
      {
         configAttrValue.putAll(transformerInfoEntity.getConfigurationAttributesMap());
         for (String configAttrName : listOfConfigurationAttributeNames)
         {
            // A key whose stored value is null is reported here the same way as a missing key.
            if (configAttrValue.remove(configAttrName) == null)
            {
               throw new BaseTeamsException(ErrorCode.TRANSFORMATIONS.ERROR_DELETING_CONFIG_ATTRIBUTE, "Unable to delete config attribute " + configAttrName);
            }
         }
      }
      transformerInfoEntity.getTransformerInfo().setUpdateId(session.getUserId().getId());
      transformerInfoEntity.getTransformerInfo().setUpdateDate(new Date());
      // Set only after the whole name list has been checked, so a failure leaves the entity's map
      // untouched.
      transformerInfoEntity.setConfigurationAttributesMap(configAttrValue);
      Session hibernateSession = null;
      try
      {
         hibernateSession = context.getHibernateSession();
         hibernateSession.clear();
         hibernateSession.saveOrUpdate(transformerInfoEntity);
         hibernateSession.flush();
      }
      catch (HibernateException he)
      {
         throw new BaseTeamsException("message.error.common.database.error", "Database error", he);
      }
      log.trace("<<deleteTransformerConfigAttr()");
   }

   /**
    * This method interacts with Data layer to search the list of transformer based on search query and sorting condition. for empty string search
    * query it returns the list of transformers based on sort condition
    * 
    * @param searchQuery
    * @param sortOptions
    * @param context
    * @throws BaseTeamsException
    */
   @SuppressWarnings("unchecked")
   public List<TransformerInfo> searchTransformerInfo(String searchQuery, List<TransformerInfoSortOptions> sortOptions, StorageContext context)
            throws BaseTeamsException
   {
      log.trace(">>searchTransformerInfo()");
      List<TransformerInfo> listOfTransformersInfo = new ArrayList<TransformerInfo>();
      List<TransformerInfoEntity> listOfTransformerEntity = null;
      Session hibersession = null;
      try
      {
         hibersession = context.getHibernateSession();
         Criteria criteria = hibersession.createCriteria(TransformerInfoEntity.class);

         Criterion transformerName = Restrictions.ilike("transformerInfo.name", searchQuery, MatchMode.ANYWHERE);
         Criterion transformerDescription = Restrictions.ilike("transformerInfo.description", searchQuery, MatchMode.ANYWHERE);
         Criterion transformerId = Restrictions.ilike("id", searchQuery, MatchMode.ANYWHERE);
         Disjunction orExp = Restrictions.or(transformerName, transformerDescription, transformerId);
         criteria.add(orExp);
         for (TransformerInfoSortOptions sortOption : sortOptions)
         {
            if (sortOption.getSortOrder() == TransformerInfoSortOptions.SORT_ORDER.ASC)
               criteria.addOrder(Order.asc(getTransformerInfoSortingCondition(sortOption)));
            else
               criteria.addOrder(Order.desc(getTransformerInfoSortingCondition(sortOption)));
         }
         listOfTransformerEntity = (List<TransformerInfoEntity>) criteria.list();
         
         for(TransformerInfoEntity tie : listOfTransformerEntity) {
            listOfTransformersInfo.add(tie.getTransformerInfo());
         }
      }
      catch (HibernateException hbe)
      {
         throw new BaseTeamsException("message.error.common.database.error", "Database error occured during extraction of data", hbe);
      }
      log.trace("<<searchTransformerInfo()");
      return listOfTransformersInfo;
   }

   /**
    * This method interacts with Data layer to add Transformer Argument to database
    * 
    * @param transformerArgument
    * @param context
    */
   public TeamsNumberIdentifier addTransformerArgument(TransformerArgument transformerArgument, StorageContext context)
            throws BaseTeamsException
   {
      log.trace(">>addTransformerArgument()");
      TransformerArgumentEntity transformerArgumentEntity = null;
      // The sequence value is taken before the try block. A failed insert still uses up a sequence
      // number.
      long transformerArgumentId = SequenceUtil.getNextValueInSequence("OTMM_TRANSFORMER_ARGUMENT_SEQ", context.getJDBCConnection());
      try
      {
         transformerArgumentEntity = createTransformerArgumentEntity(transformerArgument);
         transformerArgumentEntity.setId(transformerArgumentId);
         Session hibernateSession = context.getHibernateSession();
         Criteria criteria = hibernateSession.createCriteria(TransformerArgumentEntity.class).setProjection(Projections.max("argumentNumber"));
         Criterion criterion = Restrictions.eq("transformerId", transformerArgument.getTransformerID().asString());
         criteria.add(criterion);
         Integer argumentNumberMax = (Integer) criteria.uniqueResult();
         // For example, existing numbers 1, 2 and 5 give 6. There is no gap filling.
         argumentNumberMax = (argumentNumberMax == null) ? 1 : (argumentNumberMax + 1);
         transformerArgumentEntity.setArgumentNumber(argumentNumberMax);
         hibernateSession.save(transformerArgumentEntity);
         hibernateSession.flush();
      }
      catch (HibernateException he)
      {
         throw new BaseTeamsException("message.error.common.database.error", "Database error occured during extraction of data", he);
      }
      TeamsNumberIdentifier transformerArgumentIdRes = new TeamsNumberIdentifier(transformerArgumentEntity.getId());
      log.trace("<<addTransformerArgument()");
      return transformerArgumentIdRes;
   }

   /**
    * This method interacts with Data layer to create TransformerArgumentEntity
    * 
    * @param transformerArgument
    * @return TransformerArgumentEntity
    */
   private TransformerArgumentEntity createTransformerArgumentEntity(TransformerArgument transformerArgument)
   {
      TransformerArgumentEntity transformerArgumentEntity = new TransformerArgumentEntity();
      transformerArgumentEntity.setArgumentNumber(transformerArgument.getArgumentNumber());
      transformerArgumentEntity.setArgumentOption(transformerArgument.getArgumentOption());
      transformerArgumentEntity.setDataTypeId(transformerArgument.getDataType().getId());
      transformerArgumentEntity.setDefaultValue(transformerArgument.getDefaultValue());
      transformerArgumentEntity.setDescription(transformerArgument.getDescription());
      transformerArgumentEntity.setDisplayId(transformerArgument.getDisplay().getId());
      transformerArgumentEntity.setGuiComments(transformerArgument.getGuiComments());
      transformerArgumentEntity.setGuiNumber(transformerArgument.getGuiNumber());
      transformerArgumentEntity.setMaximumLength(transformerArgument.getMaximumLength());
      transformerArgumentEntity.setName(transformerArgument.getName());
      transformerArgumentEntity.setOptionTypeId(transformerArgument.getOptionType().getId());
      transformerArgumentEntity.setRequired((transformerArgument.getRequired()) ? "Y" : "N");
      transformerArgumentEntity.setLegacyTransformerId(transformerArgument.getLegacyTransformerId().getTeamsNumberId());
      transformerArgumentEntity.setTransformerId(transformerArgument.getTransformerID().asString());
      // The id is copied only when it is present. addTransformerArgument then sets the sequence id
      // regardless.
      if (transformerArgument.getId() != null)
         transformerArgumentEntity.setId(transformerArgument.getId().getTeamsNumberId());
      return transformerArgumentEntity;
   }

/**
    * This method interacts with Data layer to update Transformer Argument.
    * 
    * @param transformerArgument
    * @param context
    * @return TransformerArgument
    * @throws BaseTeamsException
    */
   public TransformerArgument updateTransformerArgument(TransformerArgument transformerArgument, StorageContext context)
            throws BaseTeamsException
   {
      log.trace(">>updateTransformerArgument()");
      TransformerArgumentEntity transformerArgumentEntity = null;
      try
      {
         transformerArgumentEntity = createTransformerArgumentEntity(transformerArgument);
         Session hibernateSession = context.getHibernateSession();
         hibernateSession.update(transformerArgumentEntity);
         hibernateSession.flush();
      }
      catch (HibernateException he)
      {
         throw new BaseTeamsException("message.error.common.database.error", "Database error occured during extraction of data", he);
      }
      log.trace("<<updateTransformerArgument()");
      return transformerArgument;
   }


   /**
    * This method interacts with Data layer to retrieve List<TransformerArgument> based on a transformer id
    * 
    * @param transformerId
    * @param sortOptions
    * @param context
    * @return List<TransformerArgument>
    * @throws BaseTeamsException
    */
   @SuppressWarnings("unchecked")
   public List<TransformerArgument> retrieveAllTransformerArgumentsByTransformerIds(TeamsIdentifier transformerId,
      List<TransformerArgumentSortOptions> sortOptions, StorageContext context) throws BaseTeamsException
   {
      log.trace(">>retrieveAllTransformerArgumentsByTransformerIds()");
      List<TransformerArgument> result = new ArrayList<TransformerArgument>();
      Session hibersession = null;
      List<TransformerArgument> listOfTransformerArguments = null;
      try
      {
         hibersession = context.getHibernateSession();
         // Called to validate the id. It also loads, caches and instantiates the transformer as a
         // side effect.
         TransformerInfoEntity transformerInfoEntity = retrieveTransformerById(transformerId, context);
         if (null == transformerInfoEntity)
         {
            throw new BaseTeamsException("message.error.transformer.invalid-id", "Incorrect Transformer IDs found");
         }

         Criteria cr = hibersession.createCriteria(TransformerArgumentEntity.class);

         Criterion criterion = Restrictions.eq("transformerId", transformerId.asString());
         cr.add(criterion);

         if (sortOptions != null)
         {
            for (TransformerArgumentSortOptions sortOption : sortOptions)
            {
               if (sortOption.getSortOrder() == SortOrder.ASCENDING)
               {
                  cr.addOrder(Order.asc(getTransformerArgumentInfoSortingCondition(sortOption)));
               }
               else
               {
                  cr.addOrder(Order.desc(getTransformerArgumentInfoSortingCondition(sortOption)));
               }
            }
         }
         List<TransformerArgumentEntity> listOfArgumentsRetrieved = new ArrayList<TransformerArgumentEntity>();
         listOfArgumentsRetrieved.addAll(cr.list());
         for (TransformerArgumentEntity tae : listOfArgumentsRetrieved)
         {
            TransformerArgument transformerArgument = createTransformerArgumentObject(tae, context);
            result.add(transformerArgument);
         }
      }
      catch (HibernateException hbe)
      {
         throw new BaseTeamsException("message.error.common.database.error", "Database error occured during extraction of data", hbe);
      }
      log.trace("<<retrieveAllTransformerArgumentsByTransformerIds()");
      return result;
   }

   /**
    * This method gets sorting condition for corresponding sort option
    * 
    * @param sortOptions
    * @return sortingCondition - String
    */
   private String getTransformerArgumentInfoSortingCondition(TransformerArgumentSortOptions sortOptions)
   {
      String sortCondition = null;
      if (sortOptions.getSortBy() == TransformerArgumentSortOptions.SORT_BY.ID)
         sortCondition = "id";
      else if (sortOptions.getSortBy() == TransformerArgumentSortOptions.SORT_BY.NAME)
         sortCondition = "name";
      else if (sortOptions.getSortBy() == TransformerArgumentSortOptions.SORT_BY.DESCRIPTION)
         sortCondition = "description";
      else if (sortOptions.getSortBy() == TransformerArgumentSortOptions.SORT_BY.ARGUMENT_NUMBER)
         sortCondition = "argumentNumber";
      return sortCondition;
   }

   /**
    * This method interacts with Data layer to create Transformer Argument object using it's corresponding entity object
    * 
    * @param transformerArgumentEntity
    * @param context
    * @return TransformerArgument
    * @throws BaseTeamsException
    */
   private TransformerArgument createTransformerArgumentObject(TransformerArgumentEntity transformerArgumentEntity, StorageContext context)
            throws BaseTeamsException
   {
      Map<Long, ArgumentDisplay> argumentDisplayMap = retrieveArgDisplayMap(context);
      Map<Long, ArgumentOptionType> argumentOptionMap = retrieveArgOptionTypeMap(context);
      Map<Long, ArgumentDataType> argumentDataMap = retrieveArgDataTypeMap(context);
      TransformerArgument transformerArgument = new TransformerArgument();
      transformerArgument.setId(new TeamsNumberIdentifier(transformerArgumentEntity.getId()));
      transformerArgument.setLegacyTransformerId(new TeamsNumberIdentifier(transformerArgumentEntity.getLegacyTransformerId()));
      transformerArgument.setName(transformerArgumentEntity.getName());
      transformerArgument.setDescription(transformerArgumentEntity.getDescription());
      ArgumentDataType argumentDataType = new ArgumentDataType();
      argumentDataType.setId(transformerArgumentEntity.getDataTypeId());
      argumentDataType.setName(argumentDataMap.get(transformerArgumentEntity.getDataTypeId()).getName());
      transformerArgument.setDataType(argumentDataType);
      ArgumentOptionType argumentOptionType = new ArgumentOptionType();
      argumentOptionType.setId(transformerArgumentEntity.getOptionTypeId());
      argumentOptionType.setName(argumentOptionMap.get(transformerArgumentEntity.getOptionTypeId()).getName());
      transformerArgument.setOptionType(argumentOptionType);
      ArgumentDisplay argumentDisplay = new ArgumentDisplay();
      argumentDisplay.setId(transformerArgumentEntity.getDisplayId());
      argumentDisplay.setName(argumentDisplayMap.get(transformerArgumentEntity.getDisplayId()).getName());
      transformerArgument.setDisplay(argumentDisplay);
      transformerArgument.setDefaultValue(transformerArgumentEntity.getDefaultValue());
      transformerArgument.setRequired(StringUtils.equalsIgnoreCase(transformerArgumentEntity.getRequired(), "Y"));
      transformerArgument.setArgumentNumber(transformerArgumentEntity.getArgumentNumber());
      transformerArgument.setArgumentOption(transformerArgumentEntity.getArgumentOption());
      transformerArgument.setGuiNumber(transformerArgumentEntity.getGuiNumber());
      transformerArgument.setGuiComments(transformerArgumentEntity.getGuiComments());
      transformerArgument.setMaximumLength(transformerArgumentEntity.getMaximumLength());
      transformerArgument.setTransformerID(new TeamsIdentifier(transformerArgumentEntity.getTransformerId()));
      return transformerArgument;
   }

   /**
    * This method interacts with Data layer to delete Transformer Argument using it's identifier
    * 
    * @param argumentToTransformerMap
    * @param context
    * @param session
    * @throws BaseTeamsException
    */
   public void deleteTransformerArgumentsById(Map<TeamsNumberIdentifier, TeamsIdentifier> argumentToTransformerMap, StorageContext context,
      SecuritySession session) throws BaseTeamsException
   {
      log.trace(">>deleteTransformerArgumentsById()");
      Session hibernateSession = null;
      Query query = null;
      // Instance values are matched by argumentNumber, so this must run while the argument rows
      // still exist.
      updateTransformerInstanceValues(argumentToTransformerMap, context, session);
      List<TeamsNumberIdentifier> listOfTransformerArgumentIds = new ArrayList<TeamsNumberIdentifier>(argumentToTransformerMap.keySet());
      try
      {
         hibernateSession = context.getHibernateSession();
         query = hibernateSession.getNamedQuery(DELETE_TRANSFORMER_ATTRIBUTE_BY_ID);
         List<Long> transformerArgumentIds = new ArrayList<Long>();
         for (TeamsNumberIdentifier tni : listOfTransformerArgumentIds)
            transformerArgumentIds.add(tni.getTeamsNumberId());
         query.setParameterList("transformerArgumentIds", transformerArgumentIds);
         query.executeUpdate();
         hibernateSession.flush();
      }
      catch (HibernateException hbe)
      {
         throw new BaseTeamsException("message.error.common.database.error", "Database error occured during extraction of data", hbe);
      }
      log.trace("<<deleteTransformerArgumentsById()");
   }

   /**
    * For each argument, rewrites every instance of its transformer without the values whose
    * argumentNumber equals that argument's number. Instances that have no matching value are still
    * rewritten and saved.
    */
   private void updateTransformerInstanceValues(Map<TeamsNumberIdentifier, TeamsIdentifier> argumentToTransformerMap, StorageContext context,
      SecuritySession session) throws BaseTeamsException
   {
      for (Map.Entry<TeamsNumberIdentifier, TeamsIdentifier> entry : argumentToTransformerMap.entrySet())
      {
         TransformerArgument transformerArgument = retrieveTransformerArgumentById(entry.getKey(),context);
         TransformerInstanceCriteria transformerInstanceCriteria = new TransformerInstanceCriteria(
            TransformerInstanceCriteria.RetrivalCriteria.TRANSFORMER_ID, entry.getValue(), null);
         List<TransformerInstance> transformerInstances = TransformerInstanceStorageManager.getInstance().retrieveTransformerInstanceByCriteria(
            transformerInstanceCriteria, context, session);
         for (TransformerInstance ti : transformerInstances)
         {
            List<TransformerInstanceValue> transformerInstanceValues = new ArrayList<TransformerInstanceValue>();
            for (TransformerInstanceValue tiv : ti.getAttributeValues())
            {
               if (tiv.getArgumentNumber() != transformerArgument.getArgumentNumber().intValue())
               {
                  transformerInstanceValues.add(tiv);
               }
            }
            ti.setAttributeValues(transformerInstanceValues);
            TransformerInstanceStorageManager.getInstance().updateTransformerInstance(ti, context);
         }
      }
   }

   /**
    * This method interacts with Data layer to delete Transformer Argument using it's transformer identifier
    * 
    * @param listOfTransformerIds
    * @param context
    * @throws BaseTeamsException
    */
   public void deleteTransformerArgumentsByTransformerIds(List<TeamsIdentifier> listOfTransformerIds, StorageContext context)
            throws BaseTeamsException
   {
      log.trace(">>deleteTransformerArgumentsByTransformerIds()");
      Session hibernateSession = null;
      Query query = null;
      try
      {
         hibernateSession = context.getHibernateSession();
         query = hibernateSession.getNamedQuery(DELETE_TRANSFORMER_ATTRIBUTE_BY_TRANSFORMER_ID);
         List<String> transformerIds = new ArrayList<String>();
         for (TeamsIdentifier tni : listOfTransformerIds)
            transformerIds.add(tni.getId());
         // An empty id list gives an empty IN list, which some databases reject.
         query.setParameterList("transformerIds", transformerIds);
         query.executeUpdate();
         hibernateSession.flush();
      }
      catch (HibernateException hbe)
      {
         throw new BaseTeamsException("message.error.common.database.error", "Database error occured during extraction of data", hbe);
      }
      log.trace("<<deleteTransformerArgumentsByTransformerIds()");
   }

   /**
    * This method interacts with Data layer to search the list of Transformer Info corresponding to Transformer ids
    * 
    * @param transformerIds
    * @param context
    * @return List<TransformerInfo>
    * @throws BaseTeamsException
    */
   public List<TransformerInfo> retrieveTransformerInfoTransformerIds(List<TeamsIdentifier> transformerIds, StorageContext context)
            throws BaseTeamsException
   {
      log.trace(">>retrieveTransformerInfoTransformerIds()");
      Session hibernateSession = null;
      Query query = null;
      List<TransformerInfo> transformerInfo = null;
      try
      {
         hibernateSession = context.getHibernateSession();
         query = hibernateSession.getNamedQuery(RETRIEVE_TRANSFORMER_BY_LEGACY_ID);
         List<String> transformerIdsList = new ArrayList<String>();
         for (TeamsIdentifier ti : transformerIds)
         {
            transformerIdsList.add(ti.getId());
         }
         query.setParameterList("transformerId", transformerIdsList);
         List<TransformerInfoEntity> listOfTransformerInfoEntities = query.list();
         transformerInfo = new ArrayList<TransformerInfo>();
         for (TransformerInfoEntity tie : listOfTransformerInfoEntities)
         {
            if (tie.getTransformerInfo() != null)
               transformerInfo.add(tie.getTransformerInfo());
         }
      }
      catch (HibernateException hbe)
      {
         throw new BaseTeamsException("message.error.common.database.error", "Database error occured during extraction of data", hbe);
      }
      log.trace("<<retrieveTransformerInfoTransformerIds()");
      return transformerInfo;
   }

   /**
    * This method interacts with Data layer to retrieve Transformer Argument using it's transformer argument id
    * 
    * @param transformerArgumentId
    * @param context
    * @return TransformerArgument
    * @throws BaseTeamsException
    */
   public TransformerArgument retrieveTransformerArgumentById(TeamsNumberIdentifier transformerArgumentId, StorageContext context)
            throws BaseTeamsException
   {
      log.trace(">>retrieveTransformerArgumentsById()");
      TransformerArgument result = null;      
      Session hibernateSession = context.getHibernateSession();
      Criteria criteria = hibernateSession.createCriteria(TransformerArgumentEntity.class);
      Criterion criterion = Restrictions.eq("id", transformerArgumentId.getTeamsNumberId().longValue());
      criteria.add(criterion);
      List<TransformerArgumentEntity> listOfTransformerArgumentsEntity =  (List<TransformerArgumentEntity>) criteria.list();
      if(listOfTransformerArgumentsEntity!=null){
         result = createTransformerArgumentObject(listOfTransformerArgumentsEntity.get(0), context);
      }
      log.trace("<<retrieveTransformerArgumentsById()");
      return result;
   }

   /**
    * This method interacts with Data layer to update the order of Transformation arguments.
    * 
    * @param source
    * @param target
    * @param position
    * @param context
    * @return Boolean
    * @throws BaseTeamsException
    */
   public Boolean updateTransformerArgumentSequence(TransformerArgument source, TransformerArgument target, SequencePosition position, StorageContext context) throws BaseTeamsException
   {
      log.trace(">>updateTransformerArgumentSequence()");
      Boolean result = Boolean.TRUE;
      // Getting the hibernate session from the context
      Session hibernateSession = context.getHibernateSession();
      List<TransformerArgumentEntity> persistantArgumentData = null;
      /* validate whether the transformerId passed address a valid entity in the system */
      Criteria criteria = hibernateSession.createCriteria(TransformerInfoEntity.class);
      Criterion criterion = Restrictions.eq("id", source.getTransformerID().asString());
      criteria.add(criterion);
      List<TransformerInfoEntity> transformerInfoList = (List<TransformerInfoEntity>) criteria.list();
      if (transformerInfoList == null || transformerInfoList.size() == 0)
      {
         // the list is emptry so there is no record in hibernate
         throw new BaseTeamsException(ErrorCode.TRANSFORMATIONS.ERROR_INVLID_TRANSFORMER_ID_KEY, "Transformer ID passed for sequencing is invalid");
      }

      /* Reset the session so that any existing object in the session cache is cleared */
      hibernateSession.clear();
      // Getting all existing rows
      criteria = hibernateSession.createCriteria(TransformerArgumentEntity.class);
      criterion = Restrictions.eq("transformerId", source.getTransformerID().asString());
      criteria.add(criterion);
      criteria.addOrder(Order.asc("argumentNumber"));
      persistantArgumentData = (List<TransformerArgumentEntity>) criteria.list();
      hibernateSession.clear();
      TransformerArgumentEntity affectedObj = null;
      /*
       * find the pertaining source transformer argument entity
       */
      for (int i = 1; i <= persistantArgumentData.size(); i++)
      {
         if (StringUtils.equalsIgnoreCase(source.getId().toString(), persistantArgumentData.get(i - 1).getId().toString()))
         {
            affectedObj = persistantArgumentData.get(i - 1);
            break;
         }
      }

      TransformerArgumentEntity tae = null;
      if (affectedObj == null)
      {
         throw new BaseTeamsException(ErrorCode.TRANSFORMATIONS.ERROR_INVLID_TRANSFORMER_ARGUMENT_ID_KEY,
            "Source Transformer Argument ID passed for sequencing is invalid");
      }
      List<TransformerArgumentEntity> updatedTransformerArgumentData = new ArrayList<>();
      int counter = 1;

      /* now that we have found the affected object, re-number the rest of the arguments */
      for (int i = 0; i < persistantArgumentData.size(); i++)
      {
         TransformerArgumentEntity transformerArgumentEntity = null;
         // The source is skipped at its old position. It is placed only next to the target, so it
         // takes up exactly one slot.
         if (Long.parseLong(source.getId().asString()) != persistantArgumentData.get(i).getId())
         {
            /* check if the sorting is being done from Before sorting */
            if (StringUtils.equalsIgnoreCase(position.getValue(), SequencePosition.BEFORE.getValue()))
            {
               if (persistantArgumentData.get(i).getId() == Long.parseLong(target.getId().asString()))
               {
                  /* first put the source at the current slot */
                  if (affectedObj.getArgumentNumber() != counter)
                  {
                     affectedObj.setArgumentNumber(counter);
                     updatedTransformerArgumentData.add(affectedObj);
                  }
                  counter++;
                  /* then move the destination transformer arg to the next slot */
                  transformerArgumentEntity = (persistantArgumentData.get(i));
                  if (transformerArgumentEntity.getArgumentNumber() != counter)
                  {
                     transformerArgumentEntity.setArgumentNumber(counter);
                     updatedTransformerArgumentData.add(transformerArgumentEntity);
                  }
               }
               else
               {
                  if (persistantArgumentData.get(i).getArgumentNumber() != counter)
                  {
                     transformerArgumentEntity = (persistantArgumentData.get(i));
                     transformerArgumentEntity.setArgumentNumber(counter);
                     updatedTransformerArgumentData.add(transformerArgumentEntity);
                  }
               }
            }
            /* check if the sorting is being done for After sorting */
            else if (StringUtils.equalsIgnoreCase(position.getValue(), SequencePosition.AFTER.getValue()))
            {
               /* Now check if the current record is our destination Transformer Arg? */
               if (persistantArgumentData.get(i).getId() == Long.parseLong(target.getId().asString()))
               {
                  transformerArgumentEntity = (persistantArgumentData.get(i));
                  if (transformerArgumentEntity.getArgumentNumber() != counter)
                  {
                     /* if it is destination, then copy it to the current slot */
                     transformerArgumentEntity.setArgumentNumber(counter);
                     updatedTransformerArgumentData.add(transformerArgumentEntity);
                  }
                  counter++;
                  /* only after it's copied, we can put the source transformer arg in the next slot */
                  if (affectedObj.getArgumentNumber() != counter)
                  {
                     affectedObj.setArgumentNumber(counter);
                     updatedTransformerArgumentData.add(affectedObj);
                  }
               }
               else
               {
                  if (persistantArgumentData.get(i).getArgumentNumber() != counter)
                  {
                     transformerArgumentEntity = (persistantArgumentData.get(i));
                     transformerArgumentEntity.setArgumentNumber(counter);
                     updatedTransformerArgumentData.add(transformerArgumentEntity);
                  }
               }
            }
            /* increase the counter after processing each non source object */
            counter++;
         }
      }

      if ((updatedTransformerArgumentData != null) && (updatedTransformerArgumentData.size() == 0))
      {
         throw new BaseTeamsException(ErrorCode.TRANSFORMATIONS.ERROR_INVLID_TRANSFORMER_ARGUMENT_ID_KEY,
            "Target Transformer Argument ID passed for sequencing is invalid");
      }
      if (updatedTransformerArgumentData != null && updatedTransformerArgumentData.size() > 0)
      {
         /* Now batch update the updated Transformer arguments into the database */
         HibernateUtil.batchUpdateEntities(updatedTransformerArgumentData, hibernateSession);
      }
      log.trace("<<updateTransformerArgumentSequence()");
      return result;
   }

   /**
    * Adds Transformer Argument Values to the database
    * 
    * @param transformerArgumentValue
    * @param context
    * @throws BaseTeamsException
    */
   @SuppressWarnings("unchecked")
   public List<TransformerArgumentValue> addOrUpdateTransformerArgumentValues(List<TransformerArgumentValue> transformerArgumentValue, StorageContext context) 
      throws BaseTeamsException
   {
      log.trace(">>addOrUpdateTransformerArgumentValues()");
      List<TransformerArgumentValue> result = new ArrayList<TransformerArgumentValue>();
      List<TransformerArgumentValueEntity> listOfTransformerArgumentEntity = null;
      if(transformerArgumentValue!= null && transformerArgumentValue.size() > 0) {
         listOfTransformerArgumentEntity = new ArrayList<TransformerArgumentValueEntity>();
         TransformerArgumentValueEntity transformerArguementEntityObj = null;
         for (TransformerArgumentValue tav : transformerArgumentValue)
         {
            transformerArguementEntityObj = new TransformerArgumentValueEntity();
            transformerArguementEntityObj.setTransformerAttributeValue(tav);
            listOfTransformerArgumentEntity.add(transformerArguementEntityObj);
         }
         //Now saving/update the entities in the data base
         HibernateUtil.batchSaveOrUpdateEntities(listOfTransformerArgumentEntity, context.getHibernateSession());
      }
      TransformerArgumentValue tav = null;
      result = transformerArgumentValue;
      log.trace("<<addOrUpdateTransformerArgumentValues()");
      return result;
   }

   /**
    * Retrieve the Transformer Argument Values from the database
    * 
    * @param transformerArgumentId
    * @param context
    * @throws BaseTeamsException
    */
   @SuppressWarnings("unchecked")
   public List<TransformerArgumentValue> retrieveTransformerArgumentValues(TeamsNumberIdentifier transformerArgumentId, StorageContext context) 
      throws BaseTeamsException
   {
      log.trace(">>retrieveTransformerArgumentValues()");
      Session hibernateSession = context.getHibernateSession();
      Criteria cr = hibernateSession.createCriteria(TransformerArgumentValueEntity.class);
      List<TransformerArgumentValueEntity> listOfTransformerArgumentValueEntity = null;
      List<TransformerArgumentValue> result = new ArrayList<TransformerArgumentValue>();
      cr.addOrder(Order.asc("name"));
      Criterion criterion = Restrictions.eq("transformerArgumentId",transformerArgumentId.asLong().longValue());
      cr.add(criterion);
      log.debug("Retrieving all the transformer argument values based on attribute id :" + transformerArgumentId.asString());
      listOfTransformerArgumentValueEntity = (List<TransformerArgumentValueEntity>) cr.list();
      TransformerArgumentValue tav = null;
      for (TransformerArgumentValueEntity tave : listOfTransformerArgumentValueEntity)
      {
         tav = new TransformerArgumentValue();
         tav.setLegacyTransformerId(new TeamsNumberIdentifier(tave.getLegacyTransformerId()));
         tav.setName(tave.getName());
         tav.setTransformerArgumentId((new TeamsNumberIdentifier((tave.getTransformerArgumentId()))));
         tav.setTransformerId(new TeamsIdentifier(tave.getTransformerId()));
         tav.setValue(tave.getValue());
         result.add(tav);
      }
      log.trace("<<retrieveTransformerArgumentValues()");
      return result;
   }

   /**
    * Delete the Transformer Argument Values from the database
    * 
    * @param transformerId
    * @param transformerArgumentId
    * @param argumentValueName
    * @param context
    * @throws BaseTeamsException
    */
   @SuppressWarnings("unchecked")
   public void deleteTransformerArgumentValue(TeamsIdentifier transformerId, TeamsNumberIdentifier transformerArgumentId, String argumentValueName, StorageContext context) 
      throws BaseTeamsException
   {
      log.trace(">>deleteTransformerArgumentValue()");
      Session hibernateSession = context.getHibernateSession();
      Criteria cr = hibernateSession.createCriteria(TransformerArgumentValueEntity.class);
      List<TransformerArgumentValueEntity> listOfTransformerArgumentValueEntity = new ArrayList<TransformerArgumentValueEntity>();
      cr.addOrder(Order.asc("name"));
      Criterion criteriontransformerId = Restrictions.eq("transformerId", transformerId.asString());
      Criterion criterionArgumentId = Restrictions.eq("transformerArgumentId", transformerArgumentId.asLong().longValue());
      Criterion criterionName = Restrictions.eq("name", argumentValueName);
      log.debug("Deleting transformer argument value with attribute id : " +transformerArgumentId + " transformer Id : " + transformerId + " attribute name: " + argumentValueName);
      cr.add(criteriontransformerId);
      cr.add(criterionArgumentId);
      cr.add(criterionName);
      TransformerArgumentValueEntity tave = (TransformerArgumentValueEntity)(cr.list().get(0));
      // The session is cleared before delete, so the loaded row can be removed as a detached
      // instance without a conflict with other copies in the session.
      hibernateSession.clear();
      hibernateSession.delete(tave);
      hibernateSession.flush();
      log.trace("<<deleteTransformerArgumentValue()");
   }

   /**
    * Retrieve Transformer arguments based on criteria
    * @param transformerArgumentCriteria
    * @param context
    * @throws BaseTeamsException
    */
   public List<TransformerArgument> retrieveTransformerArgumentByCriteria(TransformerArgumentCriteria transformerArgumentCriteria, StorageContext context)
            throws BaseTeamsException
   {
      log.trace(">>retrieveTransformerArgumentByCriteria()");
      List<TransformerArgument> result = new ArrayList<TransformerArgument>();
      if (transformerArgumentCriteria.getRetrievalCriteria() == TransformerArgumentCriteria.RetrivalCriteria.TRANSFORMER_ID)
         result = retrieveAllTransformerArgumentsByTransformerIds(transformerArgumentCriteria.getId(), transformerArgumentCriteria.getSortOptions(), context);
      else if (transformerArgumentCriteria.getRetrievalCriteria() == TransformerArgumentCriteria.RetrivalCriteria.TRANSFORMER_ARGUMENT_ID)
         result.add(retrieveTransformerArgumentById((TeamsNumberIdentifier) transformerArgumentCriteria.getId(), context));
      log.trace("<<retrieveTransformerArgumentByCriteria()");
      return result;
   }

   // ------------------------------------------------------------------
   // Transformation jobs (TransformationJobDetails, one row per DMTS job)
   // and contact style sheets (ContactStyleSheetEntity, keyed by name)
   // ------------------------------------------------------------------

   /**
    * Records a job submitted to DMTS (or updates the record of the same DMTS job id).
    */
   public void registerTransformationJob(TransformationJobDetails jobDetails, StorageContext context) throws BaseTeamsException
   {
      try
      {
         Session hibernateSession = context.getHibernateSession();
         hibernateSession.saveOrUpdate(jobDetails);
         hibernateSession.flush();
      }
      catch (HibernateException e)
      {
         throw new BaseTeamsException("message.error.common.database.error", "database error", e);
      }
   }

   /**
    * @return the record of the DMTS job, or null
    */
   public TransformationJobDetails retrieveTransformationJobDetailsByJobId(String dmtsJobId, StorageContext context) throws BaseTeamsException
   {
      try
      {
         return context.getHibernateSession().get(TransformationJobDetails.class, dmtsJobId);
      }
      catch (HibernateException e)
      {
         throw new BaseTeamsException("message.error.common.database.error", "database error", e);
      }
   }

   /**
    * @return the records of the DMTS jobs submitted for a job of the job framework (empty when none)
    */
   @SuppressWarnings("unchecked")
   public List<TransformationJobDetails> retrieveTransformationJobDetailsByOtmmJobId(Long otmmJobId, StorageContext context) throws BaseTeamsException
   {
      try
      {
         Query query = context.getHibernateSession().createQuery(
               "from TransformationJobDetails where otmmJobId = :otmmJobId order by jobInstanceId");
         query.setParameter("otmmJobId", otmmJobId);
         return query.list();
      }
      catch (HibernateException e)
      {
         throw new BaseTeamsException("message.error.common.database.error", "database error", e);
      }
   }

   /**
    * @return the DMTS response of a failed (status ERROR or FAILED) job of a job of the job framework, of the given transformation type (any when null), or null when none failed
    */
   @SuppressWarnings("unchecked")
   public String retrieveFailedTransformationJobResponse(Long otmmJobId, String transformationType, StorageContext context) throws BaseTeamsException
   {
      try
      {
         Query query = context.getHibernateSession().createQuery(
               "select transformationResponse from TransformationJobDetails where otmmJobId = :otmmJobId"
               + " and upper(status) in ('ERROR', 'FAILED')"
               + (transformationType != null ? " and transformationType = :transformationType" : ""));
         query.setParameter("otmmJobId", otmmJobId);
         if (transformationType != null)
         {
            query.setParameter("transformationType", transformationType);
         }
         query.setMaxResults(1);
         List<String> responses = query.list();
         return responses.isEmpty() ? null : responses.get(0);
      }
      catch (HibernateException e)
      {
         throw new BaseTeamsException("message.error.common.database.error", "database error", e);
      }
   }

   /**
    * @return the status of the asset's DMTS job in the job instance (the latest when there are several), or null when none was registered
    */
   @SuppressWarnings("unchecked")
   public TransformationStatus retrieveAssetTransformationStatus(String assetId, long jobInstanceId, StorageContext context) throws BaseTeamsException
   {
      try
      {
         Query query = context.getHibernateSession().createQuery(
               "from TransformationJobDetails where assetId = :assetId and jobInstanceId = :jobInstanceId order by completeTime desc");
         query.setParameter("assetId", assetId);
         query.setParameter("jobInstanceId", jobInstanceId);
         List<TransformationJobDetails> jobs = query.list();
         if (jobs.isEmpty())
         {
            return null;
         }
         TransformationStatus status = new TransformationStatus();
         status.setCode(jobs.get(0).getStatus());
         return status;
      }
      catch (HibernateException e)
      {
         throw new BaseTeamsException("message.error.common.database.error", "database error", e);
      }
   }

   /**
    * Stores a new contact style sheet under its name.
    */
   public void createContactStyleSheet(ContactStyleSheet styleSheet, StorageContext context) throws BaseTeamsException
   {
      Session hibernateSession = context.getHibernateSession();
      if (hibernateSession.get(ContactStyleSheetEntity.class, styleSheet.getName()) != null)
      {
         throw new BaseTeamsException("message.error.transformer.stylesheet.exists", "A contact style sheet named " + styleSheet.getName() + " exists already.");
      }
      ContactStyleSheetEntity entity = new ContactStyleSheetEntity();
      entity.setFileName(styleSheet.getName());
      entity.setStyleSheet(styleSheet);
      try
      {
         hibernateSession.save(entity);
         hibernateSession.flush();
      }
      catch (HibernateException e)
      {
         throw new BaseTeamsException("message.error.common.database.error", "database error", e);
      }
   }

   /**
    * @return the contact style sheet of that name
    * @throws BaseTeamsException when there is none
    */
   public ContactStyleSheet retrieveContactStyleSheet(String name, StorageContext context) throws BaseTeamsException
   {
      ContactStyleSheetEntity entity = context.getHibernateSession().get(ContactStyleSheetEntity.class, name);
      if (entity == null)
      {
         throw new BaseTeamsException("message.error.transformer.stylesheet.not.found", "No contact style sheet named " + name + ".");
      }
      return entity.getStyleSheet();
   }

   /**
    * @return all contact style sheets, by name
    */
   @SuppressWarnings("unchecked")
   public List<ContactStyleSheet> retrieveContactStyleSheets(StorageContext context) throws BaseTeamsException
   {
      List<ContactStyleSheet> result = new ArrayList<ContactStyleSheet>();
      try
      {
         List<ContactStyleSheetEntity> entities = context.getHibernateSession().createQuery("from ContactStyleSheetEntity order by fileName").list();
         for (ContactStyleSheetEntity entity : entities)
         {
            result.add(entity.getStyleSheet());
         }
      }
      catch (HibernateException e)
      {
         throw new BaseTeamsException("message.error.common.database.error", "database error", e);
      }
      return result;
   }

   /**
    * Replaces the description and content of the contact style sheet of the same name.
    * @throws BaseTeamsException when there is none
    */
   public void updateContactStyleSheet(ContactStyleSheet styleSheet, StorageContext context) throws BaseTeamsException
   {
      Session hibernateSession = context.getHibernateSession();
      ContactStyleSheetEntity entity = hibernateSession.get(ContactStyleSheetEntity.class, styleSheet.getName());
      if (entity == null)
      {
         throw new BaseTeamsException("message.error.transformer.stylesheet.not.found", "No contact style sheet named " + styleSheet.getName() + ".");
      }
      entity.setStyleSheet(styleSheet);
      hibernateSession.update(entity);
      hibernateSession.flush();
   }

   /**
    * Removes the contact style sheet of that name (nothing when there is none).
    */
   public void deleteContactStyleSheet(String name, StorageContext context) throws BaseTeamsException
   {
      Session hibernateSession = context.getHibernateSession();
      Object entity = hibernateSession.get(ContactStyleSheetEntity.class, name);
      if (entity != null)
      {
         hibernateSession.delete(entity);
         hibernateSession.flush();
      }
   }
}
