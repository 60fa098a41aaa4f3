package com.eldanex.server.asset.metadata.task;

import com.eldanex.asset.AssetIdMap;
import com.eldanex.asset.AssetIdentifier;
import com.eldanex.asset.metadata.services.MetadataBasedOnAssetPropertyRequest;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.metadata.MetadataCollection;
import com.eldanex.metadata.MetadataField;
import com.eldanex.metadata.MetadataModel;
import com.eldanex.metadata.MetadataTableSortRequest;
import com.eldanex.metadata.MetadataUtils;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.entity.AssetEntity;
import com.eldanex.server.asset.task.AssetTask;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.metadata.entity.MetadataEntityStorageManager;
import com.eldanex.server.metadata.entity.MetadataModelEntity;
import com.eldanex.server.metadata.util.MetadataTaskUtils;
import com.eldanex.server.storage.StorageContext;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Loads metadata for assets grouped by their metadata model. Each asset's model is fetched once
 * per distinct model id, every model field is requested from the property-based retrieval, and the
 * values are copied into a per-asset deep clone of that model.
 */
public class RetrieveMetadataBasedOnModelTask extends AssetTask {
  /**
   * The logger is registered under RetrieveMetadataBasedOnSuppliedModelsTask, so output from this
   * class appears under that category name.
   */
  private static final Log log = LogFactory.getLog(RetrieveMetadataBasedOnSuppliedModelsTask.class);
  /**
   * Resolved by reflection in RetrieveMetadataBasedOnPropertyTask as the getter
   * "getMetadataModelId" on Asset, so this must stay in step with that accessor's name.
   */
  private static final String ASSET_META_MODEL_PROPERTY = "metadataModelId";
  
  private MetadataTableSortRequest _tableSortRequest;
  /**
   * Cache of model id to model, filled lazily and shared by every execution of this task instance;
   * models already present are never fetched again.
   */
  private Map<TeamsIdentifier, MetadataModel> metadataModelMap;
  
  private RetrieveMetadataBasedOnModelTaskDelegate _retrieveMetadataBasedOnModelTaskDelegate;
  private static MetadataTaskUtils metadataTaskUtils = MetadataTaskUtils.getInstance();
  private boolean _loadMultilingualMetadata = false;
  
  // These are set during execution only, so that the delegate can access them
  private TaskRequest _request;
  private SecuritySession _session;


  public RetrieveMetadataBasedOnModelTask(AssetIdentifier[] assets) {
    super(assets);
  }

  public RetrieveMetadataBasedOnModelTask(AssetEntity[] assets) {
    super(assets);
  }

  public RetrieveMetadataBasedOnModelTask(AssetIdentifier[] assetIds, MetadataTableSortRequest tableSortRequest) {
    super(assetIds);
    setTableSortRequest(tableSortRequest);
  }

  public RetrieveMetadataBasedOnModelTask(AssetEntity[] assets, MetadataTableSortRequest tableSortRequest, boolean loadMultilingualMetadata) {
    super(assets);
    setTableSortRequest(tableSortRequest);
    setLoadMultilingualMetadata(loadMultilingualMetadata);
  }

  public RetrieveMetadataBasedOnModelTask(AssetIdentifier[] assets, MetadataTableSortRequest tableSortRequest, boolean loadMultilingualMetadata) {
    super(assets);
    setTableSortRequest(tableSortRequest);
    setLoadMultilingualMetadata(loadMultilingualMetadata);
  }

