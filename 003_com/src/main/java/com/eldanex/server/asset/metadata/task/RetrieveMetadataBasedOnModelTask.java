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
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * <p>
 * RetrieveMetadataBasedOnModelTask retrieves metadata for a collection of
 * specified AssetEntity objects. The unique thing about this task class is the
 * way in which the MetadataModels that are used to determine what metadata to
 * retrieve are obtained and populated.
 * </p>
 * 
 * <p>
 * Subclasses of this class may override the initializeMetadataModels method
 * to populate the passed data structure with the appropriate information.
 * </p>
 */

public class RetrieveMetadataBasedOnModelTask extends AssetTask {

    //
    // Private static methods and variables.
    //

    private static final Log log = LogFactory
            .getLog(RetrieveMetadataBasedOnSuppliedModelsTask.class);

    /**
     * Asset property read by reflection (getMetadataModelId on Asset). Assets are therefore
     * grouped by model id, and the field ids registered per property value are keyed by that same
     * model id.
     */
    private static final String ASSET_META_MODEL_PROPERTY = "metadataModelId";

    /**
     * Shared helper that the default delegate uses to trim a retrieved model down to the fields
     * selected in the request.
     */
    private static MetadataTaskUtils metadataTaskUtils = MetadataTaskUtils.getInstance();

    //
    // Private instance variables.
    //

    private MetadataTableSortRequest _tableSortRequest;
    /**
     * Model id to model, shared by every asset with that id. It is created lazily, and executeTask
     * fills it before it is read. Each asset gets its own clone of a model in createAssetIdMap, so
     * the models in this map are never written with values.
     */
    private Map<TeamsIdentifier, MetadataModel> metadataModelMap;

    /**
     * Created lazily as the default delegate unless the package-private setter installs another
     * one first.
     */
    private RetrieveMetadataBasedOnModelTaskDelegate _retrieveMetadataBasedOnModelTaskDelegate;
    
    /**
     * Kept so the default delegate can filter model fields against the current request and
     * session. Both are assigned only at the start of executeTask, so the delegate must not
     * retrieve models before that point.
     */
    private TaskRequest _request;
    private SecuritySession _session;

    //
    // Constructors.
    //

    /**
     * 
     * @param assetIds
     *            One or more ids of assets for which metadata will be
     *            retrieved.
     */
    public RetrieveMetadataBasedOnModelTask(AssetIdentifier[] assetIds) {
        super(assetIds);
    }

    /**
     * 
     * @param assets
     *            One or more AssetEntity objects that contain the assets for
     *            which metadata will be retrieved.
     */
    public RetrieveMetadataBasedOnModelTask(AssetEntity[] assets) {
        super(assets);
    }

    /**
     * 
     * @param assetIds
     *            One or more ids of assets for which metadata will be
     *            retrieved.
     * @param tableSortRequest
     *            data type which specifies column metadata that will be used to
     *            sort the results
     */
    public RetrieveMetadataBasedOnModelTask(AssetIdentifier[] assetIds,
            MetadataTableSortRequest tableSortRequest) {
        super(assetIds);
        setTableSortRequest(tableSortRequest);
    }

    /**
     * 
     * @param assets
     *            One or more AssetEntity objects that contain the assets for
     *            which metadata will be retrieved.
     * @param tableSortRequest
     *            data type which specifies column metadata that will be used to
     *            sort the results
     */
    public RetrieveMetadataBasedOnModelTask(AssetEntity[] assets,
            MetadataTableSortRequest tableSortRequest) {
        super(assets);
        setTableSortRequest(tableSortRequest);
    }

