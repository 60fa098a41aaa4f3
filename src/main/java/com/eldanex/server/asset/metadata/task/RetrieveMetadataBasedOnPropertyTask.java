package com.eldanex.server.asset.metadata.task;

import com.eldanex.asset.Asset;
import com.eldanex.asset.AssetIdMap;
import com.eldanex.asset.AssetIdentifier;
import com.eldanex.asset.metadata.services.MetadataBasedOnAssetPropertyRequest;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.metadata.MetadataCollection;
import com.eldanex.metadata.MetadataElement;
import com.eldanex.metadata.MetadataTableSortRequest;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.entity.AssetEntity;
import com.eldanex.server.asset.task.AssetTask;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Loads metadata for a set of assets in one retrieval call. Assets are grouped by the value of a
 * named Asset property. The field ids registered for every group are merged, and when more than
 * one group takes part, each asset's result is cut back to its own group's fields.
 */
public class RetrieveMetadataBasedOnPropertyTask
  extends AssetTask<AssetIdMap<MetadataCollection>>
{
  private static final Log log =
    LogFactory.getLog(RetrieveMetadataBasedOnPropertyTask.class);

  private MetadataBasedOnAssetPropertyRequest _propertyRequest;
  private MetadataTableSortRequest _tableSortRequest;
  private boolean _loadMultilingualMetadata = false;

  public RetrieveMetadataBasedOnPropertyTask(AssetEntity[] assets,
                                             MetadataBasedOnAssetPropertyRequest propertyRequest) {
    super(assets);
    setPropertyRequest(propertyRequest);
  }
  
  public RetrieveMetadataBasedOnPropertyTask(AssetEntity[] assets,
                                             MetadataBasedOnAssetPropertyRequest propertyRequest,
                                             MetadataTableSortRequest tableSortRequest,
                                             boolean loadMultilingualMetadata) {
    super(assets);
    setPropertyRequest(propertyRequest);
    setTableSortRequest(tableSortRequest);
    setLoadMultilingualMetadata(loadMultilingualMetadata);
  }

  public RetrieveMetadataBasedOnPropertyTask(AssetIdentifier[] assets,
                                             MetadataBasedOnAssetPropertyRequest propertyRequest,
                                             MetadataTableSortRequest tableSortRequest,
                                             boolean loadMultilingualMetadata) {
    super(assets);
    setPropertyRequest(propertyRequest);
    setTableSortRequest(tableSortRequest);
    setLoadMultilingualMetadata(loadMultilingualMetadata);
  }

  public RetrieveMetadataBasedOnPropertyTask(AssetIdentifier[] assetIds,
                                             MetadataBasedOnAssetPropertyRequest propertyRequest) {
    super(assetIds);
    setPropertyRequest(propertyRequest);
  }

  public RetrieveMetadataBasedOnPropertyTask(AssetIdentifier[] assetIds,
                                             MetadataBasedOnAssetPropertyRequest propertyRequest,
                                             MetadataTableSortRequest tableSortRequest) {
    super(assetIds);
    
    setPropertyRequest(propertyRequest);
    setTableSortRequest(tableSortRequest);
  }  
  
  /**
   * Executes the task.
   * 
   * @param request             the task request to process.
   * @param session             the security session to use to
   *                            process the request.
   * @return the task result.
   * @throws BaseTeamsException if a fatal error occurs, like a database
   *                            configuration error.  Processing errors
   *                            will be embedded in the task result returned.
   */
  @Override
  protected TaskResult<AssetIdMap<MetadataCollection>>
    executeTask(TaskRequest request, SecuritySession session)
    throws BaseTeamsException {

    log.debug(">>executeTask()");
    //
    //  Have the asset ids set if they were not set already,
    //  and populate the list of assets that will be processed:
    //
    super.loadAssetsAndSetAssetIds(request, true, session);
    //
    //  Set up the asset id map that will be returned:
    //
    AssetIdMap<MetadataCollection> assetIdToMetadataCollectionMap =
      buildAssetIdToMetadataCollectionMap();
    //
    //  Set up a map of asset property values to asset entities:
    //
    Map<Object,ArrayList<AssetEntity>> assetPropertyToAssetEntityMap =
      buildAssetPropertyToAssetEntityMap();
    //
    //  Iterate through the mapped property values, and make
    //  calls to retrieve the metadata for each unique property value:
    //
    boolean debug = log.isDebugEnabled();
    // Only groups that have registered field ids and at least one asset are counted and contribute
    // assets. Assets in skipped groups keep the empty collection created for them.
    Iterator<Object> propertyKeys = assetPropertyToAssetEntityMap.keySet().iterator();
    List<TeamsIdentifier> fieldIds = new ArrayList<TeamsIdentifier>();
    List<AssetEntity> assetEntities = new ArrayList<AssetEntity>();
    //
    //  Calculate the number of property keys found in the given assets.  Also
    //  build up the complete set of field ids that need to be loaded, and
    //  the complete array of assets for which their loading.
    //
    int numPropertyKeysInRequest = 0;
    while (propertyKeys.hasNext()) {
      Object key = propertyKeys.next();

      if (debug) {
        log.debug("Getting metadata for assets with property value " + key);
      }
      TeamsIdentifier[] ids = _propertyRequest.getMetadataFieldIdsForPropertyValue(key);
      if (ids == null) {
        if (debug) {
          log.debug("Ignoring meta retrieval for property value= " + key + " " +
                    "because no metadata was specified");
        }
        continue;
      }
      List<AssetEntity> assetEntityForKeyList = assetPropertyToAssetEntityMap.get(key);
      if (assetEntityForKeyList == null || assetEntityForKeyList.isEmpty()) {
        if (debug) {
          log.debug("Ignoring meta retrieval for property value= " + key + " " +
                    "because no assets contain this property");
        }
        continue;
      }

      ++numPropertyKeysInRequest;
      assetEntities.addAll(assetEntityForKeyList);

      for (TeamsIdentifier teamsIdentifier : ids) {
        // List.contains keeps the merged field ids free of duplicates in first-seen order. Each
        // lookup is linear in the list size.
        if (!fieldIds.contains(teamsIdentifier)) {
          fieldIds.add(teamsIdentifier);
        }
      }
            
    }
    //
    //  Now create the metadata retrieval task:
    //
    if (!assetEntities.isEmpty()) {
      RetrieveMetadataTask metaTask = new RetrieveMetadataTask();
      //
      //  Set the table sort request:
      //
      metaTask.setTableSortRequest(_tableSortRequest);
      //
      //  Set the entities to get the metadata for, and the ids of the metadata
      //  fields to get:
      //
      metaTask.setAssets(assetEntities.toArray(
        new AssetEntity[assetEntities.size()]));
      metaTask.setFieldIds(fieldIds.toArray(
        new TeamsIdentifier[fieldIds.size()]));
      metaTask.setLoadMultilingualMetadata(_loadMultilingualMetadata);

      //
      //  Execute the task:
      //
      TaskResult<AssetIdMap<MetadataCollection>> metadataResult =
        metaTask.execute(request, session);
      //
      //  Now add the fetched metadata to the returned metadata
      //  object:
      //
      addRetrievedMetadata(metadataResult,
                         assetIdToMetadataCollectionMap,
                         numPropertyKeysInRequest > 1,
                         assetPropertyToAssetEntityMap);
    }
    //
    //  Return the result:
    //
    TaskResult<AssetIdMap<MetadataCollection>> result =
      new TaskResult<AssetIdMap<MetadataCollection>>();
    result.setResultObject(assetIdToMetadataCollectionMap);

    log.debug("<<executeTask()");
    return result;
  }

  /**
   * Pre-creates an empty collection for every asset id, so every asset appears in the result even
   * when nothing is retrieved for it.
   */
  private AssetIdMap<MetadataCollection> buildAssetIdToMetadataCollectionMap() {
    AssetIdentifier[] assetIds = super.getAssetIds();
    AssetIdMap<MetadataCollection> ret =
      new AssetIdMap<MetadataCollection>(assetIds.length);
    for (int i = 0; i < assetIds.length; i++) {
      ret.putAssetIdAndAssociatedObject(assetIds[i], new MetadataCollection());
    }
    return ret;
  }

  private void addRetrievedMetadata(TaskResult<AssetIdMap<MetadataCollection>> result,
                                    AssetIdMap<MetadataCollection> idToMetadataMap,
                                    boolean filterFields,
                                    Map<Object,ArrayList<AssetEntity>> assetPropertyToAssetEntityMap)
    throws BaseTeamsException
  {
    log.trace("::addRetrievedMetadata()");

    //
    //  This map maps asset id's to the attribute value.
    //  These two are needed if we need to filter the metadata
    //  fields to add only certain fields based on the attribute
    //  that the record has.
    //
    AssetIdMap<Object> assetIdToPropertyMap = null;
    Map<Object,Set<TeamsIdentifier>> propertyToFieldIdSetMap = null;
    //
    //  Find out if the metadata call was successful:
    //
    if (result.isResultSuccessful()) {
      if (filterFields) {
        // Asset id to group value, and group value to field id set, are rebuilt here so each
        // returned asset can be matched to the fields its group asked for.
        assetIdToPropertyMap =
          new AssetIdMap<Object>(assetPropertyToAssetEntityMap.size());
        //
        //  This map is a map of the metadata field sets that
        //  a property maps to.
        //
        propertyToFieldIdSetMap =
          new HashMap<Object,Set<TeamsIdentifier>>(
            _propertyRequest.getPropertyValueToFieldIdArrayMap().size());
        //
        //  Iterating over all the property-to-assetentity mappings,
        //  make a complementary mapping from individual assets back
        //  to that property value.  This mapping will be thrown away,
        //  but it will enable us, down below, to filter the metadata
        //  fields retrieved for the assets based on that field only.
        //
        Iterator<Map.Entry<Object,ArrayList<AssetEntity>>> propertyEntries =
          assetPropertyToAssetEntityMap.entrySet().iterator();
        while (propertyEntries.hasNext()) {
          Map.Entry<Object,ArrayList<AssetEntity>> entry =
            propertyEntries.next();

          Object property = entry.getKey();
          ArrayList<AssetEntity> assetEntityList = entry.getValue();

          for (AssetEntity assetEntity : assetEntityList) {
            assetIdToPropertyMap.putAssetIdAndAssociatedObject(
              assetEntity.getAsset().getAssetId(), property);
          }
          //
          //  While we're at it, create a mapping of the property value
          //  to the set of field ids it maps to.  This will be used
          //  in filtering fields according to the property value:
          //
          TeamsIdentifier[] fieldIds =
            _propertyRequest.getMetadataFieldIdsForPropertyValue(property);
          Set<TeamsIdentifier> fieldIdSet = null;
          if ( fieldIds!=null )
          {
            fieldIdSet = new HashSet<TeamsIdentifier>(Arrays.asList(fieldIds));
          }
          else
          {
            // A group without registered field ids maps to an empty set, so all of its assets'
            // elements are filtered out.
            fieldIdSet = new HashSet<TeamsIdentifier>();
          }
          propertyToFieldIdSetMap.put(property,  fieldIdSet);
        }
      }
      //
      //  Now add the metadata objects together:
      //
      AssetIdMap<MetadataCollection> srcIdToMetadataMap =
        (AssetIdMap<MetadataCollection>)
            result.getResultDetails().getResultObject();

      boolean debug = log.isDebugEnabled();
      Iterator<AssetIdentifier> ids = srcIdToMetadataMap.getAssetIdSet().iterator();
      while (ids.hasNext()) {
        AssetIdentifier id = ids.next();
        MetadataCollection srcCol =
          srcIdToMetadataMap.getAssociatedObjectForAssetId(id);
        // Assumes the retrieval returns only ids of assets that were passed in. Each one must
        // already have a collection from buildAssetIdToMetadataCollectionMap.
        MetadataCollection col = idToMetadataMap.getAssociatedObjectForAssetId(id);

        if (!filterFields) {
          col.addAll(srcCol);
        }
        else {
          col.addAll(filterFieldsByPropertyType(id,
                                                srcCol,
                                                assetIdToPropertyMap,
                                                propertyToFieldIdSetMap));
        }
        if (debug) {
          log.debug("Added metadata for asset " + id);
        }
      }
    }
    else {
      log.debug("Metadata retrieval failed.");
      // Any failed retrieval aborts the whole task. There are no partial results, and the
      // aggregate exception is kept as the cause when it is present.
      if (result.getResultDetails().getAggregateException() != null) {
        log.debug("Aggregate exception was set - using that.");
        throw new BaseTeamsException(
          "message.error.message.retrieve-metadata-failed",
          "Metadata retrieval failed.",
          result.getResultDetails().getAggregateException());
      }
      else {
        log.error("An unknown error occurred while retrieving metadata.");
        throw new BaseTeamsException(
          "ComponentMsg131114",
          "An unknown error occurred while retrieving metadata.");
      }
    }
  }

  /**
   * Keeps only the elements whose id belongs to the asset's group. An asset with no known group
   * gets its full collection unfiltered. A group missing from the field map yields null.
   */
  private MetadataCollection filterFieldsByPropertyType(AssetIdentifier id,
                                                        MetadataCollection srcCol,
                                                        AssetIdMap<Object> assetIdToPropertyMap,
                                                        Map<Object,Set<TeamsIdentifier>> propertyToFieldIdSetMap)
  {
    Object propertyForId = assetIdToPropertyMap.getAssociatedObjectForAssetId(id);
    if ( propertyForId == null ) {
      log.warn("Failed to find id " + id + " in assetIdToPropertyMap");
      return srcCol;
    }

    Set<TeamsIdentifier> fieldIdSet = propertyToFieldIdSetMap.get(propertyForId);
    if ( fieldIdSet==null ) {
      log.warn("Failed to find field ids for property " +
               propertyForId.toString() + " in propertyToFieldIdSetMap");
      return null;
    }

    MetadataCollection filteredCol = new MetadataCollection();
    Iterator<MetadataElement> elementIt = srcCol.getMetadataElementList().iterator();
    while (elementIt.hasNext()) {
      MetadataElement me = elementIt.next();
      if ( fieldIdSet.contains(me.getId()) ) {
        filteredCol.addMetadataElement(me);
      } else {
        if(log.isDebugEnabled()) {
          log.debug("filtered out " + me.getId().asString());
        }
      }
    }
    
    return filteredCol;
  }

  /**
   * Groups assets by the value returned from "get" plus the capitalised property name on Asset.
   * For example, "metadataModelId" becomes getMetadataModelId(). A null value forms its own group,
   * since HashMap accepts a null key. Grouping relies on the values' equals and hashCode.
   */
  private Map<Object,ArrayList<AssetEntity>> buildAssetPropertyToAssetEntityMap()
    throws BaseTeamsException
  {
    log.debug(">>buildAssetPropertyToAssetEntityMap()");
    AssetEntity[] assets = super.getAssets();
    HashMap<Object,ArrayList<AssetEntity>> ret =
      new HashMap<Object,ArrayList<AssetEntity>>(assets.length);
    Class assetClass = Asset.class;
    boolean debug = log.isDebugEnabled();
    try {
      //
      //  Using reflection, get the property value from the asset,
      //  and put the asset in a grouped list according to the
      //  value found:
      //
      String methodName = new StringBuffer("get")
        .append(StringUtils.capitalize(_propertyRequest.getAssetPropertyName()))
        .toString();
      if (debug) {
        log.debug("Using reflection to find method " + methodName);
      }
      // A missing or inaccessible getter, or an exception thrown by the getter, is reported as a
      // BaseTeamsException with the property name in the message.
      Method propertyMethod = assetClass.getMethod(methodName, (Class[]) null);
      log.debug("Method found.");

      for (int i = 0; i < assets.length; i++) {
        Object propertyValue =
          propertyMethod.invoke(assets[i].getAsset(), (Object[]) null);

        ArrayList<AssetEntity> assetList =
          ret.get(propertyValue);
        if (assetList == null) {
          assetList = new ArrayList<AssetEntity>();
          ret.put(propertyValue, assetList);
        }
        assetList.add(assets[i]);
        if (debug) {
          log.debug("Got value " + propertyValue + " for asset " + assets[i].getEntityId());
        }
      }
    }
    catch (Exception e) {
      String msg = new StringBuffer("Exception when attempting to use ")
        .append("reflection for asset property ")
        .append(_propertyRequest.getAssetPropertyName())
        .append(':').append(e).toString();

      throw new BaseTeamsException("message.error.message.no.property.found", msg, e);
    }
    log.debug("<<buildAssetPropertyToAssetEntityMap()");
    return ret;
  }
  
  /**
   * Set the property request object for the task.
   * 
   * @param request  the property request for the task.
   */
  public void setPropertyRequest(MetadataBasedOnAssetPropertyRequest request) {
    _propertyRequest = request;
  }

  /**
   * Set table sort request options.
   * 
   * @param request  the sort parameters.
   */
  public void setTableSortRequest(MetadataTableSortRequest request) {
    _tableSortRequest = request;
  }
  
  public void setLoadMultilingualMetadata(boolean loadMultilingualMetadata) {
    _loadMultilingualMetadata = loadMultilingualMetadata;
  }
  
}