  /**
   * Executes the task.
   * 
   * @param request
   *          the task request to process.
   * @param session
   *          the security session to use to process the request.
   * @return the task result.
   * @throws BaseTeamsException
   *           if a fatal error occurs, like a database configuration error.
   *           Processing errors will be embedded in the task result returned.
   */
  @Override
  protected TaskResult executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException {
    log.trace(">>executeTask");
    _request = request;
    _session = session;

    // The property request groups assets by their metadata model id, and each model id gets its
    // own list of field ids to load.
    MetadataBasedOnAssetPropertyRequest propertyRequest = new MetadataBasedOnAssetPropertyRequest();
    try {
      propertyRequest.setAssetPropertyName(ASSET_META_MODEL_PROPERTY);
    } 
    catch (Exception e) {
      String msg = new StringBuffer("Exception while setting property name ").append(ASSET_META_MODEL_PROPERTY).append(":").append(e).toString();
      throw new BaseTeamsException("message.error.message.retrieve-metadata-failed", msg, e);
    }

    // Have the asset ids set if they were not set already,
    // and populate the list of assets that will be processed:
    loadAssetsAndSetAssetIds(request, true, session);

    // Load all metadata models that are needed:
    initializeMetadataModels(getMetadataModelMap(), request.getStorageContext());

    // Create a pre-populated asset id map, which will contain
    // the metadata models for each asset:
    AssetEntity[] assets = getAssets();
    AssetIdMap<MetadataModel> assetIdToModelMap = createAssetIdMap(assets);

    // Fill the mappings needed to call the metadata retrieval:
    fillMetadataFieldsForPropertyValues(propertyRequest);

    // Now load the actual metadata:
    AssetIdMap mapWithValues = getRetrieveMetadataBasedOnModelTaskDelegate().loadMetadataCollectionsForAssets(request, session, propertyRequest, assets, _loadMultilingualMetadata);
    
    // Now add the fetched metadata values to the original metadata-model clones:
    RetrieveMetadataTaskHelper.copyMetadataValuesBetweenMaps(mapWithValues, assetIdToModelMap, request, session);

    // Return the result:
    TaskResult result = new TaskResult();
    result.setResultObject(assetIdToModelMap);
    return result;
  }

  /**
   * Builds one entry per asset, holding a deep clone of its model so that values copied into one
   * asset's model never leak into another asset, or into the cached model. An asset whose model id
   * is not in the map gets a null entry.
   */
  private AssetIdMap<MetadataModel> createAssetIdMap(AssetEntity[] assets) {
    boolean debug = log.isDebugEnabled();
    AssetIdMap<MetadataModel> assetIdToModelMap = new AssetIdMap<MetadataModel>(assets.length);
    for (int i = 0; i < assets.length; i++) {
      TeamsIdentifier modelId = assets[i].getAsset().getMetadataModelId();
      if (debug) {
        log.debug("Processing model " + modelId);
      }
      MetadataModel model = getMetadataModelMap().get(modelId);
      if (model != null) {
        model = MetadataUtils.createDeepClone(model);
      }
      assetIdToModelMap.putAssetIdAndAssociatedObject(assets[i].getAsset().getAssetId(), model);
    }
    return assetIdToModelMap;
  }

  /**
   * Registers, for each cached model id with a non-null model, the ids of all fields of that model. Assets whose model
   * id is registered here are the ones the property task will load metadata for.
   */
  private void fillMetadataFieldsForPropertyValues(MetadataBasedOnAssetPropertyRequest propertyRequest) {
    // Create the asset property to metadata field array mappings
    // that are needed for the metadata retrieval.
    
    Map<TeamsIdentifier, MetadataModel> modelMap = getMetadataModelMap();
    Iterator<TeamsIdentifier> modelIds = modelMap.keySet().iterator();
    while (modelIds.hasNext()) {
      TeamsIdentifier modelId = modelIds.next();
      MetadataModel metadataModel = modelMap.get(modelId);
      if (metadataModel != null) {
        propertyRequest.setMetadataFieldsForPropertyValue(modelId,
                getFieldIdsFromModelEntity(metadataModel));
      }
    }
  }

  /**
   * Returns null when the model reports no fields. The property task then skips assets with that
   * model, so they keep an empty collection.
   */
  private TeamsIdentifier[] getFieldIdsFromModelEntity(MetadataModel model) {
    TeamsIdentifier[] ret = null;
    MetadataField[] fields = model.getAllMetadataFields();
    if (fields != null) {
      ret = new TeamsIdentifier[fields.length];
      for (int i = 0; i < fields.length; i++) {
        ret[i] = (fields[i]).getId();
      }
    }
    return ret;
  }

  /**
   * Set table sort request options.
   * 
   * @param request
   *          the sort parameters.
   */
  public void setTableSortRequest(MetadataTableSortRequest request) {
    _tableSortRequest = request;
  }
  
  public void setLoadMultilingualMetadata(boolean loadMultilingualMetadata) {
    _loadMultilingualMetadata = loadMultilingualMetadata;
  }
  
