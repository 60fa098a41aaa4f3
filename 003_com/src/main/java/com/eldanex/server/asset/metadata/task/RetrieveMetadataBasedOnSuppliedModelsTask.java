package com.eldanex.server.asset.metadata.task;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.metadata.MetadataModel;
import com.eldanex.metadata.MetadataTableSortRequest;
import com.eldanex.server.asset.entity.AssetEntity;
import com.eldanex.server.storage.StorageContext;

import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * <p>
 * RetrieveMetadataBasedOnSuppliedModelsTask retrieves metadata for a collection
 * of specified AssetEntity objects. The unique thing about this task class is
 * the way in which the MetadataModels supplied as input are used to determine
 * what metadata to retrieve. All of the assets that are submitted to this
 * task have their metadata based on the models that are directly submitted to
 * the constructor.
 * </p>
 */

public class RetrieveMetadataBasedOnSuppliedModelsTask extends
        RetrieveMetadataBasedOnModelTask {

    //
    // Private static methods and variables.
    //

    private static final Log log = LogFactory.getLog(RetrieveMetadataBasedOnSuppliedModelsTask.class);

    //
    // Private instance variables.
    //

    private MetadataModel[] _metadataModels;

    //
    // Constructors.
    //

    /**
     * 
     * @param assetIds
     *            One or more ids of assets for which metadata will be
     *            retrieved.
     * @param metadataModels
     *            A collection of MetadataModel objects that specify what
     *            metadata should be retrieved for the assets.
     */
    public RetrieveMetadataBasedOnSuppliedModelsTask(AssetIdentifier[] assetIds,
            MetadataModel[] metadataModels) {
        super(assetIds);
        setMetadataModels(metadataModels);
    }

    /**
     * 
     * @param assets
     *            One or more AssetEntity objects that contain the assets for
     *            which metadata will be retrieved.
     * @param metadataModels
     *            A collection of MetadataModel objects that specify what
     *            metadata should be retrieved for the assets.
     */
    public RetrieveMetadataBasedOnSuppliedModelsTask(AssetEntity[] assets,
            MetadataModel[] metadataModels) {
        super(assets);
        setMetadataModels(metadataModels);
    }

    /**
     * 
     * @param assetIds
     *            One or more ids of assets for which metadata will be
     *            retrieved.
     * @param metadataModels
     *            A collection of MetadataModel objects that specify what
     *            metadata should be retrieved for the assets.
     * @param tableSortRequest
     *            specifies the metadata columns by which the metadata table
     *            should be sorted
     */
    public RetrieveMetadataBasedOnSuppliedModelsTask(AssetIdentifier[] assetIds,
            MetadataModel[] metadataModels,
            MetadataTableSortRequest tableSortRequest) {
        super(assetIds);
        // The order of the two setters does not matter. The models are read only when
        // initializeMetadataModels runs during executeTask.
        setTableSortRequest(tableSortRequest);
        setMetadataModels(metadataModels);
    }

    /**
     * 
     * @param assets
     *            One or more AssetEntity objects that contain the assets for
     *            which metadata will be retrieved.
     * @param metadataModels
     *            A collection of MetadataModel objects that specify what
     *            metadata should be retrieved for the assets.
     * @param tableSortRequest
     *            specifies the metadata columns by which the metadata table
     *            should be sorted
     */
    public RetrieveMetadataBasedOnSuppliedModelsTask(AssetEntity[] assets,
            MetadataModel[] metadataModels,
            MetadataTableSortRequest tableSortRequest) {
        super(assets);
        setTableSortRequest(tableSortRequest);
        setMetadataModels(metadataModels);
    }

    /**
     * Replaces the model lookup with the models passed to the constructor, keyed by each model's
     * own id. Nothing is fetched from storage, and no field filtering against the request is
     * applied here. A later model with the same id replaces an earlier one. Assets whose model id
     * matches none of the supplied models get a null model, and no fields are registered for them.
     */
    @Override
    protected void initializeMetadataModels(Map<TeamsIdentifier, MetadataModel> modelEntityMap, StorageContext sc) throws BaseTeamsException {
    	log.debug("Sorting the supplied MetadataModels fields by id.");
    	// A null array leaves the map empty.
    	if (_metadataModels != null) {
    		for (MetadataModel modelEntity: _metadataModels) {
    			// The model id is expected to be a TeamsIdentifier, matching the keys the base
    			// class looks up through each asset's metadata model id.
    			TeamsIdentifier tID = (TeamsIdentifier)modelEntity.getId();
    			modelEntityMap.put(tID, modelEntity);
    		}
    	}
    }

    /**
     * Specifically sets metadataModels
     * 
     * @param metadataModels
     */
    private void setMetadataModels(MetadataModel[] metadataModels) {
        _metadataModels = metadataModels;
    }
}