    @Override
    protected TaskResult executeTask(TaskRequest request,
            SecuritySession session) throws BaseTeamsException {
        
        log.trace(">>executeTask");
        // Must be assigned before initializeMetadataModels runs, because the default delegate
        // reads these fields while fetching models.
        _request = request;
        _session = session;

        // Get at the asset property that should be used to obtain the metadata
        // model information.
        MetadataBasedOnAssetPropertyRequest propertyRequest = new MetadataBasedOnAssetPropertyRequest();

        // Any failure setting the property name is rethrown as a BaseTeamsException with the
        // retrieve-metadata-failed key, so callers only see the checked type.
        try {
            propertyRequest.setAssetPropertyName(ASSET_META_MODEL_PROPERTY);
        } catch (Exception e) {
            String msg = new StringBuffer(
                    "Exception while setting property name ").append(
                    ASSET_META_MODEL_PROPERTY).append(":").append(e)
                    .toString();
            BaseTeamsException bte = new BaseTeamsException(
                    "message.error.message.retrieve-metadata-failed", msg, e);
            throw bte;
        }

        // The assets must be loaded first. Both initializeMetadataModels and createAssetIdMap read
        // getAssets() to find each asset's model id.
        loadAssetsAndSetAssetIds(request, true, session);

        // Put the extracted MetadataModelEntity instances into a form for later
        // use that
        // filters fields not selected in the taskrequest.
        initializeMetadataModels(getMetadataModelMap(), request
                .getStorageContext());

        // Create a mapping between the individual asset instances and their
        // associated
        // MetadataModel instances.
        AssetEntity[] assets = getAssets();
		// Runs after the model map is populated. An asset whose model id has no entry is mapped to
		// a null model.
		AssetIdMap<MetadataModel> assetIdToModelMap = createAssetIdMap(assets);

        // Fill in the propertyRequest object with the meta model ids to field
        // ids
        // mapping needed by the retrieve metadata by property task.
        fillMetadataFieldsForPropertyValues(propertyRequest);

        // Now call the delegate to load all the metadata for the collection of
        // assets.
		AssetIdMap<MetadataCollection> mapWithValues = getRetrieveMetadataBasedOnModelTaskDelegate()
                .loadMetadataCollectionsForAssets(request, session,
                        propertyRequest, assets);

        // At this point we have a map with the meta values. Copy them into
        // the cloned metadata models of the assets.
        RetrieveMetadataTaskHelper.copyMetadataValuesBetweenMaps(mapWithValues,
                assetIdToModelMap, request, session);

        TaskResult result = new TaskResult();
        result.setResultObject(assetIdToModelMap);
        return result;
    }

	/**
	 * Each asset gets a deep clone of its model so that copying metadata values into one asset's
	 * model cannot change another asset's. For example, with three assets where two share model M,
	 * the result holds two separate copies of M plus the third asset's model. A null model stays
	 * null and is stored as such.
	 */
	private AssetIdMap<MetadataModel> createAssetIdMap(AssetEntity[] assets) {
		boolean debug = log.isDebugEnabled();
		AssetIdMap<MetadataModel> assetIdToModelMap = new AssetIdMap(
                assets.length);
        // One entry per loaded asset, keyed by asset id. The map is sized to the asset count.
        for (int i = 0; i < assets.length; i++) {
            // Get the corresponding MetadataModelEntity instance.
            TeamsIdentifier modelId = assets[i].getAsset().getMetadataModelId();
            if (debug)
                log.debug("Processing model " + modelId);
            MetadataModel model = getMetadataModelMap().get(modelId);
            if (model != null) {
                model = (MetadataModel) MetadataUtils.createDeepClone(model);
            }
            assetIdToModelMap.putAssetIdAndAssociatedObject(assets[i].getAsset()
                    .getAssetId(), model);
        }
		return assetIdToModelMap;
	}

    /**
     * For every model id, registers all field ids of that model. Because the grouping property is
     * the model id, each asset is then asked only for the fields of its own model.
     */
    private void fillMetadataFieldsForPropertyValues(
            MetadataBasedOnAssetPropertyRequest propertyRequest) {
        Map metaFieldsMap = getMetadataModelMap();
        for (Object element : metaFieldsMap.keySet()) {
            TeamsIdentifier modelId = (TeamsIdentifier) element;
            MetadataModel metadataModel = (MetadataModel) metaFieldsMap
                    .get(modelId);
            propertyRequest.setMetadataFieldsForPropertyValue(modelId,
                    getFieldIdsFromModelEntity(metadataModel));
        }
    }

    /**
     * Returns null when the model has no field array. The property task skips the assets of a
     * property value whose id array is null, so those assets keep an empty metadata collection.
     */
    private TeamsIdentifier[] getFieldIdsFromModelEntity(
            MetadataModel model) {
        TeamsIdentifier[] ret = null;
		MetadataField[] fields = model.getAllMetadataFields();
        if (fields != null) {
            // Keeps the model's field order, one id per field.
            ret = new TeamsIdentifier[fields.length];
            for (int i = 0; i < fields.length; i++) {
				ret[i] = fields[i].getId();
            }
        }
        return ret;
    }

    /**
     * Specifically sets the sort request object
     *
     * @param request
     */
    public void setTableSortRequest(MetadataTableSortRequest request) {
        _tableSortRequest = request;
    }

    /**
     * 
     * @return A Map indexed by MetadataModelId where the values are the
     *         MetadataModels for the specified model ids.
     */
    private Map<TeamsIdentifier, MetadataModel> getMetadataModelMap() {

        // Created on first use so both the base class and subclass overrides of
        // initializeMetadataModels see the same map.
        if (metadataModelMap == null)
            metadataModelMap = new HashMap();

        return metadataModelMap;
    }