  private Map<TeamsIdentifier, MetadataModel> getMetadataModelMap() {
    if (metadataModelMap == null) {
      metadataModelMap = new HashMap<TeamsIdentifier, MetadataModel>();
    }
    return metadataModelMap;
  }

  /**
   * Fetches each distinct model once. A model id shared by many assets costs a single lookup. A
   * null result from the delegate is stored too, so the same id is looked up again on the next
   * asset.
   */
  protected void initializeMetadataModels(Map<TeamsIdentifier, MetadataModel> modelEntityMap, StorageContext storageContext) throws BaseTeamsException {
    AssetEntity[] assets = getAssets();
    for (int i = 0; i < assets.length; i++) {
      TeamsIdentifier modelId = assets[i].getAsset().getMetadataModelId();

      MetadataModel metadataModel = modelEntityMap.get(modelId);

      if (metadataModel == null) {
        metadataModel = getRetrieveMetadataBasedOnModelTaskDelegate().retrieveMetadataModelEntityById(storageContext, modelId);
        modelEntityMap.put(modelId, metadataModel);
      }
    }
  }
  
  /**
   * Default delegate: metadata values come from RetrieveMetadataBasedOnPropertyTask, and models
   * come from storage with their fields filtered for the current request and session.
   */
  private class DefaultRetrieveMetadataBasedOnModelTaskDelegate implements RetrieveMetadataBasedOnModelTaskDelegate {
    public AssetIdMap<MetadataCollection> loadMetadataCollectionsForAssets(TaskRequest request, SecuritySession session, MetadataBasedOnAssetPropertyRequest propertyRequest, AssetEntity[] assets, boolean loadMultilingualMetadata) throws BaseTeamsException {
      log.debug("Retrieving metadata...");
      TaskResult metaResult = new RetrieveMetadataBasedOnPropertyTask(assets, propertyRequest, _tableSortRequest, loadMultilingualMetadata).execute(request, session);

      // An unsuccessful sub-task is turned into an exception here, so the caller always receives a
      // value map.
      if (!metaResult.isResultSuccessful()) {
        throw new BaseTeamsException("message.error.message.no.property.found", "Unable to retrieve metadata");
      }
      return (AssetIdMap<MetadataCollection>) metaResult.getResultObject();
    }
    
    public MetadataModel retrieveMetadataModelEntityById(StorageContext context, TeamsIdentifier modelId) throws BaseTeamsException {
      MetadataModelEntity modelEntity = MetadataEntityStorageManager.getInstance().retrieveMetadataModelEntityById(context, modelId);
      // Reads _request and _session, which exist only after executeTask has assigned them. Calling
      // this outside an execution passes the previous run's values, or nulls.
      return metadataTaskUtils.filterFieldsFromModel(modelEntity, _request, _session).getModel();
    }
    
  }
  
  /**
   * This is a seam for substituting model lookup and metadata loading. It is package-private, so
   * replacements come from the same package through the setter below.
   */
  interface RetrieveMetadataBasedOnModelTaskDelegate {
    MetadataModel retrieveMetadataModelEntityById(StorageContext context, TeamsIdentifier modelId) throws BaseTeamsException;

    AssetIdMap<MetadataCollection> loadMetadataCollectionsForAssets(TaskRequest request, SecuritySession session, MetadataBasedOnAssetPropertyRequest propertyRequest, AssetEntity[] assets, boolean loadMultilingualMetadata) throws BaseTeamsException;
  }
  
  /**
   * The default delegate is created lazily, so a delegate set beforehand through the setter takes
   * precedence.
   */
  public RetrieveMetadataBasedOnModelTaskDelegate getRetrieveMetadataBasedOnModelTaskDelegate() {
    if (_retrieveMetadataBasedOnModelTaskDelegate == null) {
      _retrieveMetadataBasedOnModelTaskDelegate = new DefaultRetrieveMetadataBasedOnModelTaskDelegate();
    }
    return _retrieveMetadataBasedOnModelTaskDelegate;
  }
  
  void setRetrieveMetadataBasedOnModelTaskDelegate(RetrieveMetadataBasedOnModelTaskDelegate retrieveMetadataBasedOnModelTaskDelegate) {
    _retrieveMetadataBasedOnModelTaskDelegate = retrieveMetadataBasedOnModelTaskDelegate;
  }
}