    /**
     * Populates the passed map with the metadata models of the assets of this
     * task. Subclasses may override this method to supply the models.
     * 
     * @param modelEntityMap
     *            The Map to populate.
     * @param storageContext
     *            The storage context used to retrieve the models.
     */
    protected void initializeMetadataModels(Map<TeamsIdentifier, MetadataModel> modelEntityMap,
            StorageContext storageContext) throws BaseTeamsException {

        // Fetches each distinct model id only once. Later assets with the same id hit the map, so
        // five assets on two models cost two retrievals.
        AssetEntity[] assets = getAssets();
        MetadataModel metadataModel;
        for (int i = 0; i < assets.length; i++) {
            // Populate models, if necessary.
            TeamsIdentifier modelId = assets[i].getAsset().getMetadataModelId();
            metadataModel = modelEntityMap.get(modelId);
            if (metadataModel == null) {
                metadataModel = getRetrieveMetadataBasedOnModelTaskDelegate()
                        .retrieveMetadataModelEntityById(storageContext, modelId);
                modelEntityMap.put(modelId, metadataModel);
            }
        }
    }

    //
    // Private classes.
    //

    /**
     * 
     * RetrieveMetadataBasedOnModelTaskDelegate performs the calls of
     * executeTask that retrieve metadata models and metadata values.
     */
    interface RetrieveMetadataBasedOnModelTaskDelegate {

        /**
         * 
         * Retrieves the MetadataModel with the given id.
         * 
         * @param context The storage context to use.
         * @param modelId The id of the metadata model.
         * @return The MetadataModel for the id.
         */
        MetadataModel retrieveMetadataModelEntityById(
                StorageContext context, TeamsIdentifier modelId) throws BaseTeamsException;

        /**
         * This method will actually load the metadata elements of each asset
         * and will be used to load the information into the map that is created
         * in the executeTask() method.
         * 
         */
		AssetIdMap<MetadataCollection> loadMetadataCollectionsForAssets(
                TaskRequest request, SecuritySession session,
                MetadataBasedOnAssetPropertyRequest propertyRequest,
                AssetEntity[] assets) throws BaseTeamsException;
    }

    /**
     * 
     * DefaultRetrieveMetadataBasedOnModelTaskDelegate is responsible for invoking the default
     * implementation of the business logic in RetrieveMetadataBasedOnModelTask.
     */
    private class DefaultRetrieveMetadataBasedOnModelTaskDelegate implements
            RetrieveMetadataBasedOnModelTaskDelegate {

        /**
         * Utilizes the MetadataEntityStorageManager singleton object to fetch the
         * appropriate MetadataModelEntity instance.
         */
        @Override
        public MetadataModel retrieveMetadataModelEntityById(
                StorageContext context, TeamsIdentifier modelId) throws BaseTeamsException {
            // Fetch the MetadataModelEntity instance that corresponds to the id
            // for asset.
            MetadataModelEntity modelEntity;
            // Loads the full stored model for the id.
            modelEntity = MetadataEntityStorageManager.getInstance()
                    .retrieveMetadataModelEntityById(context, modelId);                                
            // Only the fields selected in the current request and session are kept, using the
            // _request and _session saved by executeTask.
            return metadataTaskUtils.filterFieldsFromModel(modelEntity, _request, _session).getModel();
        }

        @Override
        public AssetIdMap<MetadataCollection> loadMetadataCollectionsForAssets(
                TaskRequest request, SecuritySession session,
                MetadataBasedOnAssetPropertyRequest propertyRequest,
                AssetEntity[] assets) throws BaseTeamsException {
            log.debug("Retrieving metadata...");
            // Runs the property-based retrieval on the same request and session, carrying the
            // table sort request through.
            TaskResult metaResult = new RetrieveMetadataBasedOnPropertyTask(
                    assets, propertyRequest, _tableSortRequest).execute(request, session);
            // An unsuccessful result is turned into an exception rather than returning a partial
            // map.
            if (!metaResult.isResultSuccessful()) {
                throw new BaseTeamsException(
                        "message.error.message.no.property.found",
                        "Unable to retrieve metadata");

            }
            AssetIdMap<MetadataCollection> mapWithValues = (AssetIdMap<MetadataCollection>) metaResult
                    .getResultObject();
            return mapWithValues;
        }
    }

    /**
     * Lazily creates the default delegate. Once one is set, it is reused for the life of the task.
     */
    public RetrieveMetadataBasedOnModelTaskDelegate getRetrieveMetadataBasedOnModelTaskDelegate() {
        if (_retrieveMetadataBasedOnModelTaskDelegate == null)
            _retrieveMetadataBasedOnModelTaskDelegate = new DefaultRetrieveMetadataBasedOnModelTaskDelegate();

        return _retrieveMetadataBasedOnModelTaskDelegate;
    }

    /**
     * Package-private so a different delegate can be installed before executeTask runs.
     */
    void setRetrieveMetadataBasedOnModelTaskDelegate(
            RetrieveMetadataBasedOnModelTaskDelegate retrieveMetadataBasedOnModelTaskDelegate) {
        this._retrieveMetadataBasedOnModelTaskDelegate = retrieveMetadataBasedOnModelTaskDelegate;
    }

}
